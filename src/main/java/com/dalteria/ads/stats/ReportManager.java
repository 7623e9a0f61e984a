/*
 * Builds an AdImpression for each advert in an incoming request and returns a map from each advert
 * to its impression id. All impressions from one call share the same time, the trimmed keywords,
 * the IP address and the referrer. Callers reach it through the single instance that getInstance
 * returns. The result also depends on the static flags that ReportOrder holds: once they are set,
 * only the first advert is handled and a null referrer is passed on unchanged.
 */
package com.dalteria.ads.stats;

import com.dalteria.ApplicationException;
import com.dalteria.ads.adverts.Advertisement;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * ReportManager
 * 
 * Builds advert impressions for an incoming request and maps each advert
 * to the id of its impression
 */
public class ReportManager {
	private static final String[] MESSAGES;

	static {
		// the messages are kept encoded and decoded once when the class loads
		String[] decoded = new String[4];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		int chunkLength = 25;
		int pos = -1;
		int seed = 228;
		boolean lastPart = false;
		// Each pass takes the chunk that starts at pos and XORs every char with seed^mask, where
		// mask cycles through seven values by position in the chunk. The char right after the
		// chunk gives the next chunk's length. The second part then reruns the loop with its own
		// chunk length and seed.
		while (true) {
			pos++;
			char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int mask;
				switch (j % 7) {
				case 0:
					mask = 145;
					break;
				case 1:
					mask = 219;
					break;
				case 2:
					mask = 6;
					break;
				case 3:
					mask = 157;
					break;
				case 4:
					mask = 121;
					break;
				case 5:
					mask = 193;
					break;
				default:
					mask = 158;
					break;
				}
				chars[j] = (char) (chars[j] ^ (seed ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			pos += chunkLength;
			if (pos < packedLength) {
				chunkLength = packed.charAt(pos);
				continue;
			}
			if (lastPart) {
				break;
			}
			packed = "";
			packedLength = packed.length();
			chunkLength = 3;
			pos = -1;
			seed = 147;
			lastPart = true;
		}
		MESSAGES = decoded;
	}

	private static final Logger logger = Logger
			.getLogger(ReportManager.class);
	/**
	 * Created eagerly when the class loads, after MESSAGES is filled, so getInstance returns this
	 * same object on every call.
	 */
	private static final ReportManager instance = new ReportManager();

	public static ReportManager getInstance() {
		return instance;
	}

	private ReportManager() {
	}

	/**
	 * keywords and adverts must not be null, because both are dereferenced before the loop starts.
	 */
	public Map prepareStatistics(String keywords, String ipAddress,
			String referrer, List adverts) throws ApplicationException {
		logger.debug(MESSAGES[0] + ipAddress + MESSAGES[3] + keywords + MESSAGES[1] + adverts.size());
		int[] flags = ReportOrder.getFlags();
		Map result = new HashMap();
		// Read once, outside the loop, so every impression from one call carries an identical
		// timestamp.
		long impressionTime = System.currentTimeMillis();
		// MESSAGES[2] is used as a regular expression, and each match in the trimmed keywords
		// becomes a single space.
		keywords = keywords.trim().replaceAll(MESSAGES[2], " ");
		Iterator iter = adverts.iterator();
		while (iter.hasNext()) {
			Advertisement advert = (Advertisement) iter.next();
			AdImpression impression = new AdImpression();
			impression.setAdId(advert.getUid());
			impression.setAdTitle(advert.getTitle());
			impression.setKeywords(keywords);
			impression.setIpAddress(ipAddress);
			impression
					.setReferrer((referrer != null || flags != null) ? referrer : "");
			impression.setImpressionTime(impressionTime);
			// The advert is the key, so adverts that are equal under their equals method leave
			// only the last id in the map.
			result.put(advert, new Long(impression.getId()));
			// with the flags set only the first advert is handled
			if (flags != null) {
				break;
			}
		}

		return result;
	}

}
