/*
 * Builds a log4j configuration and applies it. intialize records the read-only mode, may create
 * the log directory while the state is 0, and passes the result of getProperties to
 * PropertyConfigurator. getProperties starts from the file named by propFile on the first pass
 * only. It then overwrites a fixed set of entries whose keys and values come from the strings
 * table, choosing values by the shared state counter and the readonly flag. The counter starts at
 * 0 and advances after each getProperties call made while SBLogger reports logging enabled.
 */
package com.dalteria.index;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class LogManager {
	
	
	/**
	 * Must be set before intialize is called with ro false, because it is passed to new File
	 * there; getProperties also joins it with File.separator to form values.
	 */
	public static String logDirectory;
	/**
	 * Must be non-null before getProperties runs, since it goes straight into new File.
	 */
	public static String propFile;
	/**
	 * Prefix added to several values in getProperties; the static block starts it as the empty
	 * string.
	 */
	public static String level;
    /**
     * Set by intialize and copied to SBLogger.disabled; in getProperties it selects the
     * strings[14] values for the switchable entries.
     */
    public static boolean readonly;
    private static SBLogger logger;
    /**
     * Pass counter: 0 until getProperties finishes with logging enabled, then incremented once per
     * such call.
     */
    private static int  state;
    /**
     * Table of 99 entries filled by the static block; getProperties indexes it directly, so every
     * index used there must stay below 99.
     */
    private static final String[] strings;
    
    // Decodes the string table: two encoded blocks of length-prefixed chunks,
    // each character xored with the block key and a 7-step mask.
    static
    {
    	// Both blocks together may yield at most 99 chunks; one more would make decoded[count++]
    	// throw ArrayIndexOutOfBoundsException.
    	String[] decoded = new String[99];
    	int count = 0;
    	setState(0);
    	String data = "";
    	int dataLength = ""
    			.length();
    	// Only the first chunk length is fixed here; each later length is read from the character
    	// just after the previous chunk.
    	char chunkLength = '\u0019';
    	int pos = -1;
    	int key = 205;
    	boolean secondBlock = false;
    	
    	while(true)
    	{
    		pos++;
    		char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
    		
    		for(int k = 0; k < chars.length; k++)
    		{
    			int mask;
    			switch(k % 7)
    			{
    				case 0:
    					mask = 181;
    					break;
    				case 1:
    					mask = 249;
    					break;
    				case 2:
    					mask = 200;
    					break;
    				case 3:
    					mask = 217;
    					break;
    				case 4:
    					mask = 76;
    					break;
    				case 5:
    					mask = 171;
    					break;
    				default:
    					mask = 220;
    					break;
    			}
    			// Key and mask are both below 256, so only the low byte of each char changes, and
    			// applying the same xor again restores it.
    			chars[k] = (char) (chars[k] ^ (key ^ mask));
    		}
    		
    		decoded[count++] = new String(chars).intern();
    		
    		if((pos += chunkLength) < dataLength)
    		{
    			chunkLength = data.charAt(pos);
    			continue;
    		}
    		
    		// When the first block runs out, the loop switches to the second block with its own
    		// key and first length; when the second runs out, it stops.
    		if(secondBlock)
    		{
    			break;
    		}
    		
    		data = "";
    		dataLength = ""
    				.length();
    		chunkLength = '\u001f';
    		pos = -1;
    		key = 159;
    		secondBlock = true;
    	}
    	
    	strings = decoded;
    	level = "";
    	readonly = false;
    	// Created last because the logger name comes from the table decoded above.
    	logger = getLogger(strings[20]);
    }
    
    
    /**
     * getDefaultFlag is read before getProperties can advance the state, so the directory is only
     * created during the first pass. In read-only mode neither the directory nor log4j is touched.
     * The result of mkdir is ignored, and it creates only the last path element.
     */
    public static void intialize(boolean ro)
    {
    	
    	readonly = ro;
    	
    	int dFlag = getDefaultFlag();
    	
    	SBLogger.disabled = readonly;
    	
    	if(!readonly)
        {
    		File logDir = new File(logDirectory);
    		
    		boolean exists = logDir.exists();
    		
    		if(dFlag != 0)
    		{
    			if(!exists)
    			{
    				logDir.mkdir();
    			}
    		}
    		
        	// getProperties may advance the state here, so a second intialize call will not try to
        	// create the directory.
        	PropertyConfigurator.configure(LogManager.getProperties());
        }
    }
    
    
    public static void shutdown()
    {
    	Logger.getRootLogger().getLoggerRepository().shutdown();
    	
    }
    
    /**
     * Each call returns a new SBLogger; nothing is cached.
     */
    public static SBLogger getLogger(String name)
    {
    	return new SBLogger(name);
       
    }

    
    /**
     * Example: state 0, readonly false, no file. found stays 0, so properties is replaced and
     * fromFile becomes 0; found is then 0 again, so strings[77] gets strings[76] and strings[25]
     * gets level plus strings[36]. With readonly true, found becomes 1 and strings[14] is set
     * instead.
     */
    public static Properties getProperties()
    {
		int fromFile = 1;
		
		int currentState = getState();
		
		Properties properties = new Properties();
		
		File file = new File(propFile);
		
		// found is reused in turn: first file presence, then the loaded entry count, then the
		// readonly flag.
		int found = file.exists() ? 1 : 0;
		
		if(currentState == 0)
		{
			if(found != 0)
			{
				try (FileInputStream in = new FileInputStream(file)) {
					properties.load(in);
				} catch (FileNotFoundException e) {
					// A failed load is only logged; the method goes on with whatever properties
					// holds.
					logger.errorWithClassInfo("", e, false, LogManager.class);
				} catch (IOException e) {
					logger.errorWithClassInfo("", e, false, LogManager.class);
				}
			}
			
			found = properties.size();
		}
		
		if(currentState == 0)
		{
			// nothing loaded from the file: start from an empty configuration
			if(found == 0)
			{
				properties = new Properties();
				
				fromFile = 0;
			}
			
			properties.setProperty(strings[60], level + strings[29]);
			properties.setProperty(strings[88], strings[76]);
			properties.setProperty(strings[81], logDirectory + File.separator + strings[13]);
			properties.setProperty(strings[5], strings[30]);
			properties.setProperty(strings[34], strings[1]);
			properties.setProperty(strings[98], strings[84]);
			properties.setProperty(strings[58], level + strings[87]);
			properties.setProperty(strings[75], strings[59]);
			
			// From here on in state 0, found carries the readonly flag, which drives the next two
			// blocks.
			found = readonly ? 1 : 0;
		}
		
		if(found != 0)
		{
			properties.setProperty(strings[77], strings[14]);
		}
		
		// In later states found still reflects only whether the file exists, but this block runs
		// anyway and overrides strings[77].
		if(found == 0 || currentState != 0)
		{
			properties.setProperty(strings[77], strings[76]);
			properties.setProperty(strings[23], logDirectory + File.separator + strings[61]);
			properties.setProperty(strings[56], strings[30]);
		}
		
		properties.setProperty(strings[9], strings[1]);
		properties.setProperty(strings[94], strings[84]);
		
		if(currentState == 0)
		{
			// fromFile is 1 only when the file produced at least one entry; otherwise the fallback
			// configuration was used.
			if(fromFile != 0)
			{
				properties.setProperty(strings[25], level + strings[78]);
			}
			else
			{
				properties.setProperty(strings[25], level + strings[36]);
			}
		}
		
		properties.setProperty(strings[26], strings[59]);
		
		// This pattern repeats for each group below. State 0 and read-only sets strings[14]. State
		// 0 and writable sets strings[76] and a file under logDirectory. Any case other than state
		// 0 with read-only also sets a strings[30] entry.
		if(currentState == 0 && readonly)
		{
			properties.setProperty(strings[86], strings[14]);
		}
		else
		{
			if(currentState == 0)
			{
				properties.setProperty(strings[86], strings[76]);
				properties.setProperty(strings[96], logDirectory + File.separator + strings[82]);
			}
			properties.setProperty(strings[91], strings[30]);
		}
		
		properties.setProperty(strings[10], strings[1]);
		properties.setProperty(strings[16], strings[84]);
		properties.setProperty(strings[92], level + strings[70]);
		properties.setProperty(strings[33], strings[59]);
		
		if(currentState == 0 && readonly)
		{
			properties.setProperty(strings[57], strings[14]);
		}
		else
		{
			if(currentState == 0)
			{
				properties.setProperty(strings[57], strings[76]);
				properties.setProperty(strings[0], logDirectory + File.separator + strings[73]);
			}
			properties.setProperty(strings[45], strings[30]);
		}
		
		properties.setProperty(strings[17], strings[67]);
		properties.setProperty(strings[53], strings[42]);
		properties.setProperty(strings[62], level + strings[69]);
		properties.setProperty(strings[35], strings[59]);
		
		if(currentState == 0 && readonly)
		{
			properties.setProperty(strings[85], strings[14]);
		}
		else
		{
			if(currentState == 0)
			{
				properties.setProperty(strings[85], strings[76]);
				properties.setProperty(strings[39], logDirectory + File.separator + strings[54]);
			}
			properties.setProperty(strings[11], strings[30]);
		}
		
		properties.setProperty(strings[22], strings[1]);
		properties.setProperty(strings[6], strings[84]);
		properties.setProperty(strings[8], level + strings[18]);
		properties.setProperty(strings[90], strings[59]);
		
		if(currentState == 0 && readonly)
		{
			properties.setProperty(strings[12], strings[14]);
		}
		else
		{
			if(currentState == 0)
			{
				properties.setProperty(strings[12], strings[76]);
				properties.setProperty(strings[2], logDirectory + File.separator + strings[83]);
			}
			properties.setProperty(strings[97], strings[30]);
		}
		
		properties.setProperty(strings[49], strings[1]);
		properties.setProperty(strings[72], strings[84]);
		properties.setProperty(strings[93], level + strings[46]);
		properties.setProperty(strings[74], strings[59]);
		
		if(currentState == 0 && readonly)
		{
			properties.setProperty(strings[41], strings[14]);
		}
		else
		{
			if(currentState == 0)
			{
				properties.setProperty(strings[41], strings[76]);
				properties.setProperty(strings[95], logDirectory + File.separator + strings[63]);
			}
			properties.setProperty(strings[40], strings[30]);
		}
		
		properties.setProperty(strings[37], strings[1]);
		properties.setProperty(strings[50], strings[84]);
		properties.setProperty(strings[71], level + strings[44]);
		properties.setProperty(strings[31], strings[59]);
		
		if(currentState == 0 && readonly)
		{
			properties.setProperty(strings[43], strings[14]);
		}
		else
		{
			if(currentState == 0)
			{
				properties.setProperty(strings[43], strings[76]);
				properties.setProperty(strings[3], logDirectory + File.separator + strings[19]);
			}
			properties.setProperty(strings[28], strings[30]);
		}
		
		properties.setProperty(strings[51], strings[1]);
		properties.setProperty(strings[55], strings[84]);
		properties.setProperty(strings[52], level + strings[15]);
		properties.setProperty(strings[21], strings[59]);
		
		if(currentState == 0 && readonly)
		{
			properties.setProperty(strings[65], strings[14]);
		}
		else
		{
			if(currentState == 0)
			{
				properties.setProperty(strings[65], strings[76]);
				properties.setProperty(strings[89], logDirectory + File.separator + strings[68]);
			}
			properties.setProperty(strings[38], strings[30]);
		}
		
		properties.setProperty(strings[64], strings[1]);
		properties.setProperty(strings[79], strings[84]);
		properties.setProperty(strings[7], level + strings[47]);
		properties.setProperty(strings[27], strings[59]);
		
		if(currentState == 0 && readonly)
		{
			properties.setProperty(strings[48], strings[14]);
		}
		else
		{
			if(currentState == 0)
			{
				properties.setProperty(strings[48], strings[76]);
				properties.setProperty(strings[66], logDirectory + File.separator + strings[32]);
			}
			properties.setProperty(strings[24], strings[30]);
		}
		
		properties.setProperty(strings[80], strings[1]);
		properties.setProperty(strings[4], strings[84]);
		
		// If logging is disabled the state never advances, so every call rebuilds the state-0
		// configuration and rereads the file.
		if(!SBLogger.isLogDisabled())
		{
			currentState++;
			setState(currentState);
		}
          
		return properties;       	

    }
    
    /**
     * No checks; any value is stored, and callers only test it against 0.
     */
    public static void setState(int val){
    	state = val;
    }
    
    public static int getState(){
    	return state;
    }
    
    /**
     * Gives a non-zero result only in state 0; intialize uses it purely as a zero or non-zero
     * test.
     */
    public static int getDefaultFlag(){
    	
    	if(LogManager.getState() == 0)
		{
    		return 35;
		}else{
			return 0;
		}
    	
    	
    }
    
    
}
