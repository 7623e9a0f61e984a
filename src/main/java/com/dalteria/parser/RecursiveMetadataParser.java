package com.dalteria.parser;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionException;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.business.filesystem.FileSystemIndexer;
import com.dalteria.scanner.akka.business.filesystem.IndexerHelper;
import com.dalteria.util.Helper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclFileAttributeView;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.parser.ParserDecorator;
import org.apache.tika.sax.BodyContentHandler;
import org.apache.xerces.util.XMLChar;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/** Description : Parser decorator that parses a file, then adds its body text, its metadata
 * 				  and its file attributes as a document to the collection.
 */

public class RecursiveMetadataParser extends ParserDecorator {
	private Metadata metadata = null;
	private File file = null;
	private Collection collection = null;
	private SBLogger infoLogger = null;
	private SBLogger errorLogger = null;
	private boolean recursive = false;
	private Hashtable modifiedTimes = null;
	private String source = null;
	private String rootPath = null;

	/** Constructor of this class which takes parameters as parser,file,collection,modifiedTimes,source,rootPath */
	public RecursiveMetadataParser(Parser parser, File file,
			Collection collection, Hashtable modifiedTimes, String source,
			String rootPath) {
		super(parser);
		this.file = file;
		this.collection = collection;
		this.modifiedTimes = modifiedTimes;
		this.source = source;
		this.rootPath = rootPath;
		infoLogger =	LogManager.getLogger(strings[19]);
		errorLogger =	LogManager.getLogger(strings[45]);

	};
	/** This method is used to parse stream, handle content, metadata and  parserContext information of documents */
	@Override
	public void parse(InputStream stream, ContentHandler handler,
			Metadata metadata, ParseContext context) throws IOException,
			SAXException, TikaException {
		BodyContentHandler bodyhandler = new BodyContentHandler(-1);
		super.parse(stream, bodyhandler, metadata, context);
		this.metadata = metadata;
		boolean emptyText = false;
		String indexName = this.metadata.get(strings[22]);
		Document doc = DocumentHelper.createDocument();
		if (indexName != null && !file.isHidden() && file.getAbsolutePath() != null) {
			XContentBuilder builder = XContentFactory.jsonBuilder().startObject();
			Properties settings = collection.getSettings();
			String mappedUrl = "";
			AclFileAttributeView aclView = Files.getFileAttributeView(
					Paths.get(file.getAbsolutePath()), AclFileAttributeView.class);
			if (aclView != null) {
				List<AclEntry> permissions = null;
				try {
					permissions = aclView.getAcl();
					for (AclEntry aclEntry : permissions) {
						String name = aclEntry.principal().toString()
								.trim()
								+ ""
								+ aclEntry.type().toString().trim();
						if (!XMLChar.isValidName(name)) {
							name = FileSystemIndexer.escapeXml(name);
						}
						FileSystemIndexer.displayEntryFlags(aclEntry.flags());
						builder.field(name, aclEntry.permissions());
					}
				} catch (IOException e) {
					errorLogger.errorWithClassInfo("", e, false,
							RecursiveMetadataParser.class);
				}
			}
			mappedUrl = FileSystemIndexer.getMappedUrl(
					file, rootPath, collection);
			String url = file.toURI().normalize().toString();
			String name = file.getName();
			String md5 = DigestUtils.md5Hex(url.toString().toLowerCase().trim()
					+ File.separator + getMetadataValue(strings[22]));
			builder.field(strings[35], md5);
			builder.field(
					strings[24],
					url.toString().toLowerCase().trim() + File.separator
							+ getMetadataValue(strings[22]));
			builder.field(strings[27], mappedUrl);
			builder.field(strings[23],
					collection.getCollectionID() + "");
			builder.field(strings[32],
					collection.getName() + "");
			builder.field(strings[2], name);
			TimeZone timezone = TimeZone.getTimeZone(strings[9]);
			Calendar calendar = GregorianCalendar.getInstance(timezone);
			DateFormat simpleDateFormat = new SimpleDateFormat(strings[0],Locale.US);
			simpleDateFormat.setCalendar(calendar);
			long timeStamp = file.lastModified();
			Date date = new Date(timeStamp);

			String dateStr = simpleDateFormat.format(date);
			org.joda.time.DateTime documentDate = new org.joda.time.DateTime(timeStamp).withZone(org.joda.time.DateTimeZone.forID(strings[18]));
			builder.field(strings[10], documentDate.toString());
			builder.field(strings[12], documentDate.toString());
			if(recursive){
				infoLogger.info(collection.getName() + strings[28] + url.toString() + strings[7] + date);
			}			
			org.joda.time.DateTime startdate = new org.joda.time.DateTime().withZone(org.joda.time.DateTimeZone.forID(strings[18]));
			String indexedDate = (String)modifiedTimes.get(md5);
			if(indexedDate!=null){
				modifiedTimes.remove(md5);
				org.joda.time.DateTime lastModifiedDate = org.joda.time.format.ISODateTimeFormat.dateTime().parseDateTime(indexedDate).withZone(org.joda.time.DateTimeZone.forID(strings[18]));
				if(date.compareTo(lastModifiedDate.toDate())<=0){
					infoLogger.info(collection.getName() + strings[13] + url.toString() + strings[4] + dateStr+"" );
					return;
				}else{
					infoLogger.info(collection.getName() +  strings[11] + url.toString() + strings[4] + dateStr +"" );			
				}
			}
			calendar = GregorianCalendar.getInstance(timezone);	
			simpleDateFormat.format(calendar.getTime());
			builder.field(strings[8], startdate + ""); 
			long fileLength = file.length();
			builder.field(strings[42], fileLength + "");
			String primaryName = "";

			builder.field(strings[37],
					getMetadataValue(strings[37]));
			builder.field(strings[39], source);
			builder.field(strings[36],
					getMetadataValue(strings[36]));
			builder.field(strings[5],
					getMetadataValue(strings[5]));
			if (primaryName.equals(name)) {
				builder.field(
						strings[6],
						primaryName + " "
								+ bodyhandler.toString().toLowerCase());
				builder.field(
						strings[40],
						primaryName + " " + bodyhandler.toString());
			} else {
				builder.field(
						strings[6],
						primaryName + " " + name + " "
								+ bodyhandler.toString().toLowerCase());
				builder.field(
						strings[40],
						primaryName
								+ " "
								+ name
								+ " "
								+ IndexerHelper.encodeHTML(bodyhandler
										.toString().replaceAll(
												strings[26], " ")));
			}

			// fall back to the metadata title, then to the file name
			if (primaryName == null || primaryName.trim().equals("")) {
				primaryName = getPrimaryName();
				if (primaryName == null || primaryName.trim().equals("")) {
					primaryName = name;
				}
				primaryName = primaryName.trim();
				builder.field(strings[30], primaryName);
			}
			String truncatedTitle = new String();
			truncatedTitle = primaryName.length() > 35 ? primaryName
					.substring(0, 35) : primaryName;
			builder.field(strings[21],
					truncatedTitle);
			String line = "";
			line = bodyhandler.toString();
			String storeText = settings
					.getProperty(strings[20]);
			storeText = storeText == null ? strings[34]
					: storeText;
			if (storeText.equals(strings[17])) {
				builder.field(strings[38], bodyhandler.toString());
			}
			String indexType = settings
					.getProperty(strings[31]);
			indexType = indexType == null ? strings[34]
					: indexType;
			if (indexType.equals(strings[17])) {
				String txtMd5 = DigestUtils.md5Hex(bodyhandler.toString());
				builder.field(strings[33], txtMd5);
			}
			String encoding = settings
					.getProperty(strings[14]);
			encoding = (encoding == null) ? strings[34]
					: encoding;
			if (encoding.equals(strings[17])) {
				doc.addElement(strings[41])
						.addAttribute(strings[43], strings[16])
						.addText(bodyhandler.toString());
			}
			String charLimit = settings.getProperty(strings[3]);
			charLimit = (charLimit == null) ? strings[17]
					: charLimit;
			String text = getMetadataValue(strings[44]);
			emptyText = text.trim().equals("");
			if (!emptyText) {
				if (this.collection.getLanguageCode().equals(
						strings[29])) {
					text = Helper.validateText(text);
				}
			}
			emptyText = text.equals("");
			// use the body text, shortened to 256 characters, when the metadata field is empty
			if (emptyText) {
				text = bodyhandler.toString().length() > 256 ? bodyhandler.toString().substring(0, 256)
						+ strings[1]
						: bodyhandler.toString();
			}
			builder.field(strings[44], text);
			builder.field(
					strings[15],
					collection.getLanguageCode());
			int fldVal = 0;
			try {
				fldVal = Integer
						.parseInt("" + collection.getSettings().getProperty(strings[25]));
			} catch (Exception ex) {
				fldVal = 1;
			}
			builder.field(strings[25], fldVal);
			builder.endObject();
			String bodyMd5 = DigestUtils.md5Hex(bodyhandler.toString());
			try {
				collection.addDocument(builder, md5, bodyMd5);
			} catch (CollectionException e) {
				errorLogger.errorWithClassInfo("", e, false,
						RecursiveMetadataParser.class);
			}
			doc.clearContent();
			builder.close();
		}
	}

