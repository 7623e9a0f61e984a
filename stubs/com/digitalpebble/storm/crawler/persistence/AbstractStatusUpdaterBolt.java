// Stand-in for com.digitalpebble.storm.crawler.persistence.AbstractStatusUpdaterBolt (StormCrawler on
// Storm 0.9): hands on to com.digitalpebble.stormcrawler.persistence.AbstractStatusUpdaterBolt of
// storm-crawler-core 1.2 and passes each status it stores on as this package's Status and Metadata.
package com.digitalpebble.storm.crawler.persistence;

import com.digitalpebble.storm.crawler.Metadata;

import java.util.Date;

public abstract class AbstractStatusUpdaterBolt
		extends com.digitalpebble.stormcrawler.persistence.AbstractStatusUpdaterBolt {

	private static final long serialVersionUID = 1L;

	@Override
	protected void store(String url, com.digitalpebble.stormcrawler.persistence.Status status,
			com.digitalpebble.stormcrawler.Metadata metadata, Date nextFetch) throws Exception {
		Metadata copy;
		if (metadata instanceof Metadata) {
			copy = (Metadata) metadata;
		} else {
			copy = new Metadata();
			copy.putAll(metadata);
		}
		store(url, Status.valueOf(status.name()), copy, nextFetch);
	}

	public abstract void store(String url, Status status, Metadata metadata, Date nextFetch) throws Exception;
}
