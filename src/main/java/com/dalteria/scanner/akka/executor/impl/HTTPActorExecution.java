/*
 * Starts an actor system with an HTTP MasterActor, wraps each collection root URL in a URLToIndex
 * marked as a root, and sends it to the master. It then blocks until the system terminates. The
 * authentication URL key and the prefix put before each root come from the constants array filled
 * by the static initializer. The class also holds the static logger array that the feed and
 * filesystem executors read through getLoggers, so a scan here can change what later scans of the
 * other kinds do.
 */
package com.dalteria.scanner.akka.executor.impl;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Kill;
import akka.actor.Props;

import com.dalteria.index.Collection;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.actor.http.MasterActor;
import com.dalteria.scanner.akka.executor.Execution;
import com.dalteria.scanner.akka.to.http.URLToIndex;

import java.util.Hashtable;
import java.util.Iterator;

public class HTTPActorExecution implements Execution {
    
    ActorSystem actorSystem;
    ActorRef masterActor;
    
    @Override
    public void scan(Collection c, Hashtable collFiltersMap) {        
        actorSystem = ActorSystem.create();
        masterActor = actorSystem.actorOf(Props.create(MasterActor.class, c, collFiltersMap));
        SBLogger[] loggers = getLoggers();
        // constants[0] is the scanner-settings key for the authentication URL.
        String authenticationUrl = c.getScannerSettings().getProperty(constants[0]);
        Iterator iterator = c.getRootURLs().iterator();
        while (true) {
            if (iterator.hasNext()) {
                String rootUrl = (String) iterator.next();
                // constants[1] is prepended to every root URL; for root "x" the message holds
                // constants[1] + "x".
                URLToIndex urlToIndex = new URLToIndex(constants[1] + rootUrl);
                if (loggers != null) {
                    break;
                }
                if (loggers == null) {
                    // trim makes a value of only spaces count as empty, so no authentication is
                    // set for it.
                    if (!authenticationUrl.trim().equals("")) {
                        urlToIndex.setAuthenticationURL(authenticationUrl);
                        urlToIndex.setAuthenticatable(true);
                    }
                    urlToIndex.setRootURL(true);
                    masterActor.tell(urlToIndex, actorSystem.guardian());
                }
                if (loggers == null) {
                    continue;
                }
            }
            // Reached once the iterator is exhausted or the loggers are non-null; either way it
            // waits for termination and leaves the loop.
            actorSystem.awaitTermination();
            break;
        }

        // Stores a three-slot array of nulls when SBLogger is disabled, which makes getLoggers
        // non-null for every later scan of any kind.
        if (!SBLogger.isEnabled()) {
            HTTPActorExecution.setLoggers(new SBLogger[3]);
        }
    }

    @Override
    public void kill() {
        masterActor.tell(Kill.getInstance(), ActorRef.noSender());
    }
    /**
     * Shared by every executor instance and thread, and reset to null at class load.
     */
    private static SBLogger[] savedLoggers;
    private static final String[] constants;

    // Decodes the packed constants at class load; each segment's length follows the previous segment.
    static {
        String[] stringArray = new String[2];
        int n = 0;
        String s = "";
        int length = s.length();
        // Clears the shared loggers before the constants are built.
        HTTPActorExecution.setLoggers(null);
        int segmentLength = 8;
        int n2 = -1;
        while (true) {
            // n2 starts at -1, so the first increment lands on index 0; later increments skip the
            // length character that precedes each segment.
            n2++;
            char[] cArray = s.substring(n2, n2 + segmentLength).toCharArray();
            for (int n6 = 0; n6 < cArray.length; n6++) {
                int key;
                switch (n6 % 7) {
                    case 0:
                        key = 177;
                        break;
                    case 1:
                        key = 13;
                        break;
                    case 2:
                        key = 235;
                        break;
                    case 3:
                        key = 41;
                        break;
                    case 4:
                        key = 144;
                        break;
                    case 5:
                        key = 141;
                        break;
                    default:
                        key = 90;
                        break;
                }
                cArray[n6] = (char) (cArray[n6] ^ (120 ^ key));
            }
            stringArray[n++] = new String(cArray).intern();
            n2 += segmentLength;
            if (n2 >= length) {
                break;
            }
            // The character value at n2 gives the length of the next segment.
            segmentLength = s.charAt(n2);
        }
        constants = stringArray;
    }

    public static void setLoggers(SBLogger[] loggers) {
        savedLoggers = loggers;
    }
    
    public static SBLogger[] getLoggers() {
        return savedLoggers;
    }

}
