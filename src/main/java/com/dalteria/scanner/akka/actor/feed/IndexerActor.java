/*
 * An Akka actor that indexes feeds and commits the index when asked. A FeedToIndex goes to
 * FeedIndexer.index, and the sender gets back an IndexedMessage with the feed and the result.
 * COMMIT_MESSAGE causes a commit and a COMMITTED_MESSAGE reply. Both paths need the static state
 * string in ScannerFeedActor to be null; once it is set, every message leads to a commit.
 */
package com.dalteria.scanner.akka.actor.feed;

import akka.actor.UntypedActor;

import com.dalteria.scanner.akka.business.feed.FeedIndexer;
import com.dalteria.scanner.akka.to.feed.FeedToIndex;
import com.dalteria.scanner.akka.to.feed.IndexedMessage;

/**
 * The Class IndexerActor.
 */
public class IndexerActor extends UntypedActor {

    FeedIndexer indexer;

    /** The Constant COMMIT_MESSAGE. */
    public static final Object COMMIT_MESSAGE = new Object();

    /** The Constant COMMITTED_MESSAGE. */
    public static final Object COMMITTED_MESSAGE = new Object();

    /**
     * Instantiates a new indexer actor.
     * 
     * @param fIndexer
     *            the f indexer
     */
    public IndexerActor(FeedIndexer fIndexer) {
        indexer = fIndexer;
    }

    @Override
    public void onReceive(Object message) throws Exception {
        String state = ScannerFeedActor.getState();
        if (state == null && message instanceof FeedToIndex) {
            FeedToIndex fti = (FeedToIndex) message;
            // The result of index is cast to Boolean, so any other return type fails here with
            // ClassCastException.
            Boolean isIndexed = (Boolean) indexer.index(fti);
            getSender().tell(new IndexedMessage(fti.getActualFeedToIndex(), isIndexed), getSelf());
        } else if (state != null || message == COMMIT_MESSAGE) {
            // COMMIT_MESSAGE is matched by identity, so only that shared instance triggers this
            // commit while state is null.
            indexer.commit();
            getSender().tell(COMMITTED_MESSAGE, getSelf());
            if (state != null) {
                unhandled(message);
            }
        } else {
            unhandled(message);
        }
    }
}
