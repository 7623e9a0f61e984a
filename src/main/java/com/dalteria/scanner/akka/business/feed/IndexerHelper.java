package com.dalteria.scanner.akka.business.feed;

import com.dalteria.index.Collection;

/**
 * The indexing rules of the feed scanner: those of the web scanner (formats
 * by content type, charsets, session ids), with feeds checked against the
 * collection's filters alone, as a feed has no robots.txt.
 */
public class IndexerHelper extends com.dalteria.scanner.akka.business.http.IndexerHelper {

	/**
	 * @return true when the address passes the allow filters and none of the
	 *         disallow filters of the collection
	 */
	public static boolean isURLIndexable(String url, Collection collection) {
		// The fixed arguments true and null are used for every feed address; the web helper's
		// four-argument check does the matching.
		return isURLIndexable(url, collection, true, null);
	}
}
