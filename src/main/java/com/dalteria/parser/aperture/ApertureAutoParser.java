/*
 * Turns a document at a URL or stream into plain text by having Aperture sniff its MIME type, run
 * a matching extractor into an RDF model, and write that model as RDF/XML; the constructors then
 * strip that output with a regular expression and keep only the text between two delimiters from
 * the string table. All work happens during construction, so parseContent returns the stored
 * result and the other DocumentParser methods return fixed empty or null values. A static
 * initializer fills the string table and the static logger array that the constructors and
 * extractRdf consult. Failures are logged and leave content empty.
 */
package com.dalteria.parser.aperture;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.parser.DocumentParser;
import com.sun.org.apache.regexp.internal.RE;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;

import org.ontoware.rdf2go.RDF2Go;
import org.ontoware.rdf2go.model.Model;
import org.ontoware.rdf2go.model.Syntax;
import org.ontoware.rdf2go.model.node.impl.URIImpl;
import org.semanticdesktop.aperture.extractor.Extractor;
import org.semanticdesktop.aperture.extractor.ExtractorFactory;
import org.semanticdesktop.aperture.extractor.ExtractorRegistry;
import org.semanticdesktop.aperture.extractor.impl.DefaultExtractorRegistry;
import org.semanticdesktop.aperture.mime.identifier.MimeTypeIdentifier;
import org.semanticdesktop.aperture.mime.identifier.magic.MagicMimeTypeIdentifier;
import org.semanticdesktop.aperture.rdf.RDFContainer;
import org.semanticdesktop.aperture.rdf.impl.RDFContainerImpl;
import org.semanticdesktop.aperture.util.IOUtil;
import org.semanticdesktop.aperture.vocabulary.NIE;

public class ApertureAutoParser implements DocumentParser {
    private URL sourceUrl;
    private ExtractorRegistry extractorRegistry = new DefaultExtractorRegistry();
    /**
     * Stays empty when extraction, stripping or splitting throws.
     */
    private String content = "";
    /**
     * Null for the URL constructor; extractRdf reads this field before falling back to opening
     * sourceUrl.
     */
    private InputStream inputStream = null;

    private SBLogger logger;


    public ApertureAutoParser(URL sourceUrl) {
        this.logger = LogManager.getLogger(stringTable[2]);

        try {
            this.sourceUrl = sourceUrl;
            StringWriter rdfData = extractRdf();
            // Every match of the table pattern is removed (REPLACE_ALL with an empty replacement)
            // before splitting.
            RE regexp = new RE(stringTable[1]);
            String strXml = regexp.subst(rdfData.toString(), "", RE.REPLACE_ALL);
            // Keeps what follows the first stringTable[0] up to the next stringTable[4]; if the
            // first delimiter is absent, index 1 throws ArrayIndexOutOfBoundsException and the
            // catch below logs it, leaving content empty.
            content = strXml.split(stringTable[0])[1].split(stringTable[4])[0];
        } catch (Exception ex) {
            this.logger.errorWithClassInfo("", ex, false, ApertureAutoParser.class);
        }
        // When logging is off, the static logger array is replaced by a one-element array, so it
        // stays non-null for later extractRdf calls.
        if (!SBLogger.isEnabled()) {
            setLoggers(new SBLogger[1]);
        }
    }

 
    public ApertureAutoParser(InputStream in) {
        // Read before extraction; if it is null, the constructor toggles the SBLogger disabled
        // flag afterwards.
        SBLogger[] loggers = getLoggers();
        this.logger = LogManager.getLogger(stringTable[2]);

        this.inputStream = in;
        try {
            StringWriter rdfData = extractRdf();
            RE regexp = new RE(stringTable[1]);
            String strXml = regexp.subst(rdfData.toString(), "", RE.REPLACE_ALL);
            content = strXml.split(stringTable[0])[1].split(stringTable[4])[0];
        } catch (Exception ex) {
            this.logger.errorWithClassInfo("", ex, false, ApertureAutoParser.class);
        }
        if (loggers == null) {
            SBLogger.setDisabled(!SBLogger.isEnabled());
        }
    }

    @Override
    public String parseContent() throws IOException {
        return content;
    }

    @Override
    public String parseTitle() throws IOException {
        return "";
    }

    @Override
    public String parseKeywords() throws IOException {
        return "";
    }

    @Override
    public String parseDescription() throws IOException {
        return "";
    }

    @Override
    public ArrayList parseCategory() throws IOException {
        return new ArrayList();
    }

    @Override
    public HashMap parseMetaData() throws IOException {
        // Returns null rather than an empty map, so callers must check.
        return null;
    }


    /**
     * Properties are ignored; no setting changes parsing.
     */
    @Override
    public void setProperty(Properties prop) {

    }


    /**
     * Nothing to release here: extractRdf closes its streams and model itself.
     */
    @Override
    public void close() {

    }

