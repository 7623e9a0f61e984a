package com.dalteria.index.percolate;

/**
 * The e-mail alerts: the index that holds the saved alert queries, and the
 * flags that the alert classes read (null switches them to their reduced paths).
 */
public class Percolator {

	public static final String PERCOLATOR_INDEX = "percolator";

	/**
	 * Starts as an empty array, not null; only setFlags(null) switches the alert classes to their
	 * reduced paths.
	 */
	private static String[] flags = new String[0];

	public static String[] getFlags() {
		return flags;
	}

	public static void setFlags(String[] flags) {
		Percolator.flags = flags;
	}
}
