// Stand-in for com.sun.net.ssl.TrustManagerFactory, gone from JDK 17: hands on to javax.net.ssl.TrustManagerFactory
// and offers its X.509 trust managers as com.sun.net.ssl.X509TrustManager.
package com.sun.net.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

public class TrustManagerFactory {

	// the old interface names no key exchange: with this one the JDK checks the chain and the
	// certificate's (extended) key usage as for a key exchange that signs
	private static final String AUTH_TYPE = "UNKNOWN";

	private final javax.net.ssl.TrustManagerFactory factory;

	private TrustManagerFactory(javax.net.ssl.TrustManagerFactory factory) {
		this.factory = factory;
	}

	public static String getDefaultAlgorithm() {
		return javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm();
	}

	public static TrustManagerFactory getInstance(String algorithm) throws NoSuchAlgorithmException {
		return new TrustManagerFactory(javax.net.ssl.TrustManagerFactory.getInstance(algorithm));
	}

	public void init(KeyStore keyStore) throws KeyStoreException {
		factory.init(keyStore);
	}

	public TrustManager[] getTrustManagers() {
		javax.net.ssl.TrustManager[] managers = factory.getTrustManagers();
		int count = 0;
		TrustManager[] result = new TrustManager[managers.length];
		for (javax.net.ssl.TrustManager manager : managers) {
			if (manager instanceof javax.net.ssl.X509TrustManager) {
				result[count++] = new Adapter((javax.net.ssl.X509TrustManager) manager);
			}
		}
		return Arrays.copyOf(result, count);
	}

	private static final class Adapter implements X509TrustManager {

		private final javax.net.ssl.X509TrustManager manager;

		Adapter(javax.net.ssl.X509TrustManager manager) {
			this.manager = manager;
		}

		public boolean isClientTrusted(X509Certificate[] chain) {
			try {
				manager.checkClientTrusted(chain, AUTH_TYPE);
				return true;
			} catch (CertificateException | IllegalArgumentException e) {
				return false;
			}
		}

		public boolean isServerTrusted(X509Certificate[] chain) {
			try {
				manager.checkServerTrusted(chain, AUTH_TYPE);
				return true;
			} catch (CertificateException | IllegalArgumentException e) {
				return false;
			}
		}

		public X509Certificate[] getAcceptedIssuers() {
			return manager.getAcceptedIssuers();
		}
	}
}
