/*
 * Pulls body text, title, meta content, a description, a charset value and links out of an HTML
 * document by running a Swing HTMLEditorKit parser with a different callback for each kind of
 * data. The document comes either from an in-memory string or from a URL; a non-empty string
 * always takes precedence. Each parse method opens a reader through openReader, parses, and closes
 * it in a finally block, so every call reads the whole document again from the start. If the
 * parser throws ChangedCharSetException, the method takes a new charset from getNewCharSet and
 * parses again. The parser factory and logger are static and are set up in the class initializer
 * after the string table is built.
 */
package com.dalteria.parser.html;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.parser.DocumentParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.text.ChangedCharSetException;
import javax.swing.text.html.HTMLEditorKit;

public class HTMLDocumentParser implements DocumentParser {
    /**
     * Read only when content is empty, which is the case for the URL constructors.
     */
    private URL url;
    /**
     * Defaults to "" so that openReader falls back to the URL; close sets it to null.
     */
    private String content = "";
    /**
     * Null means the URL stream is decoded with the platform default charset; getNewCharSet
     * overwrites it after a charset change.
     */
    private String charSet = null;
    private String baseUrl = "";
    /**
     * Passed to the parser on every call and set back to true after each charset change.
     */
    private boolean ignoreCharSet = true;
    private static HTMLParserFactory parserFactory;
    private HTMLEditorKit.Parser parser;
    private Properties properties = new Properties();
    /**
     * Cached between openReader and closeReader; a non-null value is reused instead of being
     * reopened.
     */
    private BufferedReader reader = null;
    public static SBLogger sLogger;
    /**
     * Filled by the static initializer; parse methods use its entries as tag, property and logger
     * names by index.
     */
    private static final String[] strings;

    public HTMLDocumentParser(final String content) {
        this.content = content;
        // parserFactory is already set here because the class initializer runs before any
        // constructor.
        this.parser = HTMLDocumentParser.parserFactory.getParser();
    }

    public HTMLDocumentParser(final URL url) {
        this.url = url;
        this.parser = HTMLDocumentParser.parserFactory.getParser();
    }

    public HTMLDocumentParser(final String content, final String charSet) {
        this.content = content;
        this.charSet = charSet;
        this.parser = HTMLDocumentParser.parserFactory.getParser();
    }

    public HTMLDocumentParser(final URL url, final String charSet) {
        this.url = url;
        this.charSet = charSet;
        this.parser = HTMLDocumentParser.parserFactory.getParser();
    }

    public HTMLDocumentParser(final String content, final String charSet, final String baseUrl) {
        this.content = content;
        this.charSet = charSet;
        this.baseUrl = baseUrl;
        this.parser = HTMLDocumentParser.parserFactory.getParser();
    }

    public HTMLDocumentParser(final URL url, final String charSet, final String baseUrl) {
        this.url = url;
        this.charSet = charSet;
        this.baseUrl = baseUrl;
        this.parser = HTMLDocumentParser.parserFactory.getParser();
    }

    /**
     * Returns null when the URL stream cannot be opened; the IOException is logged and not
     * rethrown.
     */
    private BufferedReader openReader() {
        if (this.reader == null) {
            if (!this.content.equals("")) {
                this.reader = new BufferedReader(new StringReader(this.content));
            } else {
                try {
                    if (this.charSet == null) {
                        this.reader = new BufferedReader(new InputStreamReader(this.url.openStream()));
                    } else {
                        this.reader = new BufferedReader(new InputStreamReader(this.url.openStream(), this.charSet));
                    }
                } catch (IOException e) {
                    HTMLDocumentParser.sLogger.errorWithClassInfo("", e, false, HTMLDocumentParser.class);
                }
            }
        }
        return this.reader;
    }

    /**
     * Close errors are swallowed, and the field is cleared only when close succeeds.
     */
    private void closeReader() {
        try {
            if (this.reader != null) {
                this.reader.close();
                this.reader = null;
            }
        } catch (IOException ex) {
        }
    }

    @Override
    public String parseContent() throws IOException {
        final StringWriter contentWriter = new StringWriter();
        boolean hasChanged = true;
        // Repeats the parse until one pass finishes without a charset change.
        while (hasChanged) {
            try {
                // A new extractor is built on each pass, but every pass writes into the same
                // contentWriter.
                final TextExtractor extractor = new TextExtractor(contentWriter);
                this.reader = this.openReader();
                this.parser.parse(this.reader, extractor, this.ignoreCharSet);
                // Reached only when parse returns normally, which ends the loop.
                hasChanged = false;
            } catch (ChangedCharSetException changed) {
                // On a URL source, the retry opens the stream with this charset.
                this.charSet = this.getNewCharSet(changed);
                this.ignoreCharSet = true;
                this.reader.close();
            } finally {
                // Clears the reader field, so the next pass or call opens a fresh reader from the
                // start of the input.
                this.closeReader();
            }
        }
        return contentWriter.toString();
    }

