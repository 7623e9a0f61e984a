package com.dalteria.util;

/**
 * Encodes a query string (name=value pairs joined by &) as UTF-8 form data: a space
 * becomes +, every other character but letters, digits, - . _ ~ and the pair
 * separators = and & becomes %XX.
 */
public final class URLUTF8Encoder {

	private URLUTF8Encoder() {
	}

	public static String encode(String query) {
		StringBuilder sb = new StringBuilder(query.length() + 16);
		int start = 0;
		// i runs up to the length so the piece after the last space is encoded too. "q=a b" gives
		// "q=a+b"; "" gives "".
		for (int i = 0; i <= query.length(); i++) {
			if (i == query.length() || query.charAt(i) == ' ') {
				sb.append(CustomURLEncoder.encode(query.substring(start, i), "-._~=&"));
				if (i < query.length()) {
					sb.append('+');
				}
				start = i + 1;
			}
		}
		return sb.toString();
	}
}
