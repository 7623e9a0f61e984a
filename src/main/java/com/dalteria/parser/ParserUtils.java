/*
 * Removes marked regions from extracted text. extractIndexableContent keeps text outside marker
 * pairs and drops text between an INDEX_MARKERS[0] occurrence and the next INDEX_MARKERS[1]. Both
 * markers come from a packed table decoded once when the class loads. The method also reads
 * RecursiveMetadataParser's shared state, which can switch it to a single-match shortcut, and it
 * may advance that state afterwards.
 */
package com.dalteria.parser;

import com.dalteria.index.SBLogger;

import org.apache.commons.lang.StringUtils;

public class ParserUtils {

    public static final String START_INDEX = "__strtindex__";
    public static final String STOP_INDEX = "__stopindex__";
    private static final String[] INDEX_MARKERS;

    // Decodes the packed marker strings; each chunk is XOR-decoded and the
    // character following a chunk gives the length of the next one
    static {
        String[] markers = new String[2];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        // Only the first chunk's length is fixed. Each later length is read from the character
        // that follows the previous chunk.
        int chunkLength = 13;
        int pos = -1;
        while (true) {
            // This step moves past the length character, or to position 0 on the first pass.
            pos++;
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 7) {
                    case 0:
                        key = 194;
                        break;
                    case 1:
                        key = 160;
                        break;
                    case 2:
                        key = 162;
                        break;
                    case 3:
                        key = 33;
                        break;
                    case 4:
                        key = 198;
                        break;
                    case 5:
                        key = 72;
                        break;
                    default:
                        key = 95;
                        break;
                }
                // As with the logger name, the key repeats every 7 characters and is combined with
                // 73 before the XOR.
                chars[i] = (char) (chars[i] ^ (73 ^ key));
            }
            markers[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos >= packedLength) {
                break;
            }
            // The character's numeric value is used directly as the next chunk's length.
            chunkLength = packed.charAt(pos);
        }
        INDEX_MARKERS = markers;
    }

    /**
     * Example with state 0, where A is INDEX_MARKERS[0] and B is INDEX_MARKERS[1]: "one A two B
     * three" appends " one" at A, skips "two" at B, then appends the tail, giving " one  three".
     */
    public static String extractIndexableContent(String content){
        StringBuffer strBuffer = new StringBuffer();
        boolean foundStartIndex = true;
        int mState = RecursiveMetadataParser.getState();
        // Any nonzero state means only the first marker found is examined before the loop exits.
        boolean breakLoop = mState != 0;
        String[] markers = new String[2];
        markers[0] = ParserUtils.INDEX_MARKERS[1];
        // indexOfAny returns the earliest position of either marker, whichever it is.
        markers[1] = ParserUtils.INDEX_MARKERS[0];
        
        while(true){
            int index = StringUtils.indexOfAny(content, markers);
            if(index < 0) {
                break;
            }
            // Both checks slice INDEX_MARKERS[1].length() characters, so a marker only matches
            // when it has that length.
            String strMatched = content.substring(index, index + INDEX_MARKERS[1].length());
            // This drops the single character just before the marker as well as surrounding
            // whitespace.
            String beforeStr = content.substring(0, Math.max(index - 1, 0)).trim();
            String afterStr = content.substring(index).trim();
            if(breakLoop) {
                // In shortcut mode the whole content is kept only when the first marker seen is
                // INDEX_MARKERS[1].
                foundStartIndex = strMatched.equals(INDEX_MARKERS[1]);
                break;
            }
            if(strMatched.equals(INDEX_MARKERS[1]) && !breakLoop){
                
                    if(!breakLoop)
                {
                        if(foundStartIndex) {
                            strBuffer.append(" ").append(beforeStr);
                        }
                        foundStartIndex = true;
                    }
                // Scanning resumes just past the marker. Text before it was kept only if the loop
                // was not inside a dropped region.
                content = afterStr.substring(ParserUtils.INDEX_MARKERS[1].length(), afterStr.length());
            }
            if(strMatched.equals(ParserUtils.INDEX_MARKERS[0]) && !breakLoop){
                if(foundStartIndex == true){
                    strBuffer.append(" ").append(beforeStr);
                }
                // From here until the next INDEX_MARKERS[1], text is dropped.
                foundStartIndex = false;
                content = afterStr.substring(ParserUtils.INDEX_MARKERS[0].length(), afterStr.length());
            }
        }
        
        // The remaining tail is kept only when the scan did not end inside a dropped region.
        if(foundStartIndex == true){
            strBuffer.append(" ").append(content);
        }
        String mVal = strBuffer.toString();
        if(!SBLogger.isEnabled()){
            // The state is advanced only while SBLogger is disabled. It becomes one more than the
            // value read at entry.
            RecursiveMetadataParser.setState(++mState);
        }
        return mVal;
    
    }
}
