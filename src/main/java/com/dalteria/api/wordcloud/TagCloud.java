package com.dalteria.api.wordcloud;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.map.annotate.JsonSerialize.Inclusion;

/**
 * 
 * Bean for <code>TagCloud</code>. 
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include=Inclusion.NON_NULL)
class TagCloud {
	private TermsAgg terms;

	public TagCloud() {
	}
	
	/**
	 * 
	 * Returns <code>Terms Aggregation</code>.
	 * @return - <code>Terms Aggregation</code>
	 *
	 */
	public TermsAgg getTerms() {
		return terms;
	}
	
	/**
	 * 
	 * Sets <code>Terms Aggregation</code>.
	 * @param terms - <code>Terms Aggregation</code>
	 *
	 */
	public void setTerms(TermsAgg terms) {
		this.terms = terms;
	}
	
}
