/*
 * Reads an Excel workbook from a supplied stream or from a URL connection into a byte array when
 * constructed, then extracts its cell text on demand. loadDocument buffers the bytes once and runs
 * a POIFSReader with a POIFSListener registered for one named entry, and the title, author,
 * description and keywords methods later read from that listener. parseContent parses the same
 * buffered bytes again through POI's HSSF event model, feeding each record to an ExcelListener
 * that collects the text. A static logger array is shared by every instance and is also read by
 * ExcelListener, and its null or non-null state selects branches in openInputStream, parseContent
 * and record handling.
 */
package com.dalteria.parser.excel;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.parser.DocumentParser;
import com.dalteria.parser.POIFSListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

import org.apache.poi.hssf.eventusermodel.HSSFEventFactory;
import org.apache.poi.hssf.eventusermodel.HSSFRequest;
import org.apache.poi.poifs.eventfilesystem.POIFSReader;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.util.IOUtils;

/**
 * 
 * <code>ExcelDocumentParser</code> will parse the content from the Excel Document.
 * 
 */
public class ExcelDocumentParser implements DocumentParser {

    /**
     * Source location, used only when no stream was supplied; openInputStream opens a connection
     * to it.
     */
    private URL url;

    /**
     * Charset name used to re-decode the metadata strings; the one-argument constructor sets it to
     * the platform default.
     */
    private String encoding;

    private boolean active = true;

    /**
     * Created by loadDocument and registered with the POIFSReader, so it holds the metadata that
     * the parseTitle family of methods reads.
     */
    private POIFSListener listener = null;

    /**
     * Each entry is sent as a request header on the URL connection; the four-argument constructor
     * replaces this default empty set.
     */
    private Properties properties = new Properties();

    private InputStream stream = null;

    /**
     * Whole document buffered by loadDocument so it can be read twice, once for metadata and again
     * in parseContent.
     */
    private byte[] data = null;

    /**
     * Static and shared by every instance and by ExcelListener; the static initializer seeds it
     * with a five-element array, so it stays non-null unless setLoggers(null) is called.
     */
    private static SBLogger[] loggers;

    private SBLogger logger = LogManager.getLogger(strings[1]);

    public ExcelDocumentParser(URL url) {
        this.url = url;
        encoding = Charset.defaultCharset().name();
        // Must come after the fields are set, because openInputStream reads url, stream and
        // properties.
        loadDocument();
    }

    public ExcelDocumentParser(URL url, String encoding) {
        this.url = url;
        this.encoding = encoding;
        loadDocument();
    }

    public ExcelDocumentParser(InputStream stream, String encoding) {
        this.stream = stream;
        this.encoding = encoding;
        loadDocument();
    }

    public ExcelDocumentParser(URL url, String encoding, Properties properties) {
        this.url = url;
        this.encoding = encoding;
        this.properties = properties;
        loadDocument();

        // When logging is disabled the shared array is replaced by a new three-element array,
        // which every instance and ExcelListener then see.
        if (!SBLogger.isEnabled()) {
            setLoggers(new SBLogger[3]);
        }
    }

    /**
     * To load the Excel document for parsing the content from it.
     */

    private void loadDocument() {
        try {
            POIFSReader reader = new POIFSReader();
            listener = new POIFSListener();
            reader.registerListener(listener, strings[2]);
            // Reads the entire source into memory; the buffered copy lets parseContent reopen the
            // document without touching the stream or URL again.
            data = IOUtils.toByteArray(openInputStream());
            reader.read(new ByteArrayInputStream(data));
        } catch (IOException e) {
            // Failures are logged rather than thrown, so construction completes and data may be
            // left null.
            logger.errorWithClassInfo("", e, false, ExcelDocumentParser.class);
        }
    }

    @Override
    public String parseContent() throws IOException {

        ExcelListener listener = new ExcelListener();

        // Builds a new file system from the buffered bytes, because the original stream has
        // already been consumed by loadDocument.
        POIFSFileSystem fs = new POIFSFileSystem(new ByteArrayInputStream(data));

        SBLogger[] loggers = getLoggers();
        InputStream din = fs.createDocumentInputStream(strings[0]);
        HSSFRequest req = new HSSFRequest();
        // Every record goes to the listener, which filters by record sid itself.
        req.addListenerForAllRecords(listener);
        HSSFEventFactory factory = new HSSFEventFactory();

        String text;
        boolean disabled;

        try {
            factory.processEvents(req, din);
            din.close();
            text = listener.getText();
            // With a logger array present the text is returned at once; only without one is the
            // global enabled flag flipped before returning.
            if (loggers != null) {
                return text;
            }
            disabled = !SBLogger.isEnabled();

        } catch (IOException e) {
            // passException returns its argument unchanged, so the original IOException propagates
            // to the caller.
            throw passException(e);
        }
        // Without loggers the logger state is toggled
        SBLogger.setEnabled(disabled);
        return text;
    }

