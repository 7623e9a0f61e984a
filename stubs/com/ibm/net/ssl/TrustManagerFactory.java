// Stand-in for com.ibm.net.ssl.TrustManagerFactory (IBM JDKs' old JSSE API, not in JDK 17): hands on to the
// com.sun.net.ssl stand-in and offers its X.509 trust managers as com.ibm.net.ssl.X509TrustManager.
package com.ibm.net.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

public class TrustManagerFactory {

	private final com.sun.net.ssl.TrustManagerFactory factory;

	private TrustManagerFactory(com.sun.net.ssl.TrustManagerFactory factory) {
		this.factory = factory;
	}

	public static String getDefaultAlgorithm() {
		return com.sun.net.ssl.TrustManagerFactory.getDefaultAlgorithm();
	}

	public static TrustManagerFactory getInstance(String algorithm) throws NoSuchAlgorithmException {
		return new TrustManagerFactory(com.sun.net.ssl.TrustManagerFactory.getInstance(algorithm));
	}

	public void init(KeyStore keyStore) throws KeyStoreException {
		factory.init(keyStore);
	}

	public TrustManager[] getTrustManagers() {
		com.sun.net.ssl.TrustManager[] managers = factory.getTrustManagers();
		TrustManager[] result = new TrustManager[managers.length];
		for (int i = 0; i < managers.length; i++) {
			result[i] = new Adapter((com.sun.net.ssl.X509TrustManager) managers[i]);
		}
		return result;
	}

	private static final class Adapter implements X509TrustManager {

		private final com.sun.net.ssl.X509TrustManager manager;

		Adapter(com.sun.net.ssl.X509TrustManager manager) {
			this.manager = manager;
		}

		public boolean isClientTrusted(X509Certificate[] chain) {
			return manager.isClientTrusted(chain);
		}

		public boolean isServerTrusted(X509Certificate[] chain) {
			return manager.isServerTrusted(chain);
		}

		public X509Certificate[] getAcceptedIssuers() {
			return manager.getAcceptedIssuers();
		}
	}
}
