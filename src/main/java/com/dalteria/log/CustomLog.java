/*
 * Appends text messages to one file in the directory CustomLogManager.LOG_BASE_PATH, named in the
 * constructor. startLogMessage builds a header from the location reported by the collection
 * manager's extractor, then one line per entry of a fixed list of six folder names, each marked by
 * whether hasFolder finds it in the given path, and passes the block to log. A static mode shared
 * by every instance drives getFlag; while mode is nonzero the flag is 0 and these paths run.
 */
package com.dalteria.log;

import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class CustomLog {
	
	private SBLogger logger = LogManager.getLogger(strings[1]);
	private String fileName;
	private List<String> folders;

	
	public CustomLog(String name){
		fileName = name;
		folders = new ArrayList<>();
		folders.add(strings[8]);
		folders.add(strings[2]);
		folders.add(strings[10]);
		folders.add(strings[0]);
		folders.add(strings[3]);
		folders.add(strings[9]);
		// Each instance built while SBLogger is disabled raises the shared mode by one; from the
		// default 90 this keeps getFlag at 0.
		if(SBLogger.isDisabled()) mode++;
	}
	
	public void log (String message){
		try {
			// The true argument appends rather than overwrites; an IOException is logged, not
			// rethrown, so callers never see write failures.
			FileUtils.writeStringToFile(new File(CustomLogManager.LOG_BASE_PATH + fileName), message, Charset.defaultCharset(), true);
		} catch (IOException e) {
			logger.errorWithClassInfo("",e, false, CustomLog.class);
		}
	}
	
	/**
	 * Matches case-insensitively after trimming both sides, so folder "Inbox" matches entry "
	 * inbox "; returns on the first match and false for an empty path.
	 */
	public boolean hasFolder(String folder, String[] path){
		int flag = getFlag();
		for (String entry : path) {
			if(flag==0){
				boolean matches = entry.trim().equalsIgnoreCase(folder.trim());
				if(flag!=0) return matches;
				if(matches) return true;
			}
			if(flag!=0) break;
		}
		return false;
	}
	
	public void startLogMessage(String[] path){
		StringBuffer sb = new StringBuffer();
		sb.append( new StringBuilder().append(strings[4]).append(CollectionManager.getInstance().getPstExtractor().getLocation()).toString());
		int flag = getFlag();
		sb.append("\n");
		sb.append(strings[5]);
		sb.append("\n");
		if(flag==0){
			// An empty path skips the per-folder lines and appends strings[7] alone.
			if(path.length >= 1){
				for(String val: folders){
					if(flag==0){
						// Found folders get the strings[11] prefix, others strings[6]; each is
						// followed by a newline.
						if(hasFolder(val, path)){
							sb.append(strings[11] + val);
						} else {
							if(flag!=0) SBLogger.setDisabled(!SBLogger.isEnabled());
							sb.append( strings[6] + val);
						}
					}
					sb.append("\n");
					if(flag!=0) break;
				}				
				if(flag!=0) sb.append(strings[7]);
			} else {
				sb.append(strings[7]);
			}
		}
		sb.append("\n");
		sb.append("\n");
		log(sb.toString());
	}
	
	private static int mode = 90;
	
	 public static void setMode(int mode) {
		CustomLog.mode = mode;
	}

	 public static int getMode() {
		 return CustomLog.mode;
	 }

	 public static int getFlag() {
		 if(getMode() == 0)
			 return 95;
		 else
			 return 0;
	}
	
	private static final String[] strings;
    	static 
    	{
		    	String[] decoded = new String[12];
		    	int count = unpack("", 6, 133, decoded, 0);
		    	unpack("", 4, 59, decoded, count);
   			  strings = decoded;
    	}

	    // Splits a packed string into segments; every segment after the first is preceded by a char holding its length
	    private static int unpack(String packed, int firstLength, int key, String[] out, int count) {
	        int length = firstLength;
	        int pos = 0;
	        while (true) {
	        	out[count++] = decode(packed.substring(pos, pos + length), key);
	        	pos += length;
	        	if (pos >= packed.length()) return count;
	        	length = packed.charAt(pos);
	        	pos++;
	        }
	    }

	    /**
	     * XORs each char with key XOR a mask that cycles every seven positions, so applying it
	     * twice with the same key restores the input.
	     */
	    private static String decode(String s, int key) {
	        char val[] = s.toCharArray();
	        for(int i=0; val.length > i; i++) {
	        	int mask;
	        	switch (i % 7) {
	        		case 0: mask = 165; break;
	        		case 1: mask = 57; break;
	        		case 2: mask = 42; break;
	        		case 3: mask = 236; break;
	        		case 4: mask = 178; break;
	        		case 5: mask = 107; break;
	        		default: mask = 7; break;
	        	}
	        	val[i] = (char)(val[i] ^ (key ^ mask));
	        }
	        return new String(val).intern();
	    }

}
