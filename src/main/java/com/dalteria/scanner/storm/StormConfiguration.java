/*
 * Reads Storm topology settings from a YAML file and answers per-scanner questions about
 * parallelism and worker counts. A static initializer fills configKeys from packed strings. The
 * constructor uses those keys for its logger name and for the file path under the collection base
 * path, and loads the YAML into a map, or uses an empty map when the file is missing. Each getter
 * joins the lower-case scanner name and a configKeys suffix into a key, then parses the value
 * found there, or a fixed default, as an int.
 */
package com.dalteria.scanner.storm;

import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class StormConfiguration {

	private Map<String, Object> config = null;
	private SBLogger logger;

	private static final String[] configKeys;

	// Two packed blobs: each segment is followed by a char giving the next segment's length
	static {
		// The constructor and the getters read indexes 0 through 6 of this array.
		String[] keys = new String[7];
		int count = 0;
		String packed = "";
		int key = 107;
		int segmentLength = 6;
		int pos = 0;
		boolean secondBlob = false;
		while (true) {
			// Each pass decodes the segment that starts at pos, then reads the char at the new pos
			// as the next segment's length; for a 6-char segment at pos 0, the length char sits at
			// index 6 and the next segment starts at index 7.
			keys[count++] = decode(packed.substring(pos, pos + segmentLength), key);
			pos += segmentLength;
			if (pos < packed.length()) {
				segmentLength = packed.charAt(pos);
				pos++;
			} else if (!secondBlob) {
				secondBlob = true;
				packed = "";
				key = 211;
				segmentLength = 16;
				pos = 0;
			} else {
				break;
			}
		}
		configKeys = keys;
	}

	/**
	 * XORs each char with key ^ mask, where the mask cycles through seven values by position, so
	 * index 7 reuses the index-0 mask; calling decode twice with the same key gives back the
	 * input.
	 */
	private static String decode(String segment, int key) {
		char[] chars = segment.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 7) {
			case 0:
				mask = 130;
				break;
			case 1:
				mask = 204;
				break;
			case 2:
				mask = 192;
				break;
			case 3:
				mask = 82;
				break;
			case 4:
				mask = 220;
				break;
			case 5:
				mask = 246;
				break;
			default:
				mask = 139;
				break;
			}
			chars[i] = (char) (chars[i] ^ (key ^ mask));
		}
		return new String(chars).intern();
	}

	private static int[] workerCounts = null;

	@SuppressWarnings("unchecked")
	public StormConfiguration() {
		logger = LogManager.getLogger(configKeys[0]);
		// The path is the base path, then configKeys[2], then configKeys[1], joined by the
		// platform separator.
		String strPath = CollectionManager.getRealBasePath() + File.separator + configKeys[2] + File.separator
				+ configKeys[1];
		try {
			Yaml yaml = new Yaml();
			// Only FileNotFoundException is handled, and failures from parsing or the map cast
			// leave the constructor.
			FileInputStream inputStream = new FileInputStream(new File(strPath));
			config = (Map<String, Object>) yaml.load(inputStream);
		} catch (FileNotFoundException e) {
			logger.errorWithClassInfo("", e, false, StormConfiguration.class);
			// With an empty map, every getter returns its default.
			config = new HashMap<String, Object>();
		}
	}

	public int getMaxParallelism(STORM_COLLECTION collection) {
		// For example, MONGODB looks up "mongodb" plus configKeys[5] and falls back to 10; the
		// value is read through toString, so a YAML integer and a numeric string both parse, while
		// other text throws NumberFormatException.
		return Integer.parseInt(config.getOrDefault(
				collection.toString().toLowerCase() + configKeys[5], 10).toString());
	}

	public int getSpoutParallelism(STORM_COLLECTION collection) {
		return Integer.parseInt(config.getOrDefault(
				collection.toString().toLowerCase() + configKeys[6], 2).toString());
	}

	public int getBoltParallelism(STORM_COLLECTION collection) {
		return Integer.parseInt(config.getOrDefault(
				collection.toString().toLowerCase() + configKeys[4], 5).toString());
	}

	public int getNumWorkers(STORM_COLLECTION collection) {
		StormConfiguration.getWorkerCounts();
		// The default here is 2; the count returned never depends on workerCounts.
		int res = Integer.parseInt(config.getOrDefault(collection.toString().toLowerCase() + configKeys[3],
				2).toString());
		if (SBLogger.isDisabled()) {
			// While SBLogger is disabled, each call replaces workerCounts with a new one-element
			// array holding 0.
			StormConfiguration.setWorkerCounts(new int[1]);
		}
		return res;
	}

	public static void setWorkerCounts(int[] workerCounts) {
		StormConfiguration.workerCounts = workerCounts;
	}

	public static int[] getWorkerCounts() {
		return workerCounts;
	}

	static {
		StormConfiguration.setWorkerCounts(null);
	}

	public static final String STORM_CONFIGURATION = "";

	/**
	 * The Storm scanners; the lower case name prefixes their keys in the
	 * Storm configuration file
	 */
	public enum STORM_COLLECTION {
		CSV, MONGODB, TWITTER, AMAZON, FASTFILE, DATABASE
	}
}
