/*
 * Runs the archive module on Akka. scan creates an actor system and one master actor built from
 * the collection and its table, sends each root URL to that master as a message, and then blocks
 * the caller until the system terminates. kill sends Akka's Kill message to the master.
 */
package com.dalteria.scanner.archive;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Kill;
import akka.actor.Props;

import com.dalteria.index.Collection;
import com.dalteria.scanner.akka.executor.Execution;

import java.util.Hashtable;

/**
 * Class to execute Archive module using actors.
 */
public class ArchiveActorExecution implements Execution {

    ActorSystem actorSystem;

	ActorRef archiveMaster;

    @Override
    public void scan(Collection collection, Hashtable collectionHash) {
        actorSystem = ActorSystem.create();
        boolean strict = PSTExtractor.isStrict();        
        // Props.create passes the collection and table to the ArchiveMasterActor constructor, so
        // that actor has to accept those two arguments.
        archiveMaster = actorSystem.actorOf(Props.create(ArchiveMasterActor.class, collection, collectionHash));
        for (String rootUrl : collection.getRootURLs()) {            
            archiveMaster.tell(rootUrl, actorSystem.guardian());
            if (strict) {
                return;
            }
            if (strict) {
                break;
            }
        }
        // Blocks the calling thread until the actor system shuts down. Stopping the master alone
        // does not end the system.
        actorSystem.awaitTermination();
    }

    @Override
    public void kill() {
		// Requires that scan has run first; otherwise archiveMaster is null and this call throws.
		archiveMaster.tell(Kill.getInstance(),ActorRef.noSender());
    }

}
