/*
 * Holds the robots-exclusion data gathered for one crawl target: the parsed robots rules, a flag
 * for whether a sitemap was found, the sitemap URLs announced in robots, and the URLToIndex it
 * belongs to. It only stores and returns these values; callers fill and read them.
 */
package com.dalteria.scanner.akka.to.http;

import crawlercommons.robots.BaseRobotRules;

import java.net.URL;
import java.util.Hashtable;

public class BotExclusion {

	private boolean siteMapAvailable = false;
	private BaseRobotRules baseRobotRules = null;
	/**
	 * Keyed by sitemap URL, so adding the same sitemap again replaces its paired URL. As a
	 * Hashtable it rejects null keys and values.
	 */
	private Hashtable<URL, URL> sitemapUrlsFromRobot = new Hashtable<URL, URL>();
	private URLToIndex urlToIndex;
	


	public void setUrlToIndex(URLToIndex urlToIndex) {
		this.urlToIndex=urlToIndex;
	}
	
	public URLToIndex getUrlToIndex() {
		return urlToIndex;
	}


	public Hashtable<URL, URL> getSitemapurls_from_robot() {
		return sitemapUrlsFromRobot;
	}
	public void addSiteMapURL(URL sitemapUrl,URL url) {
		sitemapUrlsFromRobot.put(sitemapUrl, url);
	}
	public boolean isSitemap_available() {
		return siteMapAvailable;
	}
	public void setSiteMap_available(boolean siteMapAvailable) {
		this.siteMapAvailable = siteMapAvailable;
	}
	public BaseRobotRules getBaseRobotRules() {
		return baseRobotRules;
	}
	public void setBaseRobotRules(BaseRobotRules rules) {
		this.baseRobotRules = rules;
	}

}
