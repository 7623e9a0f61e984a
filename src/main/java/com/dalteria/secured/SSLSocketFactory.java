package com.dalteria.secured;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.SecureRandom;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;

/**
 * Socket factory that delegates to the socket factory of an SSL context initialised with the platform's default
 * trust managers.
 */
public class SSLSocketFactory extends javax.net.ssl.SSLSocketFactory {

	private javax.net.ssl.SSLSocketFactory delegateFactory;

	private static final String protocol;

	static {
		// decodes the protocol name
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 7) {
			case 0:
				key = 167;
				break;
			case 1:
				key = 119;
				break;
			case 2:
				key = 70;
				break;
			case 3:
				key = 62;
				break;
			case 4:
				key = 144;
				break;
			case 5:
				key = 176;
				break;
			default:
				key = 20;
				break;
			}
			chars[i] = (char) (chars[i] ^ (64 ^ key));
		}
		protocol = new String(chars).intern();
	}

	public SSLSocketFactory() {
		try {
			SSLContext ctx = SSLContext.getInstance(protocol);
			ctx.init(null, null, new SecureRandom());
			this.delegateFactory = ctx.getSocketFactory();
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static SocketFactory getDefault() {
		return new SSLSocketFactory();
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return delegateFactory.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return delegateFactory.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		return this.delegateFactory.createSocket(s, host, port, autoClose);
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
		return this.delegateFactory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException,
			UnknownHostException {
		return this.delegateFactory.createSocket(host, port, localHost, localPort);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return this.delegateFactory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
			throws IOException {
		return this.delegateFactory.createSocket(address, port, localAddress, localPort);
	}

}
