/*
 * Checks how URLUtility.resolveBase handles relative links, absolute links and invalid bases. It
 * also checks how GroupAuthenticator routes stored credentials: each entry answers only the host
 * and port of the URL it was registered with, for server and proxy requests alike, until it is
 * removed.
 */
package com.dalteria.scanner.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.Authenticator;
import java.net.Authenticator.RequestorType;
import java.net.PasswordAuthentication;
import java.net.URL;

import org.junit.Test;

public class ScannerHttpRulesTest {

	@Test
	public void linksResolveAgainstThePage() {
		// The link is trimmed before it is resolved against the page.
		assertEquals("http://example.org/docs/b.html", URLUtility.resolveBase("http://example.org/docs/a.html", " b.html "));
		// a redirect location read without a valid base
		assertEquals("http://example.org/login", URLUtility.resolveBase("", "http://example.org/login"));
		// A base that cannot be parsed gives an empty string instead of an exception.
		assertEquals("", URLUtility.resolveBase("not an address", "page.html"));
	}

	private static PasswordAuthentication ask(String host, int port, URL url, RequestorType type) {
		// Goes through the JDK Authenticator API, which calls the default authenticator set in the
		// test.
		return Authenticator.requestPasswordAuthentication(host, null, port, "http", "realm", "basic", url, type);
	}

	@Test
	public void credentialsAreHandedToTheirHostAndPortOnly() throws Exception {
		// Authenticator.setDefault is JVM-wide, so later code in the same JVM also sees this
		// authenticator.
		Authenticator.setDefault(new GroupAuthenticator());
		GroupAuthenticator.register(new GroupAbleAuthenticator("ann", "secret".toCharArray(), new URL("http://Intranet.local/feed.xml")));
		GroupAuthenticator.register(new GroupAbleAuthenticator("proxy", "pw".toCharArray(), new URL("http://proxy.local:3128")));

		// The host matches ignoring case (Intranet against intranet), and the path differs from
		// the registered feed.xml. Matching is therefore by host and port, with 80 taken as the
		// default port of the http URL.
		PasswordAuthentication pa = ask("intranet.local", 80, new URL("http://intranet.local/other/page.html"), RequestorType.SERVER);
		assertEquals("ann", pa.getUserName());
		assertEquals("secret", new String(pa.getPassword()));
		// The same host on port 8080 finds no credentials.
		assertNull(ask("intranet.local", 8080, new URL("http://intranet.local:8080/page.html"), RequestorType.SERVER));
		// The proxy entry is found by the requesting host and port 3128, not by the target URL.
		assertEquals("proxy", ask("proxy.local", 3128, new URL("http://intranet.local/"), RequestorType.PROXY).getUserName());

		// Removing with an explicit :80 clears the entry that was registered without a port.
		GroupAuthenticator.remove(new URL("http://intranet.local:80/feed.xml"));
		assertNull(ask("intranet.local", 80, new URL("http://intranet.local/page.html"), RequestorType.SERVER));
	}
}
