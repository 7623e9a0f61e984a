/*
 * Wraps a FileSystemIndexer in an actor: each FileToIndex is indexed and acknowledged to its
 * sender with an IndexedMessage holding its path, and COMMIT_MESSAGE triggers a commit answered
 * with COMMITTED_MESSAGE.
 */
package com.dalteria.scanner.akka.actor.filesystem;

import akka.actor.UntypedActor;

import com.dalteria.scanner.akka.business.filesystem.FileSystemIndexer;
import com.dalteria.scanner.akka.to.filesystem.FileToIndex;
import com.dalteria.scanner.akka.to.filesystem.IndexedMessage;

public class IndexerActor extends UntypedActor {
  /**
   * These markers are matched by identity, so only these exact instances are recognised.
   */
  public static final Object COMMIT_MESSAGE = new Object();
  public static final Object COMMITTED_MESSAGE = new Object();
  FileSystemIndexer indexer;

  public IndexerActor(FileSystemIndexer indexer) {
    this.indexer = indexer;
  }

  @Override
  public void onReceive(Object message) throws Exception {
    if (message instanceof FileToIndex) {
      FileToIndex postFile = (FileToIndex) message;
      indexer.index(postFile);
      getSender().tell(new IndexedMessage(postFile.getPath()), getSelf());
    } else if (message == COMMIT_MESSAGE) {
      indexer.commit();
      getSender().tell(COMMITTED_MESSAGE, getSelf());
    } else {
      unhandled(message);
    }
  }
}
