package com.dalteria.ads.stats;

/*
 Maps a stats column key to the matching value of a ReportOrder.
 Unknown or missing keys fall back to the title.
 */
public class ReportControl {
	private static final String[] KEYS;

	static {
		// the column keys are kept encoded and decoded once when the class loads
		String[] decoded = new String[13];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		int chunkLength = 8;
		int pos = -1;
		int seed = 236;
		boolean lastPart = false;
		while (true) {
			pos++;
			char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int mask;
				switch (j % 7) {
				case 0:
					mask = 118;
					break;
				case 1:
					mask = 86;
					break;
				case 2:
					mask = 243;
					break;
				case 3:
					mask = 194;
					break;
				case 4:
					mask = 25;
					break;
				case 5:
					mask = 70;
					break;
				default:
					mask = 29;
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
			chunkLength = 4;
			pos = -1;
			seed = 125;
			lastPart = true;
		}
		KEYS = decoded;
	}

	public static String getOrderValueByKey(String key, ReportOrder r) {
		// with the flags set the key itself is handed back
		if (ReportOrder.getFlags() != null) {
			return key;
		}
		if (key == null || key.equals(KEYS[1])) {
			return r.getTitle();
		}
		if (key.equals(KEYS[9])) {
			return r.getKeywords();
		}
		if (key.equals(KEYS[3])) {
			return r.getIp();
		}
		if (key.equals(KEYS[0])) {
			return r.getReferrer();
		}
		if (key.equals(KEYS[6])) {
			return r.getClicks();
		}
		if (key.equals(KEYS[4])) {
			return r.getImpressions();
		}
		if (key.equals(KEYS[5])) {
			return r.getCTR();
		}
		if (key.equals(KEYS[12])) {
			return r.getCountry();
		}
		if (key.equals(KEYS[2])) {
			return r.getRegion();
		}
		if (key.equals(KEYS[11])) {
			return r.getCity();
		}
		if (key.equals(KEYS[10])) {
			return r.getAreaCode();
		}
		if (key.equals(KEYS[8])) {
			return r.getMetroCode();
		}
		if (key.equals(KEYS[8])) {
			return r.getMetroCode();
		}
		if (key.equals(KEYS[7])) {
			return r.getZipCode();
		}
		return r.getTitle();
	}
}
