package com.dalteria.scanner.akka.business.http.httpx;

import com.dalteria.index.SBLogger;

/**
 * Sitemap side of the httpx engines: holds the loggers the engines share
 * (none unless set).
 */
public final class SiteMapEngine {

	private static SBLogger[] loggers;

	/**
	 * It has only static members, and the private constructor keeps it from being instantiated.
	 */
	private SiteMapEngine() {
	}

	public static SBLogger[] getLoggers() {
		return loggers;
	}
}
