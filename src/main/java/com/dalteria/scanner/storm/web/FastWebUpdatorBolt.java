/*
 * Stores crawl status updates. For each store() call, the MD5 hex digest of the URL is mapped to
 * the URL in a Hazelcast map named by a prefix plus the collection id. Then the URL's status,
 * metadata and next fetch date are written to the collection's URL database.
 */
package com.dalteria.scanner.storm.web;

import com.digitalpebble.storm.crawler.Metadata;
import com.digitalpebble.storm.crawler.persistence.AbstractStatusUpdaterBolt;
import com.digitalpebble.storm.crawler.persistence.Status;
import com.hazelcast.core.Hazelcast;
import com.dalteria.index.CollectionManager;

import java.util.Date;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;

@SuppressWarnings("serial")
public class FastWebUpdatorBolt extends AbstractStatusUpdaterBolt {
	
	private Map<String, String> properties;
	private int collectionID;
	private static final String mapNamePrefix;

	// the prefix is stored encoded
	static {
		// The prefix is built once by XORing each character with the key and a seven-position mask
		// cycle, like the string tables in the other classes.
		char[] chars = "".toCharArray();
		int key = 72;
		for (int index = 0; index < chars.length; index++) {
			int mask;
			switch (index % 7) {
				case 0:
					mask = 88;
					break;
				case 1:
					mask = 224;
					break;
				case 2:
					mask = 75;
					break;
				case 3:
					mask = 141;
					break;
				case 4:
					mask = 104;
					break;
				case 5:
					mask = 164;
					break;
				default:
					mask = 81;
					break;
			}
			chars[index] = (char) (chars[index] ^ (key ^ mask));
		}
		mapNamePrefix = new String(chars).intern();
	}

	public FastWebUpdatorBolt(int collectionID) {
		super();
		this.collectionID = collectionID;
	}

	@Override
	public void store(String url, Status status, Metadata metadata,
			Date nextFetch) throws Exception {
		
		// The same URL always gives the same digest, so repeated stores overwrite one map entry.
		String urlStrMD5 = DigestUtils.md5Hex(url);		
		
		properties = Hazelcast.getMap(mapNamePrefix + collectionID);
		properties.put(urlStrMD5,url);
		// The database write follows the map put, so if the put throws, the database isn't updated
		// and the exception passes to the base class.
		CollectionManager.getInstance().getUrlDatabaseManager().insertUpdateData(url, status, metadata, nextFetch, collectionID);		
	}
}
