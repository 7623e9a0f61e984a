// Stand-in for com.digitalpebble.storm.crawler.util.StringTabScheme (StormCrawler on Storm 0.9): hands on
// to com.digitalpebble.stormcrawler.util.StringTabScheme of storm-crawler-core 1.2.
package com.digitalpebble.storm.crawler.util;

public class StringTabScheme extends com.digitalpebble.stormcrawler.util.StringTabScheme {

	private static final long serialVersionUID = 1L;
}
