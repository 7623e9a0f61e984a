/*
 * A Storm bolt that enriches indexed documents with named entities. prepare builds the CoreNLP
 * pipeline once, and execute then uses it for each tuple. execute parses the tuple key, runs the
 * text through the pipeline, groups the tagged tokens with groupEntities, and queues a partial
 * update of the document on the shared bulk processor. No tuples are emitted downstream.
 */
package com.dalteria.entity;

import com.dalteria.index.CollectionManager;

import edu.stanford.nlp.ling.CoreAnnotations;
import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.pipeline.Annotation;
import edu.stanford.nlp.pipeline.StanfordCoreNLP;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.storm.task.OutputCollector;
import org.apache.storm.task.TopologyContext;
import org.apache.storm.topology.IRichBolt;
import org.apache.storm.topology.OutputFieldsDeclarer;
import org.apache.storm.tuple.Tuple;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;

/**
 * Finds the named entities (persons, locations, organisations, ...) in the
 * documents the EntitySpout emits and adds them to the indexed document. A
 * tuple holds the document key (id, index, field and type joined by
 * KEY_SEPARATOR) and the text of the field; each entity type becomes the
 * field entity_[type]_[field] listing its mentions.
 */
public class EntityBolt implements IRichBolt {
    public static final String KEY_SEPARATOR = "|";
    private static final String OUTSIDE = "O";

    /**
     * Stays null when the pipeline cannot be built; execute then skips every tuple.
     */
    private StanfordCoreNLP pipeline = null;
    private OutputCollector collector;

    @Override
    public void prepare(Map map, TopologyContext topologycontext, OutputCollector outputcollector) {
        collector = outputcollector;
        Properties properties = new Properties();
        // The ner annotator depends on the tokenize, ssplit, pos and lemma annotators listed
        // before it.
        properties.setProperty("annotators", "tokenize, ssplit, pos, lemma, ner");
        try {
            pipeline = new StanfordCoreNLP(properties);
        } catch (Exception e) {
            collector.reportError(e);
        }
    }

    @Override
    public void execute(Tuple tuple) {
        try {
            // The separator is quoted because a bare "|" is regex alternation and would split the
            // key between every character.
            final String[] fields = tuple.getString(0).split(Pattern.quote(KEY_SEPARATOR));
            final String documentContent = tuple.getString(1);
            // fields[3] is read below, so the key needs at least four parts, e.g.
            // "42|idx7|content|doc" gives id 42, index idx7, field content and type doc.
            if (fields.length > 3 && pipeline != null && documentContent != null && !documentContent.isEmpty()) {
                final Annotation annotation = pipeline.process(documentContent);
                final Map<String, Set<String>> entities = groupEntities(annotation.get(CoreAnnotations.TokensAnnotation.class));

                final UpdateRequest update = new UpdateRequest();
                update.index(fields[1]);
                update.type(fields[3]);
                update.id(fields[0]);
                final XContentBuilder updateJSONBuilder = XContentFactory.jsonBuilder().startObject();
                for (Map.Entry<String, Set<String>> entity : entities.entrySet()) {
                    // E.g. tag PERSON on field content gives the field entity_person_content
                    // holding that tag's mentions.
                    updateJSONBuilder.field("entity_" + entity.getKey().toLowerCase() + "_" + fields[2], entity.getValue());
                }
                updateJSONBuilder.endObject();
                update.doc(updateJSONBuilder);
                // The update is not sent here; the bulk processor sends it with a later batch.
                CollectionManager.getInstance().getBulkDataProcessor().getBulkProcessor().add(update);
            }
        } catch (Exception e) {
            collector.reportError(e);
        } finally {
            // The tuple is acked in every case, even after an error or a skip, so Storm does not
            // replay it; failures are only reported.
            collector.ack(tuple);
        }
    }

    /**
     * Joins the runs of tokens that carry the same entity tag into mentions
     * and returns the distinct mentions of each tag, tags sorted
     */
    static Map<String, Set<String>> groupEntities(List<CoreLabel> tokens) {
        final Map<String, Set<String>> entities = new TreeMap<>();
        String tag = OUTSIDE;
        StringBuilder mention = new StringBuilder();
        for (CoreLabel token : tokens) {
            // A token without a tag is treated like an untagged ("O") token.
            final String ner = token.ner() == null ? OUTSIDE : token.ner();
            // A tag change closes the current run, so neighbouring tokens with the same tag form
            // one mention: New/LOCATION York/LOCATION gives "New York".
            if (!ner.equals(tag)) {
                addMention(entities, tag, mention);
                tag = ner;
                mention.setLength(0);
            }
            if (!ner.equals(OUTSIDE)) {
                mention.append(mention.length() > 0 ? " " : "").append(token.word());
            }
        }
        // The loop only closes a run when the tag changes, so the run that ends the text is added
        // here.
        addMention(entities, tag, mention);
        return entities;
    }

    private static void addMention(Map<String, Set<String>> entities, String tag, StringBuilder mention) {
        if (!tag.equals(OUTSIDE) && mention.length() > 0) {
            // The LinkedHashSet drops repeated mentions and keeps them in the order they first
            // appear.
            entities.computeIfAbsent(tag, t -> new LinkedHashSet<>()).add(mention.toString());
        }
    }

    @Override
    public void cleanup() {
    }

    @Override
    public void declareOutputFields(OutputFieldsDeclarer outputfieldsdeclarer) {
    }

    @Override
    public Map<String, Object> getComponentConfiguration() {
        return null;
    }
}
