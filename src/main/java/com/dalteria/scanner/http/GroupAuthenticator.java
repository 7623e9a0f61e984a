package com.dalteria.scanner.http;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.Hashtable;
import java.util.Locale;

/**
 * The default authenticator of the scanners: it holds the credentials of every
 * site and proxy registered by the scans and answers each request with those
 * of the requesting host and port.
 */
public class GroupAuthenticator extends Authenticator {

	/**
	 * Static: one table shared by all scans and instances.
	 */
	private static final Hashtable<String, GroupAbleAuthenticator> group = new Hashtable<String, GroupAbleAuthenticator>();

	/**
	 * Registers the credentials of a site; they replace those registered
	 * before for the same host and port.
	 */
	public static void register(GroupAbleAuthenticator authenticator) {
		// One entry per host and port; the last one registered wins.
		group.put(authenticator.getKey(), authenticator);
	}

	/**
	 * Removes the credentials registered for the host and port of the URL.
	 */
	public static void remove(URL url) {
		group.remove(key(url));
	}

	/**
	 * @return the key of the site of the URL: host and port
	 */
	static String key(URL url) {
		return key(url.getHost(), url.getPort() == -1 ? url.getDefaultPort() : url.getPort());
	}

	static String key(String host, int port) {
		// A null host gives a key of ":port" alone.
		return (host == null ? "" : host.toLowerCase(Locale.ENGLISH)) + ":" + port;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		String key = key(getRequestingHost(), getRequestingPort());
		URL url = getRequestingURL();
		// Server requests are keyed by their URL. Proxy requests keep the requesting host and
		// port, those of the proxy.
		if (getRequestorType() == RequestorType.SERVER && url != null) {
			key = key(url);
		}
		GroupAbleAuthenticator authenticator = group.get(key);
		if (authenticator == null) {
			// No credentials are given for an unknown host and port.
			return null;
		}
		return authenticator.getPasswordAuthentication();
	}
}
