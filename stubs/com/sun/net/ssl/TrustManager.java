// Stand-in for com.sun.net.ssl.TrustManager, gone from JDK 17: the marker type of the old trust managers.
package com.sun.net.ssl;

public interface TrustManager {
}
