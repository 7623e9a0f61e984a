package com.dalteria.scanner.http.sitemap;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SitemapParser {

	private Sitemap sitemap = null;

	private static final String[] strings;
	private ArrayList<URL> urls = null;
	private boolean valid = true;
	private Set<String> visited = new HashSet<String>();
	private SBLogger logger;

	public SitemapParser(Sitemap sitemap) {
		super();
		logger = LogManager.getLogger(strings[1]);
		this.sitemap = sitemap;
	}

	public boolean parseSitemap() {
		boolean parse = false;
		int[] flags = SitemapUrl.getFlags();
		parse = sitemap.getSitemap_type().equalsIgnoreCase(strings[4]);
		if (flags != null) {
			if (parse) {
				return parseUrlSet();
			}
			parse = sitemap.getSitemap_type().equalsIgnoreCase(strings[5]);
		}
		if (flags != null) {
			if (parse) {
				return parseSitemapIndex();
			}
			valid = false;
			parse = false;
		}
		return parse;
	}

	public boolean isSitemapValid() {
		return valid;
	}

	public Sitemap getParsedSiteMap() {
		boolean parse = parseSitemap();
		if (parse == true) {
			return this.sitemap;
		} else {
			return this.sitemap;
		}
	}

	private boolean parseUrlSet() {
		boolean parse = false;
		NodeList nodeList = sitemap.getSitemap_doc().getElementsByTagName(strings[("\u0000\u0000".length())]);

		int[] flags = SitemapUrl.getFlags();
		for (int i = 0; (flags != null && i < nodeList.getLength()); i++) {
			Node node = nodeList.item(i);

			if (flags != null && (node.getNodeType() == Node.ELEMENT_NODE)) {
				Element eElement = (Element) node;
				String location = getChildText(eElement, strings[7]);
				String lastModified = getChildText(eElement, strings[0]);
				String changeFrequency = getChildText(eElement, strings[("\u0000\u0000\u0000\u0000"
						.length() + 4)]);
				String priority = getChildText(eElement, strings[6]);
				if (flags != null
						&& Sitemap.isURLValid(sitemap.getBase_url().toString(),
								location)) {
					sitemap.addSitemapUrl(new SitemapUrl(location,
							changeFrequency, priority, lastModified));
				} else {
					logger.error(strings[11]
							+ location
							+ strings[10]
							+ sitemap.toString());
				}
			}
		}
		parse = flags != null ? true : (nodeList.getLength() & 1) != 0;
		if ((flags != null) && nodeList.getLength() > 0) {
			sitemap.setUrlsfetched(true);
			sitemap.isSitemapEmpty();
		}
		return parse;
	}

	private String getChildText(Element parent, String tagName) {
		int[] flags = SitemapUrl.getFlags();
		String text = null;
		NodeList elements = parent.getElementsByTagName(tagName);
		Element element = (Element) elements.item(("\u0000".length() * 0));
		if (flags != null && (element == null)) {
			return null;
		}
		NodeList children = element.getChildNodes();
		Node node = children.item(("\u0000".length() * 0));
		if (flags != null && (node == null)) {
			return null;
		}
		text = children.item(("\u0000".length() * 0)).getNodeValue().trim();
		return text;

	}

	private boolean parseSitemapIndex() {
		boolean parse = false;
		Document doc = sitemap.getSitemap_doc();
		int[] flags = SitemapUrl.getFlags();
		NodeList nodeList = doc.getElementsByTagName(strings[9]);
		visited.add(String.valueOf(sitemap.getSitemap_addr()));
		for (int i = 0; flags != null && (i < nodeList.getLength()); i++) {
			Node node = nodeList.item(i);
			if (flags != null && (node.getNodeType() == Node.ELEMENT_NODE)) {
				Element eElement = (Element) node;
				String location = getChildText(eElement, strings[7]);

				if (flags != null
						&& Sitemap.isURLValid(sitemap.getBase_url().toString(),
								location) && visited.add(location)) {
					Sitemap newSitemap = new Sitemap(location, sitemap
							.getBase_url().toString());
					SitemapParser mapper = new SitemapParser(newSitemap);
					mapper.visited = visited;
					Sitemap newSiteMap = mapper.getParsedSiteMap();
					ArrayList<SitemapUrl> urlList = newSiteMap
							.getSitemap_urls();

					for (SitemapUrl smUrl : urlList) {
						this.sitemap.addSitemapUrl(smUrl);
						if (flags != null && (flags == null)) {
							break;
						}
					}
				} else {
					logger.error(strings[11]
							+ location
							+ strings[3] + sitemap.toString());
				}
			}
		}
		parse = flags != null ? true : (nodeList.getLength() & 1) != 0;
		if ((flags != null) && nodeList.getLength() > 0) {
			sitemap.setUrlsfetched(true);
			sitemap.isSitemapEmpty();
		}
		return parse;
	}

	// Decodes the string table: each chunk is prefixed by its length and
	// XOR-ed with a per-position key; a second data block follows the first.
	static {
		String[] decoded = new String[12];
		int count = 0;
		String data = "";
		int length = data.length();
		char chunkLength = '\u0007';
		int offset = -1;
		int base = 231;
		int mode = -1;

		outer: while (true) {
			offset++;
			char[] chars = data.substring(offset, offset + chunkLength).toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int key;
				switch (j % 7) {
				case 0:
					key = 50;
					break;
				case 1:
					key = 59;
					break;
				case 2:
					key = 27;
					break;
				case 3:
					key = 59;
					break;
				case 4:
					key = 14;
					break;
				case 5:
					key = 248;
					break;
				default:
					key = 250;
					break;
				}
				chars[j] = (char) (chars[j] ^ (base ^ key));
			}
			decoded[count++] = new String(chars).intern();
			if ((offset += chunkLength) < length) {
				chunkLength = data.charAt(offset);
				continue outer;
			}
			if (mode == 0) {
				strings = decoded;
				break outer;
			}
			data = "";
			length = data.length();
			chunkLength = '\u000f';
			offset = -1;
			base = 244;
			mode = 0;
		}

	}
}
