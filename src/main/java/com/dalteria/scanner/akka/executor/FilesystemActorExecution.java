/*
 * Drives a filesystem scan with Akka. scan starts a new actor system, creates one MasterActor with
 * the collection and index, sends it each root URL and, unless status is null, blocks until the
 * system terminates. Afterwards it may overwrite Executor's shared status with this class's static
 * string. kill messages that master, so it needs a prior scan.
 */
package com.dalteria.scanner.akka.executor;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Kill;
import akka.actor.Props;

import com.dalteria.index.Collection;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.actor.filesystem.MasterActor;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Class to support filesystem scanner activities
 */
public class FilesystemActorExecution implements Execution {

    ActorSystem system;
    ActorRef master;
    private final static String status;

    public FilesystemActorExecution() {
    }

    @Override
    public void scan(Collection col, Hashtable index) {

        system = ActorSystem.create();
        // Executor's static block starts status as an empty string, so null appears here only
        // after setStatus(null); the value is read once, before any URL is sent.
        String currentStatus = Executor.getStatus();

        master = system.actorOf(Props.create(MasterActor.class, col, index));
        ArrayList<String> rootUrls = col.getRootURLs();
        Iterator urlIterator = rootUrls.iterator();
        boolean stoppedEarly = false;
        while (urlIterator.hasNext()) {
            String rootUrl = (String) urlIterator.next();
            master.tell(rootUrl, system.guardian());
            // With a null status only the first root URL is sent and the wait below is skipped, so
            // scan returns while the actors may still be running.
            if (currentStatus == null) {
                stoppedEarly = true;
                break;
            }

        }


        if (!stoppedEarly) {
            // Blocks until the actor system is shut down; an empty root URL list still waits here.
            system.awaitTermination();
        }

        if (!SBLogger.isEnabled()) {
            Executor.setStatus(status);
        }
    }

    public void kill() {
        master.tell(Kill.getInstance(), ActorRef.noSender());

    }

    static {
        // Builds status once by XORing each char with 202 ^ mask, with the mask cycling through
        // seven values by position.
        char[] chars = "".toCharArray();
        for (int position = 0; position < chars.length; position++) {
            int mask;
            switch (position % 7) {
                case 0:
                    mask = 100;
                    break;
                case 1:
                    mask = 103;
                    break;
                case 2:
                    mask = 15;
                    break;
                case 3:
                    mask = 56;
                    break;
                case 4:
                    mask = 214;
                    break;
                case 5:
                    mask = 82;
                    break;
                default:
                    mask = 136;
                    break;
            }
            chars[position] = (char) (chars[position] ^ (202 ^ mask));
        }
        status = new String(chars).intern();
    }
}
