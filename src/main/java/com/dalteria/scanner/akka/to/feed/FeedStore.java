package com.dalteria.scanner.akka.to.feed;

import com.sun.syndication.feed.synd.SyndEntry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.httpclient.HttpState;

/**
 * Keeps track of the feed entries of a scan: those waiting to be indexed,
 * those being indexed, and the login state shared by their requests.
 */
public class FeedStore {

	private final LinkedList<SyndEntry> pendingFeeds = new LinkedList<SyndEntry>();
	private final Set<String> knownFeeds = new HashSet<String>();
	private final List<SyndEntry> inProgressFeeds = new ArrayList<SyndEntry>();
	private boolean authenticable = false;
	private boolean authenticated = false;
	private HttpState httpState = null;

	/**
	 * Adds the entries not seen before in this scan (by their link).
	 */
	public void addAll(List<SyndEntry> feeds) {
		for (SyndEntry feed : feeds) {
			if (feed == null) {
				continue;
			}
			// Keyed by link, else by URI. Entries with neither are always added and never
			// de-duplicated; a known key is skipped.
			String key = feed.getLink() != null ? feed.getLink() : feed.getUri();
			if (key != null && !knownFeeds.add(key)) {
				continue;
			}
			pendingFeeds.add(feed);
		}
	}

	/**
	 * @return the next entry to index, now in progress, with the login state
	 *         of the scan; null when none is waiting
	 */
	public FeedToIndex next() {
		if (pendingFeeds.isEmpty()) {
			return null;
		}
		SyndEntry feed = pendingFeeds.removeFirst();
		// Kept in progress so isFinished stays false until removeInProgress is called for it.
		inProgressFeeds.add(feed);
		FeedToIndex feedToIndex = new FeedToIndex(feed);
		// Handed the login state set at the time of this call.
		feedToIndex.setHttpState(httpState);
		return feedToIndex;
	}

	public void removeInProgress(SyndEntry feed) {
		// Removes the first entry equal to the given one.
		inProgressFeeds.remove(feed);
	}

	public boolean isFinished() {
		// True only when nothing waits and nothing is in progress.
		return pendingFeeds.isEmpty() && inProgressFeeds.isEmpty();
	}

	public void authenticable() {
		authenticable = true;
	}

	public boolean isAuthenticable() {
		return authenticable;
	}

	public void authenticated(boolean result) {
		authenticated = result;
	}

	public boolean isAuthenticated() {
		return authenticated;
	}

	public void setHttpState(HttpState state) {
		httpState = state;
	}

	public HttpState getHttpState() {
		return httpState;
	}
}
