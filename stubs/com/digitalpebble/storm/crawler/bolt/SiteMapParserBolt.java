// Stand-in for com.digitalpebble.storm.crawler.bolt.SiteMapParserBolt (StormCrawler on Storm 0.9): hands on to
// com.digitalpebble.stormcrawler.bolt.SiteMapParserBolt of storm-crawler-core 1.2.
package com.digitalpebble.storm.crawler.bolt;

public class SiteMapParserBolt extends com.digitalpebble.stormcrawler.bolt.SiteMapParserBolt {

	private static final long serialVersionUID = 1L;
}
