/*
 * Gathers file paths for one collection and emits them one per call as tuples. open seeds a
 * Hazelcast map with the collection's index UIDs, reads the sleep interval and root location from
 * the scanner settings, and recursively lists files with one extension under that root. nextTuple
 * walks the list by fileIndex; once it reaches the end it sleeps, rewinds, asks the collection to
 * delete each UID still in the map, then refills the map from the current index UIDs. Constant
 * strings come from STRINGS, built once when the class loads.
 */
package com.dalteria.scanner.storm.csv;

import com.hazelcast.core.Hazelcast;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.httpclient.URIException;
import org.apache.commons.io.FileUtils;
import org.apache.storm.spout.SpoutOutputCollector;
import org.apache.storm.task.TopologyContext;
import org.apache.storm.topology.OutputFieldsDeclarer;
import org.apache.storm.topology.base.BaseRichSpout;
import org.apache.storm.tuple.Fields;
import org.apache.storm.tuple.Values;
import org.apache.storm.utils.Utils;

/**
 * Collects the files under the configured location and emits their paths as
 * tuples for processing
 *
 */
public class CSVSpout extends BaseRichSpout {

	/**
	 * Filled only in open, so files added on disk later are not picked up until the spout is
	 * reopened.
	 */
	private List<String> filePaths;
	/**
	 * Starts at 0; a value equal to the list size means a pass has finished.
	 */
	private int fileIndex;
	SpoutOutputCollector collector;

	Random random;

	private Properties settings = null;
	/**
	 * Replaced in open by the parsed setting; Integer.parseInt throws NumberFormatException if the
	 * property is absent or not numeric.
	 */
	private int sleepMinutes = 1;

	private Map<String, String> documentCache = null;
	private Collection collection = null;
	private SBLogger logger;

	private int collectionId;

	/**
	 * Static, so every spout instance in the JVM shares it; CSVCollection.start may set it through
	 * setScope.
	 */
	private static String scope = "";
	private static String marker = "";
	private static int spoutCount = 0;
	private static int emittedCount = 0;
	private static final String[] STRINGS;

	static {
		// Reads length-prefixed chunks: the first chunk's length is the initial chunkLength and
		// each later chunk's length is the char just before it. After the first text ends, it
		// switches to a second text with its own first length and key, then stops. The array must
		// hold the total chunk count of both parts.
		String[] decoded = new String[8];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		int chunkLength = '\u001e';
		int pos = 0;
		int key = 91;
		boolean secondPart = false;
		// the packed text holds length-prefixed chunks in two parts with different keys
		while (true) {
			decoded[count++] = decode(packed.substring(pos, pos + chunkLength), key);
			pos += chunkLength;
			if (pos < packedLength) {
				chunkLength = packed.charAt(pos);
				pos++;
				continue;
			}
			if (secondPart) {
				break;
			}
			packed = "";
			packedLength = packed.length();
			chunkLength = '\b';
			pos = 0;
			key = 70;
			secondPart = true;
		}
		STRINGS = decoded;
	}

