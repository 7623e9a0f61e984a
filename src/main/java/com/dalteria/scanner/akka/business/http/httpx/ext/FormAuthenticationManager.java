/*
 * Logs a web scanner into a form-protected site before indexing. The constructor reads the target
 * URLs, the form field names and values, and the HTTP mode from the collection's settings, and
 * builds an HttpClient through HTTPConnectionManager. process() then chooses either a GET with the
 * credentials in the query string or a POST with them as form parameters; the POST path first
 * fetches the login page to pick up a header that it replays. A listed 3xx reply counts as success
 * and marks the URLToIndex authenticated; anything else marks it unauthenticated and shuts down
 * the actor system. Every header name and settings key comes from stringTable, which the static
 * initializer fills.
 */
package com.dalteria.scanner.akka.business.http.httpx.ext;

import akka.actor.UntypedActor;

import com.dalteria.index.Collection;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.business.http.httpx.HTTPStatus;
import com.dalteria.scanner.akka.to.http.URLToIndex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

public class FormAuthenticationManager {

	private SBLogger logger = null;

	private HttpClient httpClient = null;

	private Collection collection = null;

	private UntypedActor actor = null;

	private URLToIndex urlToIndex = null;

	private Properties settings = null;

	/**
	 * Builds the HttpClient that carries all three requests: the login-page fetch, the login
	 * request and any redirect follow-up.
	 */
	private HTTPConnectionManager connectionManager = null;

	/**
	 * The constructor replaces these defaults with settings lookups, so a key absent from the
	 * settings leaves its field null rather than empty.
	 */
	private String authenticationUrl="", usernameField="", passwordField="", secondField="", thirdField="",
			usernameValue="", passwordValue="", secondValue="", thirdValue="",sessionCookie="", loginPageUrl="";

	/**
	 * Decides only the log level used when building the HttpClient fails; the GET/POST choice in
	 * process() reads a different setting.
	 */
	private boolean postMode=false;

	/**
	 * The URLToIndex supplies two URLs: the login page, which is fetched for a session header, and
	 * the authentication URL, which receives the credentials.
	 */
	public FormAuthenticationManager(Collection collection, UntypedActor actor, URLToIndex urlToIndex) {
		logger = LogManager.getLogger(stringTable[12]);

		this.collection = collection;
		this.actor = actor;
		this.urlToIndex = urlToIndex;
		this.loginPageUrl = this.urlToIndex.getURL();
		this.settings = this.collection.getScannerSettings();
		this.authenticationUrl = urlToIndex.getAuthenticationURL();

		// form field names
		this.usernameField = settings.getProperty(stringTable[10]);
		this.passwordField = settings.getProperty(stringTable[8]);
		this.secondField = settings.getProperty(stringTable[18]);
		this.thirdField = settings.getProperty(stringTable[25]);

		// form field values
		this.usernameValue = settings.getProperty(stringTable[16]);
		this.passwordValue = settings.getProperty(stringTable[0]);
		this.secondValue = settings.getProperty(stringTable[4]);
		this.thirdValue = settings.getProperty(stringTable[17]);

		this.connectionManager = new HTTPConnectionManager(this.collection, this.actor);

		// The mode comes from collection.getSettings(), not from the scanner settings used
		// elsewhere; an absent key falls back to stringTable[22], and postMode is true only for an
		// exact match with stringTable[13].
		String mode = (this.collection.getSettings().getProperty(stringTable[24]) == null ? stringTable[22] : this.collection.getSettings().getProperty(stringTable[24]));
		this.postMode = mode.equals(stringTable[13]);

		try {

			httpClient = connectionManager.configureManager();

		} catch(InvalidProxyException | IOException e) {
			// Construction does not fail here; the exception is only logged, at debug level in
			// post mode and at error level with a timestamp otherwise, and httpClient keeps its
			// null value.
			if(this.postMode){
				logger.debug(e.getMessage(), e);
			} else {
				logger.error(stringTable[21]+e.getMessage()+stringTable[19]+ new Date().toLocaleString());
			}
		}
		// Publishes the authentication URL into the scanner settings under stringTable[20].
		collection.getScannerSettings().setProperty(stringTable[20], authenticationUrl);
	}

