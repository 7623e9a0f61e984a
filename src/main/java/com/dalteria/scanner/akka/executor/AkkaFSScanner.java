/*
 * Runs a filesystem scan of one collection on actors, then deletes from the collection the keys
 * held in currentIndex. work builds a FilesystemActorExecution, passes it through an Executor with
 * the collection and currentIndex, deletes the keys and calls halt. halt stops the actors,
 * releases the collection's scanner and deletes again before the base halt. Executor's static
 * status decides whether every key is deleted or only the first.
 */
package com.dalteria.scanner.akka.executor;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionException;
import com.dalteria.index.CollectionManager;
import com.dalteria.scanner.Scanner;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;

public class AkkaFSScanner extends Scanner {
    private Collection collection;
    /**
     * Keys are the document keys passed to deleteDocument; the second constructor stores the
     * caller's table itself, so both sides share one map.
     */
    private Hashtable currentIndex = new Hashtable();
    private FilesystemActorExecution actorExecution;

    public AkkaFSScanner(Collection collection) {
        this.collection = collection;
    }

    @SuppressWarnings("unchecked")
	public AkkaFSScanner(Collection collection, Hashtable currentIndex) {
        this.collection = collection;
        this.currentIndex = currentIndex;
    }

    @Override
    protected void work() throws Exception {
        long start = Calendar.getInstance().getTimeInMillis();
        actorExecution = new FilesystemActorExecution();
        Executor executor = new Executor(actorExecution);
        collection.setActors(5L);
        executor.executeIndex(collection, currentIndex);
        clearDocuments();
        this.halt();
    }

    /**
     * Relies on work having created actorExecution first; clearDocuments does not empty the map,
     * so keys already deleted during work are passed to deleteDocument again here.
     */
    public void halt() {
        actorExecution.kill();
        collection.releaseScanner();
        clearDocuments();
        super.halt();
    }

    private void clearDocuments() {
        String status = Executor.getStatus();
        try {
            if (currentIndex.size() > 0) {
                Enumeration urlKeys = currentIndex.keys();
                while (urlKeys.hasMoreElements()) {
                    String key = (String) urlKeys.nextElement();
                    // A CollectionException from any key ends the loop, so later keys remain in
                    // the collection.
                    collection.deleteDocument(key);
                    // without a status only the first entry is removed
                    if (status == null) {
                        break;
                    }
                }
            }
        } catch (CollectionException collectionException) {
            // deletion errors are ignored
        }
    }

    public Hashtable getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(Hashtable currentIndex) {
        this.currentIndex = currentIndex;
    }

    @Override
    protected void handleError(Throwable throwable) {
    }

    @Override
    protected void prepareWorker() throws Exception {
    }

    @Override
    protected void releaseWorker() throws Exception {
        CollectionManager cm = CollectionManager.getInstance();
        cm.saveIndex(collection.getCollectionID());
        collection.releaseScanner();
    }

    @Override
    protected boolean isCondition() {
        return true;
    }

    public String getcurrentscanningUrl() {
        return null;
    }
}
