// Stand-in for com.digitalpebble.storm.crawler.bolt.URLPartitionerBolt (StormCrawler on Storm 0.9): hands on to
// com.digitalpebble.stormcrawler.bolt.URLPartitionerBolt of storm-crawler-core 1.2.
package com.digitalpebble.storm.crawler.bolt;

public class URLPartitionerBolt extends com.digitalpebble.stormcrawler.bolt.URLPartitionerBolt {

	private static final long serialVersionUID = 1L;
}
