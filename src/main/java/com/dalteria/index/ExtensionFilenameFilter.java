/*
 * Accepts directory entries whose names end with one fixed suffix. A static initializer builds
 * that suffix once, when the class loads, by transforming a character array. After that, accept
 * only compares the end of each name with it.
 */
package com.dalteria.index;

import java.io.File;
import java.io.FilenameFilter;

/** A class to filter files by their extentions
 */

final class ExtensionFilenameFilter implements FilenameFilter {
    private static final String suffix;
    @Override
    public boolean accept(File dir, String name) {
        // The match is case-sensitive and never looks at dir.
        return name.endsWith(suffix);
    }
    // decodes the suffix
    static {
      char[] chars = "".toCharArray();
      for (int i = 0; i < chars.length; i++) {
        int mask;
        switch (i % 7) {
          case 0:
            mask = 125;
            break;
          case 1:
            mask = 98;
            break;
          case 2:
            mask = 28;
            break;
          case 3:
            mask = 109;
            break;
          case 4:
            mask = 1;
            break;
          case 5:
            mask = 28;
            break;
          default:
            mask = 178;
            break;
        }
        // Each character is XORed with 119 combined with the mask for its position, so the masks
        // repeat every seven characters.
        chars[i] = (char) (chars[i] ^ (119 ^ mask));
      }
      suffix = new String(chars).intern();
    }
}
