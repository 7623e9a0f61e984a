/*
 * Thin wrapper that reads and changes the entry list of one FeedToIndex; every call goes straight
 * through, so the wrapped message sees each change.
 */
package com.dalteria.scanner.akka.to.feed;

import com.sun.syndication.feed.synd.SyndEntry;

import java.util.List;

public class Spider {
    private final FeedToIndex feedToIndex;

    public Spider(FeedToIndex feedToIndex) {
        this.feedToIndex = feedToIndex;
    }

    public List<SyndEntry> getFeeds() {
        return feedToIndex.getPagesToIndex();
    }

    public void setUrls(List<SyndEntry> feeds) {
        feedToIndex.setFeedsToIndex(feeds);
    }

    public void addFeedEntry(SyndEntry item) {
        feedToIndex.addFeedItem(item);
    }
}
