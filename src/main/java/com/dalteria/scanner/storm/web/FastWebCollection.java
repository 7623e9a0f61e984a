/*
 * Builds and runs a crawl topology for one collection on the shared local Storm cluster held by
 * CollectionManager. The constructor takes that cluster and the storm configuration from the
 * manager. start() creates a fresh Config, fills it through applySettings from a configuration
 * file and the collection's scanner settings, wires a spout through partitioner, fetcher, sitemap
 * parser and JSoup parser bolts into status and indexer bolts, and submits the topology. An
 * updater bolt gathers a named status stream from four of those bolts. stop() kills the topology
 * by the same prefix-plus-collection-name, so the name must stay the same between start() and
 * stop().
 */
package com.dalteria.scanner.storm.web;

import com.digitalpebble.storm.crawler.Metadata;
import com.digitalpebble.storm.crawler.bolt.FetcherBolt;
import com.digitalpebble.storm.crawler.bolt.JSoupParserBolt;
import com.digitalpebble.storm.crawler.bolt.SiteMapParserBolt;
import com.digitalpebble.storm.crawler.bolt.StatusStreamBolt;
import com.digitalpebble.storm.crawler.bolt.URLPartitionerBolt;
import com.digitalpebble.storm.crawler.util.ConfUtils;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.storm.StormConfiguration;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Properties;

import org.apache.storm.Config;
import org.apache.storm.LocalCluster;
import org.apache.storm.metric.LoggingMetricsConsumer;
import org.apache.storm.topology.TopologyBuilder;
import org.apache.storm.tuple.Fields;

public class FastWebCollection {

	private LocalCluster cluster = null;
	private Config config = null;
	private static String configPath;
	private Collection collection = null;
	private StormConfiguration stormConfiguration = null;
	/**
	 * Component names, config keys and property names used throughout the class, filled once by
	 * the static block below.
	 */
	private static final String[] STRINGS;

	// the string table is stored encoded in two packed parts
	static {
		// Each packed part is read as a run of chunks: the first chunk's length is preset, and the
		// character right after each chunk gives the next chunk's length; once a chunk ends at or
		// past the part's end, the second part is read the same way with its own key and first
		// length, then the loop stops.
		String[] decoded = new String[31];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		int chunkLength = 20;
		int position = -1;
		int key = 88;
		boolean secondPart = false;
		while (true) {
			position++;
			decoded[count++] = decode(packed.substring(position, position + chunkLength), key);
			position += chunkLength;
			if (position < packedLength) {
				chunkLength = packed.charAt(position);
				continue;
			}
			if (secondPart) {
				break;
			}
			packed = "";
			packedLength = packed.length();
			chunkLength = 14;
			position = -1;
			key = 199;
			secondPart = true;
		}
		STRINGS = decoded;
		// Joined with the platform separator once at class load, so every instance loads the same
		// configuration file.
		configPath = CollectionManager.getRealBasePath() + File.separator + STRINGS[26] + File.separator + STRINGS[3];
	}
	
	public FastWebCollection(Collection collection) {
		this.cluster = CollectionManager.getInstance().getStormCluster();
		this.collection=collection;
		stormConfiguration = CollectionManager.getInstance().getStormConfiguration();
	}

