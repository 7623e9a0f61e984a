// Stand-in for com.ibm.net.ssl.SSLContext (IBM JDKs' old JSSE API, not in JDK 17): hands on to the
// com.sun.net.ssl stand-in, which hands on to javax.net.ssl.SSLContext.
package com.ibm.net.ssl;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLSocketFactory;

public class SSLContext {

	private final com.sun.net.ssl.SSLContext context;

	private SSLContext(com.sun.net.ssl.SSLContext context) {
		this.context = context;
	}

	public static SSLContext getInstance(String protocol) throws NoSuchAlgorithmException {
		return new SSLContext(com.sun.net.ssl.SSLContext.getInstance(protocol));
	}

	public void init(KeyManager[] keyManagers, TrustManager[] trustManagers, SecureRandom random)
			throws KeyManagementException {
		context.init(keyManagers, trustManagers, random);
	}

	public SSLSocketFactory getSocketFactory() {
		return context.getSocketFactory();
	}
}
