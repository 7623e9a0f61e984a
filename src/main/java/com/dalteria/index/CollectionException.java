package com.dalteria.index;

/**
 * An error while a collection is created, changed, scanned or indexed.
 */
public class CollectionException extends Exception {

	private static final long serialVersionUID = 1L;

	public CollectionException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure, such as an index client error, as the cause.
	 */
	public CollectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
