package com.dalteria.api.wordcloud;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.map.annotate.JsonSerialize.Inclusion;

/**
 * 
 * Bean for <code>TermsAgg</code>. 
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include=Inclusion.NON_NULL)
class TermsAgg {
	private String field;
	private CountSetting order;
	
	public TermsAgg() {
	}
	
	/**
	 * 
	 * Returns <code>Field</code>.
	 * @return - <code>Field</code>
	 *
	 */
	public String getField() {
		return field;
	}
	
	/**
	 * 
	 * Sets <code>Field</code>.
	 * @param field - <code>Field</code>
	 *
	 */
	public void setField(String field) {
		this.field = field;
	}
	
	/**
	 * 
	 * Returns <code>Order</code>.
	 * @return - <code>Order</code>
	 *
	 */
	public CountSetting getOrder() {
		return order;
	}
	
	/**
	 * 
	 * Sets <code>Order</code>.
	 * @param order - <code>Order</code>
	 *
	 */
	public void setOrder(CountSetting order) {
		this.order = order;
	}
	
}
