// Stand-in for com.ibm.net.ssl.SSLContext (IBM JDKs' old JSSE API, not in JDK 17): hands on to javax.net.ssl.SSLContext, with the
// old trust managers put before it as javax.net.ssl.X509TrustManager.
package com.ibm.net.ssl;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLSocketFactory;

public class SSLContext {

	private final javax.net.ssl.SSLContext context;

	private SSLContext(javax.net.ssl.SSLContext context) {
		this.context = context;
	}

	public static SSLContext getInstance(String protocol) throws NoSuchAlgorithmException {
		return new SSLContext(javax.net.ssl.SSLContext.getInstance(protocol));
	}

	public void init(KeyManager[] keyManagers, TrustManager[] trustManagers, SecureRandom random)
			throws KeyManagementException {
		javax.net.ssl.TrustManager[] managers = null;
		if (trustManagers != null) {
			managers = new javax.net.ssl.TrustManager[trustManagers.length];
			for (int i = 0; i < trustManagers.length; i++) {
				managers[i] = new Adapter((X509TrustManager) trustManagers[i]);
			}
		}
		context.init(keyManagers, managers, random);
	}

	public SSLSocketFactory getSocketFactory() {
		return context.getSocketFactory();
	}

	private static final class Adapter implements javax.net.ssl.X509TrustManager {

		private final X509TrustManager manager;

		Adapter(X509TrustManager manager) {
			this.manager = manager;
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			if (!manager.isClientTrusted(chain)) {
				throw new CertificateException("client certificate chain not trusted");
			}
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			if (!manager.isServerTrusted(chain)) {
				throw new CertificateException("server certificate chain not trusted");
			}
		}

		public X509Certificate[] getAcceptedIssuers() {
			return manager.getAcceptedIssuers();
		}
	}
}
