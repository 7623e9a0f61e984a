/*
 * Fetches one page met by the web scanner, decides whether it may be indexed, adds it to the
 * collection's bulk index as a JSON document and collects its links for spidering. index checks
 * the depth prefix and the address, then follows redirects by hand so each hop is checked again.
 * indexResponse then picks a parser by format and charset, addDocument builds and submits the
 * document, and the links go back with the next depth. currentIndex is shared with the caller:
 * each key indexed again is removed from it, so the keys left are the documents not indexed again
 * in this scan.
 */
package com.dalteria.scanner.akka.business.http;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.FieldsEnum;
import com.dalteria.index.LanguageManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.parser.DocumentParser;
import com.dalteria.parser.html.HTMLDocumentParser;
import com.dalteria.parser.html.HTMLDocumentParser2;
import com.dalteria.parser.tika.AutoParser;
import com.dalteria.scanner.akka.to.http.URLToIndex;
import com.dalteria.scanner.http.URLUtility;
import com.dalteria.util.Helper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Indexes the pages met by the web scanner: fetches each page with the
 * scan's HTTP client and login state, indexes it when the collection's
 * filters, robots rules and formats let it in, and hands back the links of an
 * HTML page to be spidered, one level deeper, up to the depth of the
 * collection.
 */
public class PageIndexer {

	/** a page address as the scan passes it: its depth, a separator, the address */
	private static final Pattern DEPTH_PREFIX = Pattern.compile("^(\\d+)([^A-Za-z0-9]+)(.+)$");
	/**
	 * Used when the response names no charset, or only one this JVM does not support.
	 */
	private static final String DEFAULT_CHARSET = "UTF-8";
	/**
	 * The loop in index runs up to this many plus one requests, so at most five redirects are
	 * followed.
	 */
	private static final int MAX_REDIRECTS = 5;

	private Collection collection;
	/** the documents indexed before: key (lower-case address) to index date */
	private Hashtable currentIndex;
	/**
	 * The depth limit for spidering: pages at this depth are indexed, but their links are not
	 * collected.
	 */
	private int maxDepth;
	private SBLogger logger;

	/**
	 * A null currentIndex becomes an empty table, so the lookups and removals in index and
	 * addDocument need no null checks.
	 */
	public PageIndexer(Collection collection, Hashtable currentIndex) {
		this.collection = collection;
		this.currentIndex = currentIndex == null ? new Hashtable() : currentIndex;
		this.maxDepth = new PageParserRetriever(collection).getMaxDepth();
		this.logger = LogManager.getLogger(PageIndexer.class.getName());
	}

	public Collection getCollection() {
		return collection;
	}

	/**
	 * The index is saved by the scanner when the scan ends.
	 */
	public void commit() {
	}

	/**
	 * Indexes one page.
	 *
	 * @return the page, holding the links to spider, when it has any; else
	 *         whether the page was indexed
	 */
	public Object index(URLToIndex urlToIndex) {
		Matcher prefix = DEPTH_PREFIX.matcher(urlToIndex.getURL());
		String url = urlToIndex.getCleanURL();
		if (!prefix.matches() || url.equals("")) {
			urlToIndex.notIndexed();
			return Boolean.FALSE;
		}
		int depth = Integer.parseInt(prefix.group(1));
		// The key is lower-case and has no session id, so the same page met with another case or
		// session id maps to the same key and, through its md5, the same uid.
		String key = IndexerHelper.removeSessionID(toURL(url)).toString().toLowerCase(Locale.ENGLISH).trim();
		// Whether the page was indexed before is passed on to the indexability rules with the
		// robots exclusions.
		boolean known = currentIndex.containsKey(key);
		if (!IndexerHelper.isURLIndexable(url, collection, known, urlToIndex.getBotExclusionElements())) {
			urlToIndex.notIndexed();
			return Boolean.FALSE;
		}
		List<String> links = new ArrayList<String>();
		boolean indexed = false;
		GetMethod get = null;
		try {
			// The scan's client is reused when there is one; the timeouts are set again on each
			// call.
			HttpClient client = urlToIndex.getClient() != null ? urlToIndex.getClient() : new HttpClient();
			client.setTimeout(CollectionManager.data_timeout);
			client.setConnectionTimeout(CollectionManager.connection_timeout);
			if (urlToIndex.getHttpState() != null) {
				client.setState(urlToIndex.getHttpState());
			}
			int status = -1;
			// Redirects are not followed by the client, so every new location is checked against
			// the collection's rules before it is requested.
			for (int redirects = 0; redirects <= MAX_REDIRECTS; redirects++) {
				get = new GetMethod(url);
				get.setFollowRedirects(false);
				get.setDoAuthentication(true);
				status = client.executeMethod(get);
				Header location = get.getResponseHeader("Location");
				if (!isRedirect(status) || location == null) {
					break;
				}
				// Each redirect response is released before the next request, so only the last
				// GetMethod is left for the finally block to release.
				get.releaseConnection();
				url = URLUtility.resolveBase(url, location.getValue());
				if (url.equals("") || !IndexerHelper.isURLIndexable(url, collection, known, urlToIndex.getBotExclusionElements())) {
					// Setting get to null marks the page as skipped and keeps the finally block
					// from releasing a connection that is already released.
					get = null;
					break;
				}
			}
			// After six redirects in a row the loop ends with a redirect status, which is not 200,
			// so the page is logged and skipped.
			if (get == null || status != HttpStatus.SC_OK) {
				logger.info(collection.getName() + ": " + url + " not indexed, HTTP status " + status);
			} else {
				indexed = indexResponse(get, url, key, depth, links);
			}
		} catch (Exception e) {
			logger.errorWithClassInfo("", e, false, PageIndexer.class);
		} finally {
			if (get != null) {
				get.releaseConnection();
			}
		}
		// Links are only collected after the page was added, so a non-empty list always comes with
		// indexed being true.
		if (!indexed) {
			urlToIndex.notIndexed();
		}
		if (links.isEmpty()) {
			return Boolean.valueOf(indexed);
		}
		List<String> pages = new ArrayList<String>();
		for (String link : links) {
			pages.add((depth + 1) + prefix.group(2) + link);
		}
		urlToIndex.setPagesToIndex(pages);
		return urlToIndex;
	}

