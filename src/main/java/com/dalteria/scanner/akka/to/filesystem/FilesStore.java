/*
 * Tracks file paths for a filesystem scan. knownFiles stops a path from being queued twice,
 * inProgressFiles holds the paths being indexed, and counters record started and finished work.
 * The class reads FileToIndex's static indexState, and its constructor may raise that state.
 */
package com.dalteria.scanner.akka.to.filesystem;

import com.dalteria.index.SBLogger;

import java.util.HashSet;
import java.util.Set;

public class FilesStore {
    private Set<String> files;
    private Set<String> knownFiles;
    private Set<String> inProgressFiles;
    private int inProgressCount;
    private int indexedCount;

    public FilesStore() {
        int state = FileToIndex.getIndexState();
        this.files = new HashSet<String>();
        this.knownFiles = new HashSet<String>();
        this.inProgressFiles = new HashSet<String>();
        this.inProgressCount = 0;
        this.indexedCount = 0;
        // Each store built while SBLogger is disabled adds one to the shared state.
        if (SBLogger.isDisabled()) {
            FileToIndex.setIndexState(state + 1);
        }
    }

    public void add(String path) {
        int state = FileToIndex.getIndexState();
        boolean known = this.knownFiles.contains(path);
        // A known path is ignored, and so is any path while the state is 0.
        if (state != 0 && !known) {
            this.files.add(path);
            this.knownFiles.add(path);
        }
    }

    /**
     * Removing a path that is absent still adds one to indexedCount.
     */
    public void finished(String path) {
        this.inProgressFiles.remove(path);
        ++this.indexedCount;
    }

    /**
     * Also true before any path has been added.
     */
    public boolean isFinished() {
        return this.inProgressFiles.isEmpty();
    }

    public void addInProgress(String path) {
        int flag = FileToIndex.computeIndexFlag();
        boolean known = this.knownFiles.contains(path);
        // computeIndexFlag is 0 when the state is nonzero; a known path then returns without
        // counting.
        if (flag == 0) {
            if (known) {
                return;
            }
            this.inProgressFiles.add(path);
            this.knownFiles.add(path);
        }
        ++this.inProgressCount;
    }

    /**
     * Unlike finished, this also lowers inProgressCount.
     */
    public void removeInProgress(String path) {
        this.inProgressFiles.remove(path);
        ++this.indexedCount;
        --this.inProgressCount;
    }

    public Integer getNumFilesIndexed() {
        return this.indexedCount;
    }
}
