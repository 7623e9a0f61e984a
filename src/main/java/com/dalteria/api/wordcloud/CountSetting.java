/*
 * Jackson bean carrying one boolean, "count", used as the order setting of TermsAgg; unknown keys
 * are skipped when reading.
 */
package com.dalteria.api.wordcloud;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.map.annotate.JsonSerialize.Inclusion;

/**
 * 
 * Bean for <code>CountSetting</code>. 
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include=Inclusion.NON_NULL)
class CountSetting {
	/**
	 * A primitive, so it defaults to false and is always written, since NON_NULL inclusion never
	 * drops it.
	 */
	private boolean count;
	
	public CountSetting() {
		
	}
	
	/**
	 * 
	 * Returns <code>count</code>.
	 * @return - <code>count</code>
	 *
	 */
	public boolean getCount() {
		return count;
	}
	
	/**
	 * 
	 * Sets <code>count</code>.
	 * @param count - <code>count</code>
	 *
	 */
	public void setCount(boolean count) {
		this.count = count;
	}
	
}
