// Stand-in for com.ibm.net.ssl.TrustManager (IBM JDKs' old JSSE API, not in JDK 17): the marker type of the
// old trust managers, the same as the com.sun.net.ssl one.
package com.ibm.net.ssl;

public interface TrustManager extends com.sun.net.ssl.TrustManager {
}
