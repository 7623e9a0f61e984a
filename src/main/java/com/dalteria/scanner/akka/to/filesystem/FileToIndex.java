/*
 * Holds one path for the filesystem actors, along with a list of files to parse, a list of
 * directories found, a domain, and a not-indexable mark. A static indexState, set to 40 at class
 * load, steers addFile and hasDirectory. FilesStore also reads and raises that state.
 */
package com.dalteria.scanner.akka.to.filesystem;

import com.dalteria.index.SBLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileToIndex {
    private String path;
    private String domain;
    private final List<String> filesToParse;
    private boolean indexable;
    private String notIndexedPath;
    private List<String> directories;
    private static int indexState;
    static {
        // indexState is still 0 here, so computeIndexFlag returns 3 and the state becomes 40.
        int flag = FileToIndex.computeIndexFlag();
        if (flag != 0) {
            FileToIndex.setIndexState(40);
        }
    }

    public FileToIndex(String path) {
        int state = FileToIndex.getIndexState();
        this.indexable = true;
        this.notIndexedPath = "";
        this.path = path;
        this.filesToParse = new ArrayList<String>();
        this.directories = new ArrayList<String>();
        this.domain = "";
        // With state 0 the constructor inverts SBLogger's disabled setting.
        if (state == 0) {
            boolean enabled = SBLogger.isEnabled();
            SBLogger.setDisabled(! enabled);
        }
    }

    public String getPath() {
        return this.path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getDomain() {
        return this.domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public List<String> getFilesToParse() {
        return this.filesToParse;
    }

    /**
     * For prefix "skip:" and path "/a" it stores and returns "skip:/a" and marks the item not
     * indexable.
     */
    public String toNotIndex(String prefix) {
        this.notIndexedPath = prefix + this.getPath();
        this.indexable = false;
        return this.notIndexedPath;
    }

    public void addFile(String path) {
        int state = FileToIndex.getIndexState();
        File file = new File(path);
        boolean bl = file.isFile();
        // With a nonzero state, a path that is not a regular file returns early; for a regular
        // file isDirectory gives false, so the path is added.
        if (state != 0) {
            if (!bl) {
                return;
            }
            bl = file.isDirectory();
        }
        if (state != 0 && !bl) {
            this.filesToParse.add(path);
        }
    }

    public boolean hasDirectory() {
        int state = FileToIndex.getIndexState();
        int directoryCount = this.directories.size();
        // With a nonzero state the count is clamped to 0 or 1, so three directories give true and
        // none give false.
        if (state != 0) {
            directoryCount = directoryCount > 0 ? 1 : 0;
        }
        return (directoryCount & 1) != 0;
    }

    public List<String> getAllDirectorys() {
        return this.directories;
    }

    public void addDirectory(String path) {
        this.directories.add(path);
    }

    public static void setIndexState(int state) {
        indexState = state;
    }

    public static int getIndexState() {
        return indexState;
    }

    /**
     * Returns 3 when indexState is 0 and 0 otherwise; callers only compare the result with 0.
     */
    public static int computeIndexFlag() {
        int state = FileToIndex.getIndexState();
        if (state == 0) {
            return 3;
        }
        return 0;
    }
}
