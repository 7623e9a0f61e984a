package com.dalteria.index;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import javax.servlet.ServletContext;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class WordListLoader
{

    
    // decodes the string table from a length-prefixed encoded block
    static
    {
        String[] decoded = new String[3];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char segmentLength = '\u0006';
        int position = -1;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + segmentLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 150;
                        break;
                    case 1:
                        mask = 39;
                        break;
                    case 2:
                        mask = 62;
                        break;
                    case 3:
                        mask = 111;
                        break;
                    case 4:
                        mask = 161;
                        break;
                    case 5:
                        mask = 38;
                        break;
                    default:
                        mask = 255;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (87 ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += segmentLength) < dataLength) {
                segmentLength = data.charAt(position);
                continue;
            }
            break;
        }
        strings = decoded;
        logger = LogManager.getLogger(decoded[0]);
    }
    
    
  /**
   * @param path the wordlist resource.
   * @return an array of words from the wordlist file.
   */
  public static String [] getWordtable(String path, ServletContext context) {
    ArrayList al = new ArrayList();
    InputStream    iStrm = null;
    Document       doc   = null;

        try {
         iStrm = context.getResourceAsStream(path);
        if (iStrm == null) {
          return new String[]{};
        }
     SAXReader reader = new SAXReader();
     disableExternalEntities(reader);
        doc    = reader.read( new InputStreamReader(iStrm,strings[1]) );

        for(Iterator i = doc.selectNodes(strings[2]).iterator(); i
           .hasNext();) {
          Element e = (Element) i.next();
          al.add(e.getText());
        }
        iStrm.close();
      } catch (IOException ie) {
        logger.errorWithClassInfo("", ie, false, WordListLoader.class);
        al = new ArrayList();
      } catch (DocumentException de) {
        logger.errorWithClassInfo("", de, false, WordListLoader.class);
        al = new ArrayList();
      }

    return (String[]) al.toArray(new String[al.size()]);
  }

  /**
   * @param filename the wordlist resource.
   * @return Hashset of words from the wordlist file.
   */
  public static HashSet<String> getWordtableSet(String filename, ServletContext context) {
    HashSet<String> hs = new HashSet<String>();
    InputStream    iStrm = null;
    Document       doc   = null;

        try {
      iStrm = context.getResourceAsStream(filename);
      if (iStrm == null) {
        return hs;
      }
      SAXReader reader = new SAXReader();
      disableExternalEntities(reader);
      doc    = reader.read( new InputStreamReader(iStrm, strings[1]) );

      for(Iterator i = doc.selectNodes(strings[2]).iterator();
           i.hasNext();) {
        Element e = (Element) i.next();
        hs.add(e.getText());
      }
      iStrm.close();
    } catch (IOException ie) {
      // ignored silent
    } catch (DocumentException de) {
        logger.errorWithClassInfo("", de, false, WordListLoader.class);
    }

    return hs;
  }
  public static void main(String[] argv) {
  }
  // keeps the parser from resolving external entities and DTDs
  private static void disableExternalEntities(SAXReader reader) {
    try {
      reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    } catch (SAXException se) {
      // parser does not support these features; it keeps its defaults
    }
  }
  private static final String[] strings;
  private static SBLogger logger;
}
