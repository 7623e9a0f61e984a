package com.dalteria.scanner.storm.amazon;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.storm.StormConfiguration;
import com.dalteria.scanner.storm.StormConfiguration.STORM_COLLECTION;

import java.util.Hashtable;
import java.util.Properties;

import org.apache.storm.Config;
import org.apache.storm.LocalCluster;
import org.apache.storm.generated.KillOptions;
import org.apache.storm.topology.TopologyBuilder;

/**
 * This is the interface used to interact with Storm Bolt and Spouts
 * 
 * 
 */
public class AmazonS3Collection {

	private Collection collection = null;

	@SuppressWarnings({ })
	private Hashtable formatProperties = null;

	@SuppressWarnings("unused")
	private Properties scannerSettings = null;

	private LocalCluster stormCluster = null;

	private StormConfiguration stormConfiguration = null;

	private boolean started = false;
	
	private SBLogger logger = LogManager.getLogger(AmazonS3Collection.strings[0]);

	private static final String[] strings;

	// Decodes the string constants used by this class
	static {
		String[] decoded = new String[5];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\u0006';
		int position = -1;
		int key = 52;
		boolean lastSegment = false;
		while (true) {
			position++;
			char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
				case 0:
					mask = 138;
					break;
				case 1:
					mask = 73;
					break;
				case 2:
					mask = 214;
					break;
				case 3:
					mask = 242;
					break;
				case 4:
					mask = 54;
					break;
				case 5:
					mask = 238;
					break;
				default:
					mask = 251;
					break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			position += chunkLength;
			if (position < encodedLength) {
				chunkLength = encoded.charAt(position);
				continue;
			}
			if (lastSegment) {
				break;
			}
			encoded = "";
			encodedLength = "".length();
			chunkLength = '\u000e';
			position = -1;
			key = 61;
			lastSegment = true;
		}
		strings = decoded;
	}

	@SuppressWarnings("unchecked")
	public AmazonS3Collection(Collection collection, @SuppressWarnings("rawtypes") Hashtable formatProperties, Properties scannerSettings) {
		this.collection = collection;
		this.formatProperties = formatProperties;
		this.scannerSettings = scannerSettings;
		this.stormCluster = CollectionManager.getInstance().getStormCluster();
		this.stormConfiguration = CollectionManager.getInstance().getStormConfiguration();
	}

	/**
	 * Starts the crawl process for a collection
	 */
	public void start() {
		this.logger.info(strings[2]);
		CollectionManager.getInstance().getCollection(this.collection.getCollectionID()).setStopSignal(false);
		final TopologyBuilder builder = new TopologyBuilder();
		Config conf = new Config();
		
		conf.setDebug(false);
		conf.setNumWorkers(this.stormConfiguration.getNumWorkers(STORM_COLLECTION.AMAZON));
		conf.setMaxTaskParallelism(this.stormConfiguration.getMaxParallelism(STORM_COLLECTION.AMAZON));

		builder.setSpout(strings[3],
				new AmazonS3Spout(this.collection.getCollectionID()),
				Integer.valueOf(this.stormConfiguration.getSpoutParallelism(STORM_COLLECTION.AMAZON)));
		builder.setBolt(strings[4],new AmazonS3Bolt(this.collection.getCollectionID()),	Integer.valueOf(this.stormConfiguration.getBoltParallelism(STORM_COLLECTION.AMAZON)))
				.shuffleGrouping(strings[3]);
		this.stormCluster.submitTopology(strings[1] + this.collection.getName(),conf, builder.createTopology());
		if (!SBLogger.isEnabled())
			AmazonS3Item.setFlags(new int[4]);		
	}


	/**
	 * Stops the crawling process for the collection
	 */
	public void stop() {
		this.collection.setStopSignal(true);
		if (CollectionManager.getInstance().isTopologyAlive(strings[1] + this.collection.getName())) {
			KillOptions killOptions = new KillOptions();
			killOptions.set_wait_secs(30);
			this.stormCluster.killTopologyWithOpts(strings[1] + this.collection.getName(), killOptions);
		}
	}

}
