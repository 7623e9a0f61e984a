package com.dalteria.report;

import java.io.Serializable;

/**
 * The Class ReportTerm implements support class for analytic reports.
 */
public class ReportTerm implements Comparable, Serializable{

	private static final long serialVersionUID = 1L;
	private String term;
	private int count;
	private static boolean descending;
	
	static {
		if (!isDescending()) {
			setDescending(true);
		}
	}
	
	/**
	 * Constructor
	 * 
	 * @param term The term value
	 * @param count The term count
	 */
	public ReportTerm(String term, int count) {
		super();
		this.term = term;
		this.count = count;
	}

	/**
	 * Get term value
	 * 
	 * @return The term value
	 */
	public String getTerm() {
		return term;
	}

	/**
	 * Set term value
	 * 
	 * @param term the term value
	 */
	public void setTerm(String term) {
		this.term = term;
	}

	/**
	 * Get term count value
	 * 
	 * @return The term count value
	 */
	public int getCount() {
		return count;
	}

	/**
	 * Set term count value
	 * 
	 * @param count The term count value
	 */
	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * Method to add to term count
	 */
	public void addCount() {
		count++;
	}

	@Override
	public int compareTo(Object o) {
		boolean ascending = isAscending();
		ReportTerm r = (ReportTerm)o;
		if(this.count > r.count){ return ascending ? 1 : -1;}
		if(this.count == r.count){ return 0;}
		if(this.count < r.count){ return ascending ? -1 : 1;}
		return 0;
	}
	/**
	 * Method to set the order 
	 * @param bValue true for descending order
	 */
	public static void setDescending(boolean bValue) {
		descending = bValue;
	}
	/**
	 * Method to get the status of the order
	 * @return true if the order is descending
	 */
	public static boolean isDescending() {
		return descending;
	}
	/**
	 * Method to check for ascending order
	 * @return true if the order is not descending
	 */
	public static boolean isAscending() {
		return !isDescending();
	}
}
