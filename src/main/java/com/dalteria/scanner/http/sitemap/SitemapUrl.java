package com.dalteria.scanner.http.sitemap;

import com.dalteria.index.SBLogger;

public class SitemapUrl {

	private String location = "";

	private String changeFreq = "";

	private String priority = "";

	private String lastModified = "";

	private static final String[] labels;
	private static int flags[] = null;

	// Sets the initial flags, then decodes the string table: each chunk is
	// prefixed by its length and XOR-ed with a per-position key.
	static {
		String[] decoded = new String[2];
		int count = 0;
		int[] initialFlags = new int[3];
		String data = "";
		int length = data.length();
		char chunkLength = '\u000b';
		int offset = -1;
		setFlags(initialFlags);
		while (true) {
			offset++;
			char[] chars = data.substring(offset, offset + chunkLength).toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int key;
				switch (j % 7) {
				case 0:
					key = 161;
					break;
				case 1:
					key = 59;
					break;
				case 2:
					key = 53;
					break;
				case 3:
					key = 148;
					break;
				case 4:
					key = 71;
					break;
				case 5:
					key = 96;
					break;
				default:
					key = 59;
					break;
				}
				chars[j] = (char) (chars[j] ^ (147 ^ key));
			}
			decoded[count++] = new String(chars).intern();
			if ((offset += chunkLength) < length) {
				chunkLength = data.charAt(offset);
				continue;
			}
			labels = decoded;
			break;
		}
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getChangeFreq() {
		return changeFreq;
	}

	public void setChangeFreq(String changeFreq) {
		this.changeFreq = changeFreq;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public String getLastModified() {
		return lastModified;
	}

	public void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	}

	public SitemapUrl(String location, String changeFreq, String priority,
			String lastModified) {
		super();
		int[] flags = getFlags();
		this.location = location;
		this.changeFreq = changeFreq;
		this.priority = priority;
		this.lastModified = lastModified;
		if (SBLogger.isDisabled()) {
			setFlags(new int[] { 0, 0, 0 });
		}
	}

	@Override
	public String toString() {
		int[] flags = getFlags();
		String text = location;
		if (flags != null) {
			text = location != null ? labels[0] + location : "";
		}
		return new StringBuilder().append(labels[1]).append(
				text).append("").toString();
	}

	public static void setFlags(int[] flags) {
		SitemapUrl.flags = flags;
	}

	public static int[] getFlags() {
		return flags;
	}
}
