/*
 * Coordinates an archive scan by creating a path-scanner child and an indexer child, each on its
 * own named dispatcher. Directory paths go to the scanner, and each FileToIndex goes to the
 * indexer after its mapped domain is set and its path is recorded in a FilesStore. IndexedMessage
 * replies remove paths from that store. Whenever the store reports finished, the indexer is asked
 * to commit, and its COMMITTED_MESSAGE reply shuts the actor system down. PSTExtractor.isLenient()
 * selects this flow; otherwise only String messages and COMMITTED_MESSAGE are acted on.
 */
package com.dalteria.scanner.archive;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.UntypedActor;

import com.dalteria.index.Collection;
import com.dalteria.scanner.akka.business.filesystem.FileParserRetriever;
import com.dalteria.scanner.akka.to.filesystem.FileToIndex;
import com.dalteria.scanner.akka.to.filesystem.FilesStore;
import com.dalteria.scanner.akka.to.filesystem.IndexedMessage;
import com.dalteria.util.RootURL;

import java.io.File;
import java.util.Hashtable;

public class ArchiveMasterActor extends UntypedActor {
    private final ActorRef scanPath;
    private final ActorRef indexer;
    /**
     * Holds paths sent to the indexer but not yet acknowledged; its isFinished result decides when
     * a commit is requested.
     */
    private final FilesStore filesStore = new FilesStore();
    private Collection collection = null;
    /**
     * Filled with two entries by the static initializer: index 0 is the scanner actor's dispatcher
     * and index 1 the indexer's.
     */
    private static final String[] DISPATCHER_NAMES;

    // decodes the packed dispatcher names chunk by chunk
    static {
        String[] decoded = new String[2];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        char chunkLength = '#';
        int offset = -1;
        outer:
        while (true) {
            offset++;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            int charCount = chars.length;
            int index = 0;
            // Each chunk's characters are rewritten in place, and the chunk is then interned into
            // the next slot. The character after a chunk gives the next chunk's length, and the
            // loop ends once the offset reaches the packed length.
            while (true) {
                if (charCount <= index) {
                    decoded[count++] = new String(chars).intern();
                    if ((offset += chunkLength) < packedLength) {
                        chunkLength = packed.charAt(offset);
                        break;
                    }
                    DISPATCHER_NAMES = decoded;
                    break outer;
                }
                int key;
                switch (index % 7) {
                    case 0:
                        key = 7;
                        break;
                    case 1:
                        key = 7;
                        break;
                    case 2:
                        key = 94;
                        break;
                    case 3:
                        key = 72;
                        break;
                    case 4:
                        key = 60;
                        break;
                    case 5:
                        key = 43;
                        break;
                    default:
                        key = 89;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (172 ^ key));
                index++;
            }
        }
    }

    public ArchiveMasterActor(Collection collection, Hashtable userInput)  {
        // Both children are created through getContext(), so this actor supervises them, and both
        // are built from the same collection.
        Props props = Props.create(ArchiveScannerPathActor.class, new FileParserRetriever(collection)).withDispatcher(DISPATCHER_NAMES[0]);
        scanPath = getContext().actorOf(props);
        props = Props.create(ArchiveIndexerActor.class, new ArchiveIndexer(collection,userInput)).withDispatcher(DISPATCHER_NAMES[1]);
        indexer = getContext().actorOf(props);
        this.collection = collection;
    }

    @Override
    public void onReceive(final Object message) throws Exception {
		if (PSTExtractor.isLenient()) {
			if (message instanceof String) {
				File file = new File((String) message);
				if (file.isDirectory()) {
					// Paths that are not directories are dropped without a reply.
					getScanPath().tell(message, getSelf());
				}
			} else if (message instanceof FileToIndex) {
				FileToIndex fileToIndex = (FileToIndex) message;
				// The domain is looked up from the collection's mapped URLs by file path; a null
				// or empty result leaves the FileToIndex domain as it was.
				String domain = RootURL.getDomainMapping(collection.getMappedUrls(),fileToIndex.getPath());
				if (domain != null && !domain.equals("")){
					fileToIndex.setDomain(domain);
				}
				filesStore.addInProgress(((FileToIndex) message).getPath());
				getIndexer().tell(message, getSelf());
				if (filesStore.isFinished()) {
					getIndexer().tell(ArchiveIndexerActor.COMMIT_MESSAGE, getSelf());
				}
			} else if (message instanceof IndexedMessage) {
				IndexedMessage indexedMessage = (IndexedMessage) message;
				// Each acknowledgement removes its path from the store; once isFinished holds, a
				// commit is requested.
				filesStore.removeInProgress(indexedMessage.path);
				if (filesStore.isFinished()) {
					getIndexer().tell(ArchiveIndexerActor.COMMIT_MESSAGE, getSelf());
				}
			} else if (message == ArchiveIndexerActor.COMMITTED_MESSAGE) {
				// Stops the whole actor system, not just this actor, after the indexer confirms
				// its commit.
				getContext().system().shutdown();
			}
		} else {
			// with the flag off a String message is cast to IndexedMessage and fails
			if (message instanceof String) {
				IndexedMessage indexedMessage = (IndexedMessage) message;
				filesStore.removeInProgress(indexedMessage.path);
				getIndexer().tell(ArchiveIndexerActor.COMMIT_MESSAGE, getSelf());
			}
			if (message == ArchiveIndexerActor.COMMITTED_MESSAGE){
				getContext().system().shutdown();
			}
		}

    }

    protected ActorRef getScanPath() {
        return scanPath;
    }

    protected ActorRef getIndexer() {
        return indexer;
    }
}
