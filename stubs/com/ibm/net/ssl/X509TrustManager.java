// Stand-in for com.ibm.net.ssl.X509TrustManager (IBM JDKs' old JSSE API, not in JDK 17): the old X.509 trust manager, which answers
// whether a certificate chain is trusted.
package com.ibm.net.ssl;

import java.security.cert.X509Certificate;

public interface X509TrustManager extends TrustManager {

	boolean isClientTrusted(X509Certificate[] chain);

	boolean isServerTrusted(X509Certificate[] chain);

	X509Certificate[] getAcceptedIssuers();
}