	private String getPrimaryName() {
		String tmpTitle = "";
		tmpTitle = metadata.get(strings[30]);
		if (tmpTitle == null || tmpTitle.equals("")) {
			tmpTitle = metadata.get(strings[22]);
		}

		return tmpTitle;
	}

	private String getMetadataValue(String fieldName){
		String value = "";
		for (String key : this.metadata.names()) {
			String lowerKey = key.toLowerCase();
			if(lowerKey.equalsIgnoreCase(fieldName)){
				value=this.metadata.get(key);
				break;
			}
		}
		return value;
	}

	/**
	 * @param state
	 *            the state to set
	 */
	public static void setState(int state) {
		RecursiveMetadataParser.state = state;
	}

	/**
	 * @return the state
	 */
	public static int getState() {
		return state;
	}

	/**
	 * @return the flag
	 */
	public static int getFlag() {
		return (getState() == 0 ? 29 : 0);
	}

	private static int state;
	private static final String[] strings;

	static {
		String[] pool = new String[46];
		int poolIndex = 0;
		// each packed string holds chunks, every chunk after the first is prefixed by its length
		String[] packedStrings = { "", "" };
		int[] firstLengths = { '\u0016', '\u000b' };
		int[] keys = { 181, 78 };
		setState(0);

		for (int part = 0; part < packedStrings.length; part++) {
			String packed = packedStrings[part];
			int value = firstLengths[part];
			int offset = 0;
			while (true) {
				char[] charArray = packed.substring(offset, offset + value).toCharArray();
				for (int ch = 0; ch < charArray.length; ch++) {
					int slot = ch % 7;
					int keyValue = slot == 0 ? 235 : slot == 1 ? 61 : slot == 2 ? 203 : slot == 3 ? 55 : slot == 4 ? 167
							: slot == 5 ? 89 : 166;
					charArray[ch] = (char) (charArray[ch] ^ (keys[part] ^ keyValue));
				}
				pool[poolIndex++] = new String(charArray).intern();
				offset += value;
				if (offset >= packed.length()) {
					break;
				}
				value = packed.charAt(offset);
				offset++;
			}
		}
		strings = pool;
	}

}
