/*
 * Jackson bean wrapping one TagCloud under the JSON key "tagcloud"; unknown keys are skipped when
 * reading.
 */
package com.dalteria.api.wordcloud;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.map.annotate.JsonSerialize.Inclusion;

/**
 * 
 * Bean for <code>Aggs</code>. 
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include=Inclusion.NON_NULL)
public class Aggs {
	/**
	 * Null until set, and NON_NULL inclusion then drops the key, so the object serializes as {}.
	 */
	private TagCloud tagcloud;
	
	/**
	 * 
	 * Returns <code>TagCloud</code>.
	 * @return - <code>TagCloud</code>
	 *
	 */
	public TagCloud getTagcloud() {
		return tagcloud;
	}
	
	/**
	 * 
	 * Sets <code>TagCloud</code>.
	 * @param tagcloud - <code>TagCloud</code>
	 *
	 */
	public void setTagcloud(TagCloud tagcloud) {
		this.tagcloud = tagcloud;
	}
	
}
