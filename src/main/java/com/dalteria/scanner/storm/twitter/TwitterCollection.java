/*
 * Builds and runs a Storm topology for one collection: a TwitterSpout feeds a TwitterBolt through
 * shuffle grouping, both tied to the collection's ID. The topology is submitted to the shared
 * local cluster held by CollectionManager, under a name made of a fixed prefix plus the collection
 * name. stop() rebuilds that same name to check liveness and kill the topology, so only a start()
 * on the same collection gives it something to stop. Component names come from a static table
 * filled when the class loads.
 */
package com.dalteria.scanner.storm.twitter;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.storm.StormConfiguration;
import com.dalteria.scanner.storm.StormConfiguration.STORM_COLLECTION;

import org.apache.storm.Config;
import org.apache.storm.LocalCluster;
import org.apache.storm.topology.TopologyBuilder;

public class TwitterCollection {
	private Collection collection = null;
	private LocalCluster cluster = null;
	private StormConfiguration stormConfiguration = null;
	
	static {
		// Fills componentNames by cutting key into segments: the first is 15 characters long, and
		// each later length is the key character that follows the previous segment. Each character
		// is XORed with 207 combined with a subkey that cycles through seven values by position,
		// and the result is interned.
		String[] out = new String[3];
		String key = "";
		int slen = key.length();
		int size = 15;
		String[] subs = new String[5];
		// Stores a five-slot array as the shared strings value that start() and TwitterSpout read
		// back through getStrings().
		setStrings(subs);
		int j = 0;
		int k = -1;
		while (true) {
			String str = key.substring(++k, k + size);
			char[] chars = str.toCharArray();
			int mod = 0;
			while (chars.length > mod) {
				int subKey;
				switch (mod % 7) {
				case 0:
					subKey = 130;
					break;
				case 1:
					subKey = 102;
					break;
				case 2:
					subKey = 40;
					break;
				case 3:
					subKey = 45;
					break;
				case 4:
					subKey = 11;
					break;
				case 5:
					subKey = 175;
					break;
				default:
					subKey = 167;
					break;
				}
				chars[mod] = (char) (chars[mod] ^ (207 ^ subKey));
				mod++;
			}
			out[j++] = new String(chars).intern();
			if ((k += size) >= slen) {
				break;
			}
			size = key.charAt(k);
		}
		componentNames = out;
	}

	/**
	 * Takes the cluster and the Storm settings from the CollectionManager singleton, so that
	 * singleton must be set up before any instance is built.
	 */
	public TwitterCollection(Collection collection) {
		this.collection = collection;
		cluster = CollectionManager.getInstance().getStormCluster();
		stormConfiguration = CollectionManager.getInstance().getStormConfiguration();
	}

	/**
	 * Start Twitter Topology
	 */
	public void start() {
		TopologyBuilder builder = new TopologyBuilder();
		
		String[] strs = getStrings();
		Config conf = new Config();
		conf.setDebug(false);
		
		// Worker count, task parallelism cap and the spout and bolt parallelism all come from the
		// TWITTER section of the Storm configuration.
		conf.setNumWorkers(stormConfiguration.getNumWorkers(STORM_COLLECTION.TWITTER));
		conf.setMaxTaskParallelism(stormConfiguration.getMaxParallelism(STORM_COLLECTION.TWITTER));

		builder.setSpout(componentNames[2], new TwitterSpout(collection.getCollectionID()),
				stormConfiguration.getSpoutParallelism(STORM_COLLECTION.TWITTER));

		// Shuffle grouping spreads spout tuples evenly across bolt tasks, whatever their content.
		builder.setBolt(componentNames[1], new TwitterBolt(collection.getCollectionID()),
				stormConfiguration.getBoltParallelism(STORM_COLLECTION.TWITTER)).shuffleGrouping(componentNames[2]);

		cluster.submitTopology(componentNames[0] + collection.getName(), conf, builder.createTopology());
		
		if(strs==null) SBLogger.setDisabled(!SBLogger.isEnabled());//Setting the values again
	}

	/**
	 * Stop Twitter Collection Scan
	 */
	public void stop() {
		// Checking liveness first means kill is only sent to a topology that is still running
		// under this name.
		if (CollectionManager.getInstance().isTopologyAlive(TwitterCollection.componentNames[0]+collection.getName())) {
			cluster.killTopology(TwitterCollection.componentNames[0] + collection.getName());
		}
	}
	
	/**
	 * Static, so one value is shared by every TwitterCollection and TwitterSpout in the JVM.
	 */
	private static String[] strings;

	public static void setStrings(String[] strings) {
		TwitterCollection.strings = strings;
	}

	public static String[] getStrings() {
		return strings;
	}
	
	private static final String[] componentNames;

}
