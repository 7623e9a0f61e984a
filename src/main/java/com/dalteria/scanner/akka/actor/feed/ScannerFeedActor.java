/*
 * An Akka actor that turns a FeedToIndex into a Spider and replies to the sender. It may first
 * authenticate the feed through FeedAuthentication and then asks FeedParserRetriever for the
 * spider. The static state string is read through getState by this actor, IndexerActor and
 * MasterActor, and set by MasterActor through setState. Once it is non-null, all three actors
 * leave their normal message handling.
 */
package com.dalteria.scanner.akka.actor.feed;

import akka.actor.UntypedActor;

import com.dalteria.scanner.akka.business.feed.FeedAuthentication;
import com.dalteria.scanner.akka.business.feed.FeedParserRetriever;
import com.dalteria.scanner.akka.to.feed.FeedToIndex;
import com.dalteria.scanner.akka.to.feed.Spider;

public class ScannerFeedActor extends UntypedActor {

    FeedParserRetriever retriever;

    FeedAuthentication authenticator;

    public ScannerFeedActor(FeedParserRetriever feedParserRetriever, FeedAuthentication fAuthentication) {
        retriever = feedParserRetriever;
        authenticator = fAuthentication;
    }

    @Override
    public void onReceive(Object message) throws Exception {
        String state = getState();
        if (state != null || message instanceof FeedToIndex) {
            FeedToIndex feedToSpider = (FeedToIndex) message;
            FeedToIndex executableAuthenticable = null;
            // Authentication runs only when the feed asks for it, is not yet authenticated and
            // state is null. A successful result is told to the sender before the Spider, so the
            // sender receives it first.
            if (feedToSpider.isExecuteAuthentication() && state == null && !feedToSpider.isAuthenticated()) {
                executableAuthenticable = authenticator.authenticate(feedToSpider);
                if (executableAuthenticable.isAuthenticated()) {
                    getSender().tell(executableAuthenticable, getSelf());
                }
            }
            Spider spider = retriever.getFeedToSpider(feedToSpider);
            getSender().tell(spider, getSelf());
            if (state != null) {
                unhandled(message);
            }
        } else {
            unhandled(message);
        }
    }

    private static String state;

    public static void setState(String s) {
        state = s;
    }

    public static String getState() {
        return state;
    }

    static {
        if (getState() != null) {
            setState("");
        }
    }
}
