// Stand-in for com.digitalpebble.storm.crawler.Metadata (StormCrawler on Storm 0.9): hands on to
// com.digitalpebble.stormcrawler.Metadata of storm-crawler-core 1.2, which the 1.2 bolts read and write.
package com.digitalpebble.storm.crawler;

public class Metadata extends com.digitalpebble.stormcrawler.Metadata {
}
