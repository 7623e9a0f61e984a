/*
 * Wraps an ArchiveIndexer as an actor. When PSTExtractor.isLenient() is true, each FileToIndex is
 * indexed and answered with an IndexedMessage carrying its path, and COMMIT_MESSAGE triggers a
 * commit answered with COMMITTED_MESSAGE.
 */
package com.dalteria.scanner.archive;

import akka.actor.UntypedActor;

import com.dalteria.scanner.akka.to.filesystem.FileToIndex;
import com.dalteria.scanner.akka.to.filesystem.IndexedMessage;

public class ArchiveIndexerActor extends UntypedActor {
    /**
     * These sentinels are compared by identity (==), so senders must pass these exact instances.
     */
    public static final Object COMMIT_MESSAGE = new Object();
    public static final Object COMMITTED_MESSAGE = new Object();
    ArchiveIndexer indexer;

    public ArchiveIndexerActor(ArchiveIndexer indexer) {
        this.indexer = indexer;
    }

    @Override
    public void onReceive(Object message) throws Exception {
		if (PSTExtractor.isLenient()) {
			if (message instanceof FileToIndex) {
				FileToIndex file = (FileToIndex) message;
				indexer.index(file);
				// The reply carries the file's path so the sender can mark that path as no longer
				// pending.
				getSender().tell(new IndexedMessage(file.getPath()), getSelf());
			} else if (message == COMMIT_MESSAGE) {
				indexer.commit();
				getSender().tell(COMMITTED_MESSAGE, getSelf());
			} else {
				unhandled(message);
			}
		} else {
			// with the flag off every message commits and is then reported as unhandled
			indexer.commit();
			getSender().tell(COMMITTED_MESSAGE, getSelf());
			unhandled(message);
		}

    }
}
