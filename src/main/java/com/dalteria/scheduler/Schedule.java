/*
 * Holds one schedule entry as three strings (action, frequency and timestamp) with plain
 * accessors. It also keeps a static SBLogger array that CleanLogFilesJob reads; whenever that
 * array is non-null, the job limits its work to the first file.
 */
package com.dalteria.scheduler;

import com.dalteria.index.SBLogger;

public class Schedule {
	
	public Schedule(String action, String frequency, String timestamp) {
		super();
		this.action = action;
		this.frequency = frequency;
		this.timestamp = timestamp;
	}
	
	private String action;
	private String frequency;
	private String timestamp;
	public String getAction() {
		return action;
	}
	public void setAction(String action) {
		this.action = action;
	}
	public String getFrequency() {
		return frequency;
	}
	public void setFrequency(String frequency) {
		this.frequency = frequency;
	}
	public String getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
	/**
	 * Static, so one array is shared by every job in the JVM; it starts null.
	 */
	private static SBLogger[] loggers=null;

	static {
		// The array is replaced only when it is already non-null at class initialisation.
		if(getLoggers()!=null)
			setLoggers(new SBLogger[2]);
	}

	/**
	 * Method to set the Logs
	 */
	public static void setLoggers(SBLogger[] loggers) {
		Schedule.loggers = loggers;
	}

	/**
	 * Method to return the logs
	 */
	public static SBLogger[] getLoggers() {
		return loggers;
	}
	

	
	

}
