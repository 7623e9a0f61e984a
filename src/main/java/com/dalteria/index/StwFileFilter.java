/*
 * Accepts directory entries whose names end with one fixed suffix. The suffix is built once, when
 * the class loads, by transforming a character array, and accept only checks each name's ending
 * against it.
 */
package com.dalteria.index;

import java.io.File;
import java.io.FilenameFilter;

/** A class to filter files by their extentions
 */

final class StwFileFilter implements FilenameFilter {
    private static final String suffix;
    @Override
    public boolean accept(File dir, String name) {
        return name.endsWith(suffix);
    }
    // decodes the suffix
    static {
      char[] chars = "".toCharArray();
      for (int i = 0; i < chars.length; i++) {
        int mask;
        switch (i % 7) {
          case 0:
            mask = 249;
            break;
          case 1:
            mask = 214;
            break;
          case 2:
            mask = 115;
            break;
          case 3:
            mask = 106;
            break;
          case 4:
            mask = 216;
            break;
          case 5:
            mask = 222;
            break;
          default:
            mask = 5;
            break;
        }
        // Each character is XORed with 134 combined with one of seven position masks, chosen by
        // the index modulo 7.
        chars[i] = (char) (chars[i] ^ (134 ^ mask));
      }
      suffix = new String(chars).intern();
    }
}
