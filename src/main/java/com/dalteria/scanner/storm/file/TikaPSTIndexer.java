/*
 * Indexes one file into a search collection with Apache Tika, building a JSON document for
 * Elasticsearch from the extracted text and metadata. parse() picks a parser from the detected
 * format and registers an EmbeddedFileExtractor so that embedded entries go to the same
 * collection. The document for the file itself is built only when the format differs from
 * CONSTANTS[13], so a container of that format contributes only through its embedded entries.
 * Errors are logged, not thrown. The static strings table is shared by every instance and is read
 * once at the start of each parse.
 */
package com.dalteria.scanner.storm.file;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionException;
import com.dalteria.index.FieldsEnum;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.parser.pst.CustomPSTParser;
import com.dalteria.util.Helper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.apache.commons.codec.digest.DigestUtils;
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

public class TikaPSTIndexer {

    private String filePath;
    private Collection collection = null;
    private SBLogger infoLogger = null;
    /**
     * This instance initializer runs after the static block, so CONSTANTS is already filled when
     * it runs.
     */
    private SBLogger errorLogger= LogManager.getLogger(CONSTANTS[15]);
    private File file;
    /**
     * Held as a field so that the finally block in parse() can close the stream after parsing or
     * after a failure.
     */
    private InputStream inputStream;
    /**
     * Static, so one value is shared by all instances. It is set through setStrings and read by
     * parse() to steer indexing and stream closing.
     */
    private static String[] strings;
    private static final String[] CONSTANTS;
    static {
        // decode the packed string table: each chunk is followed by the length of the next one
        String[] decoded = new String[18];
        int count = 0;
        // Resets the shared table to null before any instance exists, so getStrings returns null
        // until a caller sets it.
        setStrings(null);
        for (int pass = 0; pass < 2; pass++) {
            String s = pass == 0 ? "" : "";
            int len = s.length();
            int base = pass == 0 ? 119 : 115;
            int chunk = pass == 0 ? 12 : 11;
            int off = -1;
            while (true) {
                off++;
                char[] t = s.substring(off, off + chunk).toCharArray();
                for (int i = 0; i < t.length; i++) {
                    int key;
                    switch (i % 7) {
                        case 0: key = 248;
                            break;
                        case 1: key = 146;
                            break;
                        case 2: key = 71;
                            break;
                        case 3: key = 129;
                            break;
                        case 4: key = 78;
                            break;
                        case 5: key = 128;
                            break;
                        default: key = 69;
                    }
                    t[i] = (char) (t[i] ^ (base ^ key));
                }
                decoded[count++] = new String(t).intern();
                off += chunk;
                if (off >= len) break;
                chunk = s.charAt(off);
            }
        }
        // parse, formatDate and the constructor read this table by fixed index.
        CONSTANTS = decoded;
    }

 /**
  * filePath is the path the content is read from, while file supplies the format, size and name.
  * Both must point to the same file.
  */
 public TikaPSTIndexer( String filePath, Collection collection,File file) {
        this.filePath = filePath;
        this.collection = collection;
        this.file=file;
        infoLogger = LogManager.getLogger(CONSTANTS[4]);
    }

    /**
     * Converts the date to the zone named by CONSTANTS[3] and returns Joda's ISO-8601 text. A null
     * date gives "", so a missing creation date is stored as an empty string.
     */
    private String formatDate(Date date){
        String modifiedDate="";
        if(date!=null) {
            modifiedDate = new DateTime(date.getTime()).withZone(DateTimeZone.forID(CONSTANTS[3])).toString();
        }
        return modifiedDate;
    }

