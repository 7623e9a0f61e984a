/*
 * Builds the Apache Commons HttpClient that the scanner uses, either a direct client or one routed
 * through a proxy taken from the collection's scanner settings. The constructor only reads the
 * proxy URL, user name and password from those settings. configureManager must be called before
 * getHttpClient, getConnectionType or isConnected report anything but defaults. The static block
 * fills the shared string table once, and every instance reads its settings keys, protocol id,
 * logger name and connection-type labels from that table.
 */
package com.dalteria.scanner.akka.business.http.httpx.ext;

import akka.actor.UntypedActor;

import com.dalteria.index.Collection;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.http.GroupAbleAuthenticator;
import com.dalteria.scanner.http.GroupAuthenticator;
import com.dalteria.util.Helper;

import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.http.auth.AuthScope;

public class HTTPConnectionManager {
	/**
	 * Shared table of eight entries filled by the static block. Indexes 3, 5 and 6 are settings
	 * keys, 1 is a protocol id, 7 is the logger name, 4 is the initial connection type, and 0 and
	 * 2 are the types set by configureManager.
	 */
	private static final String[] strings;
	private final Date createdAt;
	private String proxyURL;
	private String proxyUserName;
	private String proxyPassword;
	private int proxyPort;
	private String connectionType;
	private boolean connected;
	private URL proxyLocation;
	private HttpClient httpClient;
	private HostConfiguration hostConfiguration;
	private Collection collection;
	private Properties scannerSettings;
	private SBLogger logger;

	/**
	 * The field defaults are overwritten at once by the settings. configureManager trims proxyURL,
	 * so the settings must contain that key.
	 */
	public HTTPConnectionManager(Collection collection, UntypedActor actor) {
		proxyURL = "";
		proxyUserName = "";
		proxyPassword = "";
		connectionType = strings[4];
		proxyPort = 0;
		connected = false;
		proxyLocation = null;
		httpClient = null;
		hostConfiguration = null;
		this.collection = null;
		scannerSettings = null;
		logger = null;
		createdAt = new Date();
		this.collection = collection;
		scannerSettings = this.collection.getScannerSettings();
		proxyURL = scannerSettings.getProperty(strings[3]);
		proxyUserName = scannerSettings.getProperty(strings[5]);
		proxyPassword = scannerSettings.getProperty(strings[6]);
		logger = LogManager.getLogger(strings[7]);
		// This replaces InvalidProxyException's static table with four empty slots, which affects
		// the whole class and not just one instance.
		if (SBLogger.isFlagged()) {
			InvalidProxyException.setStrings(new String[4]);
		}
	}

	/**
	 * Returns the configured client. An unparsable proxy URL throws MalformedURLException, and a
	 * failed test connection throws IOException.
	 */
	public HttpClient configureManager() throws InvalidProxyException, IOException {
		// A URL that is blank or only whitespace means no proxy, and the method returns a direct
		// client.
		if ("".equalsIgnoreCase(proxyURL.trim())) {
			// no proxy configured: use a direct connection
			httpClient = new HttpClient(new SimpleHttpConnectionManager());
			connectionType = strings[2];
			connected = true;
			return httpClient;
		}
		Helper.setHTTPSProtocol();
		proxyLocation = new URL(proxyURL);
		proxyPort = proxyLocation.getPort();
		// A URL without an explicit port makes getPort return -1, so the port becomes 80. A URL
		// ending in :3128 keeps 3128.
		if (proxyPort == -1)
			proxyPort = 80;
		hostConfiguration = new HostConfiguration();
		// Host and proxy are both the proxy address, so the test connection below goes to the
		// proxy itself.
		hostConfiguration.setHost(proxyLocation.getHost(), proxyPort, Protocol.getProtocol(strings[1]));
		hostConfiguration.setProxy(proxyLocation.getHost(), proxyPort);
		httpClient = new HttpClient();
		httpClient.setHostConfiguration(hostConfiguration);
		// Credentials are set only when both the name and the password are non-empty.
		if (!("".equals(proxyUserName) || "".equals(proxyPassword)))
			httpClient.getState().setProxyCredentials(AuthScope.ANY_REALM, proxyLocation.getHost(),
					new UsernamePasswordCredentials(proxyUserName, proxyPassword));
		httpClient.setHttpConnectionManager(new SimpleHttpConnectionManager());
		// The same credentials are also registered with GroupAuthenticator, keyed by the proxy
		// location.
		if (!proxyUserName.isEmpty() && !proxyPassword.isEmpty())
			GroupAuthenticator.register(new GroupAbleAuthenticator(proxyUserName, proxyPassword.toCharArray(),
					proxyLocation));
		// Waits up to 1000 ms for a connection, then opens it to test whether the proxy is
		// reachable.
		HttpConnection conn = httpClient.getHttpConnectionManager().getConnection(hostConfiguration, 1000L);
		conn.open();
		// If the connection is proxied but not open, connected becomes false, yet the
		// proxy-configured client is still returned.
		if (conn.isProxied()) {
			if (conn.isOpen()) {
				connectionType = strings[0];
				connected = true;
			} else {
				connectionType = strings[0];
				connected = false;
			}
		} else {
			// connection does not go through the proxy: fall back to a direct client
			httpClient = new HttpClient(new SimpleHttpConnectionManager());
			connectionType = strings[2];
			connected = true;
		}
		return httpClient;
	}

	public String getProxyURL() {
		return proxyURL;
	}

	public String getProxyUserName() {
		return proxyUserName;
	}

	public String getProxyPassword() {
		return proxyPassword;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * Stays null until configureManager runs.
	 */
	public HttpClient getHttpClient() {
		return httpClient;
	}

	public String getConnectionType() {
		return connectionType;
	}

	// decodes the string table from two length-prefixed encoded blocks
	static {
		String[] decoded = new String[8];
		int count = 0;
		String encoded = "";
		int length = encoded.length();
		int chunkLength = 6;
		int position = -1;
		int key = 90;
		boolean lastPart = false;
		while (true) {
			// The first chunk is 6 chars long, or 14 in the second block. After each chunk, the
			// next char gives the next chunk's length, and the pre-increment skips that length
			// char.
			char[] out = encoded.substring(++position, position + chunkLength).toCharArray();
			for (int index = 0; index < out.length; index++) {
				char mask;
				// The mask repeats every 7 chars and is XORed with the block key, which is 90 for
				// the first block and 193 for the second.
				switch (index % 7) {
				case 0:
					mask = '\231';
					break;

				case 1:
					mask = '\031';
					break;

				case 2:
					mask = '\146';
					break;

				case 3:
					mask = '\377';
					break;

				case 4:
					mask = '\262';
					break;

				case 5:
					mask = 'k';
					break;

				default:
					mask = '\016';
					break;
				}
				out[index] = (char) (out[index] ^ (key ^ mask));
			}
			decoded[count++] = (new String(out)).intern();
			// If data remains, the length char at position sets the next chunk size.
			if ((position += chunkLength) < length) {
				chunkLength = encoded.charAt(position);
				continue;
			}
			// When the second block is used up, the loop stops. Otherwise it switches to the
			// second block's parameters.
			if (lastPart)
				break;
			encoded = "";
			length = encoded.length();
			chunkLength = 14;
			position = -1;
			key = 193;
			lastPart = true;
		}
		strings = decoded;
	}
}
