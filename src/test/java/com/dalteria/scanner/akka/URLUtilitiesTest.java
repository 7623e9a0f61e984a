/*
 * Checks that URLUtilities.encode percent-encodes characters that are not ASCII-safe while keeping
 * the scheme, host, port and fragment, and that it refuses a link without a protocol.
 */
package com.dalteria.scanner.akka;

import static org.junit.Assert.assertEquals;

import java.net.MalformedURLException;

import org.junit.Test;

public class URLUtilitiesTest {

	@Test
	public void crawledLinkIsEncodedToAscii() throws Exception {
		// é becomes %C3%A9, its two UTF-8 bytes, and spaces become %20 in both path and query.
		assertEquals("http://example.org:8080/a%20b/%C3%A9t%C3%A9?q=x%20y#top",
				URLUtilities.encode("http://example.org:8080/a b/été?q=x y#top"));
	}

	@Test(expected = MalformedURLException.class)
	public void linkWithoutProtocolIsRefused() throws Exception {
		URLUtilities.encode("example.org/page");
	}
}