    public void parse() {


        // Read once here, so a change made by setStrings during a parse does not change that
        // parse's branches.
        String[] all= getStrings();
        try {
            // detect the file format
            String format=Helper.getFormat(file);


            Parser parser = new AutoDetectParser();
            // The match here is case-sensitive, but the pstcheck test below ignores case. A format
            // that differs only in case therefore goes through AutoDetectParser and still skips
            // the document.
            if(format.equals(CONSTANTS[13])){
                parser= new CustomPSTParser();
            }
            Metadata metadata = new Metadata();
            // A limit of -1 turns off the write limit, so the whole body text is kept in memory.
            BodyContentHandler handler = new BodyContentHandler(-1);


            inputStream = new BufferedInputStream(new FileInputStream(new File(filePath))) ;
            ParseContext parseContext = new ParseContext();
            EmbeddedFileExtractor embed=new EmbeddedFileExtractor(parseContext,collection,format);
            embed.setUrl(filePath);
            parseContext.set(EmbeddedDocumentExtractor.class, embed);
            // With a Parser in the context, Tika can parse nested documents with format detection.
            parseContext.set(Parser.class,new AutoDetectParser());

            parser.parse(inputStream, handler, metadata,parseContext);
            boolean pstcheck=(format.equalsIgnoreCase(CONSTANTS[13]));
            // inputStream is always a BufferedInputStream here, never a TikaInputStream, so this
            // condition holds whenever the format is not CONSTANTS[13].
            if(!pstcheck && (all != null || !(inputStream instanceof TikaInputStream))) {
                long start = System.currentTimeMillis();
                XContentBuilder jsonDoc = XContentFactory.jsonBuilder().startObject();
                // The hash is taken over the path, not the content. It is used as both UID and
                // MD5, so indexing the same path again gives the same id.
                String md5Hex = DigestUtils.md5Hex(filePath);
                jsonDoc.field(FieldsEnum.UID.toString(), md5Hex);
                jsonDoc.field(FieldsEnum.URL.toString(), CONSTANTS[2]+filePath);
                jsonDoc.field(FieldsEnum.COL.toString(), collection.getCollectionID());
                jsonDoc.field(FieldsEnum.COLNAME.toString(), collection.getName());
                jsonDoc.field(FieldsEnum.TITLE.toString(), metadata.get(TikaCoreProperties.TITLE));
                jsonDoc.field(FieldsEnum.SIZE.toString(), file.length());
                jsonDoc.field(FieldsEnum.CONTENTTYPE.toString(), CONSTANTS[11]);
                jsonDoc.field(FieldsEnum.FROM.toString(), metadata.get(CONSTANTS[10]));
                jsonDoc.field(FieldsEnum.TO.toString(), metadata.get(CONSTANTS[5]));
                jsonDoc.field(FieldsEnum.HEADERS.toString(), metadata.get(CONSTANTS[17]));
                jsonDoc.field(FieldsEnum.MESSAGEID.toString(), metadata.get(CONSTANTS[0]));
                jsonDoc.field(FieldsEnum.FILENAME.toString(), file.getName());
                jsonDoc.field(FieldsEnum.BCC.toString(), metadata.get(CONSTANTS[7]));
                jsonDoc.field(FieldsEnum.CC.toString(), metadata.get(CONSTANTS[6]));
                // The subject reuses the Tika title, so TITLE and SUBJECT always hold the same
                // value.
                jsonDoc.field(FieldsEnum.SUBJECT.toString(), metadata.get(TikaCoreProperties.TITLE));
                jsonDoc.field(FieldsEnum.ATTACHMENTS.toString(), metadata.get(CONSTANTS[8]));
                jsonDoc.field(CONSTANTS[14], metadata.get(CONSTANTS[16]));
                jsonDoc.field(FieldsEnum.CONTENT.toString(), handler.toString());
                jsonDoc.field(FieldsEnum.MD5.toString(), md5Hex);
                jsonDoc.field(FieldsEnum.INDEXDATE.toString(), Helper.getCurrentDate());
                jsonDoc.field(FieldsEnum.DESCRIPTION.toString(), Helper.getDescription(handler.toString()));
                // Both the last-modified and sort dates come from the creation date, not from the
                // file's timestamp.
                jsonDoc.field(FieldsEnum.LASTMODIFIED.toString(), formatDate(metadata.getDate(TikaCoreProperties.CREATED)));
                jsonDoc.field(FieldsEnum.SORTDATE.toString(),formatDate(metadata.getDate(TikaCoreProperties.CREATED)));
                jsonDoc.endObject();
                try {
                    // A success line is logged only when the bulk add returns true. A false result
                    // is not logged.
                    boolean result = collection.addDocumentsToBulk(jsonDoc, filePath,md5Hex);
                    long end = System.currentTimeMillis();
                    if (result)infoLogger.info(collection.getName() + CONSTANTS[1] + filePath + CONSTANTS[9]+ (end - start) + CONSTANTS[12]);
                } catch (CollectionException e) {
                    // A collection failure is only logged, so the caller of parse() cannot tell
                    // that the document was not added.
                    errorLogger.errorWithClassInfo("", e,false,TikaPSTIndexer.class);
                }
            }

        } catch (FileNotFoundException e) {
            errorLogger.errorWithClassInfo("", e,false,TikaPSTIndexer.class);
        } catch (SAXException e) {
            errorLogger.errorWithClassInfo("", e,false,TikaPSTIndexer.class);
        } catch (TikaException e) {
            errorLogger.errorWithClassInfo("", e,false,TikaPSTIndexer.class);
        } catch (IOException e) {
            errorLogger.errorWithClassInfo("", e,false,TikaPSTIndexer.class);
        } finally {
            try {
                // The stream is closed whether or not the parse succeeded.
                if (all!=null || inputStream != null) inputStream.close();
            } catch (IOException e) {
                errorLogger.errorWithClassInfo("", e,false,TikaPSTIndexer.class);
            }
        }
    }

    /**
     * Changes indexing for every instance, including parses already running that have not yet read
     * the table.
     */
    public static void setStrings(String[] strings) {
        TikaPSTIndexer.strings = strings;
    }

    public static String[] getStrings() {
        return strings;
    }
}
