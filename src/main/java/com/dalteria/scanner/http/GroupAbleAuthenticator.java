package com.dalteria.scanner.http;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;

/**
 * The credentials of one site (or proxy): an authenticator that can join the
 * group of the GroupAuthenticator, which hands it the requests for its host.
 */
public class GroupAbleAuthenticator extends Authenticator {

	private final String username;
	private final char[] password;
	private final URL url;

	public GroupAbleAuthenticator(String username, char[] password, URL url) {
		this.username = username;
		this.password = password;
		this.url = url;
	}

	/**
	 * @return the key of the site these credentials are for: host and port
	 */
	public String getKey() {
		return GroupAuthenticator.key(url);
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		// Each answer holds its own copy, so clearing it leaves the stored password intact.
		return new PasswordAuthentication(username, password.clone());
	}
}
