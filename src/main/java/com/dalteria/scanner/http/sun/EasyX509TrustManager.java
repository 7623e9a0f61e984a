/*
 * Wraps the first trust manager produced by the platform's default TrustManagerFactory and
 * forwards trust decisions to it. The static loggers array can be set through setLoggers and is
 * null after class initialization. It decides what the constructor does: only while it is null is
 * a delegate taken; otherwise the delegate stays null and the SBLogger disabled flag is flipped
 * instead. When there is no delegate, both trust checks return false.
 */
package com.dalteria.scanner.http.sun;

import com.dalteria.index.SBLogger;
import com.sun.net.ssl.TrustManager;
import com.sun.net.ssl.TrustManagerFactory;
import com.sun.net.ssl.X509TrustManager;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Trust manager that checks client and server certificates and accepted
 * issuers with the default trust manager.
 */
@SuppressWarnings("deprecation")
public class EasyX509TrustManager implements X509TrustManager {

	private static final Log log = LogFactory.getLog(EasyX509TrustManager.class);
	/**
	 * Stays null when loggers was non-null at construction, which is why the trust checks test it
	 * first.
	 */
	private X509TrustManager delegate = null;

	private static final String noTrustManagerMessage = "".intern();

	public EasyX509TrustManager(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException {
		// A null keyStore, as EasySSLProtocolSocketFactory passes, makes the factory fall back to
		// the platform's default trust store.
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// Read once, so the same value decides both the delegate branch and the flag toggle below.
		SBLogger[] loggers = EasyX509TrustManager.getLoggers();

		try {
			factory.init(keyStore);
			TrustManager[] trustManagers = factory.getTrustManagers();
			if (loggers == null) {
				if (trustManagers.length == 0) {
					throw new NoSuchAlgorithmException(noTrustManagerMessage);
				}

				// Only the first manager is used, and the cast requires it to be an
				// X509TrustManager.
				delegate = (X509TrustManager) trustManagers[0];
			}
		} catch (NoSuchAlgorithmException ex) {
			throw ex;
		}

		if (loggers != null) {
			// Toggles rather than sets the flag, so two constructions made while loggers is set
			// bring it back to its starting value.
			SBLogger.setDisabled(!SBLogger.isDisabled());
		}
	}

	public boolean isClientTrusted(X509Certificate[] chain) {
		// Client certificates are checked by the default trust manager
		return this.delegate != null && this.delegate.isClientTrusted(chain);
	}

	public boolean isServerTrusted(X509Certificate[] chain) {
		// Server certificates are checked by the default trust manager
		return this.delegate != null && this.delegate.isServerTrusted(chain);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return this.delegate.getAcceptedIssuers();
	}

	public static void setLoggers(SBLogger[] loggers) {
		EasyX509TrustManager.loggers = loggers;
	}

	public static SBLogger[] getLoggers() {
		return loggers;
	}

	private static SBLogger[] loggers = null;

	static {
		EasyX509TrustManager.setLoggers(null);
	}
}
