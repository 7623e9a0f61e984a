/*
 * Lists template and logo names and manages template files on disk, keyed by directory and file
 * name. The listing methods strip a fixed leading prefix from each path in a set, keep the
 * matching names and return them sorted. A save reads a template, fills three markers with a URL,
 * a search value and a sort value, checks that the result parses as XML and pretty-prints it to
 * the target name. saveTemplateAs reads the prefixed temporary copy that createTmpTemplate writes,
 * so that copy must exist first. Every method reads the shared decodedStrings table, which the
 * static initializer fills when the class loads.
 */
package com.dalteria.admin;

import com.dalteria.collectionlist.CollectionUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.json.simple.JSONArray;

public class TemplateControl {
    /**
     * Holds the prefixes, markers and log texts used below, filled in order by the static
     * initializer before any method can run.
     */
    private static final String[] decodedStrings = new String[19];

    public static final Logger LOG = Logger.getLogger(TemplateControl.class);
    public static final String SEPARATOR = File.separator;
    public static final String DIRECTORY_NAME = "";
    public static final String IMAGE_DIRECTORY = "";
    
    public TemplateControl() {
    }
    
    public static JSONArray getTemplatesNamesList(Set templates){
      JSONArray templatesArray = new JSONArray();

      Iterator it = templates.iterator();
      while(it.hasNext()){
         String temp = (String)it.next();
         // Assumes every element is a String that starts with the prefix held in entry 8; a
         // shorter path throws, and that ends the listing with an exception.
         temp = temp.substring(decodedStrings[8].length(), temp.length());
         // Names starting with the temporary-copy prefix (entry 10) are skipped, so copies made by
         // createTmpTemplate never show up in the list.
         if(temp.endsWith(decodedStrings[3]) && !temp.startsWith(decodedStrings[10])){
             templatesArray.add(temp);
             LOG.debug(temp);
         }
      }

      return sortArray(templatesArray);
    }

    public static JSONArray getLogoImagesList(Set imagesPaths){
               JSONArray imageNamesArray = new JSONArray();    
               Iterator pathsIterator = imagesPaths.iterator();
               while(pathsIterator.hasNext()){
                   String imagePath = (String)pathsIterator.next();
                   // Only the prefix is stripped; unlike the template list, no name is filtered
                   // out.
                   String imageName = imagePath.substring(decodedStrings[17].length(), imagePath.length());
                   imageNamesArray.add(imageName);
                   LOG.debug(imageName);
               }               
               return sortArray(imageNamesArray);
    }
    
    /**
     * Sorts in place by exchange and returns the same list; after pass i, slot i holds the least
     * remaining element. For example, [c, a, b] becomes [a, c, b] in pass 0 and [a, b, c] in pass
     * 1.
     */
    private static JSONArray sortArray(JSONArray list){
    	int n = list.size();
    	
    	for (int i = 0; i < n; i++){
    		int j = i + 1; 
    		
    		Object prev, next;
    		while(j < list.size()){
    			prev = list.get(i);
    			next = list.get(j);
    			
    			//compare two string values
    			if(CollectionUtil.compare(prev, next) == 1){
    				
    				//swapping elements
    				list.set(i, next);
    				list.set(j, prev);
    			}
    			j++;
    		}
    	}
    	return list;
    }
    
    public static boolean saveTemplate(String templateName, String url, String templatesDirectory, String defaultSearch ,String defaultSort){
    	try{
    		// pathInside throws for names that leave the directory, and the catch below turns that
    		// into false.
    		String templateContent = readFileContent(pathInside(templatesDirectory, templateName));
    		if(templateContent == null){
    			return false;
    		}
    		else{
    			return writeTemplateFile(templateContent, templateName, url, templatesDirectory, defaultSearch, defaultSort);
    		}
    		
    	}
    	catch(Exception e){
    		LOG.debug(decodedStrings[11]+e.getMessage());
    		return false;
    	}
    }
    
