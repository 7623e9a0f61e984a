/*
 * Names and creates log files under a base directory and hands out CustomLog writers for them.
 * getLog passes the name to initLog, which appends the getDate text and a fixed suffix, creates
 * the empty file if needed, and returns the name for the new CustomLog. The static initializer
 * fills strings before LOG_BASE_PATH and logger, since both read from it.
 */
package com.dalteria.log;

import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CustomLogManager {
	public static final String LOG_BASE_PATH;
	private static SBLogger logger;
	
	public static String initLog(String name){

			// Calls that get the same date text build the same name, so later writers append to
			// the existing file.
			String fileName = name + getDate() + strings[2];
			//checking file already exists or not
			File logFile = new File(LOG_BASE_PATH + fileName);
			
			// While CustomLog mode is 0 the name is returned and no file is created.
			if(CustomLog.getMode() == 0 || logFile.exists()){
				return fileName;
			}
			try {
				// createNewFile makes no parent directories; on failure the error is logged and
				// the name is still returned.
				logFile.createNewFile();	
			} catch (IOException e) {
				logger.errorWithClassInfo("",e, false, CustomLogManager.class);
			}
			return fileName;
	}
	
	public static CustomLog getLog(String name){
		return new CustomLog(initLog(name));
	}
	
	public static String getDate(){
		return new SimpleDateFormat(strings[0]).format(new Date());
	}
	
	private static final String[] strings;
	   	static 
	    	{
			    	String[] decoded = new String[4];
			    	int count = unpack("", 10, 88, decoded, 0);
			    	unpack("", 4, 134, decoded, count);
   			  strings = decoded;
   			  // The path ends with a separator so CustomLog can append a bare file name.
   			  LOG_BASE_PATH = CollectionManager.getRealBasePath() + File.separator + strings[3] + File.separator;
   			  logger = LogManager.getLogger(strings[1]);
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

		    private static String decode(String s, int key) {
		        char val[] = s.toCharArray();
		        for(int i=0; val.length > i; i++) {
		        	int mask;
		        	switch (i % 7) {
		        		case 0: mask = 77; break;
		        		case 1: mask = 142; break;
		        		case 2: mask = 136; break;
		        		case 3: mask = 139; break;
		        		case 4: mask = 155; break;
		        		case 5: mask = 16; break;
		        		default: mask = 7; break;
		        	}
		        	val[i] = (char)(val[i] ^ (key ^ mask));
		        }
		        return new String(val).intern();
		    }
}
