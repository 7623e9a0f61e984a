/*
 * A Storm spout that expands directory paths into the files beneath them and emits file paths one
 * at a time. It tracks them in a Hazelcast map named per collection and keyed by the path's MD5
 * hex. open builds the list of paths and records how many tuples to expect. nextTuple emits at
 * most one path per call and skips any hash already in the map. ack and fail both count a tuple as
 * finished. When the count reaches the expected total, stopWhenDone clears the map, stops the
 * collection's topology, sleeps and releases the scanner. The counters and map are static, so
 * every instance of this spout in one JVM shares them.
 */
package com.dalteria.scanner.storm.file;

import com.hazelcast.core.Hazelcast;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.storm.spout.SpoutOutputCollector;
import org.apache.storm.task.TopologyContext;
import org.apache.storm.topology.OutputFieldsDeclarer;
import org.apache.storm.topology.base.BaseRichSpout;
import org.apache.storm.tuple.Fields;
import org.apache.storm.tuple.Values;
import org.apache.storm.utils.Utils;

public class FastFileCrawler extends BaseRichSpout {

    /**
     * Root paths from the caller, read only in open.
     */
    private ArrayList files = null;
    SpoutOutputCollector _collector;
    /**
     * Absolute file paths built in open and consumed in order by nextTuple through index.
     */
    private List<String> pendingPaths;
    /**
     * Position of the next path. It advances at the end of nextTuple even when the path was
     * already in the map and so was not emitted.
     */
    private int index;
    /**
     * Number of tuples whose ack or fail ends the run, taken from the size of pendingPaths at the
     * end of open.
     */
    private static int expectedCount = 0;
    private static int completedCount = 0;
    /**
     * Distributed map whose name is a prefix plus the collection ID, so each collection has its
     * own map, visible to every Hazelcast member.
     */
    private static Map<String, String> pendingMap = null;
    private int collectionId = 0;
    private SBLogger logger = LogManager.getLogger(STRINGS[2]);
    private static final String[] STRINGS;

    // Decodes the class's string table
    static {
        // Uses the same chunked XOR scheme as FastFileCollection, with its own masks, keys and
        // first chunk lengths.
        String[] decoded = new String[5];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        int chunkLength = 15;
        int position = -1;
        int key = 137;
        boolean lastPart = false;
        while (true) {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            for (int n = 0; n < chars.length; n++) {
                int mask;
                switch (n % 7) {
                    case 0:
                        mask = 165;
                        break;
                    case 1:
                        mask = 212;
                        break;
                    case 2:
                        mask = 115;
                        break;
                    case 3:
                        mask = 64;
                        break;
                    case 4:
                        mask = 92;
                        break;
                    case 5:
                        mask = 149;
                        break;
                    default:
                        mask = 84;
                        break;
                }
                chars[n] = (char) (chars[n] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < encodedLength) {
                chunkLength = encoded.charAt(position);
            } else if (lastPart) {
                break;
            } else {
                encoded = "";
                encodedLength = encoded.length();
                chunkLength = 8;
                position = -1;
                key = 32;
                lastPart = true;
            }
        }
        STRINGS = decoded;
    }

    /**
     * Runs where the topology is built. The fields set here are serialized with the spout, while
     * open runs later on the executor.
     */
    public FastFileCrawler(ArrayList files, int collectionId) {
        this.files = files;
        this.collectionId = collectionId;
    }
    /**
     * Static so it can be called without a spout. Leftover hashes would make nextTuple skip those
     * paths on a later run.
     */
    public static void cleanFastFiles(int collectionId){
        pendingMap = Hazelcast.getMap(STRINGS[1] + collectionId);
        pendingMap.clear();
    }
    public void open(Map conf, TopologyContext context, SpoutOutputCollector collector) {
        // Fetched again here because the static field may still be null in the executor's JVM.
        pendingMap = Hazelcast.getMap(STRINGS[1] + collectionId);
        _collector = collector;
        pendingPaths = new ArrayList<String>();
        final String[] indexerStrings = TikaPSTIndexer.getStrings();
        Iterator it = files.iterator();
        boolean more = it.hasNext();
        paths:
        while (more) {
            // Each entry is cast to String, so a non-String entry throws ClassCastException.
            File f = new File((String) it.next());
            boolean usable = f.exists();
            if (indexerStrings == null) {
                if (!usable) {
                    logger.info(STRINGS[0]);
                }
                usable = f.canRead();
                if (!usable) {
                    logger.info(STRINGS[4]);
                }
                // In this branch the two checks above only log, and a path is listed only if it is
                // a directory.
                usable = f.isDirectory();
            }
            if (usable) {
                // A TrueFileFilter for both files and directories lists every regular file in all
                // subdirectories, but not the directories themselves.
                List<File> listed = (List<File>) FileUtils.listFiles(f, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
                if (listed != null || indexerStrings != null) {
                    for (File file : listed) {
                        boolean skip = file.getName().startsWith("");
                        if (indexerStrings != null) {
                            // the first listed name decides whether the next path is read
                            more = skip;
                            continue paths;
                        }
                        if (!skip && !file.getName().startsWith("") && file.exists()) {
                            pendingPaths.add(file.getAbsolutePath());
                        }
                    }
                }
            }
            if (indexerStrings != null) {
                return;
            }
            more = it.hasNext();
        }
        // For example, three files found gives expectedCount 3, and stopWhenDone acts after the
        // third ack or fail. completedCount is reset for the new run.
        expectedCount = pendingPaths.size();
        completedCount = 0;
    }
    /**
     * Storm calls this in a loop. Returning without emitting just lets the next call try again.
     */
    public void nextTuple() {
        final String[] indexerStrings = TikaPSTIndexer.getStrings();
        int pendingCount = pendingPaths.size();
        boolean stopSignal = CollectionManager.getInstance().getCollection(collectionId).isStopSignalTrue();
        int position = stopSignal ? 1 : 0;
        if (indexerStrings == null) {
            // A stop signal clears the map and returns without advancing index, so nothing is
            // emitted while the signal stays set.
            if (stopSignal) {
                pendingMap.clear();
                return;
            }
            position = index;
        }
        if (position >= pendingCount) {
            return;
        }
        String path = pendingPaths.get(this.index);
        String hash = path;
        if (indexerStrings == null) {
            if (path == null) {
                return;
            }
            // The hash serves as both the message ID and the map key, so ack and fail receive the
            // hash, not the path.
            hash = DigestUtils.md5Hex(path);
            if (!pendingMap.containsKey(hash)) {
                _collector.emit(new Values(path), hash);
                pendingMap.put(hash, path);
            }
        } else {
            pendingMap.put(hash, path);
        }
        this.index += 1;
    }


    /**
     * A failed tuple is counted like an acknowledged one and is never emitted again.
     */
    public void ack(Object id) {
        completedCount++;
        stopWhenDone();
    }
    public void fail(Object id) {
        completedCount++;
        stopWhenDone();
    }

    private void stopWhenDone(){
         // The map is cleared before the topology is stopped. The 60000 ms sleep blocks this
         // executor thread for a minute before the scanner is released.
         if (completedCount >= expectedCount) {
            cleanFastFiles(collectionId);
            CollectionManager.getInstance().getCollection(collectionId).getFastFileCollection().stop();
            Utils.sleep(60000);
            CollectionManager.getInstance().getCollection(collectionId).releaseScanner();
        }
    }
    @Override
    public void declareOutputFields(OutputFieldsDeclarer declarer) {
        // The single declared field carries the file path emitted in nextTuple.
        declarer.declare(new Fields(STRINGS[3]));
    }
}
