/*
 * Supplies SSL sockets to Commons HttpClient through an IBM SSLContext whose only trust manager is
 * an EasyX509TrustManager. A static initializer decodes the protocol name into sslProtocol and
 * creates the log. Each createSocket overload builds a fresh SSLSocketFactory through
 * createSslSocketFactory and hands its arguments straight to it. Instances hold no state, so
 * equals and hashCode treat all of them as the same factory.
 */
package com.dalteria.scanner.http.ibm;

import com.ibm.net.ssl.SSLContext;
import com.ibm.net.ssl.TrustManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EasySSLProtocolSocketFactory implements SecureProtocolSocketFactory {

	/** Log object */
    private static final Log log;
    private static final String sslProtocol;

    static {
        // Decodes the protocol name in place: each char is XORed with mask XOR a key picked by its
        // position modulo 7, so the key pattern repeats every seven chars.
        char digitsizechars[] = "".toCharArray();
        int mask = 14;
        for (int arrayIterator = 0; arrayIterator < digitsizechars.length; arrayIterator++) {
            char disDigit = digitsizechars[arrayIterator];
            char keyLetter;
            switch (arrayIterator % 7) {
            case 0:
                keyLetter = '!';
                break;

            case 1:
                keyLetter = 198;
                break;

            case 2:
                keyLetter = 217;
                break;

            case 3:
                keyLetter = 'G';
                break;

            case 4:
                keyLetter = 'x';
                break;

            case 5:
                keyLetter = 147;
                break;

            case 6:
            default:
                keyLetter = 255;
                break;
            }
            digitsizechars[arrayIterator] = (char) (disDigit ^ (mask ^ keyLetter));
        }
        // Interned so the decoded name is shared with equal string constants.
        sslProtocol = (new String(digitsizechars)).intern();
        log = LogFactory.getLog(EasySSLProtocolSocketFactory.class);
    }

    /**
     * Builds a new context on every call, with nothing cached between sockets. Any failure, such
     * as an unsupported protocol name, is logged with its stack trace and rethrown unchecked,
     * carrying the original exception's toString as the message.
     */
    private static SSLSocketFactory createSslSocketFactory() {
        SSLContext sslcontext;
        try {
            sslcontext = SSLContext.getInstance(sslProtocol);
            // The null keystore is handed on to the trust manager factory's init.
            EasyX509TrustManager easyx509trustmanager = new EasyX509TrustManager(null);
            // Null key managers and a null random source leave both to the provider's defaults.
            sslcontext.init(null, new TrustManager[] { easyx509trustmanager
            }, null);
        } catch (Exception exception) {
            log.error(exception.getMessage(), exception);
            throw new RuntimeException(exception.toString());
        }
        return sslcontext.getSocketFactory();
    }

    /**
     * @see SecureProtocolSocketFactory#createSocket(java.lang.String,int,java.net.InetAddress,int)
     */
    public Socket createSocket(String host, int port, InetAddress clientHost, int clientPort) throws IOException, UnknownHostException {
        return createSslSocketFactory().createSocket(host, port, clientHost, clientPort);
    }

    /**
     * @see SecureProtocolSocketFactory#createSocket(java.lang.String,int)
     */
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        return createSslSocketFactory().createSocket(host, port);
    }

    /**
     * @see SecureProtocolSocketFactory#createSocket(java.net.Socket,java.lang.String,int,boolean)
     */
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
        // Layers SSL over an already connected socket; autoClose decides whether closing the SSL
        // socket also closes the one underneath.
        return createSslSocketFactory().createSocket(socket, host, port, autoClose);
    }

    @Override
    public boolean equals(Object obj) {
        // Equality is by exact class, so a subclass instance never equals this one.
        return ((obj != null) && obj.getClass().equals(EasySSLProtocolSocketFactory.class));
    }

    @Override
    public int hashCode() {
        // Matches equals: every instance returns the same hash.
        return EasySSLProtocolSocketFactory.class.hashCode();
    }

}
