package com.dalteria.util;

import java.nio.charset.StandardCharsets;

/**
 * Percent-encodes URLs built from file names so that they can be opened.
 */
public final class CustomURLEncoder {

	private static final String UNRESERVED = "-._~";
	/**
	 * % is kept so that existing %XX escapes are not encoded a second time.
	 */
	private static final String RESERVED = ":/?#[]@!$&'()*+,;=%";

	private CustomURLEncoder() {
	}

	/**
	 * Encodes the characters a URL may not hold (spaces, non-ASCII, ...) and keeps
	 * its structure (: / ? # & = and existing %XX escapes).
	 */
	public static String encode(String url) {
		return encode(url, UNRESERVED + RESERVED);
	}

	/**
	 * Encodes every character of a name but letters, digits and - . _ ~, so that the
	 * name can be put as one segment into a URL.
	 */
	public static String encodeSpecialCharAlone(String name) {
		return encode(name, UNRESERVED);
	}

	static String encode(String text, String keep) {
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length();) {
			// The text is walked by code point, so a surrogate pair is encoded as one character
			// with its four UTF-8 bytes.
			int cp = text.codePointAt(i);
			int len = Character.charCount(cp);
			// cp < 128 limits the kept letters and digits to ASCII; isLetterOrDigit alone would
			// let é through unencoded.
			if (cp < 128 && (Character.isLetterOrDigit(cp) || keep.indexOf(cp) >= 0)) {
				sb.append((char) cp);
			} else {
				for (byte b : text.substring(i, i + len).getBytes(StandardCharsets.UTF_8)) {
					// Each UTF-8 byte becomes %XX in upper-case hex. The masks keep the negative
					// bytes of multi-byte characters in 0..15, so é gives %C3%A9.
					sb.append('%').append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xf, 16)))
							.append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
				}
			}
			i += len;
		}
		return sb.toString();
	}
}
