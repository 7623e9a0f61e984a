/*
 * Checks that an EasyX509TrustManager built on a given key store trusts a certificate chain only
 * when its certificate is in that store.
 */
package com.dalteria.scanner.http.sun;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.junit.Test;

public class EasyX509TrustManagerTest {

	@Test
	public void trustsOnlyChainsFromItsKeyStore() throws Exception {
		// two CA certificates of the JDK's own trust store
		X509Certificate[] authorities = new EasyX509TrustManager(null).getAcceptedIssuers();
		// Indexes 0 and 1 require the default trust store to list at least two issuers.
		X509Certificate trusted = authorities[0];
		X509Certificate other = authorities[1];

		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		// load(null, null) initialises an empty key store, which must happen before entries can be
		// set.
		keyStore.load(null, null);
		keyStore.setCertificateEntry("trusted", trusted);
		EasyX509TrustManager manager = new EasyX509TrustManager(keyStore);

		assertTrue(manager.isServerTrusted(new X509Certificate[] { trusted }));
		assertFalse(manager.isServerTrusted(new X509Certificate[] { other }));
		// The client check uses the same store and refuses the same certificate.
		assertFalse(manager.isClientTrusted(new X509Certificate[] { other }));
	}
}
