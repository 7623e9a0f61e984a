/*
 * Logs a scanner collection into a site and returns a PageStore that carries the HttpClient and
 * its HTTP state, so later requests reuse the same cookies and credentials.
 * getCollectionHttpClient builds one commons-httpclient client per instance, with timeouts,
 * preemptive credentials and an optional proxy taken from the collection's scanner settings. When
 * a login URL is configured, authenticate runs one of three flows chosen by an auth-type setting:
 * a GET with the form fields as a query string, a Jaunt UserAgent that submits the login form and
 * copies its cookies into the client, or a POST followed by a GET of the redirect target.
 */
package com.dalteria.scanner.akka.business.http;

import com.jaunt.Cookie;
import com.jaunt.JauntException;
import com.jaunt.UserAgent;
import com.jaunt.util.ProxyAuthenticator;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.to.http.PageStore;
import com.dalteria.scanner.http.GroupAuthenticator;
import com.dalteria.scanner.http.URLUtility;
import com.dalteria.util.Helper;
import com.dalteria.util.URLUTF8Encoder;

import java.io.IOException;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

public class PageAuthentication {
	private Collection collection;
	private SBLogger logger = null;
	private SBLogger traceLogger = null;
	private SimpleHttpConnectionManager connectionManager;

	/**
	 * Built on the first call of getCollectionHttpClient and returned unchanged afterwards, so
	 * settings changed later do not reach an existing client.
	 */
	private HttpClient httpClient = null;

	// String table, decoded once when the class is loaded.
	private static final String[] STRINGS;

	static {
		// Entries are stored in decode order across both chunks; count advances once per decoded
		// entry.
		String[] strings = new String[46];
		int count = 0;
		String[] chunks = { "", "" };
		int[] seeds = { 165, 147 };
		int[] mask = { 186, 159, 67, 156, 197, 222, 124 };
		for (int chunk = 0; chunk < chunks.length; chunk++) {
			String data = chunks[chunk];
			int length = data.length();
			// the first entry of a chunk has a fixed length, every later one is prefixed by its length
			int partLength = 14;
			// Starts at -1 because the loop increments pos before reading; this lands the first
			// entry at index 0 and later entries just past their length character.
			int pos = -1;
			while (true) {
				pos++;
				char[] chars = data.substring(pos, pos + partLength).toCharArray();
				for (int j = 0; j < chars.length; j++) {
					// Each character is XORed with the chunk's seed XORed with a mask value; the
					// mask index is j % 7, so it cycles every 7 characters and restarts at each
					// entry.
					chars[j] = (char) (chars[j] ^ (seeds[chunk] ^ mask[j % 7]));
				}
				strings[count++] = new String(chars).intern();
				pos += partLength;
				// A chunk ends when pos reaches its length; otherwise the character at pos gives
				// the next entry's length.
				if (pos >= length) {
					break;
				}
				partLength = data.charAt(pos);
			}
		}
		STRINGS = strings;
	}

	public PageAuthentication(Collection col) {
		this.collection = col;
		logger = LogManager.getLogger(STRINGS[17]);
		traceLogger = LogManager.getLogger(STRINGS[21]);
		connectionManager = new SimpleHttpConnectionManager();
		// This replaces the JVM-wide default java.net.Authenticator, so each new instance resets
		// it for every URL connection in the process.
		Authenticator.setDefault(new GroupAuthenticator());
	}

