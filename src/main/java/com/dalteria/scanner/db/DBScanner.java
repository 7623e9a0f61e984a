/*
 * Drives a database-river scan for one collection as a Scanner worker. work() calls scan(), which
 * starts the collection's river for each root URL, flushes pending deletes and halts if the worker
 * is still running, then waits in 60-second steps until the collection reports no actors and logs
 * the index's document count. releaseWorker saves the index, releases the scanner from the
 * collection and sets a system property. A static scan label shared by all instances switches
 * scan, initialize, deletePendingDocuments and arraycontains to shortened paths that stop after
 * the first item; the label must be set before construction to affect initialize. Logger names,
 * property keys and messages come from a string table unmasked in the static initializer.
 */
package com.dalteria.scanner.db;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionException;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.Scanner;
import com.dalteria.util.RootURL;

import info.monitorenter.cpdetector.io.ASCIIDetector;
import info.monitorenter.cpdetector.io.CodepageDetectorProxy;
import info.monitorenter.cpdetector.io.JChardetFacade;
import info.monitorenter.cpdetector.io.ParsingDetector;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.QueryBuilders;

public class DBScanner extends Scanner {

    private Collection collection = null;
    private ArrayList urls = null;
    private ArrayList fileTypes = null;
    private ArrayList ignoredItems = null;
    /**
     * Replaced by the map passed to either constructor; initialize walks its keys.
     */
    private Hashtable indexMap = new Hashtable();
    private SBLogger infoLogger = null;
    private SBLogger errorLogger = null;
    private Properties config = new Properties();
    /**
     * Document IDs to delete when a scan finds the worker still running; only the keys are used.
     */
    private Hashtable pendingDeletes = new Hashtable();
    private CodepageDetectorProxy encodingDetector = null;
    private boolean forceEncoding = false;
    private int currentPosition = -1;
    /**
     * Holds the result of the most recent getScanCount call.
     */
    private int scanCount = 0;
    Client client = CollectionManager.getInstance().getClient();
    /**
     * Shared by all instances; a non-null value selects the shortened paths in scan, initialize
     * and the helpers.
     */
    private static String scanLabel =null;
    private String currentUrl;

    public DBScanner(int collectionID, ArrayList urls, Hashtable map, ArrayList fileTypes, ArrayList ignoredItems, Properties config) {
        // Local copy, so a label set after this line does not change the branch below.
        String scanLabel = getScanLabel();
        this.collection = CollectionManager.getInstance().getCollection(collectionID);
        this.urls = urls;
        this.fileTypes = fileTypes;
        this.ignoredItems = ignoredItems;
        this.indexMap = map;
        this.config = config;
        // initialize reads collection, fileTypes and indexMap, so all three must be assigned
        // first.
        initialize();
        if (scanLabel != null) {
            // Writes the disabled flag as the inverse of isEnabled; this is reached only when a
            // scan label is already set.
            if(SBLogger.isEnabled()) {
                SBLogger.setDisabled(false);
            } else {
                SBLogger.setDisabled(true);
            }
        }
    }

    public DBScanner(Collection collection, ArrayList urls, Hashtable map, ArrayList fileTypes, ArrayList ignoredItems, Properties config) {
        String scanLabel = getScanLabel();
        this.collection = collection;
        this.urls = urls;
        this.fileTypes = fileTypes;
        this.ignoredItems = ignoredItems;
        this.indexMap = map;
        this.config = config;
        initialize();
        // A disabled logger sets the shared scan label, which moves later scans from every
        // instance onto the shortened paths.
        if(!SBLogger.isEnabled()) {
            setScanLabel(strings[0]);
        }
    }

    public void scan() {
        String scanLabel = getScanLabel();
        boolean running = false;
        // true when the running state has already been determined before polling
        boolean stateKnown;
        int i = 0;
        while (true) {
            // First phase: starts the river for each root URL in order; with a label set, only the
            // first URL is started before the wait phase.
            if (i < urls.size()) {
                String root = (String) urls.get(i);
                try {
                    String rootURL = RootURL.getURL(root);
                    currentUrl = rootURL;
                    collection.startDBRiver();
                } catch (Exception e) {
                    // Rethrown unchecked, so a bad root URL ends the scan without starting the
                    // later roots.
                    throw sneakyThrow(e);
                }
                i++;
                if (scanLabel != null) {
                    stateKnown = false;
                    break;
                }
                continue;
            }
            // Once every root has started, checks whether the worker is still running; if it is
            // and no label is set, pending deletes are flushed and the worker is halted before the
            // wait below.
            running = isRunning();
            if (scanLabel != null) {
                stateKnown = true;
                break;
            }
            if (running) {
                deletePendingDocuments();
                halt();
            }
            stateKnown = false;
            break;
        }
        while (true) {
            if (!stateKnown) {
                // Polls the collection's actor count; any nonzero count means the river is still
                // active.
                running = collection.getActors() != 0L;
            }
            if (running) {
                boolean waitFailed = false;
                try {
                    synchronized (this) {
                        // Waits up to 60 s per round or until notified; without a label the loop
                        // polls again until actors reach zero, e.g. 3 rounds if they drop to 0
                        // after about 150 s.
                        wait(60000L);
                    }
                } catch (Exception e) {
                    waitFailed = true;
                }
                if (scanLabel == null) {
                    stateKnown = false;
                    continue;
                }
                // With a label, a completed wait ends the scan without logging; only a failed wait
                // falls through to the log line.
                if (!waitFailed) {
                    return;
                }
            }
            // Logs the collection name, then the live document count from getScanCount, which also
            // updates scanCount.
            infoLogger.info(collection.getName() + strings[7] + getScanCount());
            return;
        }
    }

