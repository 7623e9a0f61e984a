// Stand-in for com.digitalpebble.storm.crawler.persistence.Status (StormCrawler on Storm 0.9): the status
// of a URL, with the constants of com.digitalpebble.stormcrawler.persistence.Status of storm-crawler-core
// 1.2, whose bolts report them.
package com.digitalpebble.storm.crawler.persistence;

public enum Status {
	DISCOVERED, FETCHED, FETCH_ERROR, REDIRECTION, ERROR
}
