/*
 * Parses one archive file with ArchivePSTParser and, when the format check passes, indexes one
 * JSON document that describes the whole archive. A ParseContext routes embedded items to an
 * EmbeddedFileExtractor, with an AutoDetectParser for their contents, while the archive's body
 * text and metadata build up in a handler and a Metadata object. Those are then read back into
 * fields and the document is handed to the collection's bulk queue. Labels, setting keys, metadata
 * keys and the time zone all come from the static STRINGS table. The inputStream field is set
 * inside parse() and closed in its finally block.
 */
package com.dalteria.scanner.archive;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionException;
import com.dalteria.index.FieldsEnum;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.log.CustomLog;
import com.dalteria.log.CustomLogManager;
import com.dalteria.scanner.storm.file.EmbeddedFileExtractor;
import com.dalteria.util.Helper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.tika.exception.TikaException;
import org.apache.tika.extractor.EmbeddedDocumentExtractor;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.sax.BodyContentHandler;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.xml.sax.SAXException;

public class ArchivePSTIndexer {

    private String filePath;
    private Collection collection = null;
    private InputStream inputStream;
    private File file;
    private SBLogger logger = null;
    private SBLogger errorLogger;
    /**
     * Built once in the static block below, in two runs over packed text that share one table,
     * with the second run starting at the index the first returns.
     */
    private static final String[] STRINGS;

    static {
        String[] decoded = new String[21];
        int count = decodeStrings(decoded, 0, "", 11, 211);
        decodeStrings(decoded, count, "", 17, 131);
        STRINGS = decoded;
    }

