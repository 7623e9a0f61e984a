package com.dalteria.api.restjson.collection;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.map.annotate.JsonSerialize.Inclusion;

/**
 * 
 * Bean for <code>FormItem</code>. 
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include=Inclusion.NON_NULL)
class FormItem {
	@JsonProperty("name")
	private String name = "";
	@JsonProperty("value")
	private String value = "";
	
	/**
	 * 
	 * Returns <code>Form Item Name</code>.
	 * @return - <code>Form Item Name</code>
	 *
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * 
	 * Sets <code>Form Item Name</code>.
	 * @param name - <code>Form Item Name</code>
	 *
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * 
	 * Returns <code>Form Item Value</code>.
	 * @return - <code>Form Item Value</code>
	 *
	 */
	public String getValue() {
		return value;
	}
	
	/**
	 * 
	 * Sets <code>Form Item Value</code>.
	 * @param value - <code>Form Item Value</code>
	 *
	 */
	public void setValue(String value) {
		this.value = value;
	}
}