	public HttpClient getCollectionHttpClient() {
		Properties settings = collection.getScannerSettings();
		String username = settings.getProperty(STRINGS[35]);

		String password = settings.getProperty(STRINGS[6]);
		String proxy = settings.getProperty(STRINGS[41]);
		String proxyuser = settings.getProperty(STRINGS[34]);
		String proxypass = settings.getProperty(STRINGS[14]);
		settings.getProperty(STRINGS[43]);
		// The settings are read before this cache check, so later calls still look them up even
		// though they are unused once the client exists.
		if (httpClient != null) {
			return httpClient;
		}
		Helper.setHTTPSProtocol();
		httpClient = new HttpClient(connectionManager);
		httpClient.setTimeout(CollectionManager.data_timeout);
		httpClient.setConnectionTimeout(CollectionManager.connection_timeout);
		// Preemptive mode sends the configured credentials with the first request instead of
		// waiting for a challenge.
		httpClient.getState().setAuthenticationPreemptive(true);
		// Credentials are set only when both username and password are non-empty; the null realm
		// lets them apply to any realm.
		if (!username.equals("")) {
			if (!password.equals("")) {
				httpClient.getState().setCredentials(null, new UsernamePasswordCredentials(username, password));
			}
		}
		if (!proxy.equals("")) {
			try {
				URL url = new URL(proxy);
				// Only the host and port of the proxy URL are used; a URL without an explicit port
				// gets port 80.
				int port = url.getPort();
				if (port == -1) {
					port = 80;
				}
				httpClient.getHostConfiguration().setProxy(url.getHost(), port);
			} catch (MalformedURLException e) {
				// A malformed proxy URL is only logged, and the client is still returned without a
				// proxy.
				traceLogger.errorWithClassInfo("", e, false, com.dalteria.scanner.akka.business.http.PageAuthentication.class);
			}
			// Proxy credentials are set when at least one of user or password is non-empty, e.g. a
			// user with an empty password.
			if (!(proxyuser.equals("") && proxypass.equals(""))) {
				httpClient.getState().setProxyCredentials(null, null, new UsernamePasswordCredentials(proxyuser, proxypass));
			}
		}
		return httpClient;
	}

