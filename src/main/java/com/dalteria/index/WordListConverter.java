package com.dalteria.index;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class WordListConverter
{

	  private static SBLogger logger;
	  public static FilenameFilter STWFilter;
	  
	  public static String[] getWordtable(String path, String filename) throws Exception {
		    if(path != null && filename != null) {
		      return getWordtable(new File(path, filename));
		    }
		    else {
		      return new String[]{};
		    }
		  }
	  
	  public static String[] getWordtable(String filename) throws Exception {
		    if(filename != null) {
		      return getWordtable(new File(filename));
		    }
		    else {
		      return new String[]{};
		    }
		  }
	  
	 
	 @SuppressWarnings({ "unchecked" })
	public static String[] getWordtable(File file) throws Exception {
	    ArrayList al = new ArrayList();
	    try {
	        if(file != null) {
	            LineNumberReader reader =new LineNumberReader(
	                                        new InputStreamReader(
	                                            new FileInputStream(file), strings[0]));
	            String line = null;
	            while((line = reader.readLine()) != null) {
	                al.add(line);
	            }
	        }
	    }catch (IOException ie) {
	            al = new ArrayList();
	    }
	    return (String[]) al.toArray(new String[al.size()]);
	}
	 
	  public WordListConverter()
	  {
	  }
	  public static void main(String args[])
	  {
	      String path = strings[4];
	      try
	      {
	          File dir = new File(path);
	          if (dir.isDirectory())
	          {
	              String files[] = dir.list(STWFilter);
	              if (files != null)
	                  for (int i = 0; i < files.length; i++)
	                  {
	                      String inputFile = path + File.separator + files[i];
	                      String outputFile = path + File.separator + files[i].substring(0, files[i].indexOf("")) + strings[3];
	                      FileInputStream fis = new FileInputStream(inputFile);
	                      InputStreamReader isr = new InputStreamReader(fis);
	                      String encoding = isr.getEncoding();
	                      String tempTable[] = getWordtable(inputFile);
	                      Document doc = DocumentHelper.createDocument();
	                      Element rootElement = doc.addElement(strings[1]);
	                      for (int j = 0; j < tempTable.length; j++)
	                      {
	                          String content = new String((new String(tempTable[j])).getBytes(strings[6]));
	                          rootElement.addElement(strings[2]).addText(content);
	                      }

	                      writeXml(outputFile, doc);
	                  }

	          }
	      }
	      catch (Exception e)
	      {
	          logger.errorWithClassInfo("", e, false, WordListConverter.class);
	      }
	  }
	  
	  private static void writeXml(String fileName, Document doc)
	  {
	      try
	      {
	          FileWriter fw = new FileWriter(fileName);
	          OutputFormat outformat = OutputFormat.createPrettyPrint();
	          outformat.setEncoding(strings[6]);
	          XMLWriter writer = new XMLWriter(fw, outformat);
	          writer.write(doc);
	          writer.flush();
	      }
	      catch (IOException e)
	      {
	          logger.errorWithClassInfo("", e, false, WordListConverter.class);
	      }
	  }
	  
	  // decodes the string table from two length-prefixed encoded blocks
	  static
	  {
	      String[] decoded = new String[7];
	      int count = 0;
	      String data = "";
	      int dataLength = data.length();
	      char segmentLength = '\u0006';
	      int position = -1;
	      int key = 217;
	      boolean secondBlock = false;
	      while (true) {
	          position++;
	          char[] chars = data.substring(position, position + segmentLength).toCharArray();
	          for (int j = 0; j < chars.length; j++) {
	              int mask;
	              switch (j % 7) {
	                  case 0:
	                      mask = 51;
	                      break;
	                  case 1:
	                      mask = 178;
	                      break;
	                  case 2:
	                      mask = 83;
	                      break;
	                  case 3:
	                      mask = 96;
	                      break;
	                  case 4:
	                      mask = 112;
	                      break;
	                  case 5:
	                      mask = 37;
	                      break;
	                  default:
	                      mask = 249;
	                      break;
	              }
	              chars[j] = (char) (chars[j] ^ (key ^ mask));
	          }
	          decoded[count++] = new String(chars).intern();
	          if ((position += segmentLength) < dataLength) {
	              segmentLength = data.charAt(position);
	              continue;
	          }
	          if (secondBlock) {
	              break;
	          }
	          data = "";
	          dataLength = data.length();
	          segmentLength = '\u0006';
	          position = -1;
	          key = 212;
	          secondBlock = true;
	      }
	      strings = decoded;
	      logger = LogManager.getLogger(decoded[5]);
	      STWFilter = new StwFileFilter();
	  }
	  
	  private static final String strings[];
}