	/**
	 * Each character is XORed with the key XOR one of seven masks picked by index mod 7; for
	 * example index 8 gives 8 % 7 = 1, mask 92, and with key 88 the character is XORed with 88 ^
	 * 92 = 4. The result is interned so equal strings share one instance.
	 */
	private static String decode(String encoded, int key) {
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int mask;
			switch (index % 7) {
				case 0:
					mask = 192;
					break;
				case 1:
					mask = 92;
					break;
				case 2:
					mask = 209;
					break;
				case 3:
					mask = 33;
					break;
				case 4:
					mask = 100;
					break;
				case 5:
					mask = 183;
					break;
				default:
					mask = 178;
					break;
			}
			chars[index] = (char) (chars[index] ^ (key ^ mask));
		}
		return new String(chars).intern();
	}

	/**
	 * Needs config to be non-null, which start() guarantees by creating it just before the call;
	 * file values go in first, so the scanner settings put afterwards replace any entry with the
	 * same key.
	 */
	private void applySettings() {
		boolean bulkMode = URLDatabaseManager.isNotBulkMode();
 		try {
			config.putAll(ConfUtils.loadConf(configPath));
		} catch (FileNotFoundException e) {
			// A missing file becomes an unchecked exception, so start() stops before any topology
			// is submitted.
			throw new RuntimeException(STRINGS[28] + configPath);
		}
        Properties prop = collection.getScannerSettings();
		// Integer.parseInt throws NumberFormatException when the property is absent, which also
		// aborts start().
		int filterdays = Integer.parseInt(prop.getProperty(STRINGS[11]));
		int filterhours = Integer.MAX_VALUE;
		// filterhours keeps Integer.MAX_VALUE unless the flag is false and the day count isn't -1;
		// 7 days then gives 7 * 24 * 60 = 10080.
		if(!bulkMode){
			if(filterdays != -1){
				filterhours = filterdays * 24 * 60;
			}
		}
		int filtersize = Integer.MAX_VALUE;
		if(!bulkMode){
			// -1 leaves the limit at Integer.MAX_VALUE; otherwise kilobytes become bytes, e.g. 500
			// gives 512000.
			int filterSizeKb = Integer.parseInt(prop.getProperty(STRINGS[4]));
			if(filterSizeKb != -1 ){  
				filtersize = filterSizeKb * 1024;
			}
			// These three entries are set only when the flag is false; otherwise whatever the
			// configuration file supplied for those keys stays in place.
			this.config.put(STRINGS[7],prop.getProperty(STRINGS[9]));
			this.config.put(STRINGS[23],filterhours);	
			this.config.put(STRINGS[24],filtersize);	
		}
		// Crawl delay, the three filters, timeout and depth are applied in every mode;
		// parseBoolean yields false for a missing property, while the numeric parses throw.
		float crawlDelay = Float.parseFloat(prop.getProperty(STRINGS[21]));
		this.config.put(STRINGS[0], crawlDelay);
		boolean filterCSS = Boolean.parseBoolean(prop.getProperty(STRINGS[17]));
		boolean filterJS  = Boolean.parseBoolean(prop.getProperty(STRINGS[29]));
		boolean filterimg = Boolean.parseBoolean(prop.getProperty(STRINGS[20]));
		this.config.put(STRINGS[13],filterCSS);
		this.config.put(STRINGS[22],filterJS);
		this.config.put(STRINGS[6],filterimg);
		int timeout = Integer.parseInt(prop.getProperty(STRINGS[1]));
		this.config.put(STRINGS[30],timeout);
		String crawlDepth = this.collection.getScannerSettings().getProperty(STRINGS[27]);
		this.config.put(STRINGS[18],Integer.parseInt(crawlDepth));
	}

	public void start() {
		config = new Config();
		boolean bulkMode = URLDatabaseManager.isBulkMode();
		config.setDebug(false);
		applySettings();
		// Metadata travels inside tuples, so it is registered with Storm's serializer.
		Config.registerSerialization(config, Metadata.class);

        TopologyBuilder builder = new TopologyBuilder();

        builder.setSpout(STRINGS[10], new FastWebSpout(collection.getCollectionID()));

		builder.setBolt(STRINGS[19], new URLPartitionerBolt())
				.shuffleGrouping(STRINGS[10]);

		// Fields grouping sends every tuple with the same value in that field to the same fetcher
		// task.
		builder.setBolt(STRINGS[8], new FetcherBolt()).fieldsGrouping(
				STRINGS[19], new Fields(STRINGS[2]));

		builder.setBolt(STRINGS[16], new SiteMapParserBolt())
				.localOrShuffleGrouping(STRINGS[8]);

		builder.setBolt(STRINGS[25], new JSoupParserBolt())
				.localOrShuffleGrouping(STRINGS[16]);

		// Both the status bolt and the indexer consume the JSoup parser's default stream.
		builder.setBolt(STRINGS[5], new StatusStreamBolt()).localOrShuffleGrouping(STRINGS[25]);
		builder.setBolt(STRINGS[14], new FastWebIndexerBolt(collection.getCollectionID()))
				.localOrShuffleGrouping(STRINGS[25]);
		// The updater listens on a named stream whose id equals its own component name, coming
		// from the fetcher, sitemap parser, status bolt and JSoup parser.
		builder.setBolt(STRINGS[15], new FastWebUpdatorBolt(collection.getCollectionID()))
				.localOrShuffleGrouping(STRINGS[8], STRINGS[15]).localOrShuffleGrouping(STRINGS[16], STRINGS[15])
				.localOrShuffleGrouping(STRINGS[5], STRINGS[15])
				.localOrShuffleGrouping(STRINGS[25], STRINGS[15]);

		config.registerMetricsConsumer(LoggingMetricsConsumer.class);		
		// Storm topology names must be unique among running topologies, so one collection can't be
		// started twice without stopping it first.
		cluster.submitTopology(STRINGS[12] + this.collection.getName(), config, builder.createTopology());
		// When the flag is set the method ends here; otherwise SBLogger's enabled state is
		// flipped.
		if(bulkMode) {
			return;
		}
		boolean 	status=!SBLogger.isEnabled();
		SBLogger.setDisabled(status);
	}

	public void stop() {
		// Uses the same prefix and collection name as start(), so it only finds the topology if
		// the collection name is unchanged.
		cluster.killTopology(STRINGS[12]+this.collection.getName());
	}

}
