package com.dalteria.reportlist;

import com.dalteria.index.SBLogger;
import com.dalteria.report.ReportTerm;

/**
 * The Class ReportSortedTerm implements support class for analytic result list.
 */
public class ReportSortedTerm extends ReportTerm{

	
	private static final long serialVersionUID = 1L;
	private int number;

	static {
		if (getLoggers() == null) {
			setLoggers(new SBLogger[2]);
		}
	}
	
	public ReportSortedTerm(String term, int count, int number) {
		super(term, count);
		setNumber(number);
	}

	/**
	 * Set number value
	 * @param number the number value
	 */
	public void setNumber(int number) {
		this.number = number;
	}

	/**
	 * Get number value
	 * @return The number value
	 */
	public int getNumber() {
		return number;
	}
	
	public static void setLoggers(SBLogger[] loggers) {
		ReportSortedTerm.loggers = loggers;
	}

	public static SBLogger[] getLoggers() {
		return loggers;
	}
	
	// Marker array; the report sorting checks it for null
	private static SBLogger[] loggers;	
}
