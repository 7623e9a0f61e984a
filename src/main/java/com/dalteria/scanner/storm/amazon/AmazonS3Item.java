package com.dalteria.scanner.storm.amazon;

import java.io.Serializable;

/**
 * This class is used to store Crawl Data
 * 
 * 
 */
public class AmazonS3Item implements Serializable {

	private String url;
	private String bucket;
	private String key;
	
	private static int[] flags;
	
	static {
		if(getFlags() != null)
			setFlags(new int[2]);
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Returns bucket 
	 * 
	 * @return Bucket
	 */
	public String getBucket() {
		return bucket;
	}

	/**
	 * Sets bucket for Amazon S3
	 * 
	 * 
	 */
	public void setBucket(String bucket) {
		this.bucket = bucket;
	}

	/**
	 * Returns the object key
	 * 
	 * @return Key
	 */
	public String getKey() {
		return key;
	}

	/**
	 * Sets the object key
	 * 
	 * @param key
	 */
	public void setKey(String key) {
		this.key = key;
	}

	public static void setFlags(int[] flags) {
		AmazonS3Item.flags = flags;
	}

	public static int[] getFlags() {
		return flags;
	}
}
