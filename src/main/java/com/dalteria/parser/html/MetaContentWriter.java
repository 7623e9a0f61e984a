package com.dalteria.parser.html;

import java.io.StringWriter;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

/**
 * A custom parser that writes the "content" attribute of a "meta" tag whose "http-equiv" matches the expected name
 * to the writer.
 */
class MetaContentWriter extends HTMLEditorKit.ParserCallback {
  private StringWriter writer;
  private String expectedName;
  private boolean enabled =false;
  private static String systemValue;

  static {
    String[] decoded = new String[2];
    int count = 0;
    String packed = "";
    int packedLength = packed.length();
    char segmentLength = '\u000e';
    int position = -1;
    while (true) {
      position++;
      char[] chars = packed.substring(position, position + segmentLength).toCharArray();
      for (int index = 0; index < chars.length; index++) {
        int mask;
        switch (index % 7) {
        case 0:
          mask = 121;
          break;
        case 1:
          mask = 206;
          break;
        case 2:
          mask = 26;
          break;
        case 3:
          mask = 213;
          break;
        case 4:
          mask = 222;
          break;
        case 5:
          mask = 7;
          break;
        default:
          mask = 50;
          break;
        }
        chars[index] = (char) (chars[index] ^ (218 ^ mask));
      }
      decoded[count++] = new String(chars).intern();
      position += segmentLength;
      if (position < packedLength) {
        // each segment is preceded by its length
        segmentLength = packed.charAt(position);
        continue;
      }
      break;
    }
    systemValue = System.getProperty(decoded[0], decoded[1]);
  }
  public MetaContentWriter(StringWriter w, String name) {
    this.writer = w;
    this.expectedName = name.toUpperCase();
  }
  @Override
  public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet attrs, int pos) {
    if (tag != HTML.Tag.META) return;
    String name = (String) attrs.getAttribute(HTML.Attribute.HTTPEQUIV);
    if (name == null) name="";
    if (!expectedName.equals(name.toUpperCase())) return;
    String meta = "";
    meta = (String) attrs.getAttribute(HTML.Attribute.CONTENT);
    this.writer.write(meta+"");
  }
}
