// Stand-in for com.digitalpebble.storm.crawler.util.URLPartitioner (StormCrawler on Storm 0.9): hands on
// to com.digitalpebble.stormcrawler.util.URLPartitioner of storm-crawler-core 1.2.
package com.digitalpebble.storm.crawler.util;

public class URLPartitioner extends com.digitalpebble.stormcrawler.util.URLPartitioner {
}
