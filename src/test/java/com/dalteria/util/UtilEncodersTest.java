package com.dalteria.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class UtilEncodersTest {

	@Test
	public void rootMappingTakesTheLongestHoldingRoot() {
		List<String> roots = Arrays.asList("/data/docs|http://intranet/docs", "/data/docs/hr|http://hr/",
				"/data/plain");
		// The longest root holding the path wins; /data/docs2 is not under /data/docs, and an
		// entry without "|URL" maps to the empty string.
		assertEquals("http://hr/", RootURL.getDomainMapping(roots, "/data/docs/hr/a.pdf"));
		assertEquals("http://intranet/docs", RootURL.getDomainMapping(roots, "/data/docs/b.pdf"));
		assertEquals("", RootURL.getDomainMapping(roots, "/data/docs2/c.pdf"));
		assertEquals("", RootURL.getDomainMapping(roots, "/data/plain/d.pdf"));
		assertEquals("/data/docs", RootURL.getURL(roots.get(0)));
		assertEquals("/data/plain", RootURL.getURL(roots.get(2)));
	}

	@Test
	public void settingsEncryptionIsReversible() {
		String first = EncryptUtils.encrypt("ldap-p\u00e4ss");
		// Equal inputs encrypt differently yet decrypt back; unencrypted text passes through
		// unchanged.
		assertNotEquals(first, EncryptUtils.encrypt("ldap-p\u00e4ss"));
		assertEquals("ldap-p\u00e4ss", EncryptUtils.decrypt(first));
		assertEquals("written by hand", EncryptUtils.decrypt("written by hand"));
	}

	@Test
	public void urlEncodersKeepWhatTheirPartNeeds() {
		// The whole-URL encoder keeps separators and an existing %25.
		assertEquals("http://h/a%20b/%C3%A9.txt?x=1&y=%25", CustomURLEncoder.encode("http://h/a b/\u00e9.txt?x=1&y=%25"));
		assertEquals("a%20b%231%2F2.pdf", CustomURLEncoder.encodeSpecialCharAlone("a b#1/2.pdf"));
		assertEquals("user=j+doe&pass=a%2Bb%3F", URLUTF8Encoder.encode("user=j doe&pass=a+b?"));
	}
}