	/**
	 * Parses and indexes the page of a successful response, and collects its
	 * links unless the page is at the collection's depth.
	 *
	 * @return whether the page was indexed
	 */
	private boolean indexResponse(GetMethod get, String url, String key, int depth, List<String> links) throws Exception {
		// Only formats that have properties in the collection are indexed; a missing Content-Type
		// header gives an empty type to map.
		Header contentTypeHeader = get.getResponseHeader("Content-Type");
		String contentType = contentTypeHeader == null ? "" : contentTypeHeader.getValue().trim();
		String format = IndexerHelper.getFormat(contentType.toLowerCase(Locale.ENGLISH));
		if (!collection.getFormatProperties().containsKey(format)) {
			logger.info(collection.getName() + ": " + url + " not indexed, format of " + contentType + " not scanned");
			return false;
		}
		DocumentParser parser = null;
		File temp = null;
		String charset = DEFAULT_CHARSET;
		String raw = null;
		long length;
		try {
			// HTML is read into memory to find its charset and, later, its links; every other
			// format goes to a temporary file.
			if (format.equals("HTML")) {
				byte[] body = get.getResponseBody();
				length = body.length;
				charset = IndexerHelper.getCharset(contentType);
				if (charset.equals("") || !Charset.isSupported(charset)) {
					// The body is decoded as ISO-8859-1, which maps every byte to a char and so
					// never fails, just to read the charset the page declares in its markup.
					charset = new HTMLDocumentParser2(new String(body, "ISO-8859-1"), "ISO-8859-1").parseCharset();
				}
				if (charset == null || charset.equals("") || !Charset.isSupported(charset)) {
					charset = DEFAULT_CHARSET;
				}
				// A charset outside the collection's language skips the page before it is decoded
				// or parsed.
				if (!LanguageManager.getInstance().isCollectionLanguage(collection.getLanguageCode(), charset)) {
					logger.info(collection.getName() + ": " + url + " not indexed, charset " + charset + " not of the collection's language");
					return false;
				}
				raw = new String(body, charset);
				try {
					parser = new HTMLDocumentParser2(raw, charset, url);
					// If the first HTML parser fails to build or to take the format properties,
					// the other HTML parser gets the same text and properties.
					parser.setProperty((java.util.Properties) collection.getFormatProperties().get(format));
				} catch (Exception e) {
					parser = new HTMLDocumentParser(raw, charset, url);
					parser.setProperty((java.util.Properties) collection.getFormatProperties().get(format));
				}
			} else {
				temp = File.createTempFile("page", ".tmp");
				InputStream in = get.getResponseBodyAsStream();
				try {
					// The size is the number of bytes copied, not the Content-Length header.
					length = Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
				} finally {
					in.close();
				}
				parser = new AutoParser(temp.toURI().toURL());
			}
			addDocument(parser, url, key, format, length, lastModified(get));
			// Links come only from HTML pages below maxDepth: with maxDepth 2, a page at depth 1
			// yields links at depth 2, and a page at depth 2 yields none.
			if (raw != null && depth < maxDepth) {
				try {
					for (Object link : new HTMLDocumentParser(raw, charset, url).parseLinks().keySet()) {
						String href = link.toString();
						// Only absolute http and https links are kept; other schemes and
						// unresolved links are dropped.
						if (href.startsWith("http:") || href.startsWith("https:")) {
							links.add(href);
						}
					}
				} catch (Exception e) {
					// A failure while reading links is logged but the page still counts as
					// indexed, since it was already added.
					logger.errorWithClassInfo("", e, false, PageIndexer.class);
				}
			}
			return true;
		} finally {
			// Runs on every path, including the early return for a charset outside the
			// collection's language, so the parser is closed and the temporary file deleted.
			if (parser != null) {
				parser.close();
			}
			if (temp != null) {
				temp.delete();
			}
		}
	}