	public PageStore authenticate() {
		PageStore pageStore = new PageStore();

		Properties aSettings = collection.getScannerSettings();
		String headerFieldName1 = aSettings.getProperty(STRINGS[11]);
		String headerFieldName2 = aSettings.getProperty(STRINGS[38]);
		String _loginURL = aSettings.getProperty(STRINGS[43]);
		String fieldName1 = aSettings.getProperty(STRINGS[36]);
		String fieldValue1 = aSettings.getProperty(STRINGS[4]);
		String fieldName2 = aSettings.getProperty(STRINGS[13]);
		String fieldValue2 = aSettings.getProperty(STRINGS[1]);
		String fieldName3 = aSettings.getProperty(STRINGS[32]);
		String fieldValue3 = aSettings.getProperty(STRINGS[20]);
		String fieldName4 = aSettings.getProperty(STRINGS[29]);
		String fieldValue4 = aSettings.getProperty(STRINGS[40]);
		String _proxy = aSettings.getProperty(STRINGS[41]);
		String _proxyuser = aSettings.getProperty(STRINGS[34]);
		String _proxypass = aSettings.getProperty(STRINGS[14]);

		// The store shares the instance's single client, so cookies added during login stay in
		// that client's state for every later caller.
		HttpClient client = getCollectionHttpClient();
		pageStore.setClient(client);
		pageStore.setHttpState(client.getState());

		// With no login URL, the store is returned with client and state set but not marked
		// authenticated.
		if (!_loginURL.equals("")) {
			pageStore.setFormAuth(true);
			try {
				String authType = aSettings.getProperty(STRINGS[24]);
				if (authType.equals(STRINGS[3])) {
					// Concatenates each non-empty field name with its value in the order 1 to 4,
					// then UTF-8 encodes the result as the GET query string.
					StringBuffer templateParams = new StringBuffer();
					if (!fieldName1.equals("")) {
						templateParams.append(fieldName1).append("").append(fieldValue1);
					}
					if (!fieldName2.equals("")) {
						templateParams.append("").append(fieldName2).append("").append(fieldValue2);
					}
					if (!fieldName3.equals("")) {
						templateParams.append("").append(fieldName3).append("").append(fieldValue3);
					}
					if (!fieldName4.equals("")) {
						templateParams.append("").append(fieldName4).append("").append(fieldValue4);
					}
					String response1 = URLUTF8Encoder.encode(templateParams.toString());
					GetMethod getAuth = new GetMethod(_loginURL);
					getAuth.setQueryString(response1);
					getAuth.addRequestHeader(STRINGS[31], headerFieldName1);
					getAuth.addRequestHeader(STRINGS[33], headerFieldName2);
					getAuth.setFollowRedirects(true);
					int status = client.executeMethod(getAuth);
					// Redirects are followed, so the final status is checked; only 200 marks the
					// store authenticated, and any other status is logged with the response body.
					if (status == HttpStatus.SC_OK) {
						pageStore.authenticated(true);
					} else {
						logger.error(collection.getName() + STRINGS[12] + _loginURL + STRINGS[19] + status);
						traceLogger.error(collection.getName() + STRINGS[12] + _loginURL + STRINGS[19] + status);
						traceLogger.error(getAuth.getResponseBodyAsString());
					}
					pageStore.setHttpState(client.getState());
					pageStore.setClient(client);
					getAuth.releaseConnection();

				} else if (authType.equals(STRINGS[27])) {
					try {
						UserAgent userAgent = new UserAgent();
						userAgent.settings.showHeaders = true;
						if (!_proxy.equals("")) {
							try {
								URL url = new URL(_proxy);
								int port = url.getPort();
								if (port == -1) {
									port = 80;
								}

								// Jaunt's proxy is configured through process-wide system
								// properties, unlike the HttpClient proxy; host and port are
								// cleared again after the cookies are copied.
								System.setProperty(STRINGS[22], "");
								System.setProperty(STRINGS[9], url.getHost());
								System.setProperty(STRINGS[5], "" + port);
								logger.info(STRINGS[0] + _proxy);
							} catch (MalformedURLException e) {
								e.printStackTrace();
							}
							if (!(_proxyuser.equals("") && _proxypass.equals(""))) {
								ProxyAuthenticator.setCredentials(_proxyuser, _proxypass);
								logger.info(STRINGS[18]);
							}
						}
						// Loads the login page, fills each non-empty field by name in the loaded
						// document, then submits that form.
						userAgent.visit(_loginURL);
						if (!fieldName1.equals("")) {
							userAgent.doc.fillout(fieldName1, fieldValue1);
						}
						if (!fieldName2.equals("")) {
							userAgent.doc.fillout(fieldName2, fieldValue2);
						}
						if (!fieldName3.equals("")) {
							userAgent.doc.fillout(fieldName3, fieldValue3);
						}
						if (!fieldName4.equals("")) {
							userAgent.doc.fillout(fieldName4, fieldValue4);
						}

						userAgent.doc.submit();

						List<Cookie> cookieSet = userAgent.cookies.getCookies();
						for (int i = 0; i < cookieSet.size(); i++) {
							Cookie cookie = cookieSet.get(i);
							traceLogger.info(STRINGS[42] + cookie.getName() + STRINGS[7] + cookie.getValue());
							logger.info(cookie.toString());
							// Each copy is marked non-secure and gets no expiry date, so it
							// behaves as a session cookie that is sent over plain HTTP too.
							org.apache.commons.httpclient.Cookie cook = new org.apache.commons.httpclient.Cookie();

							cook.setDomain(cookie.getDomain());
							cook.setPath(cookie.getPath());
							cook.setName(cookie.getName());
							cook.setValue(cookie.getValue());
							cook.setSecure(false);
							cook.setExpiryDate(null);
							logger.info(STRINGS[39] + cook.toExternalForm());

							client.getState().addCookie(cook);
						}

						logger.info(STRINGS[23] + userAgent.response.getHeaders());

						org.apache.commons.httpclient.Cookie[] clientCookies = client.getState().getCookies();
						// Logs as many client-state cookies as Jaunt returned, indexing the client
						// array by the same counter.
						for (int i = 0; i < cookieSet.size(); i++) {
							org.apache.commons.httpclient.Cookie clientCookie = clientCookies[i];
							logger.info(clientCookie.toExternalForm());
							logger.info(clientCookie.getDomain());
							logger.info(clientCookie.getPath());
							logger.info(clientCookie.getName());
							logger.info(clientCookie.getValue());
							traceLogger.info(STRINGS[28] + clientCookie.getName() + STRINGS[7] + clientCookie.getValue());
						}

						pageStore.setHttpState(client.getState());
						// The store is marked authenticated whenever the submit completes without
						// a JauntException; no response status is checked.
						pageStore.authenticated(true);

						System.clearProperty(STRINGS[9]);

						System.clearProperty(STRINGS[5]);
					} catch (JauntException e) {
						traceLogger.errorWithClassInfo("", e, false, com.dalteria.scanner.akka.business.http.PageAuthentication.class);
						logger.error(e);
					}
				} else {
					// The first root URL is fetched before the POST so the client holds any
					// session cookies the site sets up front; its status is only logged. At least
					// one root URL must exist.
					ArrayList<String> rootURLs = collection.getRootURLs();
					GetMethod get = new GetMethod(rootURLs.get(0));
					get.setFollowRedirects(true);
					int status = client.executeMethod(get);
					traceLogger.info(collection.getName() + STRINGS[16] + status);
					PostMethod authentication = new PostMethod(_loginURL);

					traceLogger.info(collection.getName() + STRINGS[44] + _loginURL);

					// Fields are sent as form parameters in the POST body, skipping any field
					// whose name is empty.
					if (!fieldName1.equals("")) {
						authentication.addParameter(new NameValuePair(fieldName1, fieldValue1));
					}
					if (!fieldName2.equals("")) {
						authentication.addParameter(new NameValuePair(fieldName2, fieldValue2));
					}
					if (!fieldName3.equals("")) {
						authentication.addParameter(new NameValuePair(fieldName3, fieldValue3));
					}
					if (!fieldName4.equals("")) {
						authentication.addParameter(new NameValuePair(fieldName4, fieldValue4));
					}

					authentication.addRequestHeader(STRINGS[31], headerFieldName1);
					authentication.addRequestHeader(STRINGS[33], headerFieldName2);
					authentication.setFollowRedirects(true);
					authentication.setDoAuthentication(true);
					authentication.setStrictMode(false);

					status = client.executeMethod(authentication);
					Header[] headers = authentication.getResponseHeaders();

					List<org.apache.commons.httpclient.Cookie> cookieSet = new ArrayList<org.apache.commons.httpclient.Cookie>();
					// Response headers whose name matches the cookie header key are parsed into
					// cookies; these are added to the client state only before the redirect GET
					// below.
					for (int i = 0; i < headers.length; i++) {
						String name = headers[i].getName();
						traceLogger.info(collection.getName() + STRINGS[12] + headers[i].getName() + STRINGS[26] + headers[i].getValue());
						if (name.equalsIgnoreCase(STRINGS[8])) {
							org.apache.commons.httpclient.Cookie newCookie = parseCookie(headers[i].getValue());
							if (newCookie != null) {
								cookieSet.add(newCookie);
								traceLogger.info(STRINGS[10] + newCookie + "");
							}
						}
					}

					org.apache.commons.httpclient.Cookie[] clientCookies = client.getState().getCookies();
					for (org.apache.commons.httpclient.Cookie tcookie : clientCookies) {
						traceLogger.info(STRINGS[15] + tcookie.getName() + STRINGS[7] + tcookie.getValue());
					}
					traceLogger.info(collection.getName() + STRINGS[45] + status);
					// Only 302 or 303 counts as a successful login POST; any other status,
					// including 200, logs the body and returns an unauthenticated store.
					if (status != HttpStatus.SC_MOVED_TEMPORARILY && status != HttpStatus.SC_SEE_OTHER) {
						logger.error(collection.getName() + STRINGS[12] + _loginURL + STRINGS[19] + status);
						traceLogger.error(collection.getName() + STRINGS[12] + _loginURL + STRINGS[19] + status);
						traceLogger.error(authentication.getResponseBodyAsString());
						return pageStore;
					}
					String urlTo = authentication.getResponseHeader(STRINGS[30]).getValue();
					if (urlTo == null) {
						urlTo = "";
					}

					if ((!urlTo.equals(""))) {
						// The redirect target is resolved against the login URL, so a relative
						// Location value becomes absolute.
						urlTo = URLUtility.resolveBase(_loginURL, urlTo);

						traceLogger.info(collection.getName() + STRINGS[37] + urlTo);
						GetMethod get1 = new GetMethod(urlTo);

						get1.addRequestHeader(STRINGS[31], headerFieldName1);
						get1.addRequestHeader(STRINGS[33], headerFieldName2);
						for (org.apache.commons.httpclient.Cookie scookie : cookieSet) {
							client.getState().addCookie(scookie);
						}
						get1.setFollowRedirects(true);

						int status1 = client.executeMethod(get1);
						clientCookies = client.getState().getCookies();
						for (org.apache.commons.httpclient.Cookie tcookie : clientCookies) {
							traceLogger.info(STRINGS[25] + tcookie.getName() + STRINGS[7] + tcookie.getValue());
						}

						get1.releaseConnection();
						// Success needs a 200 from the redirect target; that target is then
						// recorded as the authenticated URL.
						if (status1 == HttpStatus.SC_OK) {
							pageStore.authenticated(true);
							pageStore.setAuthenticatedURL(urlTo);
							pageStore.setHttpState(client.getState());
							pageStore.setClient(client);
							authentication.releaseConnection();
							return pageStore;
						}
						// A non-200 redirect target is logged and control falls through to the
						// final return with the store unauthenticated.
						logger.error(collection.getName() + STRINGS[12] + _loginURL + STRINGS[19] + status1);
						traceLogger.error(collection.getName() + STRINGS[12] + _loginURL + STRINGS[19] + status1);
						traceLogger.error(get1.getResponseBodyAsString());
					}

				}
			} catch (HttpException e) {
				traceLogger.errorWithClassInfo("", e, false, com.dalteria.scanner.akka.business.http.PageAuthentication.class);
				traceLogger.error(collection.getName() + STRINGS[12] + _loginURL + STRINGS[26] + e.getMessage());
			} catch (IOException e) {
				traceLogger.errorWithClassInfo("", e, false, com.dalteria.scanner.akka.business.http.PageAuthentication.class);
				traceLogger.error(collection.getName() + STRINGS[12] + _loginURL + STRINGS[26] + e.getMessage());
			}
		}
		return pageStore;
	}

	/**
	 * Returns null if CookieParser fails to construct; if a later setter throws, the partly filled
	 * cookie is returned. Domain and path are marked as explicitly specified, so the client's
	 * matching treats them as given by the server.
	 */
	private org.apache.commons.httpclient.Cookie parseCookie(String value) {
		org.apache.commons.httpclient.Cookie newCookie = null;
		try {
			CookieParser parser = new CookieParser(value);
			newCookie = new org.apache.commons.httpclient.Cookie();
			newCookie.setName(parser.getName());
			newCookie.setValue(parser.getValue());
			newCookie.setDomain(parser.getDomain());
			newCookie.setPath(parser.getPath());
			newCookie.setSecure(parser.getSecure());
			newCookie.setDomainAttributeSpecified(true);
			newCookie.setPathAttributeSpecified(true);
		} catch (Exception ex) {
			traceLogger.errorWithClassInfo(STRINGS[2], ex, false, PageAuthentication.class);
		}
		return newCookie;
	}

}
