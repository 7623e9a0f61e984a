// Stand-in for com.sun.org.apache.regexp.internal.RE, the JDK's internal copy of Jakarta Regexp, gone
// from JDK 17: hands on to jakarta-regexp's org.apache.regexp.RE.
package com.sun.org.apache.regexp.internal;

public class RE extends org.apache.regexp.RE {

	private static final long serialVersionUID = 1L;

	public RE(String pattern) {
		super(pattern);
	}
}