	/**
	 * Sends the non-empty field/value pairs as a query string on a GET to the authentication URL,
	 * with redirects left unfollowed so the status code itself can be judged.
	 */
	private HTTPStatus authenticateViaGet() throws HttpException, IOException {
		HTTPStatus status = HTTPStatus.HTTP_REFUSED;
		GetMethod getMethod = new GetMethod(authenticationUrl);
		getMethod.setDoAuthentication( true );
		getMethod.setFollowRedirects(false);
		getMethod.addRequestHeader(stringTable[7], this.settings.getProperty(stringTable[1]));
		getMethod.addRequestHeader(stringTable[23], this.settings.getProperty(stringTable[11]));

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		// A pair is added only when both the field name and its value are non-empty; the four
		// checks run in a fixed order, so the query string keeps username, password, second, third
		// order.
		if(!this.usernameField.equalsIgnoreCase(""))
			if(!this.usernameValue.equalsIgnoreCase(""))
				nameValuePairs.add(new NameValuePair(this.usernameField, this.usernameValue));

		if(!this.passwordField.equalsIgnoreCase(""))
			if(!this.passwordValue.equalsIgnoreCase(""))
				nameValuePairs.add(new NameValuePair(this.passwordField, this.passwordValue));

		if(!this.secondField.equalsIgnoreCase(""))
			if(!this.secondValue.equalsIgnoreCase(""))
				nameValuePairs.add(new NameValuePair(this.secondField, this.secondValue));

		if(!this.thirdField.equalsIgnoreCase(""))
			if(!this.thirdValue.equalsIgnoreCase(""))
				nameValuePairs.add(new NameValuePair(this.thirdField, this.thirdValue));

		getMethod.setQueryString(nameValuePairs.toArray(new NameValuePair[0]));
		int statusCode = httpClient.executeMethod(getMethod);

		// a redirect after the login request means the credentials were accepted
		switch (statusCode) {
		// Every listed 3xx code counts as success, including 300, 304 and 305; for example a 302
		// gives HTTP_AUTHENTICATED, while a 200 that re-renders the login form falls to default
		// and gives HTTP_REFUSED.
		case HttpStatus.SC_MOVED_PERMANENTLY: // 301
		case HttpStatus.SC_MOVED_TEMPORARILY: // 302
		case HttpStatus.SC_SEE_OTHER: // 303
		case HttpStatus.SC_TEMPORARY_REDIRECT: // 307
		case HttpStatus.SC_USE_PROXY: // 305
		case HttpStatus.SC_NOT_MODIFIED: // 304
		case HttpStatus.SC_MULTIPLE_CHOICES: // 300
		case 308: {
			status = HTTPStatus.HTTP_AUTHENTICATED;
			// When present, the response header named by stringTable[9] is kept, trimmed, in
			// sessionCookie.
			Header header = getMethod.getResponseHeader(stringTable[9]);
			if (header != null)
				sessionCookie = header.getValue().trim();

			break;
		}
		default:
			status = HTTPStatus.HTTP_REFUSED;
		}

		getMethod.releaseConnection();

		return status;
	}

	/**
	 * Applies the same credential rules as the GET path, but the pairs go into the POST body, and
	 * a header fetched from the login page is replayed first.
	 */
	private HTTPStatus authenticateViaPost() throws HttpException, IOException {

		HTTPStatus status = HTTPStatus.HTTP_REFUSED;
		Header header = fetchSessionHeader();

		PostMethod postMethod = new PostMethod(authenticationUrl);
		postMethod.setDoAuthentication( true );
		postMethod.setFollowRedirects(false);
		postMethod.setStrictMode(false);
		// the login page may send no session header, or its fetch may have failed
		if (header != null) {
			postMethod.addRequestHeader(header);
			// Keeps the fetched header's name and value in the settings under stringTable[2] and
			// stringTable[5].
			this.settings.setProperty(stringTable[2], header.getName());
			this.settings.setProperty(stringTable[5], header.getValue());
		}
		postMethod.addRequestHeader(stringTable[7], this.settings.getProperty(stringTable[1]));
		postMethod.addRequestHeader(stringTable[23], this.settings.getProperty(stringTable[11]));

		if(!this.usernameField.equalsIgnoreCase(""))
			if(!this.usernameValue.equalsIgnoreCase(""))			
				postMethod.addParameter(new NameValuePair(this.usernameField, this.usernameValue));


		if(!this.passwordField.equalsIgnoreCase(""))
			if(!this.passwordValue.equalsIgnoreCase(""))			
				postMethod.addParameter(new NameValuePair(this.passwordField, this.passwordValue));


		if(!this.secondField.equalsIgnoreCase(""))
			if(!this.secondValue.equalsIgnoreCase(""))			
				postMethod.addParameter(new NameValuePair(this.secondField, this.secondValue));

		if(!this.thirdField.equalsIgnoreCase(""))
			if(!this.thirdValue.equalsIgnoreCase(""))			
				postMethod.addParameter(new NameValuePair(this.thirdField, this.thirdValue));


		int statusCode = httpClient.executeMethod(postMethod);

		// a redirect after the login post means the credentials were accepted
		switch (statusCode) {
		case HttpStatus.SC_MOVED_PERMANENTLY: // 301
		case HttpStatus.SC_MOVED_TEMPORARILY: // 302
		case HttpStatus.SC_SEE_OTHER: // 303
		case HttpStatus.SC_TEMPORARY_REDIRECT: // 307
		case HttpStatus.SC_USE_PROXY: // 305
		case HttpStatus.SC_NOT_MODIFIED: // 304
		case HttpStatus.SC_MULTIPLE_CHOICES: //300
		case 308: {
			// The next URL is read from the response header named by stringTable[14]; the first
			// connection is released before a second PostMethod is created on the same client.
			Header rHeader = postMethod.getResponseHeader( stringTable[14]);

			postMethod.releaseConnection();
			// follow the redirect once so the session is established
			if (rHeader != null) {
				postMethod = new PostMethod(rHeader.getValue());
				postMethod.setRequestHeader(stringTable[7], this.settings.getProperty(stringTable[1]));
				postMethod.setRequestHeader(stringTable[23], this.settings.getProperty(stringTable[11]));
				// The follow-up POST carries only the two configured headers and no form
				// parameters, and its status code is ignored.
				httpClient.executeMethod(postMethod);
			}

			postMethod.releaseConnection();


			// Success depends only on the first status code; a follow-up request that returns an
			// error still yields HTTP_AUTHENTICATED unless it throws.
			status = HTTPStatus.HTTP_AUTHENTICATED;
			break;
		}
		default:
			status = HTTPStatus.HTTP_REFUSED;
		}

		return status;
	}

