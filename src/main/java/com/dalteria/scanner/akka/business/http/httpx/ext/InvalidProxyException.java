/*
 * Checked exception that keeps its own message field, which getMessage returns instead of
 * Throwable's message. A static block builds defaultMessage by XORing a literal with a 7-entry
 * mask cycle and key 8. The static string array is shared by all instances and can be replaced
 * through setStrings, as HTTPConnectionManager does.
 */
package com.dalteria.scanner.akka.business.http.httpx.ext;

@SuppressWarnings("serial")
public class InvalidProxyException extends Exception {
	private static final long serialVersionUID = 1L;
	String message;
	private static final String defaultMessage;
	private static String[] strings;

	public InvalidProxyException() {
		message = defaultMessage;
	}

	/**
	 * msg replaces the default, and a null msg makes getMessage return null.
	 */
	public InvalidProxyException(String msg) {
		message = defaultMessage;
		message = msg;
	}

	@Override
	public String getMessage() {
		return message;
	}

	public static void setStrings(String[] strings) {
		InvalidProxyException.strings = strings;
	}

	public static String[] getStrings() {
		return strings;
	}

	static {
		// Starts with a one-slot array.
		setStrings(new String[1]);
		String s = "";
		char[] out = s.toCharArray();
		int key = 8;
		for (int index = 0; index < out.length; index++) {
			char mask;
			switch (index % 7) {
			case 0:
				mask = 'H';
				break;

			case 1:
				mask = 'q';
				break;

			case 2:
				mask = 'C';
				break;

			case 3:
				mask = '\320';
				break;

			case 4:
				mask = '1';
				break;

			case 5:
				mask = ' ';
				break;

			default:
				mask = '-';
				break;
			}
			out[index] = (char) (out[index] ^ mask ^ key);
		}

		defaultMessage = (new String(out)).intern();
	}
}
