/*
 * Top-level Jackson bean for an aggregation request: Query holds Aggs, which holds a TagCloud
 * whose TermsAgg names the field and order.
 */
package com.dalteria.api.wordcloud;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.map.annotate.JsonSerialize.Inclusion;

/**
 * 
 * Bean for <code>Query</code>. 
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include=Inclusion.NON_NULL)
public class Query {
	/**
	 * Null until set, and then left out of the written JSON.
	 */
	private Aggs aggs;

	/**
	 * 
	 * Returns <code>Aggs</code>.
	 * @return - <code>Aggs</code>
	 *
	 */
	public Aggs getAggs() {
		return aggs;
	}
	
	/**
	 * 
	 * Sets <code>Aggs</code>.
	 * @param aggs - <code>Aggs</code>
	 *
	 */
	public void setAggs(Aggs aggs) {
		this.aggs = aggs;
	}
	
}