    @Override
    public void setProperty(Properties p) {

    }

    @Override
    public void close() {

    }

    @Override
    public ArrayList parseCategory() throws IOException {

        return new ArrayList();
    }

    @Override
    public HashMap parseMetaData() throws IOException {

        // Returns null rather than an empty map, so callers must check before using the result.
        return null;
    }

    @Override
    public String parseTitle() throws IOException {

        String title = listener.getTitle();

        // getBytes encodes with the platform charset and the constructor decodes with the
        // configured encoding; when both are the same charset the title comes back unchanged.
        return new String(title.getBytes(), encoding);
    }

    @Override
    public String parseAuthor() throws IOException {
        String author = listener.getAuthor();
        return new String(author.getBytes(), encoding);
    }

    @Override
    public String parseSubject() throws IOException {

        return "";
    }

    @Override
    public String parseDescription() throws IOException {

        String description = listener.getDescription();

        return new String(description.getBytes(), encoding);

    }

    @Override
    public String parseKeywords() throws IOException {

        String keywords = listener.getKeywords();

        return new String(keywords.getBytes(), encoding);
    }

    @Override
    public String parseCanonicalTags() {

        return null;
    }

    @Override
    public ArrayList<String> parseRobotMetaTags() {

        return null;
    }

    /**
     * Returns the supplied stream when one exists, otherwise opens the URL; when the shared logger
     * array is null the stored stream is returned as is, even if it is null.
     */
    private InputStream openInputStream() throws IOException {

        SBLogger[] loggers = getLoggers();
        InputStream in = stream;

        if (loggers == null) {
            return in;
        }

        if (in == null) {
            URLConnection conn = url.openConnection();

            Enumeration propertyNames = properties.propertyNames();
            while (propertyNames.hasMoreElements()) {
                String element = (String) propertyNames.nextElement();
                String property = properties.getProperty(element);

                // Each property name becomes a header name, so a property User-Agent=x is sent as
                // the header User-Agent: x.
                conn.setRequestProperty(element, property);
            }
            in = conn.getInputStream();
        }
        return in;
    }

    /**
     * Returns this for chaining; the stream is read only by openInputStream, which runs from
     * loadDocument during construction.
     */
    public ExcelDocumentParser setStream(InputStream stream) {
        this.stream = stream;
        return this;
    }

    /*
     * Setter and getter for logger
     */

    public static void setLoggers(SBLogger[] loggers) {
        ExcelDocumentParser.loggers = loggers;
    }

    public static SBLogger[] getLoggers() {
        return loggers;
    }

    private static IOException passException(IOException e) {
        return e;
    }

    /**
     * Filled by the static initializer: index 0 names the entry opened in parseContent, index 1
     * the logger, index 2 the entry the POIFSListener is registered for.
     */
    private static final String[] strings;

    /*
     * Decodes the string constants used by this class.
     */

    static {
        String[] decoded = new String[3];
        SBLogger[] initialLoggers = new SBLogger[5];
        int count = 0;
        String encoded = "";
        int length = "".length();
        int chunk = 8;

        // Seeds the shared array before any instance exists, so the logger-present branches are
        // taken by default.
        setLoggers(initialLoggers);

        int pos = -1;
        while (true) {
            pos++;
            // The first chunk is eight characters long, and each later chunk's length is stored as
            // the single character just before it.
            char[] chars = encoded.substring(pos, pos + chunk).toCharArray();

            for (int index = 0; index < chars.length; index++) {
                int key;
                switch (index % 7) {
                case 0:
                    key = 25;
                    break;
                case 1:
                    key = 129;
                    break;
                case 2:
                    key = 163;
                    break;
                case 3:
                    key = 235;
                    break;
                case 4:
                    key = 163;
                    break;
                case 5:
                    key = 83;
                    break;
                default:
                    key = 50;
                }

                // The key repeats every seven characters and is combined with 215; for example
                // index 8 uses the case-1 key 129.
                chars[index] = (char) (chars[index] ^ (215 ^ key));
            }

            String newString = new String(chars);

            newString = newString.intern();
            decoded[count++] = newString;
            // After pos passes the chunk the loop ends at the end of the input; otherwise the
            // length character is read here and skipped by the pos++ at the top.
            if ((pos += chunk) >= length) {
                break;
            }
            chunk = encoded.charAt(pos);
        }
        strings = decoded;
    }

}
