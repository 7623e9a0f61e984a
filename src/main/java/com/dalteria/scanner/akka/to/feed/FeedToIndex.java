/*
 * Carries the state of one feed through the feed actors. That state is the feed URL, the list of
 * SyndEntry items still to index, the entry being indexed now, flags for authentication and
 * indexing, and an HttpState that can be kept between requests. A static initialized flag, set
 * true at class load, decides in the two-argument constructor whether the entry list is created,
 * and the one-argument constructor may flip that flag. Spider edits the same entry list through
 * the getters and setters here.
 */
package com.dalteria.scanner.akka.to.feed;

import com.dalteria.index.SBLogger;
import com.sun.syndication.feed.synd.SyndEntry;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.HttpState;

public class FeedToIndex {
    private boolean authenticated;
    /**
     * Set through setUrlAutenticated; it is separate from authenticationURL, which holds the
     * address used to authenticate.
     */
    private String authenticatedUrl;
    private List<SyndEntry> pagesToIndex;
    private SyndEntry actualFeedToIndex;
    private boolean executingAuthentication;
    private HttpState httpState;
    /**
     * Starts true in both constructors, and only notIndexed turns it false.
     */
    private boolean indexed;
    private String label;
    private boolean authenticatable;
    private String authenticationURL;
    private String url;
    private static boolean initialized;

    /**
     * Seeds the list with the given entry and also makes it the current entry; the URL stays null.
     */
    public FeedToIndex(SyndEntry entryToIndex) {
        boolean wasInitialized = FeedToIndex.isInitialized();
        this.authenticated = false;
        this.executingAuthentication = false;
        this.httpState = null;
        this.indexed = true;
        this.label = "";
        this.authenticatable = false;
        this.pagesToIndex = new ArrayList<SyndEntry>();
        this.pagesToIndex.add(entryToIndex);
        this.setActualFeedToIndex(entryToIndex);
        // When SBLogger reports disabled, inverts the shared initialized flag that the
        // two-argument constructor reads.
        if (!SBLogger.isEnabled()) {
            FeedToIndex.setInitialized(! wasInitialized);
        }
    }

    /**
     * Does not set the current entry; a null entryToIndex leaves the list empty, as when the feed
     * executor builds root messages.
     */
    public FeedToIndex(String url, SyndEntry entryToIndex) {
        boolean uninitialized = FeedToIndex.isUninitialized();
        this.authenticated = false;
        this.executingAuthentication = false;
        this.httpState = null;
        this.indexed = true;
        this.label = "";
        this.url = url;
        this.authenticatable = false;
        // After the static initializer has run, isUninitialized is false, so the list is created
        // here.
        if (!uninitialized) {
            this.pagesToIndex = new ArrayList<SyndEntry>();
            if (entryToIndex == null) {
                return;
            }
        }
        this.pagesToIndex.add(entryToIndex);
    }

    public SyndEntry getActualFeedToIndex() {
        return this.actualFeedToIndex;
    }

    public void setActualFeedToIndex(SyndEntry actualFeedToIndex) {
        this.actualFeedToIndex = actualFeedToIndex;
    }

    public String getURL() {
        return this.url;
    }

    public void setURL(String url) {
        this.url = url;
    }

    public void setUrlAutenticated(String urlAutenticated) {
        this.authenticatedUrl = urlAutenticated;
    }

    public String getUrlAutenticated() {
        return this.authenticatedUrl;
    }

    public void setAuthenticatable(boolean authenticatable) {
        this.authenticatable = authenticatable;
    }

    /**
     * Replaces the list reference, so later additions go to the list passed in.
     */
    public void setFeedsToIndex(List<SyndEntry> feedsToIndex) {
        this.pagesToIndex = feedsToIndex;
    }

    public boolean isAuthenticatable() {
        return this.authenticatable;
    }

    public void setAuthenticationURL(String authenticationURL) {
        this.authenticationURL = authenticationURL;
    }

    public String getAuthenticationURL() {
        return this.authenticationURL;
    }

    /**
     * Returns the live list, so callers that add to it change this message.
     */
    public List<SyndEntry> getPagesToIndex() {
        return this.pagesToIndex;
    }

    public void addFeedItem(SyndEntry entry) {
        this.pagesToIndex.add(entry);
    }

    public boolean isAuthenticated() {
        return this.authenticated;
    }

    /**
     * One-way: nothing resets authenticated to false.
     */
    public void authenticated() {
        this.authenticated = true;
    }

    public HttpState getHttpState() {
        return this.httpState;
    }

    public void setHttpState(HttpState httpState) {
        this.httpState = httpState;
    }

    public void executeAuthentication() {
        this.executingAuthentication = true;
    }

    public boolean isExecuteAuthentication() {
        return this.executingAuthentication;
    }

    public void notIndexed() {
        this.indexed = false;
    }

    public boolean isIndexed() {
        return this.indexed;
    }

    public static void setInitialized(boolean initialized) {
        FeedToIndex.initialized = initialized;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static boolean isUninitialized() {
        return ! FeedToIndex.isInitialized();
    }

    static {
        // Runs at class load, so the flag is true before any constructor reads it.
        if (!FeedToIndex.isInitialized()) {
            FeedToIndex.setInitialized(true);
        }
    }
}
