/*
 * Collects link targets from HTML parser callbacks: anchor and area hrefs, frame sources, and the
 * src of simple tags whose names match two entries of a string table. Each kept value is resolved
 * against the base URL with URLUtility.resolveBase and stored as a key of a map, so a repeated
 * link is kept once. A caller constructs it with the page URL, hands it to an HTMLEditorKit
 * parser, then reads getLinks. A static block fills the string table before any handler runs.
 */
package com.dalteria.parser.html;

import com.dalteria.scanner.http.URLUtility;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

/**
 * A custom parser that extracts links from HTML pages.
 */
public class HTMLLinks extends HTMLEditorKit.ParserCallback {
  /**
   * Keys are the collected URLs; every put stores null as the value, so the map acts as a set.
   */
  private HashMap links = new HashMap();
  private boolean pending = false;
  private String baseUrl = "";
  private static String systemValue;

  /**
   * Holds the hrefs' rejected prefixes, two tag names, a target suffix and a prefix for no-crawl
   * links, looked up by index in the handlers.
   */
  private static final String[] strings;
  static {
    // Fills nine slots over two passes; each pass has its own key and first segment length.
    String[] decoded = new String[9];
    int count = 0;
    String packed = "";
    int packedLength = packed.length();
    char segmentLength = '\b';
    int key = 102;
    int position = -1;
    boolean secondPass = false;
    while (true) {
      position++;
      char[] chars = packed.substring(position, position + segmentLength).toCharArray();
      for (int index = 0; index < chars.length; index++) {
        int mask;
        switch (index % 7) {
        case 0:
          mask = 160;
          break;
        case 1:
          mask = 130;
          break;
        case 2:
          mask = 173;
          break;
        case 3:
          mask = 33;
          break;
        case 4:
          mask = 244;
          break;
        case 5:
          mask = 212;
          break;
        default:
          mask = 160;
          break;
        }
        // Each char is XORed with key ^ mask, the mask cycling by index mod 7; for example, index
        // 9 gives 9 % 7 = 2, mask 173, and 102 ^ 173 = 203.
        chars[index] = (char) (chars[index] ^ (key ^ mask));
      }
      decoded[count++] = new String(chars).intern();
      position += segmentLength;
      // The char after a segment gives the next segment's length; when packed runs out, the second
      // pass starts with new values.
      if (position < packedLength) {
        // each segment is preceded by its length
        segmentLength = packed.charAt(position);
        continue;
      }
      if (secondPass) {
        break;
      }
      secondPass = true;
      packed = "";
      packedLength = packed.length();
      segmentLength = '\f';
      key = 109;
      position = -1;
    }
    strings = decoded;
    systemValue = System.getProperty(strings[4], strings[6]);
  }

  public HTMLLinks(String baseUrl) {
    this.baseUrl = baseUrl;
  }

  @Override
  public void handleStartTag(HTML.Tag tag, MutableAttributeSet attributes, int pos) {

    if (tag.equals(HTML.Tag.A)) {
      String href = null;
      href =  (String) attributes.getAttribute(HTML.Attribute.HREF);

      String target=(String)attributes.getAttribute(HTML.Attribute.TARGET);
      target = target != null ? target.toLowerCase() : target;
      // Target is lowercased first, so the suffix match ignores case.
      boolean noCrawl = target != null && target.endsWith(strings[3]);

      URL base = null;
      try {
        base = new URL(baseUrl);
      } catch (MalformedURLException me) {
        base=  null;
      }
      // An href is kept only when it is non-null, longer than one char and starts with none of the
      // three table prefixes, compared in lower case.
      if (href==null)                                        return;
      if (href.startsWith(""))                                  return;
      if (href.length()<=1)                       return;
      if (href.toLowerCase().startsWith(strings[8]))      return;
      if (href.toLowerCase().startsWith(strings[0]))      return;
      if (href.toLowerCase().startsWith(strings[2]))   return;

      href = URLUtility.resolveBase(baseUrl, href);
      if (noCrawl) {
        // The marker is prepended after resolution, so it precedes the absolute URL.
        href = strings[7] + href;
      }
      // A link that resolves to blank text is not stored.
      if (!href.trim().equals("")){
        links.put(href ,null);
      }
    }
  }


  @Override
  public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet attributes, int pos) {
    String url;
    if (tag.equals(HTML.Tag.AREA)) {
      String href = null;
      href =  (String) attributes.getAttribute(HTML.Attribute.HREF);
      // Areas use the anchor filters except the strings[2] prefix, and have no target check.
      if (href != null && !href.startsWith("") && href.length() > 1
          && !href.toLowerCase().startsWith(strings[8])
          && !href.toLowerCase().startsWith(strings[0])) {
        href = URLUtility.resolveBase(baseUrl, href);
        // With an empty search string lastIndexOf returns the length, so substring keeps the whole
        // URL.
        int cutIndex = href.lastIndexOf("");
        if (cutIndex > 0) {
          href = href.substring(0, cutIndex);
        }
        if (!href.trim().equals("")) {
          links.put(href, null);
        }
      }
    }
    if (tag == HTML.Tag.FRAME) {
      url =  (String) attributes.getAttribute(HTML.Attribute.SRC);
      if (url != null && url.length() > 1 ) {
        url = URLUtility.resolveBase(baseUrl, url);
        int cutIndex = url.lastIndexOf("");
        if (cutIndex > 0) {
          url = url.substring(0, cutIndex);
        }
        boolean empty = url.trim().equals("");
        if (!empty) {
          links.put(url, null);
        }
      }
    }
    url = tag.toString();
    // Any other simple tag is matched by its name text, and only its src is taken.
    if (!url.equals(strings[5]) && !url.equals(strings[1])) return;

    url =  (String) attributes.getAttribute(HTML.Attribute.SRC);
    if (url==null)                         return;
    if (url.length()<=1) return;
    url = URLUtility.resolveBase(baseUrl, url);
    int cutIndex = url.lastIndexOf("");
    if (cutIndex>0){
      url = url.substring(0, cutIndex);
    }
    boolean empty = url.trim().equals("");
    if (empty) return;

    links.put(url,null);
  }

  /**
   * Returns the field itself, so later callbacks still change what the caller holds.
   */
  public HashMap getLinks() {
    return links;
  }
}
