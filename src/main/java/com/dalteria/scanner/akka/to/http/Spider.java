/*
 * Wraps a URLToIndex as a crawl front end: the URL list, robots rules and HTTP client are read and
 * written through that object. Only the sitemap-availability table is kept in the Spider itself.
 * The constructor appends the wrapped object's own URL to its page list.
 */
package com.dalteria.scanner.akka.to.http;

import crawlercommons.robots.BaseRobotRules;

import java.util.Hashtable;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;

public class Spider {

	private URLToIndex urlToIndex;
	/**
	 * Starts as its own empty table; setSitemap_availability replaces it with the caller's table,
	 * which is stored by reference.
	 */
	private Hashtable<String, Boolean> sitemapAvailability = new Hashtable<>();

	public Spider(URLToIndex urlToIndex) {
		this.urlToIndex = urlToIndex;
		this.urlToIndex.addUrl(urlToIndex.getURL());
		
	}

	public List<String> getUrls() {
		return urlToIndex.getPagesToIndex();
	}

	public void setUrls(List<String> urls) {
		// Replaces the wrapped object's list with the caller's list itself, so later addUrl calls
		// change the caller's list.
		urlToIndex.setPagesToIndex(urls);
	}

	public void setSitemap_availability(Hashtable<String, Boolean> siteMap_available) {
		this.sitemapAvailability = siteMap_available;
	}

	public void addUrl(String url) {
		urlToIndex.addUrl(url);
	}

	public void addSitemap_availability(String url, Boolean sitemap_available) {
		sitemapAvailability.put(url, sitemap_available);
	}

	public Boolean getSitemap_availability(String url) {
		return sitemapAvailability.get(url);
	}
	public Hashtable<String, Boolean> getSitemapAvailability() {
		return sitemapAvailability;
	}

	public void setAllBotExclusionElements(BaseRobotRules baseRobotRules) {
		urlToIndex.setBotExclusionElements(baseRobotRules);
	}

	public BaseRobotRules getBoElements() {
		return urlToIndex.getBotExclusionElements();
	}
	
	public HttpClient getHttpClient() {
		return urlToIndex.getClient();
	}

}