    @Override
    public String parseTitle() throws IOException {
        final StringWriter titleWriter = new StringWriter();
        boolean hasChanged = true;
        while (hasChanged) {
            try {
                final TitleExtractor titleExtractor = new TitleExtractor(titleWriter);
                this.reader = this.openReader();
                this.parser.parse(this.reader, titleExtractor, this.ignoreCharSet);
                hasChanged = false;
            } catch (ChangedCharSetException changed) {
                this.charSet = this.getNewCharSet(changed);
                this.ignoreCharSet = true;
                this.reader.close();
            } finally {
                this.closeReader();
            }
        }
        return titleWriter.toString();
    }

    @Override
    public String parseKeywords() throws IOException {
        final StringWriter keywordWriter = new StringWriter();
        boolean hasChanged = true;
        while (hasChanged) {
            try {
                // Table entry 0 names the meta entry whose content is collected.
                final MetaContentWriter2 metaContentWriter = new MetaContentWriter2(keywordWriter, HTMLDocumentParser.strings[0]);
                this.reader = this.openReader();
                this.parser.parse(this.reader, metaContentWriter, this.ignoreCharSet);
                hasChanged = false;
            } catch (ChangedCharSetException changed) {
                this.charSet = this.getNewCharSet(changed);
                this.ignoreCharSet = true;
                this.reader.close();
            } finally {
                this.closeReader();
            }
        }
        return keywordWriter.toString();
    }

    @Override
    public ArrayList parseCategory() throws IOException {
        // Always returns a new empty list; no parsing is done.
        return new ArrayList();
    }

    @Override
    public String parseDescription() throws IOException {
        final StringWriter descriptionWriter = new StringWriter();
        boolean hasChanged = true;
        // The property named by entry 4 selects where the description comes from; if it is absent,
        // entry 3 is used.
        String descriptionSource = this.properties.getProperty(HTMLDocumentParser.strings[4]);
        if (descriptionSource == null) {
            descriptionSource = HTMLDocumentParser.strings[3];
        }
        while (hasChanged) {
            try {
                // When the source equals entry 3, meta content named by entry 7 is written; any
                // other value is passed to HeadingExtractor as its second argument.
                if (descriptionSource.equals(HTMLDocumentParser.strings[3])) {
                    final MetaContentWriter2 metaContentWriter2 = new MetaContentWriter2(descriptionWriter, HTMLDocumentParser.strings[7]);
                    this.reader = this.openReader();
                    this.parser.parse(this.reader, metaContentWriter2, this.ignoreCharSet);
                    hasChanged = false;
                } else {
                    final HeadingExtractor h = new HeadingExtractor(descriptionWriter, descriptionSource);
                    this.reader = this.openReader();
                    this.parser.parse(this.reader, h, this.ignoreCharSet);
                    hasChanged = false;
                }
            } catch (ChangedCharSetException changed) {
                this.charSet = this.getNewCharSet(changed);
                this.ignoreCharSet = true;
                this.reader.close();
            } finally {
                this.closeReader();
            }
        }
        return descriptionWriter.toString();
    }

    public String parseCharset() throws IOException {
        final StringWriter charsetWriter = new StringWriter();
        String charset = "";
        boolean hasChanged = true;
        while (hasChanged) {
            try {
                // Collects the content of the meta entry named by entry 9 before the charset value
                // is cut out of it.
                final MetaContentWriter metaContentWriter = new MetaContentWriter(charsetWriter, HTMLDocumentParser.strings[9]);
                this.reader = this.openReader();
                this.parser.parse(this.reader, metaContentWriter, this.ignoreCharSet);
                hasChanged = false;
            } catch (ChangedCharSetException changed) {
                this.charSet = this.getNewCharSet(changed);
                this.ignoreCharSet = true;
                this.reader.close();
            } finally {
                this.closeReader();
            }
        }
        // Uppercasing makes the marker search in entry 6 case-insensitive.
        charset = charsetWriter.toString().toUpperCase();
        final int cIndex = charset.indexOf(HTMLDocumentParser.strings[6]);
        // A marker at index 0 or no marker at all both give an empty result.
        if (cIndex > 0) {
            // Keeps the text that starts 8 characters past the start of the marker.
            charset = charset.substring(cIndex + 8);
            final int cEnd = charset.indexOf("");
            charset = charset.substring(0, cEnd);
        } else {
            charset = "";
        }
        return charset.trim();
    }

    @Override
    public void setProperty(final Properties properties) {
        this.properties = properties;
    }

    /**
     * After close, content is null, so only a URL source can be read again.
     */
    @Override
    public void close() {
        this.content = null;
        this.closeReader();
    }

