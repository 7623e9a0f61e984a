// Stand-in for the Jaunt web client's com.jaunt.util.ProxyAuthenticator: answers proxy log-in requests
// with the given credentials and hands other requests to the authenticator that was set before.
package com.jaunt.util;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public class ProxyAuthenticator extends Authenticator {

	private final PasswordAuthentication credentials;
	private final Authenticator previous;

	private ProxyAuthenticator(String username, String password, Authenticator previous) {
		this.credentials = new PasswordAuthentication(username, password.toCharArray());
		this.previous = previous;
	}

	public static synchronized void setCredentials(String username, String password) {
		Authenticator previous = Authenticator.getDefault();
		if (previous instanceof ProxyAuthenticator) {
			previous = ((ProxyAuthenticator) previous).previous;
		}
		Authenticator.setDefault(new ProxyAuthenticator(username, password, previous));
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		if (getRequestorType() == RequestorType.PROXY) {
			return credentials;
		}
		if (previous == null) {
			return null;
		}
		return previous.requestPasswordAuthenticationInstance(getRequestingHost(), getRequestingSite(),
				getRequestingPort(), getRequestingProtocol(), getRequestingPrompt(), getRequestingScheme(),
				getRequestingURL(), getRequestorType());
	}
}
