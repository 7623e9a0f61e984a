package com.dalteria.scanner.akka.actor.feed;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.UntypedActor;

import com.dalteria.index.Collection;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.business.feed.FeedAuthentication;
import com.dalteria.scanner.akka.business.feed.FeedIndexer;
import com.dalteria.scanner.akka.business.feed.FeedParserRetriever;
import com.dalteria.scanner.akka.to.feed.FeedStore;
import com.dalteria.scanner.akka.to.feed.FeedToIndex;
import com.dalteria.scanner.akka.to.feed.IndexedMessage;
import com.dalteria.scanner.akka.to.feed.Spider;

import java.util.Hashtable;

/**
 * The Class MasterActor.
 */
public class MasterActor extends UntypedActor {

    /** The authentication. */
    private FeedAuthentication authentication;

    /** The collection. */
    private Collection collection;

    /** The feed store use to keep track of all the spidered feeds. */
    private final FeedStore feedStore;

    private final ActorRef scanFeed;

    private final ActorRef indexer;

    private static final String[] strings;

    // Decodes the string constants, chunk by chunk.
    static {
        final String[] decoded = new String[3];
        int count = 0;
        final String encoded = "";
        final int encodedLength = encoded.length();
        char chunkLength = '\u0006';
        int offset = -1;
        outer:
        while (true) {
            offset++;
            char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
            for (int pos = 0;; pos++) {
                if (chars.length <= pos) {
                    decoded[count++] = new String(chars).intern();
                    if ((offset += chunkLength) < encodedLength) {
                        chunkLength = encoded.charAt(offset);
                        continue outer;
                    }
                    break outer;
                }
                int key;
                switch (pos % 7) {
                case 0: {
                    key = 185;
                    break;
                }
                case 1: {
                    key = 153;
                    break;
                }
                case 2: {
                    key = 202;
                    break;
                }
                case 3: {
                    key = 221;
                    break;
                }
                case 4: {
                    key = 158;
                    break;
                }
                case 5: {
                    key = 170;
                    break;
                }
                default: {
                    key = 111;
                    break;
                }
                }
                chars[pos] = (char) (chars[pos] ^ (98 ^ key));
            }
        }
        strings = decoded;
    }

    /**
     * Instantiates a new master actor.
     * 
     * @param collection
     *            the collection
     * @param Collections
     *            the collections
     */
    public MasterActor(Collection collection, Hashtable Collections) {
        String state = ScannerFeedActor.getState();
        feedStore = new FeedStore();
        this.collection = collection;
        this.authentication = new FeedAuthentication(this.collection);

        Props props = Props.create(ScannerFeedActor.class,
                new Object[] { new FeedParserRetriever(collection, Collections), authentication });
        scanFeed = getContext().actorOf(props.withDispatcher(strings[2]));

        props = Props
                .create(IndexerActor.class, new Object[] { new FeedIndexer(collection, Collections) });
        indexer = getContext().actorOf(props.withDispatcher(strings[1]));
        if (state != null) {
            SBLogger.setDisabled(!SBLogger.isDisabled());
        }
    }

    @Override
    public void onReceive(Object message) throws Exception {
        String state = ScannerFeedActor.getState();
        if (state == null && message instanceof FeedToIndex) {
            FeedToIndex feedToIndex = ((FeedToIndex) message);

            if (feedToIndex.isAuthenticatable()) {
                feedStore.authenticable();
                if (!feedStore.isAuthenticated()) {

                    if (feedToIndex.isAuthenticated()) {
                        feedStore.setHttpState(feedToIndex.getHttpState());
                        feedStore.authenticated(true);
                        if (feedToIndex.getUrlAutenticated() != null) {
                            feedToIndex.setURL(feedToIndex.getUrlAutenticated());
                        }
                    } else {
                        feedToIndex.executeAuthentication();
                    }
                }
            }
            feedToIndex.setHttpState(feedStore.getHttpState());

            scanFeed.tell(feedToIndex, getSelf());

        } else if (state == null && message instanceof Spider) {
            Spider spider = (Spider) message;
            feedStore.addAll(spider.getFeeds());

            FeedToIndex item = feedStore.next();
            while (item != null) {
                indexer.tell(item, getSelf());
                item = feedStore.next();
            }
            if (feedStore.isFinished()) {
                getIndexer().tell(IndexerActor.COMMIT_MESSAGE, getSelf());
            }
        } else if (state == null ? message instanceof IndexedMessage : message instanceof FeedToIndex) {
            IndexedMessage indexedMessage = (IndexedMessage) message;
            feedStore.removeInProgress(indexedMessage.getFeedItem());
            if (state != null || feedStore.isFinished()) {
                getIndexer().tell(IndexerActor.COMMIT_MESSAGE, getSelf());
            }
        } else if (message == IndexerActor.COMMITTED_MESSAGE) {
            getContext().system().shutdown();
        }
        if (!SBLogger.isEnabled()) {
            ScannerFeedActor.setState(strings[0]);
        }
    }

    /**
     * Gets the scan feed.
     * 
     * @return the scan feed
     */
    protected ActorRef getScanFeed() {
        return scanFeed;
    }

    /**
     * Gets the indexer.
     * 
     * @return the indexer
     */
    protected ActorRef getIndexer() {
        return indexer;
    }

}
