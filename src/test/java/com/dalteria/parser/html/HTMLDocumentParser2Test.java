/*
 * Checks how HTMLDocumentParser2 takes the title, body text, keywords, description and charset
 * from a fixed page. It also checks the option to take the description from a chosen heading.
 */
package com.dalteria.parser.html;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.junit.Test;

public class HTMLDocumentParser2Test {

	/**
	 * The page has style and script blocks whose text must not reach the content, a KEYWORDS meta
	 * in capitals, and a charset declared through http-equiv.
	 */
	private static final String PAGE = "<html><head><title>Annual report</title>"
			+ "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">"
			+ "<meta name=\"KEYWORDS\" content=\"report, sales\">"
			+ "<meta name=\"description\" content=\"Sales of the year\">"
			+ "<style>p {color: red}</style></head>"
			+ "<body><h1>Results</h1><script>var x = 1;</script><p>Sales grew.</p></body></html>";

	@Test
	public void pageIsSplitIntoTitleTextAndMetaTags() throws Exception {
		HTMLDocumentParser2 parser = new HTMLDocumentParser2(PAGE, "UTF-8");
		assertEquals("Annual report", parser.parseTitle());
		// Heading and paragraph text are joined by a space, and the script and style bodies are
		// left out.
		assertEquals("Results Sales grew.", parser.parseContent());
		// The meta name is matched regardless of case.
		assertEquals("report, sales", parser.parseKeywords());
		assertEquals("Sales of the year", parser.parseDescription());
	}

	@Test
	public void charsetIsReadFromContentTypeOrCharsetMeta() throws Exception {
		// The charset is read from the Content-Type meta and returned in upper case. The encoding
		// given to the constructor is not what is returned.
		assertEquals("ISO-8859-1", new HTMLDocumentParser2(PAGE, "UTF-8").parseCharset());
		// A charset meta is read as well.
		assertEquals("UTF-8", new HTMLDocumentParser2("<meta charset=\"utf-8\"><p>x</p>", "UTF-8").parseCharset());
	}

	@Test
	public void descriptionComesFromTheConfiguredHeading() throws Exception {
		HTMLDocumentParser2 parser = new HTMLDocumentParser2(PAGE, "UTF-8", "http://localhost/");
		Properties properties = new Properties();
		properties.setProperty(HTMLDocumentParser2.DESCRIPTION_SOURCE, "H1");
		// The parser keeps this Properties object, so the later change of its value takes effect
		// without calling setProperty again.
		parser.setProperty(properties);
		// The heading name matches regardless of case: H1 finds the h1 element.
		assertEquals("Results", parser.parseDescription());
		properties.setProperty(HTMLDocumentParser2.DESCRIPTION_SOURCE, "h2");
		// The page has no h2, so the description is empty and does not fall back to the meta
		// description.
		assertEquals("", parser.parseDescription());
	}

	@Test
	public void pageWithoutDeclarationsGivesEmptyValues() throws Exception {
		HTMLDocumentParser2 parser = new HTMLDocumentParser2("<p>plain</p>", "UTF-8");
		// Without declarations, both values are empty strings rather than null.
		assertEquals("", parser.parseCharset());
		assertEquals("", parser.parseKeywords());
	}
}
