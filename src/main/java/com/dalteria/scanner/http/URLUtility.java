package com.dalteria.scanner.http;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * URL rules of the scanners.
 */
public class URLUtility {

	private URLUtility() {
	}

	/**
	 * Resolves a link found in a page (or a redirect location) against the
	 * address of that page.
	 *
	 * @param base the address of the page
	 * @param href the link, absolute or relative
	 * @return the absolute address of the link; the link itself when the base
	 *         is no address and the link is absolute; "" when it cannot be
	 *         resolved
	 */
	public static String resolveBase(String base, String href) {
		href = href.trim();
		try {
			return new URL(new URL(base), href).toString();
		} catch (MalformedURLException e) {
			try {
				// When the base is malformed, only an absolute link can still be returned.
				return new URL(href).toString();
			} catch (MalformedURLException e1) {
				return "";
			}
		}
	}
}
