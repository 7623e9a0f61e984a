/*
 * Starts an actor system with a filesystem MasterActor, sends each root URL of the collection to
 * it as a plain String, and then blocks until the system terminates. kill sends Akka's Kill to
 * that master and depends on scan having set it.
 */
package com.dalteria.scanner.akka.executor.impl;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Kill;
import akka.actor.Props;

import com.dalteria.index.Collection;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.actor.filesystem.MasterActor;
import com.dalteria.scanner.akka.executor.Execution;

import java.util.ArrayList;
import java.util.Hashtable;

public class FilesystemActorExecution implements Execution {

    ActorSystem actorSystem;
    ActorRef masterActor;

    @Override
    public void scan(Collection c, Hashtable collFiltersMap) {
        actorSystem = ActorSystem.create();

        masterActor = actorSystem.actorOf(Props.create(MasterActor.class, c, collFiltersMap));

        SBLogger[] loggers = HTTPActorExecution.getLoggers();
        
        ArrayList<String> rootURLs = c.getRootURLs();
        for(String rootUrl : rootURLs) {
            // The root is told before the logger check, so even with non-null loggers the first
            // root is sent, but the method then returns without waiting.
            masterActor.tell(rootUrl, actorSystem.guardian());
            
            if (loggers != null) {
                return;
            }
            if (loggers != null) {
                break;
            }
        }

        actorSystem.awaitTermination();
    }

    @Override
    public void kill() {
        masterActor.tell(Kill.getInstance(), ActorRef.noSender());
        
    }
}
