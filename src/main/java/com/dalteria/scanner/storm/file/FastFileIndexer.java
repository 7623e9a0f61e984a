package com.dalteria.scanner.storm.file;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionException;
import com.dalteria.index.FieldsEnum;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.parser.DocumentParser;
import com.dalteria.parser.RecursiveMetadataParser;
import com.dalteria.scanner.akka.business.filesystem.FileSystemIndexer;
import com.dalteria.scanner.akka.business.filesystem.PSTIndexer;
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

/**
 * This class is responsible for indexing each files in the FS collections.
 *
 */
public class FastFileIndexer {

    private DocumentParser parser = null;
    private File file = null;
    private Collection collection = null;
    private Hashtable indexedDates = new Hashtable();
    private boolean debugMode = false;
    private SBLogger logger = null;
    private SBLogger errorLogger = null;
    private String domain = "";
    private CodepageDetectorProxy codepageDetector = null;
    private PSTIndexer pstIndexer;
    private String parentId = null;
    private String parentPath = null;
    private String fileName = null;

    private static final String[] strings;

    // Decodes the string table used throughout this class
    static {
        String[] table = new String[25];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u0007';
        int pos = -1;
        decode:
        while (true) {
            int seed = 5;
            pos++;
            String chunk = encoded.substring(pos, pos + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int at = 0;
                while (true) {
                    if (charCount <= at) {
                        String decoded = new String(chars).intern();
                        switch (stage) {
                            case 0:
                                table[count++] = decoded;
                                if ((pos += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(pos);
                                    break;
                                }
                                strings = table;
                                break decode;
                            default:
                                table[count++] = decoded;
                                if ((pos += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(pos);
                                    continue decode;
                                }
                                encoded = "";
                                encodedLength = "".length();
                                chunkLength = '\f';
                                pos = -1;
                                break;
                        }
                        seed = 179;
                        pos++;
                        chunk = encoded.substring(pos, pos + chunkLength);
                        stage = 0;
                        break;
                    }
                    int mask;
                    switch (at % 7) {
                        case 0:
                            mask = 5;
                            break;
                        case 1:
                            mask = 156;
                            break;
                        case 2:
                            mask = 69;
                            break;
                        case 3:
                            mask = 9;
                            break;
                        case 4:
                            mask = 144;
                            break;
                        case 5:
                            mask = 247;
                            break;
                        default:
                            mask = 254;
                            break;
                    }
                    chars[at] = (char) (chars[at] ^ (seed ^ mask));
                    at++;
                }
            }
        }
    }

    /**
     * Constructor Method.
     *
     * @param parser     --> Parser of the file's content
     * @param file       --> FileObject to be indexed
     * @param collection --> Collection object
     */
    public FastFileIndexer(DocumentParser parser, File file, Collection collection) {
        this.parser = parser;
        this.collection = collection;
        this.file = file;
        this.logger = LogManager.getLogger(strings[5]);
        this.errorLogger = LogManager.getLogger(strings[3]);
        this.domain = RootURL.getDomainMapping(collection.getMappedUrls(), file.getAbsolutePath());
        this.codepageDetector = CodepageDetectorProxy.getInstance();
        this.codepageDetector.add(new ParsingDetector(false));
        this.codepageDetector.add(JChardetFacade.getInstance());
        this.codepageDetector.add(ASCIIDetector.getInstance());
        this.pstIndexer = new PSTIndexer(this.collection, this.logger, this.errorLogger, this.debugMode, this.indexedDates, this.codepageDetector);

        if (TikaPSTIndexer.getStrings() != null) {
            SBLogger.setDisabled(!SBLogger.isEnabled());
        }
    }

    /**
     * To parse and write the Metadata of document to the content builder
     *
     * @param builder --> content builder object
     */
    private String writeMetadata(XContentBuilder builder, String title) {
        String mTitle = title;
        try {
            HashMap metadataMap = parser.parseMetaData();
            if (metadataMap != null) {
                Iterator iterator = metadataMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry pairs = (Map.Entry) iterator.next();
                    builder.field(pairs.getKey() + "", pairs.getValue() + "");
                    String key = ((String) pairs.getKey()).trim();
                    if (key.equals(strings[17]))
                        mTitle = ((String) pairs.getValue()).trim();
                }
            }
        } catch (IOException e) {
            errorLogger.errorWithClassInfo("", e, false, FastFileIndexer.class);
        }
        return mTitle;
    }

    private String resolveTitle(String title, String fileName) {
        String resolveTitle = title;
        try {
            if ((resolveTitle == null) || (resolveTitle.trim().equals(""))) {
                resolveTitle = parser.parseTitle();

                if ((resolveTitle == null) || (resolveTitle.trim().equals("")))
                    resolveTitle = fileName;
                resolveTitle = resolveTitle.trim();
            }
        } catch (IOException e) {
            errorLogger.errorWithClassInfo("", e, false, FastFileIndexer.class);
        }
        return resolveTitle;
    }

    private String truncateTitle(String title) {
        String mTitle = "";

        mTitle = title;
        if (title.length() > 35)
            mTitle = title.substring(0, 35);

        return mTitle;
    }

    /**
     * This method indexes this indexer's file as a PST archive.
     */
    public void indexPSTFile() {

        String filePath = file.getAbsolutePath();

        TikaPSTIndexer indexer = new TikaPSTIndexer(filePath, this.collection, this.file);

        indexer.parse();

    }

    public void indexRecursive(File file, Collection collection, String format) throws IOException {
        Parser recursiveParser = new RecursiveMetadataParser(new AutoDetectParser(), file, collection, indexedDates, format, this.domain);
        ParseContext context = new ParseContext();
        context.set(Parser.class, recursiveParser);
        DefaultHandler handler = new DefaultHandler();
        Metadata metadata = new Metadata();
        InputStream stream = TikaInputStream.get(file);
        try {
            recursiveParser.parse(stream, handler, metadata, context);
        } catch (SAXException e) {
            errorLogger.errorWithClassInfo("", e, false, FastFileIndexer.class);
        } catch (TikaException e) {
            errorLogger.errorWithClassInfo("", e, false, FastFileIndexer.class);
        } finally {
            stream.close();
        }
    }

    public void index(String parentId, String parentPath, String fileName) {
        this.parentId = parentId;
        this.parentPath = parentPath;
        this.fileName = fileName;
        index();
    }


    /**
     * This method indexes each file.
     */
    public void index() {
        XContentBuilder builder = null;
        boolean sbAppend = true;
        String collDocID = "";
        long startTime = 0L;
        long indexedTime = 0L;

        try {
            if (parser != null) {
                startTime = System.currentTimeMillis();
                builder = XContentFactory.jsonBuilder().startObject();
                Properties settings = collection.getScannerSettings();
                String filePath = file.getAbsolutePath();
                String encodedpathVal = "";
                filePath = filePath.toLowerCase().trim();
                encodedpathVal = DigestUtils.md5Hex(filePath);
                Date lastmodified = Helper.getModifiedDate(file);
                String filemodified = Helper.getModifiedDateString(file);
                String indexedDate = (String) indexedDates.get(encodedpathVal);
                long fileSize = file.length();
                String contentType = Helper.getFormat(file);

                //Set title to empty
                String mTitle = "";

                if (indexedDate != null) {
                    indexedDates.remove(encodedpathVal);
                    DateTime dt = ISODateTimeFormat.dateTime().parseDateTime(indexedDate)
                            .withZone(DateTimeZone.forID(strings[0]));
                    if (lastmodified.compareTo(dt.toDate()) <= 0) {
                        logger.info(collection.getName() + strings[16] + file.toURI().toString()
                                + strings[4] + filemodified + "");
                        return;
                    } else {
                        logger.info(collection.getName() + strings[11] + file.toURI().toString()
                                + strings[4] + filemodified + "");
                    }
                }
                collDocID = FileSystemIndexer.getMappedUrl(file, domain, collection);
                builder.field(FieldsEnum.UID.toString(), encodedpathVal);
                if (parentId != null)
                    builder.field(FieldsEnum.PARENT.toString(), parentId);
                if (parentPath != null)
                    builder.field(strings[6], parentPath + File.separator + fileName);

                builder.field(FieldsEnum.OLD_UID.toString(), filePath);
                builder.field(FieldsEnum.URL.toString(), collDocID);
                builder.field(FieldsEnum.COL.toString(), String.valueOf(collection.getCollectionID()));
                builder.field(FieldsEnum.COLNAME.toString(), String.valueOf(collection.getName()));
                builder.field(FieldsEnum.FILENAME.toString(), file.getName().toLowerCase());
                builder.field(FieldsEnum.LASTMODIFIED.toString(), Helper.getDateStringToIndex(file));
                builder.field(FieldsEnum.SORTDATE.toString(), Helper.getDateStringToIndex(file));
                builder.field(FieldsEnum.INDEXDATE.toString(), Helper.getCurrentDate());
                builder.field(FieldsEnum.SIZE.toString(), fileSize);
                String parsedValue = parser.parseKeywords();
                if (parsedValue != null)
                    builder.field(FieldsEnum.KEYWORDS.toString(), parser.parseKeywords());

                builder.field(FieldsEnum.CONTENTTYPE.toString(), contentType);
                parsedValue = parser.parseSubject();

                if (parsedValue != null) {
                    builder.field(FieldsEnum.SUBJECT.toString(), parser.parseSubject());
                }

                parsedValue = parser.parseAuthor();
                if (parsedValue != null) {
                    builder.field(FieldsEnum.AUTHOR.toString(), parser.parseAuthor());
                }

                mTitle = writeMetadata(builder, mTitle);    //adds metadata to field and checks if title to use
                mTitle = resolveTitle(mTitle, file.getName()); //resolve title
                builder.field(FieldsEnum.TITLE.toString(), mTitle);
                builder.field(FieldsEnum.ALPHA.toString(), truncateTitle(mTitle)); //truncate title

                String parsedContent = "";
                String text = parser.parseContent();
                if (text != null)
                    parsedContent = parser.parseContent();

                text = parsedContent.trim();
                if (!text.equals(""))
                    if (collection.getLanguageCode().equals(strings[19]))
                        parsedContent = Helper.validateText(parsedContent);

                if (mTitle.equals(file.getName())) {
                    builder.field(strings[13],
                            mTitle + " " + parsedContent.toLowerCase());
                    builder.field(strings[20], parsedContent);
                } else {
                    builder.field(strings[13],
                            mTitle + " " + file.getName() + " " + parsedContent.toLowerCase());
                    builder.field(strings[20],
                            Helper.encodeHTML(parsedContent
                                    .replaceAll(strings[8], " ")));

                }
                //copies the content to a further field when enabled in the scanner settings
                String destwriteField = settings.getProperty(strings[2]);
                if (destwriteField == null)
                    destwriteField = strings[10];
                if (destwriteField.equals(strings[24])) {
                    builder.field(strings[14], parsedContent);
                }
                //Writing MD5 of the content when enabled in the scanner settings
                boolean isStrictMatchRequired = false;
                String strictMatchStr = settings.getProperty(strings[22]);
                if (strictMatchStr == null)
                    strictMatchStr = strings[10];
                if (strictMatchStr.equals(strings[24]))
                    isStrictMatchRequired = true;
                if (isStrictMatchRequired) {
                    String digest = DigestUtils.md5Hex(parsedContent);
                    builder.field(strings[7], digest);
                }

                String parsedDescription = parser.parseDescription();
                boolean descFlag = false;

                if (!parsedDescription.trim().equals("")) {
                    if (collection.getLanguageCode().equals(strings[19]))
                        parsedDescription = Helper
                                .validateText(parsedDescription);
                }

                //an empty description is taken from the content
                if ((parsedDescription.equals(""))) {
                    descFlag = true;
                }
                if (descFlag) {
                    if (parsedContent.length() > 256) {
                        builder.field(strings[12],
                                parsedContent.substring(0, 256)
                                        + strings[9]);

                    } else {
                        builder.field(strings[12],
                                parsedContent);

                    }
                } else
                    builder.field(strings[12], parsedDescription);
                builder.field(strings[1], collection.getLanguageCode());
                descFlag = true;

                //Dedup setting of the collection, 1 when missing or invalid
                Properties collProperties = collection.getSettings();
                int deDup = 1;
                try {
                    String deDupStr = collProperties.getProperty(strings[21]);
                    if (deDupStr == null)
                        deDupStr = "";
                    deDup = Integer.parseInt(deDupStr);
                } catch (Exception e) {
                    deDup = 1;
                }
                builder.field(strings[21], deDup);
                builder.endObject();
                String encodedValue = DigestUtils.md5Hex(parsedContent);
                sbAppend = collection.addDocumentsToBulk(builder, encodedpathVal, encodedValue);
                long endTime = System.currentTimeMillis();
                indexedTime = endTime - startTime;
                if (sbAppend)
                    logger.info(collection.getName() + strings[23] + file.toURI().toString()
                            + strings[15] + indexedTime + strings[18]);
            }
        } catch (IOException e) {
            errorLogger.errorWithClassInfo("", e, false, FastFileIndexer.class);
        } catch (CollectionException e) {
            errorLogger.errorWithClassInfo("", e, false, FastFileIndexer.class);
        }
    }


}
