// Stand-in for the licence library's com.normenix.util.ByteHex: hex text to bytes.
package com.normenix.util;

import java.util.HexFormat;

public class ByteHex {

	public static byte[] convert(String hex) {
		return HexFormat.of().parseHex(hex);
	}
}
