/*
 * Turns each tuple of URL, raw page bytes and extracted text into one JSON document and queues it
 * in the bulk of the collection fixed at construction. execute first decodes the bytes as UTF-8 to
 * read the page's declared charset, decodes them again in that charset if it is a different
 * supported one, then fills the fields and hands the builder to the collection. prepare must run
 * before execute, since it stores the collector that execute reports to and acks with.
 */
package com.dalteria.scanner.storm.web;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionException;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.FieldsEnum;
import com.dalteria.parser.html.HTMLDocumentParser2;
import com.dalteria.util.Helper;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.storm.task.OutputCollector;
import org.apache.storm.task.TopologyContext;
import org.apache.storm.topology.OutputFieldsDeclarer;
import org.apache.storm.topology.base.BaseRichBolt;
import org.apache.storm.tuple.Tuple;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;

/**
 * Indexes the pages the parser bolt of the fast web scanner emits (url, raw
 * content, metadata, extracted text) into the collection
 */
@SuppressWarnings("serial")
public class FastWebIndexerBolt extends BaseRichBolt {

	private static final String CONTENT_TYPE = "html";

	private int collectionID;
	private OutputCollector collector;

	public FastWebIndexerBolt(int collectionID) {
		this.collectionID = collectionID;
	}

	@Override
	public void prepare(Map conf, TopologyContext context, OutputCollector collector) {
		this.collector = collector;
	}

	@Override
	public void execute(Tuple tuple) {
		String url = tuple.getStringByField("url");
		byte[] content = tuple.getBinaryByField("content");
		String text = tuple.getStringByField("text");
		// The collection is looked up again for every tuple.
		Collection collection = CollectionManager.getInstance().getCollection(collectionID);
		try {
			HTMLDocumentParser2 parser = new HTMLDocumentParser2(new String(content, StandardCharsets.UTF_8),
					StandardCharsets.UTF_8.name(), url);
			// Parsing as UTF-8 first is only a way to read the charset the page itself declares.
			String charset = parser.parseCharset();
			// A missing, unknown or UTF-8 charset keeps the first parser, so the second decoding
			// happens only for pages such as ISO-8859-1 ones.
			if (isOtherCharset(charset)) {
				parser = new HTMLDocumentParser2(new String(content, charset), charset, url);
			}
			String title = parser.parseTitle().trim();
			String description = parser.parseDescription().trim();
			if (description.isEmpty()) {
				// With no meta description, a 300-character text gives its first 256 characters
				// plus "...", 259 in all; a text of 256 or fewer is used whole.
				description = text.length() > 256 ? text.substring(0, 256) + "..." : text;
			}
			String md5 = DigestUtils.md5Hex(url.toLowerCase().trim());
			XContentBuilder builder = XContentFactory.jsonBuilder().startObject();
			builder.field(FieldsEnum.UID.toString(), md5);
			builder.field(FieldsEnum.URL.toString(), url);
			builder.field(FieldsEnum.COL.toString(), String.valueOf(collection.getCollectionID()));
			builder.field(FieldsEnum.COLNAME.toString(), collection.getName());
			builder.field(FieldsEnum.TITLE.toString(), title.isEmpty() ? url : title);
			builder.field(FieldsEnum.KEYWORDS.toString(), parser.parseKeywords());
			builder.field(FieldsEnum.DESCRIPTION.toString(), description);
			builder.field(FieldsEnum.CONTENT.toString(), text);
			builder.field(FieldsEnum.CONTENTTYPE.toString(), CONTENT_TYPE);
			builder.field(FieldsEnum.SIZE.toString(), content.length);
			builder.field(FieldsEnum.INDEXDATE.toString(), Helper.getCurrentDate());
			// MD5 of the extracted text, stored in the document and also passed to the bulk next
			// to the id.
			String hash = DigestUtils.md5Hex(text);
			builder.field(FieldsEnum.MD5.toString(), hash);
			builder.endObject();
			parser.close();
			collection.addDocumentsToBulk(builder, md5, hash);
		} catch (IOException | CollectionException e) {
			collector.reportError(e);
		} finally {
			// The tuple is acked even when indexing failed, so a failed page is not replayed, only
			// reported.
			collector.ack(tuple);
		}
	}

	// true when the page declares a known charset other than UTF-8
	private static boolean isOtherCharset(String charset) {
		try {
			// A null or malformed name makes Charset throw IllegalArgumentException, which counts
			// as no other charset.
			return Charset.isSupported(charset) && !Charset.forName(charset).equals(StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * No output fields are declared, so the bolt emits nothing further.
	 */
	@Override
	public void declareOutputFields(OutputFieldsDeclarer declarer) {
	}
}
