/*
 * Loads the relevance settings into a RelevanceItem by reading a YAML file under the collection
 * base path. A static block first rebuilds three strings: the first two are joined with separators
 * to form the directory and file name of that file, and the third names the logger. Each
 * constructor call reads the file again, and getRelevanceItem returns the result.
 */
package com.dalteria.relevance;

import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.secured.LDAPAuthentication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.yaml.snakeyaml.Yaml;

/**
 * Loads the relevance settings from the configuration file.
 *
 */
public class RelevanceManager {
	private static SBLogger logger; 
	private RelevanceItem item;
	
	public static final String RELEVANCE_CONFIG = "";
	private static final String[] configPaths;

	static {
		// decode the string table
		String[] elements = new String[3];
		int h = 0;
		String __dummyStr = "";
		int dummyStrLen =  __dummyStr.length();
		int dummyFactor = 7;
		int x = -1;
		// Each pass turns one chunk of the encoded table into one entry of elements, so the table
		// must hold exactly three chunks or the array overflows.
		while (true) {
			x++;
			char[] xy = __dummyStr.substring(x, x + dummyFactor).toCharArray();
			for (int r = 0; r < xy.length; r++) {
				int y;
				switch (r % 0x7) {
				case 0x0:
					y = 0x79;
					break;
				case 0x1:
					y = 0xd9;
					break;
				case 0x2:
					y = 0xf9;
					break;
				case 0x3:
					y = 0xdb;
					break;
				case 0x4:
					y = 0xc4;
					break;
				case 0x5:
					y = 0x2b;
					break;
				default:
					y = 0xa1;
				}
				// Each char is XORed with 0x21 combined with a key picked by its position modulo
				// 7, so the seven keys repeat across a chunk.
				xy[r] = (char) (xy[r] ^ (0x21 ^ y));
			}
			elements[h++] = new String(xy).intern();
			if ((x += dummyFactor) >= dummyStrLen)
				break;
			// The char at the chunk boundary gives the next chunk's length, and the x++ at the
			// loop top steps past it.
			dummyFactor = __dummyStr.charAt(x);
		}
		configPaths = elements;
		
		// The logger name comes from the table, so this must run after the loop.
		logger = LogManager.getLogger(configPaths[2]);

	}

	public RelevanceManager() {

		int[] counters = RelevanceItem.getCounters();
		String relevanceFile = CollectionManager.getRealBasePath() + File.separator + 
				configPaths[0] + File.separator + configPaths[1];
		FileInputStream in;
		try {
			in = new FileInputStream(new File(relevanceFile));
			Yaml yaml = new Yaml();
			item = yaml.loadAs(in, RelevanceItem.class);
		} catch (FileNotFoundException e) {
			// The error is only logged, so construction completes and item stays null.
			logger.errorWithClassInfo(RELEVANCE_CONFIG, e, false, LDAPAuthentication.class);
		}

		if (counters == null) {
			SBLogger.setDisabled(!SBLogger.isEnabled());
		}

	}
	
	public RelevanceItem getRelevanceItem() {
		return item;
	}
}
