package com.dalteria.parser.html;

import com.dalteria.parser.DocumentParser;
import com.dalteria.parser.ParserUtils;
import com.sun.org.apache.regexp.internal.RE;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document.OutputSettings;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Whitelist;

public class HTMLJSoupParser implements DocumentParser {

	private String html = "";
	private String url = null;
	private String baseUri = "";
	private org.jsoup.nodes.Document document = null;
	private Properties properties = new Properties();

	public HTMLJSoupParser(String html, String url, String baseUri)
			throws Exception {
		this.html = html;
		this.url = url;
		this.baseUri = baseUri;
		document = Jsoup.parse(html, baseUri);
	}

	@Override
	public String parseAuthor() throws IOException {
		return null;
	}

	@Override
	public String parseContent() throws IOException {
		String content = new RE(keys[5]).subst(document.outerHtml(), keys[3], 0);
		content = new RE(keys[15]).subst(content, keys[17], 0);
		content = new RE(keys[9]).subst(content, keys[3], 0);
		content = Jsoup.clean(new RE(keys[14]).subst(content, keys[17], 0), "",
				Whitelist.none(),
				new OutputSettings().prettyPrint(false));
		content = ParserUtils.extractIndexableContent(content).trim();
		return content;
	}

	@Override
	public String parseTitle() throws IOException {
		return document.title();
	}

	@Override
	public String parseKeywords() throws IOException {
		return document.select(keys[11]).size() > 0 ? (document
				.select(keys[11]).get(0)).attr(keys[12]) : "";

	}

	@Override
	public String parseSubject() throws IOException {
		return null;
	}

	@Override
	public String parseCanonicalTags() {
		return document.select(keys[1]).attr(keys[2]);
	}

	@Override
	public ArrayList<String> parseRobotMetaTags() {

		ArrayList<String> roboTagList = new ArrayList<String>();

		for (Element metatag : document.select(keys[4])) {
			roboTagList.add(metatag.attr(keys[12]));
		}

		return roboTagList;
	}

	@Override
	public String parseDescription() {

		String descValue= properties.getProperty(keys[8]);
		int check = 0;
		if(descValue == null || descValue.equalsIgnoreCase(keys[0]))
			check = 1;
		if (check != 0) {
			return (document.select(keys[6]).size() > 0) ? (document
					.select(keys[6]).get(0)).attr(keys[12])
					: "";
		} else {
			return document.select(descValue).size() > 0 ? (document
					.select(descValue).get(0)).text() : "";
		}
	}

	@Override
	public ArrayList parseCategory() {
		ArrayList category = new ArrayList();
		for (Element attr : document.select(keys[7])) {
			category.add(attr.attr(keys[12]));
		}
		return category;
	}

	@Override
	public void close() {
		this.document = null;
	}

	@Override
	public HashMap parseMetaData() {
		HashMap metaData = new HashMap();
		for (Element attr : document.select(keys[0])) {
			String key = attr.attr(keys[10]).trim();
			boolean propertyCheck = key.isEmpty();
			if (propertyCheck) {
				continue;
			}
			propertyCheck = key.equalsIgnoreCase(keys[8]);
			if (!propertyCheck) {
				metaData.put(key, attr.attr(keys[12]).trim());
			} else {
				if (!key.equalsIgnoreCase(keys[16]) || !key
						.equalsIgnoreCase(keys[13])){
					metaData.put(key, attr.attr(keys[12]).trim());
				}
			}
		}

		return metaData;
	}

	@Override
	public void setProperty(Properties properties) {
		this.properties = properties;
	}

	private static final String[] keys;

	// Decodes the string table: two encoded blocks of length-prefixed segments.
	static {
		String[] decoded = new String[18];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char segmentLength = '\u0004';
		int pos = -1;
		int seed = 127;
		boolean lastBlock = false;
		while (true) {
			pos++;
			char[] chars = data.substring(pos, pos + segmentLength).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int mask;
				switch (i % 7) {
				case 0:
					mask = 204;
					break;
				case 1:
					mask = 96;
					break;
				case 2:
					mask = 213;
					break;
				case 3:
					mask = 59;
					break;
				case 4:
					mask = 166;
					break;
				case 5:
					mask = 151;
					break;
				default:
					mask = 26;
					break;
				}
				chars[i] = (char) (chars[i] ^ (seed ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			if ((pos += segmentLength) < dataLength) {
				segmentLength = data.charAt(pos);
				continue;
			}
			if (lastBlock) {
				break;
			}
			data = "";
			dataLength = "".length();
			segmentLength = '\b';
			pos = -1;
			seed = 138;
			lastBlock = true;
		}
		keys = decoded;
	}
}
