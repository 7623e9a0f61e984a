// Stand-in for com.digitalpebble.storm.crawler.util.ConfUtils (StormCrawler on Storm 0.9): hands on to
// com.digitalpebble.stormcrawler.util.ConfUtils of storm-crawler-core 1.2.
package com.digitalpebble.storm.crawler.util;

import java.io.FileNotFoundException;
import java.util.Map;

import org.apache.storm.Config;

public class ConfUtils {

	public static Map<String, Object> loadConf(String resource) throws FileNotFoundException {
		return com.digitalpebble.stormcrawler.util.ConfUtils.loadConf(resource, new Config());
	}
}
