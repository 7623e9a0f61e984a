package com.dalteria.api.restjson.collection;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.map.annotate.JsonSerialize.Inclusion;

/**
 * 
 * Bean for <code>AnalysisSettings</code>. 
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include=Inclusion.NON_NULL)
class AnalysisSettings {
	private String sentiment;
	@JsonProperty("sentiment-field")
	private String sentimentField;
	private String entity;
	@JsonProperty("entity-field")
	private String entityField;
	@JsonProperty("entity-lib")
	private String entityLib;
	@JsonProperty("cognitive")
	private String deeplearning;
	@JsonProperty("cognitive-model")
	private String deeplearningModel;
	@JsonProperty("cognitive-field")
	private String deeplearningField;
	
	/**
	 * 
	 * Returns <code>Sentiment</code>.
	 * @return - <code>Sentiment</code>
	 *
	 */
	public String getSentiment() {
		return sentiment;
	}

	/**
	 * 
	 * Sets <code>Sentiment</code>.
	 * @param sentiment - <code>Sentiment</code>
	 *
	 */
	public void setSentiment(String sentiment) {
		this.sentiment = sentiment;
	}
	
	/**
	 * 
	 * Returns <code>Sentiment Field</code>.
	 * @return - <code>Sentiment Field</code>
	 *
	 */
	public String getSentimentField() {
		return sentimentField;
	}
	
	/**
	 * 
	 * Sets <code>Sentiment Field</code>.
	 * @param field - <code>Sentiment Field</code>
	 *
	 */
	public void setSentimentField(String field) {
		this.sentimentField = field;
	}
	
	/**
	 * 
	 * Returns <code>Entity</code>.
	 * @return - <code>Entity</code>
	 *
	 */
	public String getEntity() {
		return entity;
	}
	
	/**
	 * 
	 * Sets <code>Entity</code>.
	 * @param entity - <code>Entity</code>
	 *
	 */
	public void setEntity(String entity) {
		this.entity = entity;
	}
	
	/**
	 * 
	 * Returns <code>Entity Field</code>.
	 * @return - <code>Entity Field</code>
	 *
	 */
	public String getEntityField() {
		return entityField;
	}
	
	/**
	 * 
	 * Sets <code>Entity Field</code>.
	 * @param entityField - <code>Entity Field</code>
	 *
	 */
	public void setEntityField(String entityField) {
		this.entityField = entityField;
	}
	
	/**
	 * 
	 * Returns <code>Entity Lib</code>.
	 * @return - <code>Entity Lib</code>
	 *
	 */
	public String getEntityLib() {
		return entityLib;
	}
	
	/**
	 * 
	 * Sets <code>Entity Lib</code>.
	 * @param entityLib - <code>Entity Lib</code>
	 *
	 */
	public void setEntityLib(String entityLib) {
		this.entityLib = entityLib;
	}
	
	/**
	 * 
	 * Returns <code>Deep Learning</code>.
	 * @return - <code>Deep Learning</code>
	 *
	 */
	public String getDeeplearning() {
		return deeplearning;
	}
	
	/**
	 * 
	 * Sets <code>Deep Learning</code>.
	 * @param deeplearning - <code>Deep Learning</code>
	 *
	 */
	public void setDeeplearning(String deeplearning) {
		this.deeplearning = deeplearning;
	}
	
	/**
	 * 
	 * Returns <code>Deep Learning Model</code>.
	 * @return - <code>Deep Learning Model</code>
	 *
	 */
	public String getDeeplearningModel() {
		return deeplearningModel;
	}
	
	/**
	 * 
	 * Sets <code>Deep Learning Model</code>.
	 * @param deeplearningModel - <code>Deep Learning Model</code>
	 *
	 */
	public void setDeeplearningModel(String deeplearningModel) {
		this.deeplearningModel = deeplearningModel;
	}
	
	/**
	 * 
	 * Returns <code>Deep Learning Field</code>.
	 * @return - <code>Deep Learning Field</code>
	 *
	 */
	public String getDeeplearningField() {
		return deeplearningField;
	}
	
	/**
	 * 
	 * Sets <code>Deep Learning Field</code>.
	 * @param deeplearningField - <code>Deep Learning Field</code>
	 *
	 */
	public void setDeeplearningField(String deeplearningField) {
		this.deeplearningField = deeplearningField;
	}
	
}
