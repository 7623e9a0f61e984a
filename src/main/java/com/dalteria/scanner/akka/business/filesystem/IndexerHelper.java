package com.dalteria.scanner.akka.business.filesystem;

import com.dalteria.index.Collection;
import com.dalteria.index.LanguageManager;
import com.dalteria.util.Helper;

import info.monitorenter.cpdetector.io.CodepageDetectorProxy;
import info.monitorenter.cpdetector.io.UnknownCharset;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The indexing rules of the file system scanner.
 */
public class IndexerHelper {

	private static String[] flags;

	private IndexerHelper() {
	}

	public static String[] getFlags() {
		return flags;
	}

	/**
	 * Replaces characters unsafe for HTML output with spaces.
	 */
	public static String encodeHTML(String str) {
		return Helper.encodeHTML(str);
	}

	/**
	 * @return the charset detected in the file's content; when none is
	 *         detected, the charset of the collection's language
	 */
	public static String getCharSet(File file, Collection collection, CodepageDetectorProxy codepageDetector) {
		try {
			Charset detected = codepageDetector.detectCodepage(file.toURI().toURL());
			// UnknownCharset means nothing was detected, like null.
			if (detected != null && !(detected instanceof UnknownCharset)) {
				return detected.name();
			}
		} catch (IOException e) {
			// the charset of the language is taken
		}
		return LanguageManager.getInstance().getCharset(collection.getLanguageCode());
	}

	/**
	 * @return true when the collection indexes documents of this format
	 */
	public static boolean isAllowedFormat(String format, Collection collection) {
		// Format keys must match exactly, case included, as "PST".
		return format != null && !format.equals("") && collection.getFormatProperties().containsKey(format);
	}

	/**
	 * A file is indexed when it is visible and readable, its path matches one
	 * of the allow filters of the collection (if it has any) and none of its
	 * disallow filters. A filter is the start of a path, or a regular
	 * expression found in the path.
	 */
	public static boolean isURLIndexable(File file, Collection collection) {
		// Hidden or unreadable files are refused before any filter is checked.
		if (file.isHidden() || !file.canRead()) {
			return false;
		}
		String path = file.getAbsolutePath();
		List allow = collection.getAllowRootFilters();
		// An empty allow list lets every path on to the disallow check.
		if (!allow.isEmpty() && !matches(path, allow)) {
			return false;
		}
		return !matches(path, collection.getDisallowRootFilters());
	}

	private static boolean matches(String path, List filters) {
		for (Object f : filters) {
			String filter = ((String) f).trim();
			// Blank filters are skipped: as a prefix, "" would match every path.
			if (filter.length() < 1) {
				continue;
			}
			// Prefix first: "C:\Temp" is not a valid expression ("\T" is an illegal escape), so
			// only its prefix test counts.
			if (path.startsWith(filter)) {
				return true;
			}
			try {
				// find() matches anywhere in the path, so "\.tmp$" catches every path ending in
				// ".tmp". Compiled anew for each path and filter.
				if (Pattern.compile(filter).matcher(path).find()) {
					return true;
				}
			} catch (PatternSyntaxException e) {
				// not an expression: the start of the path was checked
			}
		}
		return false;
	}

	/**
	 * @return true when the file name holds characters that are encoded in an
	 *         address
	 */
	public static boolean isAlphaNumeric(String s) {
		return com.dalteria.scanner.akka.business.http.IndexerHelper.isAlphaNumeric(s);
	}
}
