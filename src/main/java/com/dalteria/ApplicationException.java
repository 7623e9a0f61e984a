package com.dalteria;

/**
 * An error of the application that carries, beside its message, an
 * explanation that is shown to the user (for instance the cause's message).
 */
public class ApplicationException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String explanation;

	/**
	 * The message goes to the exception itself; the explanation is kept apart, as given, null
	 * included.
	 */
	public ApplicationException(String message, String explanation) {
		super(message);
		this.explanation = explanation;
	}

	public String getExplanation() {
		return explanation;
	}
}
