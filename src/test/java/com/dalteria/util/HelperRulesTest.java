package com.dalteria.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.joda.time.format.ISODateTimeFormat;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HelperRulesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void fileTypesFollowTheExtension() {
		assertEquals("pdf", Helper.getExt(new File("/x/Report.PDF")));
		assertEquals("tar.gz", Helper.getExt(new File("backup.tar.gz")));
		assertEquals("", Helper.getExt(new File("/x.d/README")));
		assertEquals("EXCEL", Helper.getFormat(new File("a.XLSX")));
		assertEquals("", Helper.getFormat(new File("noextension")));
	}

	@Test
	public void encodingsRoundTrip() throws Exception {
		byte[] bytes = { 0, -1, 65, 10, 127 };
		String text = Helper.encode(bytes);
		assertFalse(text.contains("\n"));
		assertArrayEquals(bytes, Helper.decode(text));
		assertArrayEquals(bytes, Helper.decode(text.substring(0, 4) + "\r\n" + text.substring(4)));
		assertEquals("a   b c d  e", Helper.encodeHTML("a<&>b\"c/d\u00e9 e"));

		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
			out.write("gzip body \u00e9".getBytes("UTF-8"));
		}
		assertEquals("gzip body \u00e9", Helper.deflateContent(new ByteArrayInputStream(gz.toByteArray()), "UTF-8"));
		ByteArrayOutputStream zl = new ByteArrayOutputStream();
		try (DeflaterOutputStream out = new DeflaterOutputStream(zl)) {
			out.write("deflate body".getBytes("UTF-8"));
		}
		assertEquals("deflate body", Helper.deflateContent(new ByteArrayInputStream(zl.toByteArray()), "UTF-8"));
	}

	@Test
	public void passwordsCompareByTheirEncryption() {
		byte[] stored = Helper.decode(Helper.encode(Helper.encrypt("s3cret")));
		assertTrue(Helper.comparePassword(Helper.encrypt("s3cret"), stored));
		assertFalse(Helper.comparePassword(Helper.encrypt("S3cret"), stored));
		assertFalse(Helper.comparePassword(Helper.encrypt(""), null));
		assertFalse(Helper.comparePassword(Helper.encrypt(""), new byte[0]));
	}

	@Test
	public void datesAreIndexedAsIsoAndTheBuildIsNeverDatedBack() throws Exception {
		File file = tmp.newFile("a.txt");
		file.setLastModified(1456833600000L);
		String indexed = Helper.getDateStringToIndex(file);
		assertEquals(file.lastModified(), ISODateTimeFormat.dateTime().parseDateTime(indexed).getMillis());
		ISODateTimeFormat.dateTime().parseDateTime(Helper.getCurrentDate());
		long before = System.currentTimeMillis() - 1000;
		assertFalse(Helper.getBuildDate().getTime() < before);
	}

	@Test
	public void textIsCleanedForTheIndex() {
		assertEquals("a b c", Helper.validateText(" a\u0000\u0007 \n\t b\u00a0c "));
		assertEquals("Title here", Helper.stripTags("<b>Title</b> <i>here</i>"));
		StringBuilder longText = new StringBuilder();
		for (int i = 0; i < 300; i++) {
			longText.append('x');
		}
		String description = Helper.getDescription(longText.toString());
		assertEquals(259, description.length());
		assertTrue(description.endsWith("..."));
		assertEquals("a b", Helper.getDescription(" a \n b "));
		assertEquals(Arrays.asList("a", "/b", "/c"), Helper.getCategories("a/b//c"));
	}

	@Test
	public void onlyALoggedInSessionIsValid() throws Exception {
		assertFalse(Helper.validateUser(request(null)));
		assertFalse(Helper.validateUser(request(session(null))));
		assertFalse(Helper.validateUser(request(session("invalid"))));
		assertTrue(Helper.validateUser(request(session("admin"))));
	}

	private static HttpSession session(Object login) {
		return (HttpSession) Proxy.newProxyInstance(HelperRulesTest.class.getClassLoader(),
				new Class<?>[] { HttpSession.class },
				(p, m, a) -> m.getName().equals("getAttribute") && "login".equals(a[0]) ? login : null);
	}

	private static HttpServletRequest request(HttpSession session) {
		return (HttpServletRequest) Proxy.newProxyInstance(HelperRulesTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class },
				(p, m, a) -> m.getName().equals("getSession") && a != null && Boolean.FALSE.equals(a[0]) ? session : null);
	}
}
