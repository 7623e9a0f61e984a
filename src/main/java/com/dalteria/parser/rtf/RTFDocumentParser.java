/*
 * Extracts plain text from an RTF document for the DocumentParser interface. parseContent gets a
 * stream from openContent: the one given to setStream, or else a URLConnection to the URL with
 * each request property applied. It decodes that stream with the configured encoding, loads it
 * into a styled document with Swing's RTFEditorKit and returns the document's full text. Title,
 * keywords and description come back empty, and the other metadata methods return an empty list or
 * null. The static keyTable is shared by every instance, and while it is null openContent hands
 * back the set stream without opening the URL.
 */
package com.dalteria.parser.rtf;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.parser.DocumentParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.rtf.RTFEditorKit;

public class RTFDocumentParser implements DocumentParser {

	private URL url;
	private String encoding;
	private boolean enabled = true;
	private RTFEditorKit editorKit = new RTFEditorKit();
	private Properties requestProperties = new Properties();
	private InputStream stream;
	 /**
	  * loggerName is assigned in the static initializer, which runs before any instance field
	  * initializer, so it is set by the time this runs.
	  */
	 private SBLogger logger=LogManager.getLogger(loggerName);
	 private static int[] keyTable=new int[5];
	 private static final String loggerName;
	static {
	// Each character of key is XORed with 51 XOR a value picked by its position modulo 7, and the
	// result is interned as the logger name.
	java.lang.String key = "";
	        char[] ch = key.toCharArray();
	        for (int i = 0; i < ch.length; i++)
	            ch[i] = (char) (ch[i] ^ (51 ^ switch(i%7) {case 0:yield 99;case 1:yield 47;case 2:yield 162;
case 3:yield 220;case 4:yield 145;case 5:yield 198;default:yield 164;}));
	        loggerName  = new String(ch).intern();
	}
	public RTFDocumentParser(URL url) {
		this.url = url;
		// With no encoding given, the bytes are decoded with the platform default charset.
		this.encoding = Charset.defaultCharset().name();
	}

	public RTFDocumentParser(URL url, String encoding) {
		this.url = url;
		this.encoding = encoding;
		if(SBLogger.isDisabled()) {
			// keyTable is static, so this affects every instance; a one-element array is still
			// non-null, so openContent keeps opening the URL.
			keyTable=new int[1];
		}
	}
	public RTFDocumentParser(URL url, String encoding,
			Properties requestProperties) {
		this.url = url;
		this.encoding = encoding;
		this.requestProperties = requestProperties;
		// The logger's disabled flag is changed only after setKeyTable(null) has been called.
		if(keyTable==null) {
			SBLogger.setDisabled(!SBLogger.isEnabled());
		}
	}

	@Override
	public String parseContent() throws IOException {
		String text = "";
		try {
			DefaultStyledDocument styledDoc = new DefaultStyledDocument();
			 // This method never closes the reader. IOExceptions from opening or reading reach the
			 // caller, and only BadLocationException is caught.
			 InputStreamReader in = new InputStreamReader(openContent(),encoding);
			
			editorKit.read(in, styledDoc, 0);
			// Reading from offset 0 for getLength characters returns the whole text; if that
			// fails, the error is logged and the empty string is returned.
			text = styledDoc.getText(0, styledDoc.getLength());
		}catch(BadLocationException e){
			logger.error(e.getMessage(),e);
		}
		return text;
	}

	@Override
	public String parseTitle() throws IOException {
		return new String();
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

	private InputStream openContent() throws IOException {
		InputStream is = stream;
		// With keyTable null, the set stream is returned as is, even when it is null.
		if( keyTable==null)return is;
		if (is == null) {
			URLConnection uc = url.openConnection();
			Enumeration en = requestProperties.propertyNames();
			// The loop also stops copying request properties if keyTable is set to null meanwhile.
			while( keyTable!=null&&en.hasMoreElements())	{
				String key = (String) en.nextElement();
				uc.setRequestProperty(key, requestProperties.getProperty(key));
			}
			is = uc.getInputStream();
			
		}
		// A URL stream is not kept in the field, so each call without a set stream opens a new
		// connection.
		return is;
	}

	/**
	 * A stream set here takes precedence over the URL; returning this allows chaining after the
	 * constructor.
	 */
	public RTFDocumentParser setStream(InputStream stream) {
		this.stream = stream;
		return this;
	}

	public static void setKeyTable(int[] aKeyTable) {
		keyTable = aKeyTable;
	}

	public static int[] getKeyTable() {
		return keyTable;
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
}