    public static boolean saveTemplateAs(String actualTemplateName, String templateName, String url, String templatesDirectory, String defaultSearch ,String defaultSort){
    	try{
    		// Reads the temporary copy rather than the live template, so the edits are built on
    		// the copy taken before editing.
    		String templateContent = readFileContent(pathInside(templatesDirectory, decodedStrings[10]+actualTemplateName));
    		if(templateContent == null){
    			return false;
    		}
    		else{
    			return writeTemplateFile(templateContent, templateName, url, templatesDirectory, defaultSearch, defaultSort);
    		}
    		
    	}
    	catch(Exception e){
    		LOG.debug(decodedStrings[11]+e.getMessage());
    		return false;
    	}
    }
    
    private static boolean writeTemplateFile(String templateContent, String templateName, String url, String templatesDirectory, String defaultSearch, String defaultSort){
     	
    	try{
    		// replaceFirst treats the marker as a regular expression and replaces only its first
    		// match, so a second occurrence of a marker is left in place.
    		String html = templateContent.replaceFirst(decodedStrings[4], decodedStrings[7]+url+decodedStrings[6]);
    		
    		html = html.replaceFirst(decodedStrings[16], decodedStrings[5]+defaultSearch+decodedStrings[9]);
    		
    		html = html.replaceFirst(decodedStrings[14], decodedStrings[13]+defaultSort+decodedStrings[9]);

            // Parsing before the output stream is opened means that content which is not
            // well-formed XML fails here and leaves any existing file untouched.
            Document document = DocumentHelper.parseText(html);

    		String templatePath = pathInside(templatesDirectory, templateName);
    		// Creates or truncates the target, replacing an existing template of the same name.
    		FileOutputStream fos = new FileOutputStream(templatePath);
    		
    		OutputFormat format = OutputFormat.createPrettyPrint();
    		XMLWriter writer = new XMLWriter(fos, format);
    		
    		writer.write(document);
    		
    		writer.close();
    		fos.close();
    		return true;
    	}
    	catch(Exception e){
    		LOG.debug(decodedStrings[11]+e.getMessage());
    		return false;
    	}
    }
    
    public static boolean createTmpTemplate(String templatesDirectory, String templateName){
    	try{
    		File sourceFile = new File(pathInside(templatesDirectory, templateName));
    		File tmpFile = new File(pathInside(templatesDirectory, decodedStrings[10]+templateName));
    		FileInputStream fis = new FileInputStream(sourceFile);
    		FileOutputStream fos = new FileOutputStream(tmpFile);
    		// Copies raw bytes 1 KB at a time, so the copy matches the source byte for byte; an
    		// existing copy is overwritten.
    		byte[] buffer = new byte[1024];
    		int length;
    		
    		while ((length = fis.read(buffer)) != -1) {
    			fos.write(buffer, 0, length);
    		}
    		
    		fis.close();
    		fos.close();
    		
    		return true;
    	}
    	catch(Exception e){
    		LOG.debug(e.getMessage());
    		return false;
    	}
    }
    
    public static boolean deleteTemplate(String templatePath){
    	try{
    		File file = new File(templatePath);
    		// The boolean from File.delete is not checked, so true means only that no exception
    		// was thrown, not that a file was removed.
    		file.delete();
    		return true;
    	}
    	catch(Exception e){
    		LOG.debug(decodedStrings[12]+templatePath+decodedStrings[0]+e.getMessage());
    		return false;
    	}
    }
    
    private static String pathInside(String directory, String name) throws IOException {
    	// Example: directory "/t" with name "../x" resolves to "/x", which does not start with
    	// "/t/", so an IOException is thrown.
    	String path = directory+SEPARATOR+name;
    	String basePath = new File(directory+SEPARATOR).getCanonicalPath();
    	// The trailing separator keeps a sibling such as "/tx/a" from passing the prefix test
    	// against "/t".
    	if(!basePath.endsWith(SEPARATOR)){
    		basePath = basePath + SEPARATOR;
    	}
    	if(!new File(path).getCanonicalPath().startsWith(basePath)){
    		throw new IOException("Path outside of directory: " + name);
    	}
    	return path;
    }
    
