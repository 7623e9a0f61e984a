/*
 * Supplies Commons HttpClient with SSL sockets whose certificate checks go through
 * EasyX509TrustManager. Each createSocket call builds a new SSLContext from the sslProtocol name
 * and that trust manager, then passes its arguments unchanged to the context's socket factory. Any
 * failure while building the context is logged and rethrown as a RuntimeException. Instances are
 * equal when their class matches, and hashCode is taken from the class object to agree with that.
 */
package com.dalteria.scanner.http.sun;

import com.dalteria.index.SBLogger;
import com.sun.net.ssl.SSLContext;
import com.sun.net.ssl.TrustManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EasySSLProtocolSocketFactory implements SecureProtocolSocketFactory {

	private static final Log log = LogFactory.getLog(EasySSLProtocolSocketFactory.class);

	private static final String sslProtocol = "".intern();

	/**
	 * A new context is built on every call, so no context is shared between sockets; key managers
	 * and the random source are passed as null, which leaves them to the provider's defaults.
	 */
	private static SSLSocketFactory createTrustingSocketFactory() {
		SSLContext sslContext;

		try {
			sslContext = SSLContext.getInstance(sslProtocol);

			sslContext.init(null, new TrustManager[] { new EasyX509TrustManager(null) }, null);
		} catch (Exception ex) {
			// Checked and unchecked failures alike are caught here, so callers of createSocket get
			// a RuntimeException carrying only the original's toString text instead of an
			// IOException.
			log.error(ex.getMessage(), ex);

			throw new RuntimeException(ex.toString());
		}

		return sslContext.getSocketFactory();
	}

	public Socket createSocket(String host, int port, InetAddress clientHost, int clientPort)
			throws IOException, UnknownHostException {
		return createTrustingSocketFactory().createSocket(host, port, clientHost, clientPort);
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
		return createTrustingSocketFactory().createSocket(host, port);
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
			throws IOException, UnknownHostException {
		return createTrustingSocketFactory().createSocket(socket, host, port, autoClose);
	}

	@Override
	public boolean equals(Object obj) {
		SBLogger[] loggers = EasyX509TrustManager.getLoggers();

		try {
			if ((loggers == null) && ((obj == null))) {
				return false;
			}

			// The class must match exactly, so an instance of a subclass is not equal.
			boolean sameClass = obj.getClass().equals(com.dalteria.scanner.http.sun.EasySSLProtocolSocketFactory.class);
			if (loggers == null) {
				if (sameClass) {
					return true;
				}
			}

			return (sameClass);
		} catch (RuntimeException ex) {
			throw ex;
		}
	}

	@Override
	public int hashCode() {
		// Every instance has the same hash, which agrees with equals treating all instances of
		// this exact class as equal.
		return EasySSLProtocolSocketFactory.class.hashCode();
	}
}
