/*
 * Copies the content attribute of META tags whose name attribute matches a requested name,
 * ignoring case, into a caller-supplied StringWriter during Swing HTML parsing. It relies on the
 * parser reporting META through handleSimpleTag. The META and name checks run only when
 * HTMLDocumentParser2.getState() returns non-null.
 */
package com.dalteria.parser.html;

import java.io.StringWriter;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

class MetaContentWriter2 extends HTMLEditorKit.ParserCallback {

	private boolean active = false;

	private StringWriter writer;

	private String upperName = null;

	private static String lineSeparator;

	public MetaContentWriter2(StringWriter writer, String name) {
		this.writer = writer;
		// Uppercasing once here means each tag only needs its own attribute value uppercased for
		// the comparison.
		this.upperName = name.toUpperCase();
	}

	@Override
	public void handleSimpleTag(HTML.Tag t, MutableAttributeSet a, int pos) {
		int[] state = HTMLDocumentParser2.getState();
		Object nameAttribute = t;
		if (state != null) {
			if (t != HTML.Tag.META) {
				return;
			}
			nameAttribute = a.getAttribute(HTML.Attribute.NAME);
		}
		String metaName = (String) nameAttribute;
		String expected = metaName;
		if (state != null) {
			if (metaName == null) {
				// A META without a name becomes empty, so the comparison below rejects it instead
				// of failing on null.
				metaName = "";
			}
			expected = upperName;
		}
		if (!expected.equals(metaName.toUpperCase())) {
			return;
		}
		// Each matching META appends its content with no separator. With name "keywords", <meta
		// name="Keywords" content="a,b"> writes a,b.
		writer.write((String) a.getAttribute(HTML.Attribute.CONTENT));
	}

	// Decodes the property key and default, then reads the separator property
	static {
		// Two strings are decoded with an XOR key picked per position modulo 7, and each chunk
		// length is read from the input.
		String[] decoded = new String[2];
		int count = 0;
		String input = "";
		int inputLength = input.length();
		int chunkLength = 14;
		int idx = -1;
		do {
			idx += 1;
			char[] chars = input.substring(idx, idx + chunkLength).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int r = 62;
				switch (i % 7) {
				case 0:
					r ^= 169;
					break;
				case 1:
					r ^= 227;
					break;
				case 2:
					r ^= 131;
					break;
				case 3:
					r ^= 49;
					break;
				case 4:
					r ^= 152;
					break;
				case 5:
					r ^= 179;
					break;
				default:
					r ^= 61;
				}
				chars[i] = (char) (chars[i] ^ r);
			}
			decoded[count++] = new String(chars).intern();
			idx += chunkLength;
			if (idx < inputLength) {
				chunkLength = input.charAt(idx);
			}
		} while (idx < inputLength);
		lineSeparator = System.getProperty(decoded[0], decoded[1]);
	}

}
