/*
 * Starts an actor system with a feed MasterActor for a collection, sends it one FeedToIndex
 * message per root URL, and then blocks until the actor system terminates. The authentication URL
 * is read from the collection's scanner settings under a key built in the static initializer. When
 * that URL is non-empty, each message is marked authenticatable. The loggers shared through
 * HTTPActorExecution decide whether any message is sent. kill depends on scan having run, because
 * only scan sets masterActor.
 */
package com.dalteria.scanner.akka.executor.impl;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Kill;
import akka.actor.Props;

import com.dalteria.index.Collection;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.actor.feed.MasterActor;
import com.dalteria.scanner.akka.executor.Execution;
import com.dalteria.scanner.akka.to.feed.FeedToIndex;

import java.util.Hashtable;

public class FeedActorExecution implements Execution {

    ActorSystem actorSystem;
    ActorRef masterActor;
    /**
     * Built once by the static initializer and used as the scanner-settings property name for the
     * authentication URL.
     */
    private static final String authenticationSettingKey;

    @Override
    public void scan(Collection c, Hashtable collFiltersMap) {
        actorSystem = ActorSystem.create();
        masterActor = actorSystem.actorOf(Props.create(MasterActor.class, c, collFiltersMap));
        SBLogger[] loggers = HTTPActorExecution.getLoggers();
        String authenticationUrl = c.getScannerSettings().getProperty(authenticationSettingKey);
        // With a non-null logger array the method returns during the first root, before any tell
        // and without waiting on the actor system.
        for (String rootUrl : c.getRootURLs()) {
            // The entry is null, so the message starts with an empty pages list and only its URL
            // set.
            FeedToIndex feed = new FeedToIndex(rootUrl, null);
            if (loggers != null) {
                return;
            }
            if (loggers == null) {
                // Only an exactly empty string skips authentication; unlike the HTTP executor, a
                // value of spaces still enables it.
                if (!authenticationUrl.equals("")) {
                    feed.setAuthenticationURL(authenticationUrl);
                    feed.setAuthenticatable(true);
                }

                masterActor.tell(feed, actorSystem.guardian());
            }
            if (loggers != null) {
                boolean enabled = SBLogger.isEnabled();
                SBLogger.setDisabled(! enabled);
                break;
            }
        }

        // Blocks the calling thread until the actor system is shut down, so scan returns only
        // after that.
        actorSystem.awaitTermination();
    }

    @Override
    public void kill() {
        masterActor.tell(Kill.getInstance(), ActorRef.noSender());
    }

    // Decodes the scanner setting key at class load.
    static {
        char[] cArray = "".toCharArray();
        // Each character is XORed with 55 XOR a mask picked by its position modulo 7, so positions
        // 0 and 7 share a mask.
        for (int n3 = 0; n3 < cArray.length; n3++) {
            int key;
            switch (n3 % 7) {
                case 0:
                    key = 29;
                    break;
                case 1:
                    key = 174;
                    break;
                case 2:
                    key = 126;
                    break;
                case 3:
                    key = 84;
                    break;
                case 4:
                    key = 157;
                    break;
                case 5:
                    key = 171;
                    break;
                default:
                    key = 236;
                    break;
            }
            cArray[n3] = (char) (cArray[n3] ^ (55 ^ key));
        }
        authenticationSettingKey = new String(cArray).intern();
    }
}