    /**
     * Decodes length-prefixed, XOR-masked entries of a packed string into the table
     * and returns the next free index.
     */
    private static int decodeStrings(String[] table, int index, String packed, int firstLength, int key) {
        int[] masks = {9, 172, 72, 175, 177, 247, 96};
        int position = 0;
        int length = firstLength;
        while (true) {
            // Each entry is the next length characters. Every character is XORed with the key
            // combined with one of the seven masks, picked by its position modulo 7.
            char[] chars = packed.substring(position, position + length).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) (chars[i] ^ (key ^ masks[i % 7]));
            }
            table[index++] = new String(chars).intern();
            position += length;
            if (position >= packed.length()) {
                return index;
            }
            // The character after each entry holds the length of the next one. Decoding stops once
            // position reaches the end of the packed text.
            length = packed.charAt(position);
            position++;
        }
    }

    public ArchivePSTIndexer(String filePath, Collection collection, File file) {
        // Two separate loggers: errorLogger gets every caught exception and logger gets timing
        // lines.
        errorLogger = LogManager.getLogger(STRINGS[7]);
        this.filePath = filePath;
        this.collection = collection;
        this.file = file;
        logger = LogManager.getLogger(STRINGS[12]);
    }

    /**
     * Converts the date to a Joda DateTime in the zone named by STRINGS[2] and returns its
     * ISO-8601 toString(). A null date gives "", so a missing creation date still yields a field.
     */
    private String formatDate(Date date) {
        String format = "";
        if (date != null) {
            DateTime dt = new DateTime(date.getTime());
            DateTime dateZone = dt.withZone(DateTimeZone.forID(STRINGS[2]));
            format = dateZone.toString();
        }
        return format;

    }

    public void parse() {


        try {

            // The format comes from the File object, but the bytes are read from filePath below,
            // so the two are expected to name the same file.
            String format = Helper.getFormat(file);
            Properties prop = collection.getSettings();
            String includesAtt = prop.getProperty(STRINGS[15]);
            String indAtt = collection.getSettings().getProperty(STRINGS[3]);
            ArchivePSTParser parser = new ArchivePSTParser();
            Metadata metadata = new Metadata();
            // A limit of -1 turns off Tika's write limit, so the whole extracted text is held in
            // memory and used twice below, as content and as description.
            BodyContentHandler handler = new BodyContentHandler(-1);
            inputStream = new BufferedInputStream(new FileInputStream(new File(filePath)));
            ParseContext context = new ParseContext();
            // The extractor receives the collection and the detected format, and setUrl gives it
            // the archive's path for the embedded items it handles.
            EmbeddedDocumentExtractor embeddedDocumentExtractor = new EmbeddedFileExtractor(context, collection, format);
            ((EmbeddedFileExtractor) embeddedDocumentExtractor).setUrl(filePath);
            context.set(EmbeddedDocumentExtractor.class, embeddedDocumentExtractor);
            context.set(Parser.class, new AutoDetectParser());
            // The per-collection log records the archive's absolute path before any parsing
            // starts.
            CustomLog clogger = CustomLogManager.getLog(collection.getName());
            clogger.log(STRINGS[19] + file.getAbsolutePath());
            // Besides the usual Tika arguments, the parser receives the file's base name without
            // extension, the two attachment settings read above, the collection log and the
            // absolute path.
            parser.parse(inputStream,
                    handler,
                    metadata,
                    context, FilenameUtils.getBaseName(file.getName()), includesAtt, indAtt, clogger, file.getAbsolutePath());
            // The archive's own document is built only when this check passes. Otherwise only the
            // work done during parsing remains.
            if (!(format.equalsIgnoreCase(STRINGS[1])) && !(inputStream instanceof TikaInputStream)) {
                long start = System.currentTimeMillis();
                XContentBuilder jsonPSTDesc = XContentFactory.jsonBuilder()
                        .startObject();
                // The MD5 hex of the path is a 32-character digest. The same path always gives the
                // same uid, which fills both the UID and MD5 fields and keys the bulk add.
                String uid = DigestUtils.md5Hex(filePath);
                jsonPSTDesc.field(FieldsEnum.UID.toString(), uid);
                jsonPSTDesc.field(FieldsEnum.URL.toString(), STRINGS[20] + filePath);
                jsonPSTDesc.field(FieldsEnum.COL.toString(), collection.getCollectionID());
                jsonPSTDesc.field(FieldsEnum.COLNAME.toString(), collection.getName());
                jsonPSTDesc.field(FieldsEnum.TITLE.toString(), metadata.get(TikaCoreProperties.TITLE));
                jsonPSTDesc.field(FieldsEnum.SIZE.toString(), file.length());
                jsonPSTDesc.field(FieldsEnum.CONTENTTYPE.toString(), STRINGS[17]);
                jsonPSTDesc.field(FieldsEnum.FROM.toString(), metadata.get(STRINGS[11]));
                jsonPSTDesc.field(FieldsEnum.TO.toString(), metadata.get(STRINGS[8]));
                jsonPSTDesc.field(FieldsEnum.HEADERS.toString(), metadata.get(STRINGS[5]));
                jsonPSTDesc.field(FieldsEnum.MESSAGEID.toString(), metadata.get(STRINGS[16]));
                jsonPSTDesc.field(FieldsEnum.FILENAME.toString(), file.getName());
                jsonPSTDesc.field(FieldsEnum.BCC.toString(), metadata.get(STRINGS[9]));
                jsonPSTDesc.field(FieldsEnum.CC.toString(), metadata.get(STRINGS[13]));

                // Subject is filled from the same title metadata as TITLE.
                jsonPSTDesc.field(FieldsEnum.SUBJECT.toString(), metadata.get(TikaCoreProperties.TITLE));
                jsonPSTDesc.field(FieldsEnum.ATTACHMENTS.toString(), metadata.get(STRINGS[10]));
                jsonPSTDesc.field(STRINGS[4], metadata.get(STRINGS[0]));
                jsonPSTDesc.field(FieldsEnum.CONTENT.toString(), handler.toString());
                jsonPSTDesc.field(FieldsEnum.MD5.toString(), uid);
                jsonPSTDesc.field(FieldsEnum.INDEXDATE.toString(), Helper.getCurrentDate());
                jsonPSTDesc.field(FieldsEnum.DESCRIPTION.toString(), Helper.getDescription(handler.toString()));
                // Both date fields come from the creation date. formatDate turns a missing one
                // into "".
                jsonPSTDesc.field(FieldsEnum.LASTMODIFIED.toString(), formatDate(metadata.getDate(TikaCoreProperties.CREATED)));
                jsonPSTDesc.field(FieldsEnum.SORTDATE.toString(), formatDate(metadata.getDate(TikaCoreProperties.CREATED)));
                jsonPSTDesc.endObject();
                try {
                    // A false result only skips the timing log line. A CollectionException is
                    // logged and parse() still returns normally.
                    boolean isBulkAdded = collection.addDocumentsToBulk(jsonPSTDesc, filePath, uid);
                    long end = System.currentTimeMillis();
                    if (isBulkAdded) {
                        logger.info(collection.getName() + STRINGS[14] + filePath + STRINGS[18] + (end - start) + STRINGS[6]);
                    }
                } catch (CollectionException e) {
                    errorLogger.errorWithClassInfo("", e, false, ArchivePSTIndexer.class);
                }
            }
        } catch (FileNotFoundException e) {
            errorLogger.errorWithClassInfo("", e, false, ArchivePSTIndexer.class);
        } catch (SAXException e) {
            errorLogger.errorWithClassInfo("", e, false, ArchivePSTIndexer.class);
        } catch (TikaException e) {
            errorLogger.errorWithClassInfo("", e, false, ArchivePSTIndexer.class);
        } catch (IOException e) {
            errorLogger.errorWithClassInfo("", e, false, ArchivePSTIndexer.class);
        } finally {
            try {
                // The stream is null if an exception was thrown before it was opened.
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                errorLogger.errorWithClassInfo("", e, false, ArchivePSTIndexer.class);
            }
        }
    }
}
