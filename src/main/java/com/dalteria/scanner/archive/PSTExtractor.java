/*
 * Resolves an output directory and an unprocessed-items directory from a YAML map read from a file
 * under the collection base path. When no directory was configured, each getter falls back to the
 * base path itself. A process-wide strict flag, shared by every instance through static accessors,
 * changes both paths: in strict mode the constructor reads only the unprocessed folder and does
 * not create it, and the getters return the stored value even when it is null. The flag must be
 * set before construction and before getter calls for the two to agree. Lookup keys and file names
 * come from a string table unmasked once in the static initializer.
 */
package com.dalteria.scanner.archive;

import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class PSTExtractor {

	/**
	 * Top-level YAML map; assigned only when the config file exists and opens.
	 */
	private Map<String, Object> config = null;

	private File location;

	private File unProcessedFolder;

	private SBLogger logger = null;
	private static boolean strict = false;
	String configPath;

	private static final String[] strings;

	static {
		String[] decoded = new String[6];
		// The first call fills slots from index 0 and returns the next free index, so the second
		// call appends after it.
		int count = decode(decoded, 0, "", 5, 174);
		decode(decoded, count, "", 26, 55);
		strings = decoded;
	}

	// Splits a packed string into length-prefixed chunks and unmasks each chunk.
	private static int decode(String[] out, int count, String packed, int firstLength, int key) {
		int length = firstLength;
		int pos = 0;
		while (true) {
			char[] chars = packed.substring(pos, pos + length).toCharArray();
			for (int n = 0; n < chars.length; n++) {
				// Each char is XORed with the key combined with a position mask that repeats every
				// 7 chars; e.g. position 8 uses mask(1), 253, so with key 174 the char is XORed
				// with 174^253 = 83.
				chars[n] = (char) (chars[n] ^ (key ^ mask(n)));
			}
			out[count++] = new String(chars).intern();
			pos += length;
			if (pos >= packed.length()) {
				return count;
			}
			// After the first chunk, each chunk's length is read from the single char just before
			// it, and that char is then skipped.
			length = packed.charAt(pos);
			pos++;
		}
	}

	private static int mask(int position) {
		switch (position % 7) {
			case 0:
				return 141;
			case 1:
				return 253;
			case 2:
				return 35;
			case 3:
				return 18;
			case 4:
				return 123;
			case 5:
				return 61;
			default:
				return 71;
		}
	}

	public PSTExtractor(){
		// Read once, so the whole constructor follows one mode even if the flag changes while it
		// runs.
		boolean strictMode = isStrict();
		location = null;
		unProcessedFolder = null;
		configPath = CollectionManager.getRealBasePath() + File.separator + strings[2] + File.separator + strings[5];
		logger = LogManager.getLogger(strings[0]);
		if(new File(configPath).exists()) {
			try {
				FileInputStream configStream = new FileInputStream(new File(configPath));
				Yaml yaml = new Yaml();
				config = (Map<String, Object>) yaml.load(configStream);
			} catch (FileNotFoundException e) {
				logger.error(strings[4], e);
			}
			if (strictMode) {
				// In strict mode only the unprocessed folder is taken over, without creating it
				if (config.get(strings[1]) == null) return;
				unProcessedFolder = new File(config.get(strings[1]).toString());
				return;
			}
			if((config.get(strings[3]) != null)){
				location = new File(config.get(strings[3]).toString());
				// mkdir creates only the last path element, so a missing parent leaves the folder
				// uncreated.
				if (!location.exists()) location.mkdir();
			}

			if(config.get(strings[1]) != null){
				unProcessedFolder = new File(config.get(strings[1]).toString());
				if (!unProcessedFolder.exists()) unProcessedFolder.mkdir();
			}
		}
	}

	public File getLocation() {
		if(!isStrict()) {
			// Lazily falls back to the base path and caches it; in strict mode a null field is
			// returned as null.
			if (location == null) location = new File(CollectionManager.getRealBasePath());
		}
		return location;
	}
	public File getUnProcessedFolder() {
		if(!isStrict()) {
			if (unProcessedFolder == null)
				unProcessedFolder = new File(CollectionManager.getRealBasePath());
		}
		return unProcessedFolder;
	}

	public static void setStrict(boolean strict) {
		PSTExtractor.strict = strict;
	}

	public static boolean isStrict() {
		return strict;
	}

	public static boolean isLenient() {
		return !isStrict();
	}
}
