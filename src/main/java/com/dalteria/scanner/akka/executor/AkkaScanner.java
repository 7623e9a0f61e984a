/*
 * Runs a scan through a caller-supplied Execution, logs its start, stop and duration, and then
 * deletes from the collection the keys held in currentIndex. work scans, deletes the keys and
 * calls halt; halt kills the execution, releases the collection's scanner, deletes again and logs.
 * The logger name and the log texts come from MESSAGES, which is built once when the class loads.
 */
package com.dalteria.scanner.akka.executor;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionException;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.Scanner;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;

public class AkkaScanner extends Scanner {
    private Collection collection;
    private Hashtable currentIndex = new Hashtable();
    private Execution execution;
    private SBLogger logger = null;
    /**
     * MESSAGES[1] names the logger, and entries 0, 2, 3 and 4 are joined into the log lines.
     */
    private static final String[] MESSAGES;

    static {
        String[] decoded = new String[5];
        // The second call starts writing at the count returned by the first, so both results land
        // in one five-slot array.
        int count = decodeChunks("", '"', 103, decoded, 0);
        decodeChunks("", '\u001c', 30, decoded, count);
        MESSAGES = decoded;
    }

    /**
     * Decodes length-prefixed chunks of data into out, starting at position count.
     * @return the next free position in out
     */
    private static int decodeChunks(String data, int chunkLength, int key, String[] out, int count) {
        int length = data.length();
        int index = -1;
        while (true) {
            // index starts at -1, so the first pass reads from 0; on later passes this increment
            // steps over the one-char length prefix read at the end of the previous chunk.
            index++;
            char[] chars = data.substring(index, index + chunkLength).toCharArray();
            for (int position = 0; position < chars.length; position++) {
                // Each char is XORed with key ^ maskAt(position), where position restarts at 0 in
                // every chunk.
                chars[position] = (char) (chars[position] ^ (key ^ maskAt(position)));
            }
            out[count++] = new String(chars).intern();
            index += chunkLength;
            if (index >= length) {
                return count;
            }
            // The char just past the current chunk gives the length of the next chunk.
            chunkLength = data.charAt(index);
        }
    }

    private static int maskAt(int position) {
        // The mask repeats every seven positions; for example, position 9 falls in case 2.
        switch (position % 7) {
            case 0:
                return 83;
            case 1:
                return 102;
            case 2:
                return 53;
            case 3:
                return 19;
            case 4:
                return 245;
            case 5:
                return 52;
            default:
                return 50;
        }
    }

    public AkkaScanner(Collection collection, Execution execution) {
        this.collection = collection;
        this.execution = execution;
        logger = LogManager.getLogger(MESSAGES[1]);
    }

    @SuppressWarnings("unchecked")
	public AkkaScanner(Collection collection, Execution execution, Hashtable<?, ?> currentIndex) {
        this.currentIndex = currentIndex;
        this.execution = execution;
        this.collection = collection;
        logger = LogManager.getLogger(MESSAGES[1]);
    }

    @Override
    protected void work() throws Exception {
        long start = Calendar.getInstance().getTimeInMillis();
        logger.info(collection.getName() + MESSAGES[3] + Calendar.getInstance().getTime() + "");
        Executor executor = new Executor(execution);
        executor.executeIndex(collection, currentIndex);
        // Status is read right after the scan and before clearDocuments and halt, so the check
        // below sees the value the scan left.
        String status = Executor.getStatus();
        clearDocuments();
        this.halt();
        // The elapsed time is in milliseconds, measured from start.
        logger.info(collection.getName() + MESSAGES[0] + (Calendar.getInstance().getTimeInMillis() - start) + MESSAGES[2]);
        // A null status flips SBLogger's disabled flag to its opposite on each such run.
        if (null == status) {
            if (!SBLogger.isDisabled()) {
                SBLogger.setDisabled(true);
            } else {
                SBLogger.setDisabled(false);
            }
        }
    }

    /**
     * Requires execution and logger from a constructor; the end-time line is logged only after the
     * base halt returns.
     */
    public void halt() {
        execution.kill();
        collection.releaseScanner();
        clearDocuments();
        super.halt();
        logger.info(collection.getName() + MESSAGES[4] + Calendar.getInstance().getTime() + "");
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
