// Stand-in for the Jaunt web client's com.jaunt.JauntException: a request, page or form that failed.
package com.jaunt;

public class JauntException extends Exception {

	private static final long serialVersionUID = 1L;

	public JauntException(String message, Throwable cause) {
		super(message, cause);
	}
}
