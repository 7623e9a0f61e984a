/*
 * Collects the text of the first heading of one chosen level inside the HTML body into a
 * caller-supplied StringWriter, as a callback driven by the Swing HTML parser. The constructor
 * turns the requested name into an HTML.Tag. The tag handlers then set flags that decide whether
 * handleText writes a run. Each handler applies its tag checks only when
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

class HeadingExtractor extends HTMLEditorKit.ParserCallback {
	private HTML.Tag headingTag;
	// Parser State Properties
	private boolean inStyle = false;
	private boolean pending = true;
	private boolean inBody = false;
	private boolean headingSeen = false;
	private StringWriter writer;
	private SBLogger logger = LogManager.getLogger(strings[5]);

	/**
	 * Compares headingName with the decoded constants in a fixed order to pick H1 to H6. A name
	 * that matches none leaves headingTag null, so no start tag ever matches and nothing is
	 * written.
	 */
	public HeadingExtractor(StringWriter writer, String headingName) {
		int[] state = HTMLDocumentParser2.getState();
		this.writer = writer;
		boolean matches = headingName.equals(strings[4]);
		if (state != null) {
			if (matches) {
				headingTag = HTML.Tag.H1;
				return;
			}
			if (headingName.equals(strings[3])) {
				headingTag = HTML.Tag.H2;
				return;
			}
			if (headingName.equals(strings[1])) {
				headingTag = HTML.Tag.H3;
				return;
			}
			if (headingName.equals(strings[0])) {
				headingTag = HTML.Tag.H4;
				return;
			}
			if (headingName.equals(strings[2])) {
				headingTag = HTML.Tag.H5;
				return;
			}
			matches = headingName.equals(strings[6]);
		}
		if (matches) {
			headingTag = HTML.Tag.H6;
		}
	}

	@Override
	public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos) {
		int[] state = HTMLDocumentParser2.getState();
		boolean matches = t.equals(HTML.Tag.BODY);
		if (state != null) {
			if (matches) {
				inBody = true;
			}
			// Capture starts only at the first opening of the tag inside the body while still
			// pending; a repeated start before the end tag changes nothing.
			if (t.equals(headingTag) && inBody && pending && !headingSeen) {
				headingSeen = true;
			}
			matches = t.equals(HTML.Tag.STYLE);
		}
		if (matches) {
			inStyle = true;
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
				// Closing the heading clears pending for good, so later headings of the same level
				// are skipped. With H2, <body><h2>A</h2><h2>B</h2> writes just "A ".
				if (t.equals(headingTag)) {
					pending = false;
					headingSeen = false;
				}
				matches = t.equals(HTML.Tag.STYLE);
			}
			if (matches) {
				inStyle = false;
			}
		} catch (Exception ex) {
			logger.errorWithClassInfo("", ex,false,HeadingExtractor.class);	
		}
	}

	@Override
	public void handleText(char[] data, int pos) {
		int[] state = HTMLDocumentParser2.getState();
		boolean skip = headingSeen;
		if (state != null) {
			// Only text inside the first matching heading is kept
			if (!headingSeen) {
				return;
			}
			if (!pending) {
				return;
			}
			skip = inStyle;
		}
		if (skip) {
			return;
		}
		// A space follows each kept run so adjacent runs inside one heading stay apart.
		try {
			writer.write(data);
			writer.write(" ");
			writer.flush();
		} catch (IOException ex) {
		}
	}

	private static final String[] strings;

	// The constants are decoded from two encoded parts
	static {
		// Each chunk's characters are XORed with a key picked by position modulo 7 and mixed with
		// the part's seed. The character after a chunk gives the next chunk's length. When the
		// first part runs out, the second part is read with its own seed and starting length, and
		// the loop then stops.
		String[] decoded = new String[7];
		int count = 0;
		String input = "";
		int inputLength = input.length();
		int chunkLength = 2;
		int idx = -1;
		int seed = 120;
		boolean lastPart = false;
		while (true) {
			idx += 1;
			char[] chars = input.substring(idx, idx + chunkLength).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int r = seed;
				switch (i % 7) {
				case 0:
					r ^= 254;
					break;
				case 1:
					r ^= 208;
					break;
				case 2:
					r ^= 121;
					break;
				case 3:
					r ^= 73;
					break;
				case 4:
					r ^= 51;
					break;
				case 5:
					r ^= 65;
					break;
				default:
					r ^= 173;
				}
				chars[i] = (char) (chars[i] ^ r);
			}
			decoded[count++] = new String(chars).intern();
			idx += chunkLength;
			if (idx < inputLength) {
				chunkLength = input.charAt(idx);
				continue;
			}
			if (lastPart) {
				break;
			}
			input = "";
			inputLength = input.length();
			chunkLength = 6;
			idx = -1;
			seed = 35;
			lastPart = true;
		}
		strings = decoded;
	}

}
