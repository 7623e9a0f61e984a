package com.dalteria.parser.html;

import com.dalteria.parser.DocumentParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * HTML document parser built on jsoup. The scanners try it first and fall
 * back to the Swing based HTMLDocumentParser when it fails; it reads the same
 * parts of a page: the body text, the title, the keywords and description
 * meta tags (or a heading, as the HTML format settings say) and the charset.
 */
public class HTMLDocumentParser2 implements DocumentParser {

	/** HTML format setting naming the source of the description: meta (default) or h1 ... h6 */
	public static final String DESCRIPTION_SOURCE = "description";
	public static final String META_DESCRIPTION = "meta";

	private static int[] state;

	private String content = "";
	private String charSet = null;
	private String baseUrl = "";
	private Document document = null;
	private Properties properties = new Properties();

	static {
		state = new int[1];
	}

	public HTMLDocumentParser2(String content, String charSet) {
		this(content, charSet, "");
	}

	public HTMLDocumentParser2(String content, String charSet, String baseUrl) {
		this.content = content;
		this.charSet = charSet;
		this.baseUrl = baseUrl == null ? "" : baseUrl;
		// Parsed once; every parse method reads this tree. Relative links are resolved against the
		// base URL, "" when null.
		this.document = Jsoup.parse(content, this.baseUrl);
	}

	public static int[] getState() {
		return state;
	}

	@Override
	public String parseContent() throws IOException {
		return document.body().text();
	}

	@Override
	public String parseTitle() throws IOException {
		return document.title();
	}

	@Override
	public String parseKeywords() throws IOException {
		return getMetaContent("keywords");
	}

	@Override
	public String parseDescription() throws IOException {
		// With no properties set, the description comes from the meta tag.
		String source = properties.getProperty(DESCRIPTION_SOURCE);
		if (source == null || source.equalsIgnoreCase(META_DESCRIPTION)) {
			return getMetaContent("description");
		}
		// "H2" is accepted and lower-cased for the selector; any other value, or a page without
		// that heading, gives "".
		if (source.matches("(?i)h[1-6]")) {
			Element heading = document.body().selectFirst(source.toLowerCase());
			if (heading != null) {
				return heading.text();
			}
		}
		return "";
	}

	/**
	 * Returns the charset the page declares in its meta tags, upper case, or
	 * an empty string
	 */
	public String parseCharset() throws IOException {
		// The first meta that declares a charset wins, in document order; a content-type meta
		// without "charset=" is passed over.
		for (Element meta : document.select("meta")) {
			// content "text/html; charset=utf-8" gives "UTF-8"; with "charset=utf-8; x" the part
			// after ";" is dropped.
			if (meta.attr("http-equiv").equalsIgnoreCase("content-type")) {
				String value = meta.attr("content").toUpperCase();
				int index = value.indexOf("CHARSET=");
				if (index >= 0) {
					// 8 is the length of "CHARSET=".
					value = value.substring(index + 8);
					int end = value.indexOf(';');
					return (end >= 0 ? value.substring(0, end) : value).trim();
				}
			} else if (meta.hasAttr("charset")) {
				return meta.attr("charset").toUpperCase().trim();
			}
		}
		return "";
	}

	private String getMetaContent(String name) {
		for (Element meta : document.select("meta[name]")) {
			if (meta.attr("name").equalsIgnoreCase(name)) {
				// The first meta with that name, ignoring case; a missing content attribute reads
				// as "".
				return meta.attr("content");
			}
		}
		return "";
	}

	@Override
	public ArrayList parseCategory() throws IOException {
		return new ArrayList();
	}

	@Override
	public HashMap parseMetaData() throws IOException {
		return null;
	}

	@Override
	public String parseAuthor() throws IOException {
		return null;
	}

	@Override
	public String parseSubject() throws IOException {
		return null;
	}

	@Override
	public String parseCanonicalTags() {
		return null;
	}

	@Override
	public ArrayList<String> parseRobotMetaTags() {
		return null;
	}

	@Override
	public void setProperty(Properties properties) {
		this.properties = properties;
	}

	@Override
	public void close() {
		// Parse methods must not be called after close: the tree is gone.
		this.content = null;
		this.document = null;
	}
}
