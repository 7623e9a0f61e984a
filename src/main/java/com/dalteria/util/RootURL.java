package com.dalteria.util;

import java.io.File;
import java.util.List;

/**
 * A root URL entry of a collection: the root (a folder, a web address or a database
 * URL), optionally followed by "|" and what it maps to, such as the web address a
 * folder is published under ("C:\docs|http://intranet/docs").
 */
public final class RootURL {

	public static final String SEPARATOR = "|";

	private RootURL() {
	}

	/** The root of the entry, without its mapping. */
	public static String getURL(String root) {
		// Only the first "|" splits; any later one stays part of the mapping.
		int sep = root.indexOf(SEPARATOR);
		return (sep < 0 ? root : root.substring(0, sep)).trim();
	}

	/** The mapping of the entry, or "" when it has none. */
	public static String getMapping(String root) {
		int sep = root.indexOf(SEPARATOR);
		return sep < 0 ? "" : root.substring(sep + 1).trim();
	}

	/**
	 * The mapping of the entry whose root holds the path (the longest such root
	 * wins), or "" when no entry with a mapping holds it.
	 */
	public static String getDomainMapping(List<String> mappedUrls, String path) {
		if (mappedUrls == null || path == null) {
			return "";
		}
		// Both sides use "/" so Windows and Unix paths compare alike. The comparison is
		// case-sensitive.
		String target = normalize(path);
		String domain = "";
		// -1 lets even an empty root be taken.
		int best = -1;
		for (String entry : mappedUrls) {
			String mapping = getMapping(entry);
			if (mapping.isEmpty()) {
				continue;
			}
			String root = normalize(getURL(entry));
			// Without the trailing slash, "/data/docs/" and "/data/docs" hold the same paths.
			if (root.endsWith("/")) {
				root = root.substring(0, root.length() - 1);
			}
			// The "/" check stops root "/data/docs" from holding "/data/docs2".
			boolean holds = target.equals(root) || target.startsWith(root + "/");
			// Strictly longer: on equal length the first entry keeps the match.
			if (holds && root.length() > best) {
				best = root.length();
				domain = mapping;
			}
		}
		return domain;
	}

	private static String normalize(String path) {
		return path.trim().replace(File.separatorChar, '/').replace('\\', '/');
	}
}
