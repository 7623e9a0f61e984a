package com.dalteria.entity;

import static org.junit.Assert.assertEquals;

import edu.stanford.nlp.ling.CoreLabel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class EntityBoltTest {

	private static void add(List<CoreLabel> tokens, String word, String ner) {
		CoreLabel token = new CoreLabel();
		token.setWord(word);
		token.setNER(ner);
		tokens.add(token);
	}

	@Test
	public void runsOfTaggedTokensBecomeDistinctMentions() {
		List<CoreLabel> tokens = new ArrayList<>();
		add(tokens, "Ada", "PERSON");
		add(tokens, "Lovelace", "PERSON");
		add(tokens, "met", "O");
		add(tokens, "Babbage", "PERSON");
		add(tokens, "in", "O");
		add(tokens, "London", "LOCATION");
		add(tokens, "Ada", "PERSON");
		add(tokens, "Lovelace", "PERSON");
		Map<String, Set<String>> entities = EntityBolt.groupEntities(tokens);
		assertEquals("{LOCATION=[London], PERSON=[Ada Lovelace, Babbage]}", entities.toString());
	}
}
