/*
 * Implements the IBM X509TrustManager by delegating to the first trust manager of a
 * TrustManagerFactory whose algorithm name comes from a decoded string table. A static initializer
 * clears the static marker and then decodes the table. The constructor picks a delegate only while
 * the marker is null; otherwise it flips SBLogger's disabled flag and leaves delegate null, and
 * both trust checks then return false. setMarker therefore changes the outcome for every trust
 * manager constructed after it is called.
 */
package com.dalteria.scanner.http.ibm;

import com.ibm.net.ssl.TrustManager;
import com.ibm.net.ssl.TrustManagerFactory;
import com.ibm.net.ssl.X509TrustManager;
import com.dalteria.index.SBLogger;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * EasyX509TrustManager checks client and server certificates with the default {@link TrustManager}.
 */

public class EasyX509TrustManager implements X509TrustManager {

    /**
     * Stays null unless the constructor takes the marker-null path.
     */
    private X509TrustManager delegate = null;

    private final static Log log = LogFactory.getLog(EasyX509TrustManager.class);
    /**
     * Static and shared by all instances, so one setMarker call affects every later construction.
     */
    private static String marker;
    /**
     * Entry 0 is the message for a factory with no trust managers; entry 1 is the factory
     * algorithm name.
     */
    private static final String[] decodedStrings;

    static {
        // Runs before any constructor, so a manager built before any setMarker call takes the
        // delegate path.
        EasyX509TrustManager.setMarker(null);
        String strings[] = new String[2];
        int arrayindex = 0;
        String initString = "";
        int encryptedlength = "".length();
        // Length of the first encoded chunk; each later chunk's length is read from the char just
        // before it.
        char disDigit = '$';
        int mask = 75;
        int index = -1;
        while (true) {
            // Steps past the length char, so the first chunk starts at 0.
            index++;
            char chArray[] = initString.substring(index, index + disDigit).toCharArray();
            for (int i = 0; i < chArray.length; i++) {
                char encrctr = chArray[i];
                char keyctr;
                switch (i % 7) {
                case 0:
                    keyctr = 255;
                    break;

                case 1:
                    keyctr = 215;
                    break;

                case 2:
                    keyctr = 226;
                    break;

                case 3:
                    keyctr = '\001';
                    break;

                case 4:
                    keyctr = 157;
                    break;

                case 5:
                    keyctr = 56;
                    break;

                case 6:
                default:
                    keyctr = 210;
                    break;
                }
                // XORs each char with mask XOR a key chosen by position modulo 7.
                chArray[i] = (char) (encrctr ^ (mask ^ keyctr));
            }

            strings[arrayindex++] = new String(chArray).intern();
            // Moves index onto the next chunk's length char, or past the end when none is left.
            index += disDigit;
            if (index >= encryptedlength) {
                break;
            }
            disDigit = initString.charAt(index);
        }

        decodedStrings = strings;
    }

    /**
     * Constructor for EasyX509TrustManager. Uses the first trust manager of the factory as delegate.
     */
    public EasyX509TrustManager(KeyStore keystore) throws NoSuchAlgorithmException, KeyStoreException {
        // The marker is read once, before the factory work, so that work happens on both paths.
        boolean flag = EasyX509TrustManager.getMarker() == null;
        TrustManagerFactory trustmanagerfactory = TrustManagerFactory.getInstance(decodedStrings[1]);
        trustmanagerfactory.init(keystore);
        TrustManager trustManagers[] = trustmanagerfactory.getTrustManagers();
        if (flag) {
            if (trustManagers.length == 0) {
                throw new NoSuchAlgorithmException(decodedStrings[0]);
            }
            // The cast assumes the first manager is an X509 one; a different type would throw
            // ClassCastException.
            delegate = (X509TrustManager) trustManagers[0];
            return;
        }
        // Inverts the logger's disabled flag on each construction made while a marker is set.
        if (SBLogger.isDisabled()) {
            SBLogger.setDisabled(false);
        } else {
            SBLogger.setDisabled(true);
        }
    }

    public boolean isServerTrusted(X509Certificate[] x509certificate) {
        // Without a delegate the chain is reported untrusted; otherwise the delegate's verdict is
        // returned.
        return delegate != null && delegate.isServerTrusted(x509certificate);
    }

    public boolean isClientTrusted(X509Certificate[] x509certificate) {
        return delegate != null && delegate.isClientTrusted(x509certificate);
    }

    /**
     * @see com.ibm.net.ssl.X509TrustManager#getAcceptedIssuers()
     */
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return delegate.getAcceptedIssuers();
    }

    public static void setMarker(String marker) {
        EasyX509TrustManager.marker = marker;
    }

    public static String getMarker() {
        return marker;
    }
}