    public HashMap parseLinks() throws IOException {
        // Stays null until a pass finishes, then holds the map built by HTMLLinks against baseUrl.
        HashMap links = null;
        boolean hasChanged = true;
        while (hasChanged) {
            try {
                final HTMLLinks linkExtractor = new HTMLLinks(this.baseUrl);
                this.reader = this.openReader();
                this.parser.parse(this.reader, linkExtractor, this.ignoreCharSet);
                hasChanged = false;
                links = linkExtractor.getLinks();
            } catch (ChangedCharSetException changed) {
                this.charSet = this.getNewCharSet(changed);
                this.ignoreCharSet = true;
                this.reader.close();
            } finally {
                this.closeReader();
            }
        }
        return links;
    }

    protected String getNewCharSet(final ChangedCharSetException changed) {
        String charsetSpec = changed.getCharSetSpec();
        // When keyEqualsCharSet is true, the spec is already a bare charset name and is returned
        // as it is; otherwise it is a content-type style string that is scanned below.
        if (changed.keyEqualsCharSet()) {
            return charsetSpec;
        }
        final int index = charsetSpec.indexOf("");
        if (index != -1) {
            charsetSpec = charsetSpec.substring(index + 1);
        }
        charsetSpec = charsetSpec.toLowerCase();
        // The last argument true makes the tokenizer return the delimiters in entry 8 as tokens,
        // so the marker tokens can be matched.
        final StringTokenizer st = new StringTokenizer(charsetSpec, HTMLDocumentParser.strings[8], true);
        boolean foundCharsetIndicator = false;
        boolean foundCharsetEquals = false;
        // A small state machine: the indicator token from entry 1, then the second marker token,
        // then the next token is returned; any other token in between resets both flags.
        while (st.hasMoreTokens()) {
            final String charset = st.nextToken();
            // Space and tab tokens are skipped without resetting the flags.
            if (charset.equals(" ") || charset.equals("\t")) {
                continue;
            }
            if (!foundCharsetIndicator && !foundCharsetEquals && charset.equals(HTMLDocumentParser.strings[1])) {
                foundCharsetIndicator = true;
                continue;
            }
            if (!foundCharsetEquals && charset.equals("")) {
                foundCharsetEquals = true;
                continue;
            }
            if (foundCharsetEquals && foundCharsetIndicator) {
                return charset;
            }
            foundCharsetIndicator = false;
            foundCharsetEquals = false;
        }
        // Used when no indicator and marker sequence is followed by a value.
        return HTMLDocumentParser.strings[2];
    }

    @Override
    public HashMap parseMetaData() throws IOException {
        return null;
    }

    @Override
    public String parseAuthor() throws IOException {
        return null;
    }

    @Override
    public String parseSubject() throws IOException {
        return null;
    }

    @Override
    public String parseCanonicalTags() {
        return null;
    }

    @Override
    public ArrayList<String> parseRobotMetaTags() {
        return null;
    }

    static {
        // Decodes the packed string table: each chunk is XOR-masked and followed by the length of the next chunk
        final String[] decoded = new String[10];
        // Index of the next free slot in decoded.
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        // Length of the first chunk; the length of each later chunk is read from the character
        // just before it.
        int chunkLength = 8;
        // Starts at -1 because the loop increments it before reading, so the first chunk begins at
        // 0; after the first 8-character chunk, position becomes 8, the length character, and the
        // next chunk starts at 9.
        int position = -1;
        int seed = 1;
        boolean secondSource = false;
        while (true) {
            position++;
            final char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int key;
                // The key repeats every seven characters, so characters 0 and 7 of a chunk share a
                // key; each key is combined with the seed of the current source.
                switch (k % 7) {
                    case 0:
                        key = 119;
                        break;
                    case 1:
                        key = 142;
                        break;
                    case 2:
                        key = 122;
                        break;
                    case 3:
                        key = 96;
                        break;
                    case 4:
                        key = 7;
                        break;
                    case 5:
                        key = 43;
                        break;
                    default:
                        key = 173;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (seed ^ key));
            }
            // Interning lets the table entries share instances with equal string literals.
            decoded[count++] = new String(chars).intern();
            // The character right after a chunk gives the next chunk length; the loop continues
            // only while one remains in the current source.
            if ((position += chunkLength) < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            if (secondSource) {
                break;
            }
            // After the first source is used up, the second source is read once with a 3-character
            // first chunk and seed 187; the loop then stops.
            packed = "";
            packedLength = packed.length();
            chunkLength = 3;
            position = -1;
            seed = 187;
            secondSource = true;
        }
        // The table has to be assigned before the logger lookup, because that lookup reads entry
        // 5.
        strings = decoded;
        HTMLDocumentParser.parserFactory = new HTMLParserFactory();
        HTMLDocumentParser.sLogger = LogManager.getLogger(HTMLDocumentParser.strings[5]);
    }
}