	/**
	 * Returns the same URLToIndex it was constructed with, after setting its authenticated flag;
	 * I/O exceptions from either login path propagate to the caller.
	 */
	public URLToIndex process() throws HttpException, IOException {

		String formMode = settings.getProperty(stringTable[3]);

		HTTPStatus status = HTTPStatus.HTTP_REFUSED;

		// The comparison ignores case, and any value other than stringTable[15] selects GET.
		if(formMode.equalsIgnoreCase(stringTable[15]))
			status = this.authenticateViaPost();
		else
			status = authenticateViaGet();


		if(status == HTTPStatus.HTTP_AUTHENTICATED)
			this.urlToIndex.setAuthenticated(true);
		else{
			this.urlToIndex.setAuthenticated(false);
			// A refused login stops the whole actor system reached through this actor's context,
			// not just the calling actor.
			actor.getContext().system().shutdown();
		}
		return this.urlToIndex;
	}

	/**
	 * Fetches the login page with a GET and returns its header named by stringTable[6], or null
	 * when that header is absent or the request throws, which is only logged.
	 */
	private Header fetchSessionHeader(){

		Header header = null;

		// With no delimiter characters the tokenizer yields at most one token, the whole URL, so
		// pageUrl equals loginPageUrl unless that is empty.
		StringTokenizer stringTokenizer = new StringTokenizer(this.loginPageUrl, "");
		String pageUrl = "";
		while(stringTokenizer.hasMoreTokens()){
			pageUrl = stringTokenizer.nextToken();
		}

		GetMethod getMethod = new GetMethod(pageUrl);
		getMethod.setDoAuthentication( true );
		getMethod.setFollowRedirects(false);
		getMethod.addRequestHeader(stringTable[7], this.settings.getProperty(stringTable[1]));
		getMethod.addRequestHeader(stringTable[23], this.settings.getProperty(stringTable[11]));

		try {
			httpClient.executeMethod(getMethod);
			getMethod.getResponseHeaders();
			header = getMethod.getResponseHeader(stringTable[6]);
		} catch (HttpException e) {
			logger.errorWithClassInfo("", e, false, FormAuthenticationManager.class);
		} catch (IOException e) {
			logger.errorWithClassInfo("", e, false, FormAuthenticationManager.class);
		}
		// Release runs on both the success and failure paths, since the exceptions are caught
		// above.
		getMethod.releaseConnection();
		return header;
	}

	/**
	 * Holds the 26 header names, settings keys, compared values and log texts used throughout the
	 * class.
	 */
	private static final String[] stringTable;

	// the strings are stored XOR-encoded in two blocks and restored at class load
	static {
		String[] table = new String[26];
		int count = 0;
		String encoded = "";
		int length = encoded.length();
		int segmentLength = 11;
		int key = 29;
		int index = -1;
		boolean lastBlock = false;
		while (true) {
			index++;
			// Each segment is decoded with the current block's key; the first segment's length is
			// set before the loop, and every later length is the character that follows the
			// previous segment.
			table[count++] = decode(encoded.substring(index, index + segmentLength), key);
			// After a segment, index points past it; if text remains, the loop reads the next
			// length there, otherwise it either stops after the second block or switches to it.
			if ((index += segmentLength) < length) {
				segmentLength = encoded.charAt(index);
			} else if (lastBlock) {
				break;
			} else {
				// The second block starts over with its own text, a first segment length of 7 and
				// key 43 instead of 11 and 29.
				lastBlock = true;
				encoded = "";
				length = encoded.length();
				segmentLength = 7;
				key = 43;
				index = -1;
			}
		}
		stringTable = table;
	}

	/**
	 * XOR is its own inverse, so applying it restores each character: character i is XORed with
	 * key ^ mask, where the mask cycles through seven fixed values by i % 7, e.g. with key 29,
	 * position 0 uses 29 ^ 85 = 72.
	 */
	private static String decode(String segment, int key) {
		char[] chars = segment.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 7) {
				case 0: mask = 85; break;
				case 1: mask = 178; break;
				case 2: mask = 57; break;
				case 3: mask = 186; break;
				case 4: mask = 14; break;
				case 5: mask = 101; break;
				default: mask = 234; break;
			}
			chars[i] = (char) (chars[i] ^ (key ^ mask));
		}
		// Interning makes equal decoded strings share one instance.
		return new String(chars).intern();
	}
}
