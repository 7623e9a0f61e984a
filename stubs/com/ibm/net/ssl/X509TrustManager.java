// Stand-in for com.ibm.net.ssl.X509TrustManager (IBM JDKs' old JSSE API, not in JDK 17): the old X.509 trust
// manager, which answers whether a certificate chain is trusted; the same as the com.sun.net.ssl one.
package com.ibm.net.ssl;

public interface X509TrustManager extends TrustManager, com.sun.net.ssl.X509TrustManager {
}
