// Stand-in for com.sun.net.ssl.X509TrustManager, gone from JDK 17: the old X.509 trust manager, which answers
// whether a certificate chain is trusted.
package com.sun.net.ssl;

import java.security.cert.X509Certificate;

public interface X509TrustManager extends TrustManager {

	boolean isClientTrusted(X509Certificate[] chain);

	boolean isServerTrusted(X509Certificate[] chain);

	X509Certificate[] getAcceptedIssuers();
}
