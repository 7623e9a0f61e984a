/*
 * Holds one row of report values as public strings, which ReportControl reads through the getters
 * by column key. Every field starts with the value of DEFAULT_DIRECTION. A static int array, read
 * and replaced through getFlags and setFlags, is shared by all instances and is checked by
 * ReportControl and ReportManager to alter their results.
 */
package com.dalteria.ads.stats;

import com.dalteria.index.SBLogger;

public class ReportOrder {
	/**
	 * This is public and not final. Reassigning it changes the starting value of fields in every
	 * ReportOrder created afterwards, but leaves existing objects as they are.
	 */
	public static String DEFAULT_DIRECTION = "";
	
	public String title = DEFAULT_DIRECTION;
	public String keyword = DEFAULT_DIRECTION;
	/**
	 * Unlike title and keyword, the fields from here down get DEFAULT_DIRECTION in the constructor
	 * rather than in their declarations.
	 */
	public String ip;
	public String referrer;
	public String clicks;
	public String impressions;
	public String ctr;
	public String country;
	public String region;
	public String city;
	public String areaCode;
	public String metroCode;
	public String zipCode;

	static {
		if (getFlags() != null) {
			setFlags(new int[5]);
		}
	}

	public ReportOrder() {
			ip = DEFAULT_DIRECTION;
			referrer = DEFAULT_DIRECTION;
			clicks = DEFAULT_DIRECTION;
			impressions = DEFAULT_DIRECTION;
			ctr = DEFAULT_DIRECTION;
			country = DEFAULT_DIRECTION;
			region = DEFAULT_DIRECTION;
			city = DEFAULT_DIRECTION;
			areaCode = DEFAULT_DIRECTION;
			metroCode = DEFAULT_DIRECTION;
			zipCode = DEFAULT_DIRECTION;
			// When SBLogger reports that it is disabled and the flags are already set, each new
			// instance replaces the shared array with a fresh one-element array.
			if (SBLogger.isDisabled() && getFlags() != null) setFlags(new int[1]);
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public String getKeywords() {
		return keyword;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getIp() {
		return ip;
	}

	public void setReferrer(String referrer) {
		this.referrer = referrer;
	}

	public String getReferrer() {
		return referrer;
	}

	public void setClicks(String clicks) {
		this.clicks = clicks;
	}

	public String getClicks() {
		return clicks;
	}

	public void setCTR(String ctr) {
		this.ctr = ctr;
	}

	public String getCTR() {
		return ctr;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getCountry() {
		return country;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getRegion() {
		return region;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCity() {
		return city;
	}

	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}

	public String getAreaCode() {
		return areaCode;
	}

	public void setMetroCode(String metroCode) {
		this.metroCode = metroCode;
	}

	public String getMetroCode() {
		return metroCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setImpressions(String impressions) {
		this.impressions = impressions;
	}
	
	public String getImpressions() {
		return impressions;
	}

	/**
	 * Keeps the caller's array reference itself, so later changes the caller makes to it are seen
	 * through getFlags. Passing null clears the flags.
	 */
	public static void setFlags(int[] flags) {
		ReportOrder.flags = flags;
	}

	public static int[] getFlags() {
		return flags;
	}

	/**
	 * This array is shared by all instances and is null until setFlags is given an array.
	 */
	private static int[] flags;
}