	private void addDocument(DocumentParser parser, String url, String key, String format, long length, long lastModified) throws Exception {
		long start = System.currentTimeMillis();
		// The uid is the md5 of the key, so a page indexed again replaces its earlier document
		// rather than adding a second one.
		String uid = DigestUtils.md5Hex(key);
		XContentBuilder builder = XContentFactory.jsonBuilder().startObject();
		builder.field(FieldsEnum.UID.toString(), uid);
		builder.field(FieldsEnum.OLD_UID.toString(), key);
		builder.field(FieldsEnum.URL.toString(), url);
		builder.field(FieldsEnum.COL.toString(), String.valueOf(collection.getCollectionID()));
		builder.field(FieldsEnum.COLNAME.toString(), collection.getName());
		URL address = new URL(url);
		String fileName = Helper.getFilename(address);
		builder.field(FieldsEnum.FILENAME.toString(), fileName);
		// The modified date is written in UTC and used as the sort date too.
		String modified = new DateTime(lastModified).withZone(DateTimeZone.UTC).toString();
		builder.field(FieldsEnum.LASTMODIFIED.toString(), modified);
		builder.field(FieldsEnum.SORTDATE.toString(), modified);
		builder.field(FieldsEnum.INDEXDATE.toString(), Helper.getCurrentDate());
		builder.field(FieldsEnum.SIZE.toString(), length);
		String title = Helper.stripTags(parser.parseTitle());
		if (title == null || title.trim().equals("")) {
			// With no title the file name is used, and with no file name the whole address.
			title = fileName.equals("") ? url : fileName;
		}
		title = title.trim();
		builder.field(FieldsEnum.TITLE.toString(), title);
		// ALPHA holds at most the first 35 characters of the title: a title of 50 characters is
		// cut to 35.
		builder.field(FieldsEnum.ALPHA.toString(), title.length() > 35 ? title.substring(0, 35) : title);
		builder.field(FieldsEnum.KEYWORDS.toString(), parser.parseKeywords());
		builder.field(FieldsEnum.CONTENTTYPE.toString(), format);
		String text = parser.parseContent();
		if (text == null) {
			text = "";
		}
		text = Helper.validateText(text);
		// The title is put in front of the text so that it is searched with the content.
		builder.field(FieldsEnum.CONTENT.toString(), title + " " + text);
		String description = parser.parseDescription();
		if (description == null || description.trim().equals("")) {
			// When the page has no description, one is derived from the page's text.
			description = Helper.getDescription(text);
		} else {
			description = Helper.validateText(description);
		}
		builder.field(FieldsEnum.DESCRIPTION.toString(), description);
		builder.field(FieldsEnum.LANGUAGE.toString(), collection.getLanguageCode());
		// The hash of the text goes to addDocumentsToBulk with the uid.
		String hash = DigestUtils.md5Hex(text);
		builder.field(FieldsEnum.MD5.toString(), hash);
		builder.endObject();
		// Only when the bulk add reports success is the key taken out of currentIndex.
		if (collection.addDocumentsToBulk(builder, uid, hash)) {
			currentIndex.remove(key);
			logger.info(collection.getName() + ": indexed " + url + " in " + (System.currentTimeMillis() - start) + " ms");
		}
	}

	/**
	 * Without a readable Last-Modified header the time of the scan is returned.
	 */
	private static long lastModified(GetMethod get) {
		Header header = get.getResponseHeader("Last-Modified");
		if (header != null) {
			try {
				return org.apache.commons.httpclient.util.DateParser.parseDate(header.getValue()).getTime();
			} catch (Exception e) {
				// the time of the scan is taken
			}
		}
		return System.currentTimeMillis();
	}

	private static boolean isRedirect(int status) {
		// Covers 301, 302, 303 and 307, plus 308 given as a number.
		return status == HttpStatus.SC_MOVED_PERMANENTLY || status == HttpStatus.SC_MOVED_TEMPORARILY
				|| status == HttpStatus.SC_SEE_OTHER || status == HttpStatus.SC_TEMPORARY_REDIRECT || status == 308;
	}

	/**
	 * Turns a malformed address into an unchecked exception carrying the address;
	 * MalformedURLException is an IOException.
	 */
	private static URL toURL(String url) {
		try {
			return new URL(url);
		} catch (IOException e) {
			throw new IllegalArgumentException(url, e);
		}
	}
}
