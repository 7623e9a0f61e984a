package com.dalteria.parser.html;

import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

/**
 * Hands out the Swing HTML parser that the HTML document parser runs its
 * extractors through
 */
public class HTMLParserFactory {

	public HTMLEditorKit.Parser getParser() {
		// A new parser on every call, so callers never share one instance.
		return new ParserDelegator();
	}
}
