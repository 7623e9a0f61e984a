package com.dalteria.index;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class SBLogger {
	
	static boolean disabled = false;
	static String	callerFqcn = SBLogger.class.getName();
	
	private Logger logger;
	private static boolean globalDisabled = false;
	private static boolean flag = false;
	private static final String[] strings;
	
	// Decodes the string table used by this class.
	static {
		String[] decoded = new String[4];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char partLength = '\u0003';
		setDisabled(false);
		int pos = -1;
		int key = 14;
		boolean secondPart = false;
		while (true) {
			pos++;
			char[] chars = data.substring(pos, pos + partLength).toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int mask;
				switch (j % 7) {
				case 0:
					mask = 72;
					break;
				case 1:
					mask = 247;
					break;
				case 2:
					mask = 81;
					break;
				case 3:
					mask = 85;
					break;
				case 4:
					mask = 37;
					break;
				case 5:
					mask = 191;
					break;
				default:
					mask = 114;
					break;
				}
				chars[j] = (char) (chars[j] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			if ((pos += partLength) < dataLength) {
				partLength = data.charAt(pos);
				continue;
			}
			if (secondPart) {
				break;
			}
			secondPart = true;
			data = "";
			dataLength = "".length();
			partLength = '\u0006';
			pos = -1;
			key = 18;
		}
		strings = decoded;
	}
	
	public SBLogger(String tag){
		if(!disabled){
			logger = Logger.getLogger(tag);
		}
	}
	
	public boolean isDebugEnabled() {
		if(disabled) return false;
		
        return this.logger.isDebugEnabled();
    }
	
	public void debug(Object message) {
		if(!disabled){
			logger.log(callerFqcn, Level.DEBUG, message, null);
		}
	}
	
	public void debug(Object message, Throwable t) {
		if(!disabled){
			logger.log(callerFqcn, Level.DEBUG, message, t);
		}
	}
	
	public void info(Object message){
		if(!disabled){
			logger.log(callerFqcn, Level.INFO, message, null);
		}
	}
	
	public void info(Object message, Throwable t) {
		if(!disabled){
			logger.log(callerFqcn, Level.INFO, message, t);
		}
	}
	
	public void error(Object message){
		if(!disabled){
			logger.log(callerFqcn, Level.ERROR, message, null);
		}
	}
	
	public void error(Object message, Throwable t) {
		if(!disabled){
			logger.log(callerFqcn, Level.ERROR, message, t);
		}
	}
	
	public void errorWithClassInfo(Object message, Throwable t, boolean forceNonStackLog, Object objClass){
		String methodName = strings[1];
		if(t.getStackTrace().length>0){
			methodName = t.getStackTrace()[0].getMethodName();
		}
		String strMessage = message+strings[0]+t.getClass().getName()+strings[3]+((Class)objClass).getName()+""+methodName+strings[2]+t.getMessage()+"";
		if(forceNonStackLog){
			this.error(strMessage);
		} else {
			this.error(strMessage, t);
		}
	}
	
	public static void setDisabled(boolean isDisabled){
		globalDisabled = isDisabled;
	}
	
	public static boolean isDisabled(){
		return globalDisabled;
	}
	
	public static boolean isEnabled(){
		if(!isDisabled())return true;
		return false;
	}
	
	public static void setEnabled(boolean enabled){
		setDisabled(!enabled);
	}
	
	/**
	 * @return true when logging is switched off (read-only mode, set by LogManager.intialize)
	 */
	public static boolean isLogDisabled(){
		return disabled;
	}
	
	public static void setFlag(boolean value){
		flag = value;
	}
	
	public static boolean getFlag(){
		return flag;
	}
	
	public static boolean isFlagSet(){
		return flag;
	}
	
	public static boolean isFlagged(){
		return flag;
	}
	
}
