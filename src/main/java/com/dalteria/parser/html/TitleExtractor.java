package com.dalteria.parser.html;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.IOException;
import java.io.StringWriter;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

class TitleExtractor extends HTMLEditorKit.ParserCallback {

    private StringWriter writer;
    private boolean inTitle = false;
    private boolean collecting = true;
    
    private SBLogger logger = LogManager.getLogger(decodedStrings[1]);
    private static String systemProperty;
    private static final String[] decodedStrings;

    // Decodes the class's string table.
    static {
        String[] table = new String[3];
        int count = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        char chunkLength = '\u000e';
        int index = -1;
        outer:
        while (true) {
            index++;
            char[] chars = encoded.substring(index, index + chunkLength).toCharArray();
            int position = 0;
            while (true) {
                if (chars.length <= position) {
                    table[count++] = new String(chars).intern();
                    if ((index += chunkLength) < encodedLength) {
                        chunkLength = encoded.charAt(index);
                        break;
                    }
                    decodedStrings = table;
                    systemProperty = System.getProperty(decodedStrings[0], decodedStrings[2]);
                    break outer;
                }
                int mask;
                switch (position % 7) {
                    case 0:
                        mask = 79;
                        break;
                    case 1:
                        mask = 7;
                        break;
                    case 2:
                        mask = 184;
                        break;
                    case 3:
                        mask = 101;
                        break;
                    case 4:
                        mask = 203;
                        break;
                    case 5:
                        mask = 158;
                        break;
                    default:
                        mask = 136;
                        break;
                }
                chars[position] = (char) (chars[position] ^ (121 ^ mask));
                position++;
            }
        }
    }
    
    public TitleExtractor(StringWriter aWriter) {
        this.writer = aWriter;
    }

    @Override
    public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos) {
    	if(t.equals(HTML.Tag.TITLE)) {
    		inTitle = true;  
    	}
    }

    @Override
    public void handleEndTag(HTML.Tag t, int pos) {
        try {   
            if (t.equals(HTML.Tag.TITLE)) {
                inTitle = false; 
                this.collecting = false;
                this.flush();
            }
        }catch(Exception e) {
            logger.errorWithClassInfo("", e, false, HTMLDocumentParser.class);
        }
    }

    @Override
    public void handleText(char[] text, int pos) {
        try {
        	if (inTitle) { 
        		if (collecting) {     
        			this.writer.write(text);
        			this.writer.flush();
        		}
        	}
        
    	} catch (IOException e) {
    		logger.errorWithClassInfo("", e, false, TitleExtractor.class);
        } 
    }
}
