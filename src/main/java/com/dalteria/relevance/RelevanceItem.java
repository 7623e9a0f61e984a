package com.dalteria.relevance;

/**
 * RelevanceItems are loaded from the relevance configuration file.
 *
 */
public class RelevanceItem {

	private String title;
	private String description;
	private String keywords;
	private String url;
	private String urllength;
	private String lastmodified;

	/**
	 * Marker array, created when the class is loaded
	 */
	private static int[] counters = null;
	
	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the keywords
	 */
	public String getKeywords() {
		return keywords;
	}

	/**
	 * @param keywords the keywords to set
	 */
	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @param url the url to set
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * @return the urllength
	 */
	public String getUrllength() {
		return urllength;
	}

	/**
	 * @param urllength the urllength to set
	 */
	public void setUrllength(String urllength) {
		this.urllength = urllength;
	}

	/**
	 * @return the lastmodified
	 */
	public String getLastmodified() {
		return lastmodified;
	}

	/**
	 * @param lastmodified the lastmodified to set
	 */
	public void setLastmodified(String lastmodified) {
		this.lastmodified = lastmodified;
	}

	/**
	 * @param arr the counters to set
	 */
	public static void setCounters(int[] arr) {
		counters = arr;
	}

	/**
	 * @return the counters
	 */
	public static int[] getCounters() {
		return counters;
	}
	
	/**
	 * Make sure the counter array is initialized
	 */
	 static {
		if (getCounters() == null) {
			setCounters(new int[2]);
		}
	 }

}
