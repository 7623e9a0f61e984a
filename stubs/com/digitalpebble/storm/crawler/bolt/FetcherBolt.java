// Stand-in for com.digitalpebble.storm.crawler.bolt.FetcherBolt (StormCrawler on Storm 0.9): hands on to
// com.digitalpebble.stormcrawler.bolt.FetcherBolt of storm-crawler-core 1.2.
package com.digitalpebble.storm.crawler.bolt;

public class FetcherBolt extends com.digitalpebble.stormcrawler.bolt.FetcherBolt {

	private static final long serialVersionUID = 1L;
}
