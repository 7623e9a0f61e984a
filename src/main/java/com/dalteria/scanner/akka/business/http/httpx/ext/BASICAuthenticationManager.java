package com.dalteria.scanner.akka.business.http.httpx.ext;

import akka.actor.UntypedActor;

import com.dalteria.index.Collection;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.to.http.URLToIndex;
import com.dalteria.scanner.http.GroupAbleAuthenticator;
import com.dalteria.scanner.http.GroupAuthenticator;

import java.io.Serializable;
import java.net.URL;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.http.auth.AuthScope;

public class BASICAuthenticationManager implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * The URL being scanned; it is marked as authenticated on success.
	 */
	private URLToIndex urlToIndex = null;
	private UntypedActor actor = null;
	/**
	 * Used to create an instance of the http connection.
	 */
	private HttpClient httpClient = null;

	private HostConfiguration hostConfiguration = null;
	/**
	 * The instance of the scanner properties that have to be read.
	 */
	private Properties scannerSettings = null;
	/**
	 * Stores information for the entire scanner specific to each collection.
	 */
	private Collection collection = null;
	/**
	 * For handling logging events and errors in the scanner.
	 */
	private SBLogger logger = null;
	/**
	 * Tokenizer used to break up individual URLs.
	 */
	private StringTokenizer tokenizer = null;
	/**
	 * Stores the user name used for basic authentication.
	 */
	private String username = "";
	/**
	 * Stores the password used for basic authentication.
	 */
	private String password = "";
	/**
	 * Stores the URL that needs to be validated for basic authentication.
	 */
	private String url = "";
	private static final Date startedAt = new Date();

	/**
	 * Basic constructor that prepares basic authentication for the given URL,
	 * reading the credentials from the collection's scanner settings.
	 *
	 * @param urlToIndex
	 *            holds the URL to be scanned.
	 * @param httpClient
	 *            holds the instance for httpClient
	 */
	public BASICAuthenticationManager(URLToIndex urlToIndex,
			UntypedActor actor, Collection collection, HttpClient httpClient) {

		url = urlToIndex.getURL();
		this.httpClient = httpClient;
		this.tokenizer = new StringTokenizer(url, "");
		this.urlToIndex = urlToIndex;
		this.actor = actor;
		this.collection = collection;
		scannerSettings = this.collection.getScannerSettings();
		this.logger = LogManager.getLogger(strings[7]);
		username = scannerSettings.getProperty(strings[3]);
		password = scannerSettings.getProperty(strings[2]);
		this.hostConfiguration = new HostConfiguration();
		while (this.tokenizer.hasMoreTokens()) {
			url = this.tokenizer.nextToken();
		}
	}

	/**
	 * Basic URL authentication is tried out for the URL. The HTTP client is
	 * configured with the HostConfiguration object. Basic Authentication is
	 * enabled and a get method is invoked to be applied to the httpclient
	 * object.
	 *
	 * @return httpclient is returned with the required credentials.
	 */
	public HttpClient executeBasicAuthentication() {
		try {
			// for connecting to the given url used for scanning.
			URL uRLName = new URL(url);

			// Get the credential context of the URL based on user name and
			// password.
			UsernamePasswordCredentials credential = new UsernamePasswordCredentials(username,
					password);
			hostConfiguration.setHost(uRLName.getHost(), uRLName.getPort(),
					Protocol.getProtocol(strings[1]));

			// Get the HTTP module and set up a connection.
			httpClient.setHttpConnectionManager(new SimpleHttpConnectionManager());
			httpClient.setHostConfiguration(hostConfiguration);
			httpClient.getState().setAuthenticationPreemptive(true);
			httpClient.getState().setCredentials(AuthScope.ANY_REALM,
					uRLName.getHost(), credential);
			GroupAuthenticator.register(new GroupAbleAuthenticator(username,
					password.toCharArray(), uRLName));
			HttpMethod method = new GetMethod(url);
			method.setDoAuthentication(true);
			method.setFollowRedirects(true);

			method.setRequestHeader(strings[10],
					scannerSettings.getProperty(strings[4]));
			method.setRequestHeader(strings[5],
					scannerSettings.getProperty(strings[0]));

			// Execute the method.
			int returnCode = httpClient.executeMethod(method);
			if (returnCode == HttpStatus.SC_UNAUTHORIZED) {
				logger.info(strings[8] + startedAt);
				logger.info(strings[6]);
				actor.getContext().system().shutdown();
			} else if (returnCode == HttpStatus.SC_OK) {
				logger.info(strings[12] + startedAt);
				urlToIndex.setAuthenticated(true);
			} else if (returnCode == HttpStatus.SC_NOT_FOUND) {
				logger.info(strings[11] + startedAt);
				actor.getContext().system().shutdown();
			}
			method.releaseConnection();

		} catch (Exception eAuthentication) {
			logger.error(strings[9] + eAuthentication.getMessage());
			actor.getContext().system().shutdown();
		}
		return httpClient;
	}

	private static final String[] strings;

	// Decodes the string table from two blocks of length-prefixed chunks.
	static {
		String[] decoded = new String[13];
		int count = 0;
		String encoded = "";
		int length = encoded.length();
		int chunkLength = '\b';
		int keyBase = 15;
		boolean secondBlock = false;
		int position = -1;
		while (true) {
			position++;
			char[] chunk = encoded.substring(position, position + chunkLength)
					.toCharArray();
			for (int index = 0; index < chunk.length; index++) {
				int mask;
				switch (index % 7) {
				case 0:
					mask = 111;
					break;
				case 1:
					mask = 186;
					break;
				case 2:
					mask = 49;
					break;
				case 3:
					mask = 225;
					break;
				case 4:
					mask = 227;
					break;
				case 5:
					mask = 83;
					break;
				default:
					mask = 213;
					break;
				}
				chunk[index] = (char) (chunk[index] ^ (keyBase ^ mask));
			}
			decoded[count++] = new String(chunk).intern();
			position += chunkLength;
			if (position < length) {
				chunkLength = encoded.charAt(position);
			} else if (!secondBlock) {
				encoded = "";
				length = encoded.length();
				chunkLength = 'f';
				keyBase = 99;
				secondBlock = true;
				position = -1;
			} else {
				break;
			}
		}
		strings = decoded;
	}
}
