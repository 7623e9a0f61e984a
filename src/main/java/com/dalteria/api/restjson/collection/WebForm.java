package com.dalteria.api.restjson.collection;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * 
 * Bean for <code>WebForm</code>. 
 *
 */
class WebForm {
	@JsonProperty("form-url")
	private String formUrl = "";
	@JsonProperty("form-action")
	private String formAction = "";
	@JsonProperty("form")
	private List<FormItem> formItems;
	
	/**
	 * 
	 * Returns <code>Form URL</code>.
	 * @return - <code>Form URL</code>
	 *
	 */
	public String getFormURL() {
		return formUrl;
	}
	
	/**
	 * 
	 * Sets <code>Form URL</code>.
	 * @param formUrl - <code>Form URL</code>
	 *
	 */
	public void setFormURL(String formUrl) {
		this.formUrl = formUrl;
	}
	
	/**
	 * 
	 * Returns <code>Form Action</code>.
	 * @return - <code>Form Action</code> 
	 *
	 */
	public String getFormAction() {
		return formAction;
	}
	
	/**
	 * 
	 * Sets <code>Form Action</code>.
	 * @param formAction - <code>Form Action</code>
	 *
	 */
	public void setFormAction(String formAction) {
		this.formAction = formAction;
	}

	/**
	 * 
	 * Returns <code>Form Items</code>.
	 * @return - <code>Form Items</code>
	 *
	 */
	public List<FormItem> getFormItems() {
		return formItems;
	}
	
	/**
	 * 
	 * Sets <code>FormItems</code>.
	 * @param formItems - <code>FormItems</code>
	 *
	 */
	public void setFormItems(List<FormItem> formItems) {
		this.formItems = formItems;
	}
	
}
