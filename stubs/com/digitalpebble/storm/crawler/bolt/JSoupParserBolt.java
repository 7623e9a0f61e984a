// Stand-in for com.digitalpebble.storm.crawler.bolt.JSoupParserBolt (StormCrawler on Storm 0.9): hands on to
// com.digitalpebble.stormcrawler.bolt.JSoupParserBolt of storm-crawler-core 1.2.
package com.digitalpebble.storm.crawler.bolt;

public class JSoupParserBolt extends com.digitalpebble.stormcrawler.bolt.JSoupParserBolt {

	private static final long serialVersionUID = 1L;
}
