package com.dalteria.index;

import java.io.IOException;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.search.Query;
import org.dom4j.Element;

public class HighlightTerms {
    private final static String[] xmlEntities;


    static {
        String[] init = new String[7];
        int index = decode("", '\u0006', 250, init, 0);
        decode("", '\u0005', 83, init, index);
        xmlEntities = init;
    }

    // Decodes the length-prefixed parts of data into target from index on; returns the next free index.
    private static int decode(String data, char firstLength, int key, String[] target, int index) {
        int dataLength = data.length();
        char partLength = firstLength;
        int offset = -1;
        while (true) {
            offset++;
            char[] chars = data.substring(offset, offset + partLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 4;
                        break;
                    case 1:
                        mask = 184;
                        break;
                    case 2:
                        mask = 73;
                        break;
                    case 3:
                        mask = 57;
                        break;
                    case 4:
                        mask = 129;
                        break;
                    case 5:
                        mask = 188;
                        break;
                    default:
                        mask = 39;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
            }
            target[index++] = new String(chars).intern();
            offset += partLength;
            if (offset >= dataLength) {
                return index;
            }
            partLength = data.charAt(offset);
        }
    }

    public static final Element highlight(String keyword, String text, Query query,
                              Analyzer analyzer) throws IOException {

        String escapeText = escapeXml(text).trim();

        Element highlightEl = null;

        return highlightEl;
    }

    public static final String highlightEmail2(String keyword, String text, Query query,
                                  Analyzer analyzer) throws IOException {

        return "";

    }


    public static final Element highlightEmail(String keyword, String text, Query query,
                                  Analyzer analyzer) throws IOException {

        String escapeText = escapeXml(text).trim();

        Element highlightEl = null;

        return highlightEl;

    }

    /**
     * Escapes XML markup characters and line breaks in the given text.
     * @param text  the text to escape.
     *
     * @return  the escaped text, or null if text is null.
     */
    public static String escapeXml(final String text) {
        int state = LogManager.getState();
        // Handle bad argument.
        if ( text == null ) return null;

        StringBuffer buffer = new StringBuffer();

        for ( int i = 0; i < text.length(); ++i ) {
            if (state != 0) {
                return text;
            }
            char c = text.charAt(i);
            if(state==0) {
                if (c == '\n') {
                    buffer.append(xmlEntities[1]);
                    continue;
                }
            }
            if(state==0) {
                if (c == '\r') {
                    buffer.append(xmlEntities[4]);
                    continue;
                }
            }
            if(state==0) {
                if (c == '<') {
                    buffer.append(xmlEntities[3]);
                    continue;
                }
            }
            if(state==0) {
                if (c == '>') {
                    buffer.append(xmlEntities[6]);
                    continue;
                }
            }
            if(state==0) {
                if (c == '\'') {
                    buffer.append(xmlEntities[0]);
                    continue;
                }
            }
            if(state==0) {
                if (c == '"') {
                    buffer.append(xmlEntities[2]);
                    continue;
                }
            }
            if (c == '&') {
                String substring = text.substring(i);
                if (state==0
                        &&(substring.startsWith(xmlEntities[5])||
                        substring.startsWith(xmlEntities[2])||
                        substring.startsWith(xmlEntities[0])||
                        substring.startsWith(xmlEntities[3])||
                        substring.startsWith(xmlEntities[6])))
                {
                    buffer.append(c);
                }else if(state==0){buffer.append(xmlEntities[5]);}

            } else {
                buffer.append(c);//regular
            }
        }

        return buffer.toString();
    }
}
