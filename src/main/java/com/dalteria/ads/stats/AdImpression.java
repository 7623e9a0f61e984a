package com.dalteria.ads.stats;

import java.util.concurrent.atomic.AtomicLong;

/**
 * One showing of an advert to a client: which advert, for which query, to whom and when.
 * Each impression gets its own id when it is made.
 */
public class AdImpression {

	/**
	 * Ids start one above the load time in milliseconds and rise by one per impression.
	 */
	private static final AtomicLong lastId = new AtomicLong(System.currentTimeMillis());

	/**
	 * Assigned once at construction; the atomic increment keeps ids distinct across threads.
	 */
	private final long id = lastId.incrementAndGet();
	private long adId;
	private String adTitle;
	private String keywords;
	private String ipAddress;
	private String referrer;
	private long impressionTime;

	public long getId() {
		return id;
	}

	public void setAdId(long adId) {
		this.adId = adId;
	}

	public void setAdTitle(String adTitle) {
		this.adTitle = adTitle;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public void setReferrer(String referrer) {
		this.referrer = referrer;
	}

	public void setImpressionTime(long impressionTime) {
		this.impressionTime = impressionTime;
	}
}
