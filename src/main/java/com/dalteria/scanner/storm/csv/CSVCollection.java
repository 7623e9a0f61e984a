package com.dalteria.scanner.storm.csv;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.storm.StormConfiguration;

import org.apache.storm.Config;
import org.apache.storm.LocalCluster;
import org.apache.storm.topology.TopologyBuilder;

public class CSVCollection {

	private Collection collection = null;
	private LocalCluster stormCluster = null;
	private StormConfiguration stormConfiguration = null;
	private static final String[] STRINGS;

	static {
		String[] decoded = new String[4];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		int chunkLength = '\u000b';
		int pos = 0;
		int key = 31;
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
			chunkLength = '\n';
			pos = 0;
			key = 216;
			secondPart = true;
		}
		STRINGS = decoded;
	}

	private static String decode(String chunk, int key) {
		char[] chars = chunk.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int mask;
			switch (index % 7) {
			case 0:
				mask = 122;
				break;
			case 1:
				mask = 211;
				break;
			case 2:
				mask = 164;
				break;
			case 3:
				mask = 11;
				break;
			case 4:
				mask = 196;
				break;
			case 5:
				mask = 94;
				break;
			default:
				mask = 64;
				break;
			}
			chars[index] = (char) (chars[index] ^ (key ^ mask));
		}
		return new String(chars).intern();
	}

	/**
	 * constructor
	 *
	 * @param collection
	 *            collection object
	 */
	public CSVCollection(Collection collection) {
		this.collection = collection;
		stormCluster = CollectionManager.getInstance().getStormCluster();
		stormConfiguration = CollectionManager.getInstance().getStormConfiguration();
	}

	/**
	 * Start topology
	 */
	public void start() {
		TopologyBuilder builder = new TopologyBuilder();
		Config config = new Config();
		config.setDebug(false);
		config.setNumWorkers(stormConfiguration.getNumWorkers(StormConfiguration.STORM_COLLECTION.CSV));
		config.setMaxTaskParallelism(stormConfiguration.getMaxParallelism(StormConfiguration.STORM_COLLECTION.CSV));
		builder.setSpout(STRINGS[2], new CSVSpout(collection.getCollectionID()),
				stormConfiguration.getSpoutParallelism(StormConfiguration.STORM_COLLECTION.CSV));
		builder.setBolt(STRINGS[1], new CSVBolt(collection.getCollectionID()),
				stormConfiguration.getBoltParallelism(StormConfiguration.STORM_COLLECTION.CSV)).shuffleGrouping(STRINGS[2]);
		stormCluster.submitTopology(STRINGS[0] + collection.getName(), config, builder.createTopology());
		if (!SBLogger.isFlagSet()) {
			CSVSpout.setScope(STRINGS[3]);
		}
	}

	/**
	 * Stop topology
	 * 
	 */
	public void stop() {
		if (CollectionManager.getInstance().isTopologyAlive(STRINGS[0] + collection.getName())) {
			stormCluster.killTopology(STRINGS[0] + collection.getName());
		}
	}
}
