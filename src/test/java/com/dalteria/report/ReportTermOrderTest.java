/*
 * Checks that sorting ReportTerm objects follows a static order flag: counts come out highest
 * first, then lowest first after setDescending(false). The counts helper flattens a list into
 * "count;" pieces so one assertion checks the whole order.
 */
package com.dalteria.report;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ReportTermOrderTest {

	private static String counts(List<ReportTerm> terms) {
		StringBuilder counts = new StringBuilder();
		for (ReportTerm term : terms) {
			counts.append(term.getCount()).append(';');
		}
		return counts.toString();
	}

	@Test
	public void termsSortByCountInTheChosenOrder() {
		List<ReportTerm> terms = new ArrayList<ReportTerm>();
		terms.add(new ReportTerm("b", 2));
		terms.add(new ReportTerm("c", 3));
		terms.add(new ReportTerm("a", 1));
		Collections.sort(terms);
		assertEquals("3;2;1;", counts(terms));
		// The flag is static, shared state, so the finally block restores descending order for any
		// later test, even if an assertion fails.
		ReportTerm.setDescending(false);
		try {
			Collections.sort(terms);
			assertEquals("1;2;3;", counts(terms));
		} finally {
			ReportTerm.setDescending(true);
		}
	}
}
