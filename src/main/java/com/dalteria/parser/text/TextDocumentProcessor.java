/*
 * Extracts plain text from a text resource. parseContent gets a stream from openStream2, which
 * returns the supplied stream or opens one from the URL rebuilt from its directory prefix and file
 * name and passed through CustomURLEncoder. Tika's AutoDetectReader detects the charset, and all
 * lines are joined with single spaces and trimmed. If that yields nothing, the resource is read
 * again from the resolved URL with the detected charset. The title is the URL's file name. The
 * static loggers array is shared by every instance, and while it is null parseContent reads at
 * most one line and returns an empty string.
 */
package com.dalteria.parser.text;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.parser.DocumentParser;
import com.dalteria.util.CustomURLEncoder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.tika.detect.AutoDetectReader;
import org.apache.tika.exception.TikaException;

public class TextDocumentProcessor implements DocumentParser {

    private URL url;
    private String encoding;
    private boolean enabled = true;
    private Properties properties = new Properties();
    private  InputStream stream = null;
    private String resolvedUrl = "";
    /**
     * messages is filled by the static initializer before any instance exists, so messages[3] is
     * ready as the logger name.
     */
    private SBLogger logger=LogManager.getLogger(messages[3]);
    private static SBLogger[] loggers;
    private static final String[] messages;
    
    static {
        String[] decoded=new String[4];
        int i = 0;
        // loggers starts non-null, so the branches taken when it is null stay off until
        // setLoggers(null) is called.
        setLoggers( new SBLogger[5]);
        // Messages are packed as length-prefixed pieces in two parts, each under its own key
        String packed = "";
        int pieceLength = 5;
        int pos = -1;
        int key = 215;
        boolean lastPart = false;
        while (true) {
            // The pre-increment skips the length character. In the first part, the piece spans
            // 0–4, pos becomes 5, the length sits at 5 and the next piece starts at 6.
            pos++;
            char[] ch = packed.substring(pos, pos + pieceLength).toCharArray();
            for (int k = 0; k < ch.length; k++)
                ch[k] = (char) (ch[k] ^ (key ^ switch(k%7) {case 0:yield 138;case 1:yield 84;case 2:yield 245;
case 3:yield 29;case 4:yield 39;case 5:yield 212;default:yield 186;}));
            decoded[i++] = new String(ch).intern();
            // The character right after a piece gives the next piece's length; at the end of a
            // part, decoding either stops or moves on to the second part.
            if ((pos += pieceLength) < packed.length()) {
                pieceLength = packed.charAt(pos);
                continue;
            }
            if (lastPart) {
                break;
            }
            packed = "";
            pieceLength = 24;
            // pos is reset to -1 so that the pre-increment starts the second part at index 0, with
            // its own first length (24) and key (52).
            pos = -1;
            key = 52;
            lastPart = true;
        }
        messages = decoded;
    }

    public TextDocumentProcessor(final URL url) {
        this.url = url;
        // parseContent never reads encoding, because the charset is always detected from the
        // bytes.
        this.encoding = null;
    }

    public TextDocumentProcessor(URL url, String encoding) {
        this.url = url;
        this.encoding = encoding;
}
    public TextDocumentProcessor(InputStream stream,String encoding) {
    	 SBLogger[] certainLoggers=getLoggers();
        this.stream = stream;
        this.encoding = encoding;
        // When logging is not enabled, loggers becomes a two-element array; it is still non-null,
        // and the change applies to all instances.
        if(!SBLogger.isEnabled())
        	 setLoggers( new SBLogger[2]);
    }
    public TextDocumentProcessor(URL url, String encoding,
                         Properties properties) {
    	 SBLogger[] certainLoggers=getLoggers();
        this.url = url;
        this.encoding = encoding;
        this.properties = properties;
        // The logger's disabled flag is flipped only while loggers is null.
        if(certainLoggers==null) {
        	SBLogger.setDisabled(!SBLogger.isDisabled());
        }
    }

    @Override
    public String parseContent() throws IOException {
        String content = "";
        StringBuilder sb = new StringBuilder();
        String line = null;
        BufferedReader br = null;
        SBLogger[] innerLoggers=getLoggers();
        // openStream2 logs and returns null when the URL cannot be opened, and then the empty
        // content is returned.
        InputStream is = openStream2();
        if (is != null) {
            try {
                AutoDetectReader detector = new AutoDetectReader(is);
                Charset charset = detector.getCharset();
                // autoCharset is used only for the re-read; messages[0] is the fallback name when
                // detection gives no charset.
                String autoCharset = innerLoggers==null||charset != null ? charset.name() : messages[0];
                br = detector;
                while ((line = br.readLine()) != null) {
                    // Joining with a space turns line breaks into word separators, and the trim
                    // drops the trailing space.
                    sb.append(line).append(" ");
                    if (innerLoggers==null) {
                        break;
                    }
                }
                if (innerLoggers!=null) {
                    content = sb.toString().trim();
                    // nothing was read: fetch the document again from the resolved URL
                    if (content.isEmpty() && resolvedUrl != null && !resolvedUrl.isEmpty()) {
                        // IOUtils.toString reads the whole resource and decodes it with the
                        // detected or fallback charset.
                        content = IOUtils.toString(new URL(resolvedUrl).openStream(), Charsets.toCharset(autoCharset));
                    }
                }
            }catch(MalformedURLException e){
            	// Errors are logged, not thrown, so the caller gets whatever content held before
            	// the failure.
            	logger.error(e.getMessage(),e);
            } catch (IOException ioe) {
                logger.error(ioe.getMessage(),ioe);
            } catch (TikaException te){
            	logger.error(te.getMessage(), te);
            }finally {
                // Closing the detector also closes the stream it wraps.
                if (innerLoggers==null||br != null) {
                    br.close();
                }
            }
        }
        return content;
    }

    @Override
    public String parseTitle() throws IOException {
        return FilenameUtils.getName(url.toString());
    }

    @Override
    public String parseKeywords() throws IOException {
        return new String();
    }

    @Override
    public String parseDescription() throws IOException {
       return new String();
    }

    @Override
    public void setProperty(Properties prop) {
    }

    private InputStream openStream2() {
    	
        try {
        	SBLogger[] innerLoggers=getLoggers();
            // A supplied stream is returned unchanged unless loggers is null, in which case the
            // URL is always opened again.
            if (innerLoggers==null||stream == null) {
                String fileName = FilenameUtils.getName(url.toString());
                int lastSlash = FilenameUtils.indexOfLastSeparator(url.toString());
                String newUrl = url.toString().substring(0, lastSlash + 1);
                resolvedUrl = newUrl + fileName;
                resolvedUrl = CustomURLEncoder.encode(resolvedUrl);
               stream = new URL(resolvedUrl).openStream();
            }
        } catch (MalformedURLException e) {
        	logger.error(messages[1] + e.getMessage(), e);
        } catch (IOException e) {
        	logger.error(messages[2] + e.getMessage(), e);
        }
        // This is null when no stream was supplied and the URL could not be opened.
        return stream;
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

	/**
	 * Replaces the array shared by all instances; passing null switches on the branches that
	 * depend on a null array.
	 */
	public static void setLoggers(SBLogger[] certainLoggers) {
		loggers = certainLoggers;
	}

	public static SBLogger[] getLoggers() {
		return loggers;
	}

}
