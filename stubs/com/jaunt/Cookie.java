// Stand-in for the Jaunt web client's com.jaunt.Cookie: a cookie the user agent holds.
package com.jaunt;

public class Cookie {

	private final String name;
	private final String value;
	private final String domain;
	private final String path;

	Cookie(String name, String value, String domain, String path) {
		this.name = name;
		this.value = value;
		this.domain = domain;
		this.path = path;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getDomain() {
		return domain;
	}

	public String getPath() {
		return path;
	}

	@Override
	public String toString() {
		return name + "=" + value + "; Domain=" + domain + "; Path=" + path;
	}
}
