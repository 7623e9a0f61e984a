/*
 * Describes one URL to crawl together with its crawl context: the list of pages to index (which
 * starts with the URL itself), the robots rules, a sitemap-availability table, the HTTP state and
 * client, and authentication and progress flags. A static enabled flag is shared by every instance
 * and read by PageStore to decide whether duplicate filtering and completion counting apply. Most
 * members are plain accessors; getCleanURL derives an encoded address from the stored URL.
 */
package com.dalteria.scanner.akka.to.http;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.URLUtilities;

import crawlercommons.robots.BaseRobotRules;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpState;

public class URLToIndex implements Serializable {

	private static final long serialVersionUID = 1L;
	private List<String> pagesToIndex;
	protected BaseRobotRules botExclusionElements = null;

	private boolean authenticatable;
	private boolean authenticated = false;
	private boolean sitemapChecked = false;
	private boolean indexed = true;
	private boolean parseDone = false;
	private boolean rootUrl = false;
	private boolean followSitemaps;

	private String url;
	private String authenticationUrl;
	private HttpState httpState = null;
	private HttpClient client = null; 
	private Hashtable<String, Boolean> availableSiteMap = new Hashtable<String, Boolean>();
	private SBLogger logger;
	/**
	 * Static, so one value governs all instances and PageStore. It is set to true when the class
	 * loads.
	 */
	private static boolean enabled;
	private final static String loggerName;

	static {
		setEnabled(true);
		loggerName = decode("");
	}

	public URLToIndex(String url) {
		boolean disabled = isDisabled();
		logger=LogManager.getLogger(loggerName);
		this.url = url;
		this.authenticatable = false;
		// The list always begins with this URL, so a fresh object already has one page to index.
		pagesToIndex = new ArrayList<String>();
		pagesToIndex.add(this.url);
		if (SBLogger.isDisabled()) {
			setEnabled(!disabled);
		}
	}

	public boolean isFollowSitemaps() {
		return followSitemaps;
	}

	public void setFollowSitemaps(boolean followSitemaps) {
		this.followSitemaps = followSitemaps;
	}

	public void setAuthenticatable(boolean authenticatable) {
		this.authenticatable = authenticatable;
	}

	public void setPagesToIndex(List<String> pages) {
		// Stores the caller's list itself, with no copy.
		this.pagesToIndex = pages;
	}

	public boolean isAuthenticatable() {
		return authenticatable;
	}

	public void setAuthenticationURL(String authURL) {
		this.authenticationUrl = authURL;
	}

	public String getAuthenticationURL() {
		return authenticationUrl;
	}

	public String getURL() {
		return this.url;
	}

	public void setURL(String url) {
		this.url = url;
	}

	public List<String> getPagesToIndex() {
		return pagesToIndex;
	}

	public void addUrl(String url) {
		this.pagesToIndex.add(url);
	}

	public boolean isAuthenticated() {
		return authenticated;
	}

	public void setAuthenticated(boolean authenticated) {
		this.authenticated = authenticated;
	}

	public HttpState getHttpState() {
		return httpState;
	}

	public void setHttpState(HttpState state) {
		this.httpState = state;
	}

	public void setBotExclusionElements(BaseRobotRules botExclusionElements) {
		this.botExclusionElements = botExclusionElements;
	}

	public BaseRobotRules getBotExclusionElements() {
		return botExclusionElements;
	}

	public void setAvailableSiteMap(Hashtable<String, Boolean> sitemapAvailability) {
		// Stored by reference. PageStore passes the same table to every instance it creates, so
		// all of them share it.
		this.availableSiteMap = sitemapAvailability;
	}

	public Hashtable<String, Boolean> getAvailableSiteMap() {
		return availableSiteMap;
	}

	/**
	 * indexed starts as true, and this method is the only way to clear it.
	 */
	public void notIndexed() {
		indexed = false;
	}
	
	public boolean isIndexed() {
		return indexed;
	}


	public HttpClient getClient() {
		return client;
	}

	public void setClient(HttpClient client) {
		this.client = client;
	}
	public boolean isRootURL() {
		return rootUrl;
	}
	public void setRootURL(boolean rootUrl) {
		this.rootUrl = rootUrl;		
	}

	public boolean isParseDone() {
		return parseDone;
	}
	public void setParseDone(boolean parseDone) {
		this.parseDone = parseDone;
	}

	/**
	 * Reads the stored value as a leading number token followed by the address. The number is
	 * parsed only to validate it and is then discarded; the second token is trimmed and encoded.
	 * On any exception the error is logged and an empty string is returned.
	 */
	public String getCleanURL() {
		String cleanURL="";
		try {
			StringTokenizer st = new StringTokenizer(url, "");		
			Integer.parseInt(st.nextToken().trim());
			cleanURL = st.nextToken().trim();
			cleanURL = URLUtilities.encode(cleanURL);
		} catch (Exception e) {
			logger.errorWithClassInfo("", e, false, URLToIndex.class);
	
		}
		return cleanURL;
	}

	// Restores an encoded string constant by XOR-ing each char with a position-dependent mask.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		// The mask repeats every seven characters, so positions i and i+7 use the same value.
		// Because XOR is its own inverse, running the method twice on a string gives back the
		// input.
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 7) {
				case 0:
					mask = 80;
					break;
				case 1:
					mask = 158;
					break;
				case 2:
					mask = 10;
					break;
				case 3:
					mask = 116;
					break;
				case 4:
					mask = 254;
					break;
				case 5:
					mask = 162;
					break;
				default:
					mask = 97;
					break;
			}
			chars[i] = (char) (chars[i] ^ (169 ^ mask));
		}
		return new String(chars).intern();
	}

	public static void setEnabled(boolean enabled) {
		URLToIndex.enabled = enabled;
	}
	
	public static boolean isEnabled() {
		return enabled;
	}
	
	/**
	 * The plain negation of isEnabled.
	 */
	public static boolean isDisabled() {
		if (!isEnabled()) {
			return true;
		}
		return false;
	}

}