	/**
	 * Each char is XORed with the key combined with a mask picked by position mod 7, so index 8
	 * uses the same mask as index 1.
	 */
	private static String decode(String chunk, int key) {
		char[] chars = chunk.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int mask;
			switch (index % 7) {
			case 0:
				mask = 65;
				break;
			case 1:
				mask = 146;
				break;
			case 2:
				mask = 2;
				break;
			case 3:
				mask = 177;
				break;
			case 4:
				mask = 197;
				break;
			case 5:
				mask = 199;
				break;
			default:
				mask = 41;
				break;
			}
			chars[index] = (char) (chars[index] ^ (key ^ mask));
		}
		return new String(chars).intern();
	}

	/**
	 * Constructor
	 *
	 * @param collectionId
	 *            collection id
	 */
	public CSVSpout(int collectionId) {
		// Settings are captured when the topology is built; the collection itself is looked up
		// again in open.
		this.collectionId = collectionId;
		this.settings = CollectionManager.getInstance().getCollection(collectionId).getScannerSettings();
	}

	/**
	 * Initialize spout
	 * 
	 * @param map
	 *            configuration
	 * 
	 * @param context
	 *            topology context
	 * 
	 * @param collector
	 *            spout output collector
	 * 
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void open(Map map, TopologyContext context, SpoutOutputCollector collector) {
		logger = LogManager.getLogger(STRINGS[1]);
			
		collection = CollectionManager.getInstance().getCollection(collectionId);
		this.collector = collector;
		// The map name ends in the collection id, so each collection gets its own distributed map.
		documentCache = Hazelcast.getMap(STRINGS[7] + collectionId);
		Hashtable indexUIDs = collection.getIndexUIDs();
		Iterator<?> uidIterator = indexUIDs.keySet().iterator();
		while (uidIterator.hasNext()) {
			String uid = (String) uidIterator.next();
			((Map) documentCache).put(uid, indexUIDs.get(uid));
		}
		random = new Random();
		filePaths = new ArrayList<>();
		sleepMinutes = Integer.parseInt(settings.getProperty(STRINGS[6]));

		String[] extensions = new String[1];
		extensions[0] = STRINGS[4];
		// An empty location or a path that is not a directory leaves filePaths empty, so every
		// nextTuple call goes straight to the sleep branch.
		String location = settings.getOrDefault(STRINGS[5], "").toString();
		if (location.equals("")) {
			return;
		}
		File rootDir = new File(location);
		if (!rootDir.isDirectory()) {
			return;
		}
		// The third argument makes the listing recurse into subdirectories.
		List<File> files = (List<File>) FileUtils.listFiles(rootDir, extensions, true);
		if (files == null) {
			return;
		}
		for (File file : files) {
			String fName = file.getName();
			if (fName.startsWith("")) {
				continue;
			} else if (fName.startsWith("")) {
				continue;
			}
			boolean exists = file.exists();
			if (exists) {
				String absolutePath = file.getAbsolutePath();
				filePaths.add(absolutePath);
			}
		}
	}

	/**
	 * Emit the next file path; once all are emitted, sleep, then reset the
	 * file index and refresh the document cache
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void nextTuple() {

		int filePathSize = filePaths.size();
		if (fileIndex < filePathSize ) {
			String path = filePaths.get(fileIndex);
			if (path != null) {
				// Null entries are skipped, but fileIndex still advances past them.
				collector.emit(new Values(path));
				emittedCount++;
			}
			fileIndex++;
			return;
		}
		// reset file index
		System.out.println(STRINGS[0]);
		// Blocks the spout thread for the whole interval, so nothing is emitted until it returns.
		Utils.sleep(TimeUnit.MINUTES.toMillis(sleepMinutes));
		fileIndex = 0;
		System.out.println(STRINGS[3]);

		Iterator<String> uidIterator = documentCache.keySet().iterator();
		while (uidIterator.hasNext()) {
			String uid = uidIterator.next();
			try {
				// A URIException is printed and the loop moves on to the next UID.
				collection.deleteDocumentByUID(uid);
			} catch (URIException e1) {
				e1.printStackTrace();
			}
		}

		// Cleared and then refilled, so the next pass starts from a fresh snapshot of the index
		// UIDs.
		documentCache.clear();
		Hashtable indexUIDs = collection.getIndexUIDs();
		for (String uid : (Set<String>) indexUIDs.keySet()) {
			((Map) documentCache).put(uid, indexUIDs.get(uid));
		}
	}

	/**
	 * Ack after processing tuple
	 */
	@Override
	public void ack(Object msgId) {

	}

	/**
	 * Called when a tuple failed to process
	 */
	@Override
	public void fail(Object msgId) {

	}

	/**
	 * Declare spout extracted tuple
	 * 
	 * @param declarer
	 *            output field declarer
	 */
	@Override
	public void declareOutputFields(OutputFieldsDeclarer declarer) {
		// CSVCollection wires its bolt to this single field by shuffle grouping.
		declarer.declare(new Fields(STRINGS[2]));
	}

	public static void setScope(String newScope) {
		scope = newScope;
	}

	public static String getScope() {
		return scope;
	}

	public static String getMarker() {
		return marker;
	}
}