    private static String readFileContent(String filePath){
    	try{
    		FileReader freader = new FileReader(filePath);
    		BufferedReader breader = new BufferedReader(freader);
    		String templateContent = "", line;
    		
    		line = breader.readLine();
    		while(line!=null){			
    			// Lines are joined without separators, so the result holds no line breaks. An
    			// empty file gives "", while a missing or unreadable file gives null.
    			templateContent = templateContent.concat(line);
    			line = breader.readLine();
    		}
    		breader.close();
    		
    		return templateContent;
    	}
    	catch(Exception e){
    		LOG.debug(e.getMessage());
    		return null;
    	}
    }
    
    public static boolean uploadFile(String uploadDirectory, HttpServletRequest request){
        
        try{
         FileUpload fileUpload = new FileUpload();
         // The limit covers the whole request, so several files together share the 1,000,000
         // bytes.
         fileUpload.setSizeMax(1000000);  //1 mb  
         List<FileItem> fileItems = fileUpload.parseRequest(request);
         
         //Process the uploaded items
         Iterator it = fileItems.iterator();
         
         while(it.hasNext()) {
             FileItem fileItem = (FileItem) it.next();
             
             LOG.debug(decodedStrings[2]+fileItem.getFieldName());
             
             // Plain form fields are only logged; only file parts are written to disk.
             if(!fileItem.isFormField()) {
             
                LOG.debug(decodedStrings[1]);      
             
                String fileName = fileItem.getName();
                if(fileName != null) {
                    // keep only the last path segment so the file stays inside the upload directory
                    fileName = new File(fileName).getName();
                }
                File file = new File(uploadDirectory+SEPARATOR+fileName);
                LOG.debug(decodedStrings[15] + uploadDirectory+SEPARATOR+fileName);
                // Items are written as they come, so a later failure returns false while files
                // written before it stay on disk.
                fileItem.write(file);
             }
             else {
                    LOG.debug(decodedStrings[18]);
             }
          } 
          
          // True once every item has been handled, including a request with no file parts.
          return true;
         }
         catch (Exception e) {
              LOG.debug(e.getMessage());
              return false;        
         }     
    }
    
    // Decodes the packed string table: each chunk is preceded by its length
    // and XOR-masked with a per-table key and a 7-step pattern.
    static {
       String packed = "";
       int packedLength = packed.length();
       int chunkLength = 2;
       int position = -1;
       int key = 5;
       int index = 0;
       while (true) {
          // position starts at -1 so that the first chunk begins at 0; later passes step over the
          // length character that leads each chunk.
          position++;
          char[] decoded = packed.substring(position, position + chunkLength).toCharArray();
          for (int n = 0; n < decoded.length; n++) {
             int mask;
             switch (n % 7) {
                case 0: mask = 116; break;
                case 1: mask = 200; break;
                case 2: mask = 192; break;
                case 3: mask = 111; break;
                case 4: mask = 204; break;
                case 5: mask = 51; break;
                default: mask = 73; break;
             }
             decoded[n] = (char) (decoded[n] ^ (key ^ mask));
          }
          // index keeps counting across both tables, so the second table's entries follow the
          // first's in the array.
          decodedStrings[index++] = new String(decoded).intern();
          if ((position += chunkLength) < packedLength) {
             chunkLength = packed.charAt(position);
             continue;
          }
          // Key 133 belongs to the second table, so the loop stops after exactly two tables.
          if (key == 133) {
             break;
          }
          // switch to the second packed table
          packed = "";
          packedLength = packed.length();
          chunkLength = 15;
          position = -1;
          key = 133;
       }
    }
}
