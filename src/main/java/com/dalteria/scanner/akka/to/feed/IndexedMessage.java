/*
 * Immutable reply that pairs a feed entry with an indexed flag; the public final fields and the
 * getters give the same values.
 */
package com.dalteria.scanner.akka.to.feed;

import com.sun.syndication.feed.synd.SyndEntry;

public final class IndexedMessage {
    public final SyndEntry feedItem;
    public final boolean indexed;

    public IndexedMessage(SyndEntry feedItem, boolean indexed) {
        this.feedItem = feedItem;
        this.indexed = indexed;
    }

    public SyndEntry getFeedItem() {
        return feedItem;
    }

    public boolean isIndexed() {
        return indexed;
    }
}