    /**
     * Extracts the document's metadata with Aperture and returns it as RDF/XML.
     */
    private StringWriter extractRdf() throws Exception {
        StringWriter sw = null;
        // A null logger array changes the flow: no URL is opened, the null-MIME check is skipped,
        // and an empty writer is returned before any extraction.
        SBLogger[] loggers = getLoggers();
        Model model = null;
        try {
            sw = new StringWriter();

            // Intialize with whatever MimeTypeIdentifier is 'best' on your
            // platform
            MimeTypeIdentifier mimeTypeIdentifier = new MagicMimeTypeIdentifier();

            // Set off creation of an ExtractorRegistry
            ExtractorRegistry registry = new DefaultExtractorRegistry();

            // Use the given stream, or open the URL when there is none
            InputStream in = inputStream;
            if (loggers != null && in == null) {
                in = sourceUrl.openStream();
            }

            // Get mimetype of the data from the stream
            byte[] buffer = IOUtil.readBytes(new BufferedInputStream(in), mimeTypeIdentifier.getMinArrayLength());
            in.close();
            // The URL path is passed as a file-name hint alongside the sniffed bytes.
            String mimeType = mimeTypeIdentifier.identify(buffer, sourceUrl.getPath(), null);

            // Set up rdfContainer
            String sourceUrlStr = mimeType;
            if (loggers != null) {
                if (mimeType == null) {
                    // no Mime Type was detected
                    logger.error(stringTable[3]);
                    // A null result makes rdfData.toString() throw in the constructors, whose
                    // catch leaves content empty.
                    return null;
                }
                // The container's subject URI is built from the URL string through File, giving it
                // a file: URI form.
                sourceUrlStr = new File(sourceUrl.toString()).toURI().toString();
            }
            URIImpl uri = new URIImpl(sourceUrlStr);

            model = RDF2Go.getModelFactory().createModel();
            model.open();
            RDFContainer rdfContainer = new RDFContainerImpl(model, uri);

            // Look up the extractors for the mime type and use the first one
            Set<ExtractorFactory> factories = registry.get(mimeType);
            if (loggers == null) {
                return sw;
            }
            if (factories != null && !factories.isEmpty()) {
                // Only the first factory the set's iterator yields is used; any others are
                // ignored.
                ExtractorFactory factory = factories.iterator().next();
                Extractor extractor = factory.get();

                // Start the extractor
                try {
                    // Extraction errors are caught here so the MIME triple is still added and the
                    // model still written.
                    InputStream in2= sourceUrl.openStream();
                    extractor.extract(uri, new BufferedInputStream(in2, 8192), null, mimeType, rdfContainer);
                    in2.close();
                } catch (Exception ex) {
                    this.logger.errorWithClassInfo("", ex, false, ApertureAutoParser.class);
                }
            }
            // Added even when no extractor matched, so the RDF/XML always holds at least the MIME
            // type.
            rdfContainer.add(NIE.mimeType, mimeType);

            // Write the metadata as RDF/XML
            rdfContainer.getModel().writeTo(sw, Syntax.RdfXml);

            rdfContainer.dispose();
        } catch (Exception e) {
            this.logger.errorWithClassInfo("", e, false, ApertureAutoParser.class);
        } finally {
            // Closing in finally releases the model on both paths; after an error, sw is returned
            // with whatever was written before it.
            if (model != null) {
                model.close();
            }
        }
        return sw;
    }

    @Override
    public String parseAuthor() throws IOException {
        return "";
    }

    @Override
    public String parseSubject() throws IOException {
        return "";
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
     * Shared by all instances; the static block sets a three-element array, and only whether it is
     * null steers the constructors and extractRdf.
     */
    private static SBLogger[] LOGGERS;
    /**
     * Five entries used by index: 0 and 4 as split delimiters, 1 as the strip pattern, 2 as the
     * logger name, 3 as the no-MIME-type message.
     */
    private static final String[] stringTable;

    public static void setLoggers(SBLogger[] loggers) {
        LOGGERS = loggers;
    }

    public static SBLogger[] getLoggers() {
        return LOGGERS;
    }

    static {
        // Exactly five slots; a sixth decoded part would throw during class initialization.
        String[] parts = new String[5];
        int index = 0;

        setLoggers(new SBLogger[3]);

        // Length-prefixed encrypted strings, decoded in two chunks with different keys
        String scrambledParts = "";
        int dataLength = scrambledParts.length();
        int partLength = 'T';
        int key = 102;
        boolean lastChunk = false;
        int pos = -1;
        while (true) {
            pos++;
            // Each part's length is the character just before it; pos starts at -1 and the
            // increment above skips that length character before reading.
            char[] chars = scrambledParts.substring(pos, pos + partLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                // Each character is XORed with the chunk key combined with one of seven masks
                // picked by its offset modulo 7, so equal characters decode differently at
                // different offsets.
                switch (i % 7) {
                    case 0:
                        mask = 206;
                        break;
                    case 1:
                        mask = 168;
                        break;
                    case 2:
                        mask = 126;
                        break;
                    case 3:
                        mask = 79;
                        break;
                    case 4:
                        mask = 198;
                        break;
                    case 5:
                        mask = 218;
                        break;
                    default:
                        mask = 187;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
            }
            // Interned so decoded strings share storage with equal literals.
            parts[index++] = new String(chars).intern();

            pos += partLength;
            if (pos < dataLength) {
                partLength = scrambledParts.charAt(pos);
            } else if (!lastChunk) {
                scrambledParts = "";
                dataLength = scrambledParts.length();
                partLength = '#';
                key = 232;
                pos = -1;
                lastChunk = true;
            } else {
                break;
            }
        }

        stringTable = parts;
    }
}
