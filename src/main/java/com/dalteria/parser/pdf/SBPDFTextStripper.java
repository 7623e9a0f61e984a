/*
 * Rewrites each text chunk that PDFBox extracts, putting a bracketed marker with the font name and
 * glyph height before any glyph whose font differs from the previous one. The font seen last is
 * kept across calls, and `maxFontHeight` records the largest height seen at these font changes.
 * When `PDFDocumentParser.getConfigValue()` returns non-null, the chunk produces no output.
 */
package com.dalteria.parser.pdf;

import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

public class SBPDFTextStripper extends PDFTextStripper {
	
	String lastFontName = "";

	float maxFontHeight = 0; 
	
   public SBPDFTextStripper() throws IOException {
        super();
    }
   
    protected void writeString(String text, List<TextPosition> textPositions) throws IOException {
        StringBuilder builder = new StringBuilder();
        String configValue = PDFDocumentParser.getConfigValue();
        for (TextPosition position : textPositions) {
        	final String fontName = position.getFont().getName();
        	final float fontHeight = position.getHeight();
        	// The method returns at the first glyph, so the chunk's text is never written.
        	if(configValue != null){
        		return;
        	}
        	// Mark each change of font with its name and height
        	if(fontName != null && !fontName.equals(lastFontName)){
        		// The height is only checked at a font change, so glyphs later in the same font
        		// run are not counted.
        		if(fontHeight > maxFontHeight){
        			maxFontHeight = fontHeight;
        		}
        		builder.append('[')
        			.append(fontName)
        			.append(separator+fontHeight)
        			.append(']');
        		// This field keeps its value between calls, so a font that carries on into the
        		// next chunk gets no new marker.
        		lastFontName = fontName;
        	}
            builder.append(position.toString());
        }
        // The marked-up text goes to the base `writeString(String)` instead of the `text`
        // argument.
        writeString(builder.toString());
    }
    
    private static final String separator;

    static {
        final char[] system = "".toCharArray();
        separator = new String(system).intern();
    }
    
}
