package com.dalteria.api.restjson.collection;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.map.annotate.JsonSerialize.Inclusion;

/**
 * 
 * Bean for <code>FrequencyLog</code>. 
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include=Inclusion.NON_NULL)
class FrequencyLog {
	private String frequency;
	private String timestamp;
	
	/**
	 * 
	 * Returns <code>Frequency</code>.
	 * @return - <code>Frequency</code> 
	 *
	 */
	public String getFrequency() {
		return frequency;
	}
	
	/**
	 * 
	 * Sets <code>Frequency</code>.
	 * @param frequency - <code>Frequency</code>
	 *
	 */
	public void setFrequency(String frequency) {
		this.frequency = frequency;
	}
	
	/**
	 * 
	 * Returns <code>Timestamp</code>.
	 * @return - <code>Timestamp</code> 
	 *
	 */
	public String getTimestamp() {
		return timestamp;
	}
	
	/**
	 * 
	 * Sets <code>Timestamp</code>.
	 * @param timestamp - <code>Timestamp</code>
	 *
	 */
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}	
}