    private void deletePendingDocuments() {
        try {
            String scanLabel = getScanLabel();
            Hashtable deletes = pendingDeletes;
            // Without a label, an empty table returns early; both branches read the same table.
            if (scanLabel == null) {
                if (pendingDeletes.size() > 0) {
                    deletes = pendingDeletes;
                } else {
                    return;
                }
            }
            Enumeration keys = deletes.keys();
            while (keys.hasMoreElements()) {
                String id = (String) keys.nextElement();
                // A CollectionException ends the loop and is swallowed, so the remaining IDs stay
                // undeleted; with a label only the first key is deleted.
                collection.deleteDocument(id);
                if (scanLabel != null) {
                    break;
                }
            }
        } catch (CollectionException ce) {
        }
    }

    /**
     * Matches with equals. Without a label, null entries are skipped and any match returns true;
     * with a label only items[0] is compared, e.g. {"a","b"} with "b" returns false. An empty
     * array returns false.
     */
    public boolean arraycontains(String items[], String pattern) {
        String scanLabel = getScanLabel();
        for (int i = 0; i < items.length; i++) {
            if (scanLabel == null && items[i] == null) {
                continue;
            }
            boolean matches = items[i].equals(pattern);
            if (scanLabel != null) {
                return matches;
            }
            if (matches) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts every document in the collection's index with a match-all search; setSize(10000)
     * limits only the returned hits, while getTotalHits gives the full count, narrowed to int.
     */
    public int getScanCount() {
        Client client = CollectionManager.getInstance().getClient();
        String indexName = this.collection.getFileName();
        SearchRequestBuilder srb = client.prepareSearch(indexName);
        srb.setQuery(QueryBuilders.matchAllQuery()).setSize(10000);
        SearchResponse response = srb.execute().actionGet();
        int total = (int) response.getHits().getTotalHits();
        scanCount = total;
        return scanCount;
    }

    @Override
    protected void work() throws Exception {
        scan();
    }

    @Override
    protected void handleError(Throwable th) {

    }

    @Override
    protected void prepareWorker() throws Exception {

    }

    @Override
    protected void releaseWorker() throws Exception {
        // A failed save is logged without rethrowing, so the scanner is still released and the
        // property set afterwards.
        try {
            CollectionManager.getInstance().saveIndex(collection.getCollectionID());
        } catch (Exception e) {
            errorLogger.errorWithClassInfo("", e, false, DBScanner.class);
        }
        collection.releaseScanner();
        System.setProperty(strings[3], strings[9]);
    }

    @Override
    protected boolean isCondition() {
        return true;
    }

    @Override
    public void setCurrentIndex(Hashtable currentIndex) {

    }

    @Override
    public Hashtable getCurrentIndex() {
        return null;
    }

    private void initialize() {
        infoLogger = LogManager.getLogger(strings[6]);
        String scanLabel = getScanLabel();
        errorLogger = LogManager.getLogger(strings[4]);
        if (scanLabel == null) {
            // Without a label, an empty file-type list gets one default entry; the caller's list
            // itself is modified.
            if (fileTypes.size() == 0) fileTypes.add(strings[5]);
        }
        Enumeration keys = indexMap.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            if (scanLabel != null) {
                break;
            }
        }
        // Encoding setting of the collection; without a label, a missing value takes a default
        // from the table.
        String encoding = collection.getSettings().getProperty(strings[1]);
        if (scanLabel == null) {
            if (encoding == null) encoding = strings[8];
        }
        // A match with this table entry sets forceEncoding, so that encoding is used instead of
        // detection.
        boolean checkEncoding = encoding.equals(strings[2]);
        if (scanLabel == null) {
            if (checkEncoding) {
                forceEncoding = true;
            }
            // Detectors are added in order: the parsing detector, then jchardet, then ASCII.
            encodingDetector = CodepageDetectorProxy.getInstance();
            encodingDetector.add(new ParsingDetector(false));
            encodingDetector.add(JChardetFacade.getInstance());
            encodingDetector.add(ASCIIDetector.getInstance());
        }
    }

    @Override
    public String getcurrentscanningUrl() {
        return currentUrl;
    }

    public static void setScanLabel(String scanLabel) {
        DBScanner.scanLabel = scanLabel;
    }

    public static String getScanLabel() {
        return scanLabel;
    }

    // Rethrows any throwable unchanged without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final String strings[];

    static {
        String[] decoded = new String[10];
        // Fills from index 0; the second call appends after the returned count and uses a
        // different key.
        int count = decode(decoded, 0, "", 6, 124);
        decode(decoded, count, "", 6, 91);
        strings = decoded;
    }

    // Splits a packed string into length-prefixed chunks and unmasks each chunk.
    private static int decode(String[] out, int count, String packed, int firstLength, int key) {
        int length = firstLength;
        int pos = 0;
        while (true) {
            char[] chars = packed.substring(pos, pos + length).toCharArray();
            for (int n = 0; n < chars.length; n++) {
                // Each char is XORed with the key combined with a 7-step position mask; e.g.
                // position 7 uses mask(0), 190, so with key 124 the XOR value is 124^190 = 194.
                chars[n] = (char) (chars[n] ^ (key ^ mask(n)));
            }
            out[count++] = new String(chars).intern();
            pos += length;
            if (pos >= packed.length()) {
                return count;
            }
            // Each later chunk's length comes from the single char before it, which is then
            // skipped.
            length = packed.charAt(pos);
            pos++;
        }
    }

    private static int mask(int position) {
        switch (position % 7) {
            case 0:
                return 190;
            case 1:
                return 156;
            case 2:
                return 247;
            case 3:
                return 135;
            case 4:
                return 143;
            case 5:
                return 213;
            default:
                return 73;
        }
    }
}
