/*
 * Non-instantiable holder with no members beyond its private constructor.
 */
package com.dalteria.search;

public final class ProcessingUtils {
	
	private ProcessingUtils() {
		super();
	}

}
