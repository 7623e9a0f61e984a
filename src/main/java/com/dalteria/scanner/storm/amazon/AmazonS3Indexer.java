package com.dalteria.scanner.storm.amazon;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionException;
import com.dalteria.index.FieldsEnum;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.parser.DocumentParser;
import com.dalteria.parser.RecursiveMetadataParser;
import com.dalteria.scanner.akka.business.filesystem.PSTIndexer;
import com.dalteria.scanner.storm.file.TikaPSTIndexer;
import com.dalteria.util.Helper;
import com.dalteria.util.RootURL;

import info.monitorenter.cpdetector.io.ASCIIDetector;
import info.monitorenter.cpdetector.io.CodepageDetectorProxy;
import info.monitorenter.cpdetector.io.JChardetFacade;
import info.monitorenter.cpdetector.io.ParsingDetector;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.tika.exception.TikaException;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.ISODateTimeFormat;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AmazonS3Indexer {

	private DocumentParser parser = null;
	private File file = null;
	private Collection collection = null;
	private Hashtable lastIndexed = new Hashtable();

	private SBLogger infoLogger = null;
	private SBLogger errorLogger = null;
	private boolean enabled = false;
	private String domain = "";

	private CodepageDetectorProxy codepageDetector = null;// detecting encoding

	private PSTIndexer pstIndexer;
	private String url = null;

	private XContentBuilder builder = null;

	private static final String[] STRINGS;

	// Decodes the string table used throughout this class
	static {
		String[] decoded = new String[24];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\u0003';
		int position = -1;
		decode: while (true) {
			int key = 177;
			position++;
			String chunk = encoded.substring(position, position + chunkLength);
			int pass = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int index = 0;
				while (true) {
					if (charCount <= index) {
						String value = new String(chars).intern();
						switch (pass) {
							case 0:
								decoded[count++] = value;
								if ((position += chunkLength) < encodedLength) {
									chunkLength = encoded.charAt(position);
									break;
								}
								STRINGS = decoded;
								break decode;
							default:
								decoded[count++] = value;
								if ((position += chunkLength) < encodedLength) {
									chunkLength = encoded.charAt(position);
									continue decode;
								}
								encoded = "";
								encodedLength = "".length();
								chunkLength = '\u0007';
								position = -1;
								break;
						}
						key = 62;
						position++;
						chunk = encoded.substring(position, position + chunkLength);
						pass = 0;
						break;
					}
					int mask;
					switch (index % 7) {
						case 0:
							mask = 216;
							break;
						case 1:
							mask = 35;
							break;
						case 2:
							mask = 131;
							break;
						case 3:
							mask = 53;
							break;
						case 4:
							mask = 18;
							break;
						case 5:
							mask = 19;
							break;
						default:
							mask = 74;
							break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
					index++;
				}
			}
		}
	}

	public AmazonS3Indexer(DocumentParser parser, File file, Collection collection, String url) {
		this.parser = parser;
		this.collection = collection;
		this.file = file;
		infoLogger = LogManager.getLogger(STRINGS[7]);
		errorLogger = LogManager.getLogger(STRINGS[21]);
		this.url = url;
		domain = RootURL.getDomainMapping(collection.getMappedUrls(),file.getAbsolutePath());
		codepageDetector = CodepageDetectorProxy.getInstance();
		codepageDetector.add(new ParsingDetector(false));
		codepageDetector.add(JChardetFacade.getInstance());
		codepageDetector.add(ASCIIDetector.getInstance());
		pstIndexer = new PSTIndexer(collection, infoLogger, errorLogger, enabled, lastIndexed, codepageDetector);

	}

	private String addMetadataFields(XContentBuilder builder, String title) {
		try {
			HashMap<String, Object> metadatamap = parser.parseMetaData();
			if (metadatamap != null) {
				Iterator it = metadatamap.entrySet().iterator();
				while (it.hasNext()) {	
					Map.Entry pairs = (Map.Entry)it.next();
					builder.field(pairs.getKey() + "", pairs.getValue() + "");
					String name = ((String) pairs.getKey()).trim();
					if (name.equals(STRINGS[10])) {
						title = ((String) pairs.getValue()).trim();
					}
				}
			}
		} catch (IOException e) {
			errorLogger.errorWithClassInfo("", e, false, AmazonS3Indexer.class);
		}
		return title;
	}

	// Falls back to the parsed title, then to the file name, when the given title is blank
	private String resolveTitle(String title, String fileName) {
		try {
			if (title == null || title.trim().equals("")) {
				title = parser.parseTitle();
				if (title == null || title.trim().equals("")) {
					title = fileName;
				}
				title = title.trim();
			}
		} catch (IOException e) {
			errorLogger.errorWithClassInfo("", e, false, AmazonS3Indexer.class);
		}
		return title;
	}

	private String toAlphaTitle(String title) {
		String alpha = "";
		alpha = title;
		if (alpha.length() > 35) {
			alpha = title.substring(0, 35);
		}

		return alpha;
	}

	public void indexPSTFile() {
		String abspath = this.file.getAbsolutePath();
		TikaPSTIndexer pst = new TikaPSTIndexer(abspath, collection, file);
		pst.parse();
	}

	public void close() {
		if (builder != null) {
			builder.close();
			builder = null;
		}
	}

	public void indexRecursive(File file, Collection collection, String strParentUrl) throws IOException {

		Parser msgParser = new RecursiveMetadataParser(new AutoDetectParser(), file, collection, lastIndexed, strParentUrl, domain);
		ParseContext context = new ParseContext();
		context.set(Parser.class, msgParser);
		DefaultHandler handler = new DefaultHandler();
		Metadata metadata = new Metadata();

		InputStream stream = TikaInputStream.get(file);
		try {
			msgParser.parse(stream, handler, metadata, context);
		} catch (SAXException e) {
			errorLogger.errorWithClassInfo("", e, false, AmazonS3Indexer.class);
		} catch (TikaException e) {
			errorLogger.errorWithClassInfo("", e, false, AmazonS3Indexer.class);
		} finally {
			stream.close();
		}
	}

	// JSON Document to Index
	public void index() {
		try {
			if (parser != null) {
				long dateBeforeIndex = System.currentTimeMillis();
				builder = XContentFactory.jsonBuilder().startObject();
				Properties prop = collection.getScannerSettings();
				String oldUid = this.url.toLowerCase().trim();
				String md5 = DigestUtils.md5Hex(oldUid);
				Date date = Helper.getModifiedDate(file);
				String modifiedDate = Helper.getModifiedDateString(file);
				String lastindexdate = (String) lastIndexed.get(md5);
				long len = file.length();
				String contenttype = Helper.getFormat(file);
				String title = "";
				if (lastindexdate == null) {
					builder.field(FieldsEnum.UID.toString(), md5);
					builder.field(FieldsEnum.OLD_UID.toString(), oldUid);
					builder.field(FieldsEnum.URL.toString(), this.url);
					builder.field(FieldsEnum.COL.toString(), String.valueOf(collection.getCollectionID()));
					builder.field(FieldsEnum.COLNAME.toString(), String.valueOf(collection.getName()));
					builder.field(FieldsEnum.FILENAME.toString(), file.getName());
					builder.field(FieldsEnum.LASTMODIFIED.toString(), Helper.getDateStringToIndex(file));
					builder.field(FieldsEnum.SORTDATE.toString(), Helper.getDateStringToIndex(file));
					builder.field(FieldsEnum.INDEXDATE.toString(), Helper.getCurrentDate());
					builder.field(FieldsEnum.SIZE.toString(), len);
				} else {
					lastIndexed.remove(md5);
					DateTime dt = ISODateTimeFormat.dateTime().parseDateTime(lastindexdate).withZone(DateTimeZone.forID(STRINGS[22]));
					if (date.compareTo(dt.toDate()) <= 0) {
						infoLogger.info(collection.getName() + STRINGS[2] + file.toURI().toString() + STRINGS[12] + modifiedDate + "");
						return;
					}
					infoLogger.info(collection.getName() + STRINGS[5] + file.toURI().toString() + STRINGS[12] + modifiedDate + "");
					builder.field(FieldsEnum.UID.toString(), md5);
					builder.field(FieldsEnum.OLD_UID.toString(), oldUid);
					builder.field(FieldsEnum.URL.toString(), this.url);
					builder.field(FieldsEnum.COL.toString(), String.valueOf(collection.getCollectionID()));
					builder.field(FieldsEnum.COLNAME.toString(), String.valueOf(collection.getName()));
					builder.field(FieldsEnum.FILENAME.toString(), file.getName());
					builder.field(FieldsEnum.LASTMODIFIED.toString(), Helper.getDateStringToIndex(file));
					builder.field(FieldsEnum.SORTDATE.toString(), Helper.getDateStringToIndex(file));
					builder.field(FieldsEnum.INDEXDATE.toString(), Helper.getCurrentDate());
					builder.field(FieldsEnum.SIZE.toString(), len);
				}
				String keywords = parser.parseKeywords();
				if (keywords != null) {
					builder.field(FieldsEnum.KEYWORDS.toString(), parser.parseKeywords());
				}
				builder.field(FieldsEnum.CONTENTTYPE.toString(), contenttype);
				String subject = parser.parseSubject();
				if (subject != null) {
					builder.field(FieldsEnum.SUBJECT.toString(), parser.parseSubject());
				}
				String author = parser.parseAuthor();
				if (author != null) {
					builder.field(FieldsEnum.AUTHOR.toString(), parser.parseAuthor());
				}
				title = addMetadataFields(builder, title);
				title = resolveTitle(title, file.getName());
				builder.field(FieldsEnum.TITLE.toString(), title);
				builder.field(FieldsEnum.ALPHA.toString(), toAlphaTitle(title));
				String description = "";
				String text = parser.parseContent();
				boolean engine = false;
				if (!text.trim().equals("") && collection.getLanguageCode().equals(STRINGS[20])) {
					text = Helper.validateText(text);
				}
				if (title.equals(file.getName())) {
					builder.field(STRINGS[6], title + " " + text.toLowerCase());
					builder.field(STRINGS[9], text);
				} else {
					builder.field(STRINGS[6], title + " " + file.getName() + " " + text.toLowerCase());
					builder.field(STRINGS[9], Helper.encodeHTML(text.replaceAll(STRINGS[0], " ")));
				}
				String extractMetaTags = prop.getProperty(STRINGS[17]);
				if (extractMetaTags == null) {
					extractMetaTags = STRINGS[1];
				}
				if (extractMetaTags.equals(STRINGS[11])) {
					builder.field(STRINGS[18], text);

				}
				String type = prop.getProperty(STRINGS[14]);
				if (type == null) {
					type = STRINGS[1];
				}
				if (type.equals(STRINGS[11])) {
					String md5Text = DigestUtils.md5Hex(text);
					builder.field(STRINGS[15], md5Text);
				}
				description = parser.parseDescription();
				if (!description.trim().equals("") && collection.getLanguageCode().equals(STRINGS[20])) {
					description = Helper.validateText(description);
				}
				String desc = description;
				if (description.equals("")) {
					if (text.length() > 256) {
						desc = text.substring(0, 256) + STRINGS[13];
					} else {
						desc = text;
					}
				}
				builder.field(STRINGS[8], desc);
				builder.field(STRINGS[16], collection.getLanguageCode());
				engine = true;
				int imageCount = 1;
				try {
					String temp = collection.getSettings().getProperty(STRINGS[4]);
					if (temp == null)
						temp = "";
					imageCount = Integer.parseInt(temp);
				} catch (Exception e) {
					imageCount = 1;
				}
				builder.field(STRINGS[4], imageCount);
				builder.endObject();
				builder.close();
				String md5Text = DigestUtils.md5Hex(text);
				boolean status = collection.addDocumentsToBulk(builder, md5, md5Text);
				long dateAfterIndex = System.currentTimeMillis();
				if (status == true) {
					infoLogger.info(collection.getName() + STRINGS[3] + file.toURI().toString() + STRINGS[19] + (dateAfterIndex - dateBeforeIndex)
					+ STRINGS[23]);
				}
				builder = null;
			}

		} catch (IOException e) {
			errorLogger.errorWithClassInfo("", e, false, AmazonS3Indexer.class);
		} catch (CollectionException e) {
			errorLogger.errorWithClassInfo("", e, false, AmazonS3Indexer.class);
		}
	}
}
