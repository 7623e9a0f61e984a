/*
 * Coordinates a filesystem scan through two child actors. A directory path sent as a String goes
 * to the scanner child. The scanner replies with subdirectory paths, which come back through this
 * same handler, and with one FileToIndex per file. Each file gets its mapped domain, is recorded
 * as in progress in a FilesStore and is forwarded to the indexer child, whose IndexedMessage reply
 * removes it again. When the store reports finished, a commit is requested, and the commit
 * acknowledgement shuts the actor system down.
 */
package com.dalteria.scanner.akka.actor.filesystem;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.UntypedActor;

import com.dalteria.index.Collection;
import com.dalteria.scanner.akka.business.filesystem.FileParserRetriever;
import com.dalteria.scanner.akka.business.filesystem.FileSystemIndexer;
import com.dalteria.scanner.akka.to.filesystem.FileToIndex;
import com.dalteria.scanner.akka.to.filesystem.FilesStore;
import com.dalteria.scanner.akka.to.filesystem.IndexedMessage;
import com.dalteria.util.RootURL;

import java.io.File;
import java.util.Hashtable;

public class MasterActor extends UntypedActor {

  private final ActorRef scanPath;
  private final ActorRef indexer;
  /**
   * Holds paths sent to the indexer but not yet acknowledged; only this actor's handler reads or
   * changes it.
   */
  private final FilesStore filesStore = new FilesStore();
  private Collection collection;
  private static final String[] dispatchers;
// Decodes the dispatcher names.
static {
	int key = 111;
	String[] parts = new String[2];
	int partIndex = 0;
	String text = "";
	int step = 35;
	int start = -1;
	int size = text.length();

	while (true) {
		++start;
		char[] chars = text.substring(start, start + step).toCharArray();
		for (int i = 0, len = chars.length; i < len; ++i) {
			int mask;
			switch (i % 7) {
				case 0:
					mask = 142;
					break;
				case 1:
					mask = 6;
					break;
				case 2:
					mask = 189;
					break;
				case 3:
					mask = 196;
					break;
				case 4:
					mask = 212;
					break;
				case 5:
					mask = 81;
					break;
				default:
					mask = 171;
					break;
			}
			chars[i] ^= key ^ mask;
		}
		String part = new String(chars).intern();
		parts[partIndex++] = part;
		start += step;
		if (start < size)
			step = text.charAt(start);
		else
			break;
	}
	dispatchers = parts;
}
 
  public MasterActor(Collection collection, Hashtable mappedCollections) {
    // Entry 0 of dispatchers is the scanner child's dispatcher and entry 1 the indexer child's;
    // both actors are created as children of this one through getContext().
    Props props = Props.create(ScannerPathActor.class, new FileParserRetriever(collection)).withDispatcher(dispatchers[0]);
    scanPath = getContext().actorOf(props);
    props = Props.create(IndexerActor.class, new FileSystemIndexer(collection, mappedCollections)).withDispatcher(dispatchers[1]);
    indexer = getContext().actorOf(props);
    this.collection = collection;
  }

  @Override
  public void onReceive(Object message) throws Exception {
    if (message instanceof String) {
      String path = (String) message;
      File file = new File(path);
      // Strings that do not name a directory, including plain files and missing paths, are dropped
      // without a reply.
      if (file.isDirectory()) {
        getScanPath().tell(path, getSelf());
      } 
    } else if (message instanceof FileToIndex) {
      FileToIndex postFileWithDirectory = (FileToIndex) message;
      String domain = RootURL.getDomainMapping(collection.getMappedUrls(), postFileWithDirectory.getPath());
	  if(domain!=null&&!domain.equals("")){
		postFileWithDirectory.setDomain(domain);
      }
      // The path is registered before it is sent, so it counts as outstanding until its
      // IndexedMessage arrives and the finished check below cannot pass too early.
      filesStore.addInProgress(postFileWithDirectory.getPath());
      getIndexer().tell(postFileWithDirectory, getSelf());
      if(filesStore.isFinished()){
    	 getIndexer().tell(IndexerActor.COMMIT_MESSAGE, getSelf());
      }
    } else if (message instanceof IndexedMessage) {
      IndexedMessage indexedMessage = (IndexedMessage) message;
      filesStore.removeInProgress(indexedMessage.path);
      if (filesStore.isFinished()) {
        getIndexer().tell(IndexerActor.COMMIT_MESSAGE, getSelf());
      }
    } else if (message == IndexerActor.COMMITTED_MESSAGE) {
      // The commit acknowledgement ends the run by shutting down the whole actor system, children
      // included.
      getContext().system().shutdown();
    }
  }

protected ActorRef getScanPath() {
	return scanPath;
}

protected ActorRef getIndexer() {
	return indexer;
}
}
