/*
 * Turns one cookie string into its name, value, domain, path and secure flag when the object is
 * built, and throws an Exception if the string fails a validity check or cannot be parsed. A
 * static block builds the token table once, when the class loads. parse matches attribute keys
 * against that table, and toString uses it for its labels.
 */
package com.dalteria.scanner.akka.business.http;

public class CookieParser {
	private String rawCookie;
	private String name;
	private String value;
	private String domain;
	private String path;
	private boolean secure;

	private final String domainKey = tokens[0];
	private final String pathKey = tokens[6];
	private final String secureKey = tokens[5];

	/**
	 * Index 8 starts every error message, indices 0, 5 and 6 are the attribute keys parse compares
	 * against, and the rest label the toString output.
	 */
	private static final String[] tokens;

	static {
		// Decodes the token table: two blocks of length-prefixed chunks,
		// each XORed with a per-block key and a repeating 7-value mask.
		String[] decoded = new String[9];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		int chunkLength = 6;
		// Position starts at -1 because each pass increments it before reading a chunk.
		int position = -1;
		int key = 140;
		boolean secondBlock = false;
		while (true) {
			position++;
			char[] chars = data.substring(position, position + chunkLength)
					.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int mask;
				switch (i % 7) {
				case 0:
					mask = 126;
					break;
				case 1:
					mask = 247;
					break;
				case 2:
					mask = 206;
					break;
				case 3:
					mask = 60;
					break;
				case 4:
					mask = 55;
					break;
				case 5:
					mask = 122;
					break;
				default:
					mask = 54;
					break;
				}
				// The mask cycles with the index mod 7, so index 8 uses the same mask as index 1.
				chars[i] = (char) (chars[i] ^ (key ^ mask));
			}
			// Interning makes equal tokens share one instance.
			decoded[count++] = new String(chars).intern();
			position += chunkLength;
			if (position < dataLength) {
				// The character just after a chunk gives the length of the next one, and the next
				// pass's increment steps over it.
				chunkLength = data.charAt(position);
				continue;
			}
			if (secondBlock) {
				break;
			}
			// When the first block runs out, the loop resets for the second block with its own key
			// and first length, and it stops once the second block ends.
			data = "";
			dataLength = "".length();
			chunkLength = 8;
			position = -1;
			key = 213;
			secondBlock = true;
		}
		tokens = decoded;
	}

	/**
	 * Only the parsing constructor can build an instance from outside the class.
	 */
	private CookieParser() {
	}

	public CookieParser(String cookie) throws Exception {
		this.rawCookie = cookie;
		if (isValid(cookie))
			parse(cookie);
		else
			throw new Exception(tokens[8] + cookie + "");
	}

	private boolean isValid(String cookie) {
		return cookie != null && cookie.indexOf("") != -1
				&& cookie.indexOf("") != -1;
	}

	private void parse(String cookieValue) throws Exception {
		try {
			String attrs[] = cookieValue.split("");
			String nameAndValue[] = attrs[0].split("");
			// The first attribute must split into exactly two parts, the name and the value.
			if (nameAndValue.length != 2) {
				throw new Exception(tokens[8] + cookieValue + "");
			}
			name = nameAndValue[0];
			value = nameAndValue[1];
			for (int i = 1; i < attrs.length; i++) {
				if (attrs[i].indexOf("") != -1) {
					String attrPair[] = attrs[i].split("");
					// The key is trimmed and compared without regard to case, but the value is
					// kept as it is.
					String attrKey = attrPair[0].trim();
					if (tokens[0].equalsIgnoreCase(attrKey)) {
						domain = attrPair[1];
						if (!domain.trim().isEmpty()
								&& domain.charAt(0) != '.') {
							domain = "" + domain;
						}
					} else if (tokens[6].equalsIgnoreCase(attrKey)) {
						path = attrPair[1];
					}
				} else {
					// An attribute without the separator counts as a flag and is compared without
					// trimming.
					if (tokens[5].equalsIgnoreCase(attrs[i])) {
						secure = true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception(tokens[8] + cookieValue + "");
		}
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getDomain() {
		return domain;
	}

	public String getPath() {
		return path;
	}

	public boolean getSecure() {
		return secure;
	}

	@Override
	public String toString() {
		StringBuilder strBuilder = new StringBuilder();
		// StringBuilder writes "null" for a missing domain or path.
		strBuilder.append(tokens[3]).append(name).append(tokens[7])
				.append(value).append(tokens[4]).append(domain)
				.append(tokens[1]).append(path).append(tokens[2])
				.append(secure).append("");
		return strBuilder.toString();
	}

}
