package com.dalteria.scanner.http;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.FieldsEnum;
import com.dalteria.parser.DocumentParser;
import com.dalteria.parser.html.HTMLDocumentParser;
import com.dalteria.parser.html.HTMLDocumentParser2;
import com.dalteria.parser.tika.AutoParser;
import com.dalteria.scanner.akka.business.http.IndexerHelper;
import com.dalteria.util.Helper;

import java.net.URL;
import java.nio.charset.Charset;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Custom page indexer: reads one web page (or document) on request, as
 * CustomFSScanner reads one file, and returns its parts as an XML document
 * for the caller to index or to pick parts from.
 */
public class CustomHTTPScanner {

	/**
	 * Used when neither the Content-Type header nor the page names a charset this JVM supports.
	 */
	private static final String DEFAULT_CHARSET = "UTF-8";

	private Collection collection;
	/**
	 * Parser properties by format name, applied only to HTML and only when the format has an
	 * entry.
	 */
	private Hashtable propertiesByFormat;

	public CustomHTTPScanner(Collection collection, Hashtable propertiesByFormat, Properties config) {
		this.collection = collection;
		this.propertiesByFormat = propertiesByFormat;
	}

	/**
	 * Reads the page at the address.
	 *
	 * @return the document built for the page, or null when the page cannot
	 *         be read
	 */
	public Document index(String location) {
		GetMethod get = null;
		DocumentParser parser = null;
		try {
			URL url = new URL(location);
			HttpClient client = new HttpClient();
			client.setTimeout(CollectionManager.data_timeout);
			client.setConnectionTimeout(CollectionManager.connection_timeout);
			get = new GetMethod(location);
			// Unlike the scanner's own indexer, redirects are followed by the client and are not
			// checked against the collection's rules.
			get.setFollowRedirects(true);
			if (client.executeMethod(get) != HttpStatus.SC_OK) {
				return null;
			}
			Header contentTypeHeader = get.getResponseHeader("Content-Type");
			String contentType = contentTypeHeader == null ? "" : contentTypeHeader.getValue().trim();
			String format = IndexerHelper.getFormat(contentType.toLowerCase());
			long length;
			if (format.equals("HTML")) {
				byte[] body = get.getResponseBody();
				length = body.length;
				String charset = IndexerHelper.getCharset(contentType);
				if (charset.equals("") || !Charset.isSupported(charset)) {
					// The body is decoded as ISO-8859-1, which never fails, only to read the
					// charset the page declares.
					charset = new HTMLDocumentParser2(new String(body, "ISO-8859-1"), "ISO-8859-1").parseCharset();
				}
				if (charset == null || charset.equals("") || !Charset.isSupported(charset)) {
					charset = DEFAULT_CHARSET;
				}
				String raw = new String(body, charset);
				try {
					parser = new HTMLDocumentParser2(raw, charset, location);
				} catch (Exception e) {
					// If the first HTML parser cannot be built, the other one gets the same text.
					parser = new HTMLDocumentParser(raw, charset, location);
				}
				if (propertiesByFormat.get(format) != null) {
					parser.setProperty((Properties) propertiesByFormat.get(format));
				}
			} else {
				Header lengthHeader = get.getResponseHeader("Content-Length");
				// Other formats take their size from Content-Length, which is 0 when the header is
				// absent; the parser is given the address, not the response body.
				length = lengthHeader == null ? 0 : Long.parseLong(lengthHeader.getValue().trim());
				parser = new AutoParser(url);
			}
			return toDocument(parser, url, format, length);
		} catch (Exception e) {
			return null;
		} finally {
			if (parser != null) {
				parser.close();
			}
			if (get != null) {
				get.releaseConnection();
			}
		}
	}

	/**
	 * Builds a "document" element with the index's field names; unlike the index, it holds no uid,
	 * hash or modified date, and the content is HTML-encoded.
	 */
	private Document toDocument(DocumentParser parser, URL url, String format, long length) throws Exception {
		Document document = DocumentHelper.createDocument();
		Element doc = document.addElement("document");
		doc.addElement(FieldsEnum.URL.toString()).addText(url.toString());
		doc.addElement(FieldsEnum.COL.toString()).addText(String.valueOf(collection.getCollectionID()));
		String fileName = Helper.getFilename(url);
		doc.addElement(FieldsEnum.FILENAME.toString()).addText(fileName);
		doc.addElement(FieldsEnum.INDEXDATE.toString()).addText(Helper.getCurrentDate());
		doc.addElement(FieldsEnum.SIZE.toString()).addText(String.valueOf(length));
		String title = Helper.stripTags(parser.parseTitle());
		if (title == null || title.trim().equals("")) {
			// With no title the file name is used, and with no file name the full address.
			title = fileName.equals("") ? url.toString() : fileName;
		}
		title = title.trim();
		doc.addElement(FieldsEnum.TITLE.toString()).addText(title);
		// ALPHA holds at most the first 35 characters of the title, so a 50-character title is cut
		// to 35.
		doc.addElement(FieldsEnum.ALPHA.toString()).addText(title.length() > 35 ? title.substring(0, 35) : title);
		doc.addElement(FieldsEnum.KEYWORDS.toString()).addText(nonNull(parser.parseKeywords()));
		doc.addElement(FieldsEnum.CONTENTTYPE.toString()).addText(format);
		String text = Helper.validateText(nonNull(parser.parseContent()));
		doc.addElement(FieldsEnum.CONTENT.toString()).addText(title + " " + Helper.encodeHTML(text));
		String description = nonNull(parser.parseDescription());
		// An empty description is derived from the page's text; one given by the page is validated
		// like the text.
		description = description.trim().equals("") ? Helper.getDescription(text) : Helper.validateText(description);
		doc.addElement(FieldsEnum.DESCRIPTION.toString()).addText(description);
		doc.addElement(FieldsEnum.LANGUAGE.toString()).addText(collection.getLanguageCode());
		return document;
	}

	/**
	 * addText is never given null, because every parser result goes through this first.
	 */
	private static String nonNull(String s) {
		return s == null ? "" : s;
	}
}
