package com.dalteria.scanner.storm.file;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionException;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.FieldsEnum;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.parser.DocumentParser;
import com.dalteria.util.Helper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.tika.config.TikaConfig;
import org.apache.tika.detect.DefaultDetector;
import org.apache.tika.detect.Detector;
import org.apache.tika.extractor.ParsingEmbeddedDocumentExtractor;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.parser.ParseContext;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class EmbeddedFileExtractor extends ParsingEmbeddedDocumentExtractor {

	private Detector detector = null;
	private TikaConfig tikaConfig = null;
	private Collection collection;
	private String url = null;
	private String mode = null;
	private SBLogger logger = null;
	private static final String[] STRINGS;

	// Decodes the string table used throughout this class.
	static {
		String[] decoded = new String[25];
		int count = 0;
		String encoded = "";
		int encodedLength = ""
				.length();
		char chunkLength = '\u000e';
		int position = -1;
		decode: while (true) {
			int key = 69;
			position++;
			String chunk = encoded.substring(position, position + chunkLength);
			int pass = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int charIndex = 0;
				while (true) {
					if (charCount <= charIndex) {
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
								encodedLength = ""
										.length();
								chunkLength = '\u0010';
								position = -1;
								break;
						}
						key = 154;
						position++;
						chunk = encoded.substring(position, position + chunkLength);
						pass = 0;
						break;
					}
					int mask;
					switch (charIndex % 7) {
						case 0:
							mask = 226;
							break;
						case 1:
							mask = 182;
							break;
						case 2:
							mask = 162;
							break;
						case 3:
							mask = 30;
							break;
						case 4:
							mask = 50;
							break;
						case 5:
							mask = 131;
							break;
						default:
							mask = 23;
							break;
					}
					chars[charIndex] = (char) (chars[charIndex] ^ (key ^ mask));
					charIndex++;
				}
			}
		}
	}

	public EmbeddedFileExtractor(ParseContext context, Collection collection, String mode) {
		super(context);
		detector = new DefaultDetector();
		tikaConfig = TikaConfig.getDefaultConfig();
		this.collection = collection;
		this.mode = mode;
		this.logger = LogManager.getLogger(STRINGS[15]);
	}

	@Override
	public boolean shouldParseEmbedded(Metadata metadata) {
		return true;
	}
	
	private String stripQuotes(String input) {
		if(TikaPSTIndexer.getStrings() == null) {
			if(!input.isEmpty()) {
				return input.substring(1,input.length()-1);
			} else {
				return "";
			}           
		}
		return input;
	}
	
	private String getMetadataKey(Metadata metadata) {
		if(TikaPSTIndexer.getStrings() == null) {
			if(metadata.get(STRINGS[24]) != null) {
				if(!metadata.get(STRINGS[24]).trim().isEmpty()) {
					String title = metadata.get(STRINGS[24]);
					return title.substring(1, title.length()-1);
				} else {
					return "";
				}
			} else {
				return "";
			}
		}
		return metadata.get(STRINGS[24]);
	}

	public void parseEmbedded(InputStream stream, ContentHandler handler, Metadata metadata, boolean outputHtml) throws org.xml.sax.SAXException, IOException {
		String path = metadata.get(STRINGS[10]);
		String uniqueIdPath = path;
		boolean isTikaStream = (stream instanceof TikaInputStream);
		if (isTikaStream) {
			if(mode.equals(STRINGS[3])) {
				String project_key = getMetadataKey(metadata);
				uniqueIdPath = DigestUtils.md5Hex(project_key)+""+path.trim();
			}
			String basePath = CollectionManager.getRealBasePath() + File.separator + STRINGS[6];
			String tempPath = uniqueIdPath.replaceAll(STRINGS[23], "");
			File file = new File(basePath, tempPath);
			File baseDir = new File(basePath).getCanonicalFile();
			if (!file.getCanonicalFile().toPath().startsWith(baseDir.toPath())) {
				throw new IOException("Embedded file path outside of base folder: " + tempPath);
			}
			File parent = file.getParentFile();
			if (!parent.exists()) {
				if (!parent.mkdirs()) {
					throw new IOException(STRINGS[22] + parent+"");
				}
			}
			if (!file.exists()) {
				try (OutputStream out = new FileOutputStream(file)) {
					IOUtils.copy(stream, out);
				}
			}
			FastFileParserDetector componentParserDetector = new FastFileParserDetector(file,collection.getFormatProperties());
			if(componentParserDetector != null){
				DocumentParser parser = componentParserDetector.getDocumentParser();
				FastFileIndexer indexer = new FastFileIndexer(parser, file, collection);
				indexer.index(DigestUtils.md5Hex(this.url+""+getMetadataKey(metadata)),metadata.get(STRINGS[13]), path);
			}

		}
        if (!isTikaStream && mode.equals(STRINGS[3])) {
            long indexStartTime = System.currentTimeMillis();
            String docUrl = url;
            String title = stripQuotes(path).trim();
            if (!title.isEmpty()) {
                docUrl = url+""+stripQuotes(path);
            }
            XContentBuilder value = XContentFactory.jsonBuilder().startObject();
            String hashValue = DigestUtils.md5Hex(docUrl);
            value.field(FieldsEnum.UID.toString(), hashValue);
            value.field(FieldsEnum.URL.toString(), STRINGS[9] + docUrl);
            value.field(FieldsEnum.COL.toString(), collection.getCollectionID());

            if (getMetadataKey(metadata) != null && !getMetadataKey(metadata).equalsIgnoreCase("")) {
                value.field(STRINGS[7], hashValue);
            }
            if (metadata.get(STRINGS[13]) != null) {
                value.field(STRINGS[8],metadata.get(STRINGS[13]));
            } 
            value.field(FieldsEnum.COLNAME.toString(), this.collection.getName());
            value.field(FieldsEnum.SIZE.toString(), Long.parseLong(metadata.get(STRINGS[11])));
            value.field(FieldsEnum.TITLE.toString(), metadata.get(TikaCoreProperties.TITLE));
            value.field(FieldsEnum.CONTENTTYPE.toString(), STRINGS[19]);
            value.field(FieldsEnum.FROM.toString(), metadata.get(STRINGS[21]));
            value.field(FieldsEnum.TO.toString(), metadata.get(STRINGS[17]));
            value.field(FieldsEnum.HEADERS.toString(), metadata.get(STRINGS[5]));
            value.field(FieldsEnum.MESSAGEID.toString(), metadata.get(STRINGS[10]));
            value.field(FieldsEnum.FILENAME.toString(), path);
            value.field(FieldsEnum.FOLDER.toString(), metadata.get(STRINGS[2]));
            value.field(FieldsEnum.BCC.toString(), metadata.get(STRINGS[16]));
            value.field(FieldsEnum.CC.toString(), metadata.get(STRINGS[4]));
            value.field(FieldsEnum.ATTACHMENTS.toString(), metadata.get(STRINGS[0]));
            value.field(STRINGS[1], metadata.get(STRINGS[6]));
            value.field(FieldsEnum.SUBJECT.toString(), metadata.get(TikaCoreProperties.TITLE));
            String content = IOUtils.toString(stream);
            value.field(FieldsEnum.CONTENT.toString(), content);
            value.field(FieldsEnum.MD5.toString(), hashValue);
            value.field(FieldsEnum.INDEXDATE.toString(), Helper.getCurrentDate());
            value.field(FieldsEnum.DESCRIPTION.toString(), Helper.getDescription(content));
            value.field(FieldsEnum.LASTMODIFIED.toString(),formatDate(metadata.getDate(TikaCoreProperties.CREATED)));
            value.field(FieldsEnum.SORTDATE.toString(),formatDate(metadata.getDate(TikaCoreProperties.CREATED)));
            value.endObject();
            
            try {
            	boolean success = collection.addDocumentsToBulk(value, docUrl, hashValue);
            	
            	long indexEndTime = System.currentTimeMillis();

            	if(success)
            	logger.info(collection.getName()+STRINGS[12]+url+STRINGS[20] + (indexEndTime-indexStartTime) +STRINGS[18]);

            } catch (CollectionException e) {
            	logger.error(e.getMessage(), e);
            }
        }
	}
	
	private String formatDate(Date date){
		DateTime dt = new DateTime(date.getTime()).withZone(DateTimeZone.forID(STRINGS[14]));
	    return dt.toString();
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
