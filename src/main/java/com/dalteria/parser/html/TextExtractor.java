/*
 * Turns the body text of an HTML document into lines in a caller-supplied StringWriter, as a Swing
 * HTML parser callback. The start and end tag handlers keep flags for body, script, style and
 * title. handleText uses these flags to decide whether a text run is written. End tags of block or
 * flow-breaking elements add a line separator. The tag checks run only when
 * HTMLDocumentParser2.getState() returns non-null.
 */
package com.dalteria.parser.html;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.IOException;
import java.io.StringWriter;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

class TextExtractor extends HTMLEditorKit.ParserCallback {

	private boolean inScript = false;
	private boolean inStyle = false;
	private boolean inBody = false;
	private boolean inTitle = false;
	private StringWriter writer;
	private static String lineSeparator;
	private SBLogger logger=LogManager.getLogger(strings[2]);
	private static final String[] strings;

	// Decodes the class constants, then reads the separator property
	static {
		// This must finish before any instance exists, because the logger field reads strings
		// during construction.
		String[] decoded = new String[3];
		int count = 0;
		String input = "";
		int inputLength = input.length();
		int chunkLength = 14;
		int idx = -1;
		do {
			idx += 1;
			char[] chars = input.substring(idx, idx + chunkLength).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int r = 98;
				switch (i % 7) {
				case 0:
					r ^= 246;
					break;
				case 1:
					r ^= 87;
					break;
				case 2:
					r ^= 75;
					break;
				case 3:
					r ^= 169;
					break;
				case 4:
					r ^= 59;
					break;
				case 5:
					r ^= 230;
					break;
				default:
					r ^= 136;
				}
				chars[i] = (char) (chars[i] ^ r);
			}
			decoded[count++] = new String(chars).intern();
			idx += chunkLength;
			if (idx < inputLength) {
				chunkLength = input.charAt(idx);
			}
		} while (idx < inputLength);
		strings = decoded;
		// The separator is read from the system property named by the first constant, with the
		// second constant as the fallback.
		lineSeparator = System.getProperty(strings[0], strings[1]);
	}

	public TextExtractor(StringWriter writer) {
		this.writer = writer;
	}

	@Override
	public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos) {
		int[] state = HTMLDocumentParser2.getState();
		boolean matches = t.equals(HTML.Tag.BODY);
		if (state != null) {
			if (matches) {
				inBody = true;
			}

			if (t.equals(HTML.Tag.SCRIPT)) {
				inScript = true;
			}

			if (t.equals(HTML.Tag.STYLE)) {
				inStyle = true;
			}
			matches = t.equals(HTML.Tag.TITLE);
		}

		if (matches) {
			inTitle = true;
		}
	}


	@Override
	public void handleEndTag(HTML.Tag t, int pos) {
		int[] state = HTMLDocumentParser2.getState();
		try {
			boolean matches = t.equals(HTML.Tag.BODY);
			if (state != null) {
				if (matches) {
					inBody = false;
				}
				if (t.equals(HTML.Tag.SCRIPT)) {
					inScript = false;
				}
				if (t.equals(HTML.Tag.STYLE)) {
					inStyle = false;
				}
				if (t.equals(HTML.Tag.TITLE)) {
					inTitle = false;
				}
				// This check does not test inBody, so block end tags outside the body also add a
				// separator. With <body><p>Hi</p>, the text writes Hi plus a separator, and </p>
				// adds another.
				if (t.isBlock() || t.breaksFlow()) {
					writer.write(lineSeparator);
				}
				matches = t.equals(HTML.Tag.BODY);
			}
			if (matches) {
				// Ending the body calls the inherited ParserCallback flush.
				flush();
			}
		} catch (Exception ex) {
			logger.errorWithClassInfo("", ex,false,TextExtractor.class);
		}
	}

	@Override
	public void handleText(char[] data, int pos) {
		int[] state = HTMLDocumentParser2.getState();
		boolean skip = inBody;
		if (state != null) {
			// Only body text outside script, style and title is kept
			if (!inBody) {
				return;
			}
			if (inScript) {
				return;
			}
			if (inStyle) {
				return;
			}
			skip = inTitle;
		}
		if (!skip) {
			try {
				// Each run gets its own separator, so in a<b>b</b>c the three runs end up on
				// separate lines.
				writer.write(data);
				writer.write(lineSeparator);
				writer.flush();
			} catch (IOException ex) {
			}
		}

	}

}
