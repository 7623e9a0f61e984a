/*
 * Builds, starts and stops a Storm topology that crawls a list of file paths and parses them for
 * one collection. The constructor keeps the caller's objects, takes the shared local cluster and
 * Storm configuration from the CollectionManager singleton, then calls applySettings to set the
 * enabled flag from the collection's settings. start connects a FastFileCrawler spout to a
 * FastFileParser bolt, sizes them from the FASTFILE entry of the Storm configuration, and submits
 * the topology under a prefix plus the collection name. stop looks for that same name and kills
 * the topology only if it is alive.
 */
package com.dalteria.scanner.storm.file;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.storm.StormConfiguration;
import com.dalteria.scanner.storm.StormConfiguration.STORM_COLLECTION;

import info.monitorenter.cpdetector.io.CodepageDetectorProxy;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.storm.Config;
import org.apache.storm.LocalCluster;
import org.apache.storm.topology.TopologyBuilder;

public class FastFileCollection {
	
	/**
	 * Gives the settings read in applySettings, the ID passed to the spout and bolt, and the name
	 * used in the topology name.
	 */
	private Collection collection = null;
    /**
     * Paths passed unchanged to the crawler spout.
     */
    private ArrayList files = null;
    private Hashtable parserCache=null;
    /**
     * Gets at most one message from applySettings, and only when the list is still empty.
     */
    private ArrayList errors = null;
    private ArrayList warnings = null;
    private Properties props = null;
	/**
	 * One cluster shared through CollectionManager, so start and stop act on the same running
	 * topologies.
	 */
	private LocalCluster cluster = null;
   	private CodepageDetectorProxy codepageDetector = null;	
    private SBLogger logger = null;
    private SBLogger statusLogger = null;
    /**
     * Becomes true only when the collection setting equals STRINGS[5].
     */
    private boolean enabled = false;
    private StormConfiguration stormConfiguration = null;
    /**
     * Filled once by the static block below and used for setting keys, component IDs and the
     * topology name prefix.
     */
    private static final String[] STRINGS;

    // Decodes the class's string table
    static {
        // Each chunk's characters are XORed with key XOR a mask picked by index modulo 7, and the
        // character after a chunk gives the next chunk's length. When the first source runs out,
        // one more pass uses a second source with its own key and first length, and then the loop
        // ends.
        String[] decoded = new String[8];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        int chunkLength = 7;
        int position = -1;
        int key = 163;
        boolean lastPart = false;
        while (true) {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            for (int n = 0; n < chars.length; n++) {
                int mask;
                switch (n % 7) {
                    case 0:
                        mask = 26;
                        break;
                    case 1:
                        mask = 248;
                        break;
                    case 2:
                        mask = 132;
                        break;
                    case 3:
                        mask = 59;
                        break;
                    case 4:
                        mask = 171;
                        break;
                    case 5:
                        mask = 135;
                        break;
                    default:
                        mask = 27;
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
                chunkLength = 2;
                position = -1;
                key = 106;
                lastPart = true;
            }
        }
        STRINGS = decoded;
    }
	
    /**
     * The lists, table and properties are kept by reference, so the spout and bolt later receive
     * the caller's own objects. applySettings runs last because it reads the collection that has
     * just been stored.
     */
    public FastFileCollection(Collection collection, ArrayList files,Hashtable parserCache ,ArrayList errors, ArrayList warnings, Properties props){
        this.collection = collection;
        this.files = files;
        this.parserCache = parserCache;
        this.errors = errors;
        this.warnings = warnings;
        this.props = props;
		this.cluster = CollectionManager.getInstance().getStormCluster();
		this.stormConfiguration = CollectionManager.getInstance().getStormConfiguration();
        applySettings();
    }
    private void applySettings(){
    	// When getStrings returns null, an error is recorded and a missing setting falls back to
    	// STRINGS[1] before the equality test.
    	String[] indexerStrings = TikaPSTIndexer.getStrings();
    	if(indexerStrings==null){
        	if (errors.size() == 0) {
                errors.add(STRINGS[6]);
            }
        }
    	Properties collectionProps = collection.getSettings();
    	
    	String fastfileEnabled = collectionProps.getProperty(STRINGS[3]);
    	if(indexerStrings==null){
	    	if (fastfileEnabled == null) {
	    		fastfileEnabled = STRINGS[1];
	        }
    	}
    	if (fastfileEnabled.equals(STRINGS[5])) {
    		enabled = true;
        }
    }
    public  void start() {
		this.props.getProperty(STRINGS[2]);
        TopologyBuilder builder = new TopologyBuilder();
		Config config = new Config();
        TikaPSTIndexer.getStrings();
		config.setDebug(false);
		// The worker count and the maximum task parallelism both come from the FASTFILE entry.
		config.setNumWorkers(stormConfiguration.getNumWorkers(STORM_COLLECTION.FASTFILE));
		config.setMaxTaskParallelism(stormConfiguration.getMaxParallelism(STORM_COLLECTION.FASTFILE));
        // The spout's component ID must match the one the bolt subscribes to on the next line.
        // Otherwise the bolt would receive no tuples.
        builder.setSpout(STRINGS[0], new FastFileCrawler(this.files,this.collection.getCollectionID()),stormConfiguration.getSpoutParallelism(STORM_COLLECTION.FASTFILE));
        // Shuffle grouping spreads the spout's tuples randomly across the bolt tasks. The bolt
        // uses the spout parallelism figure.
        builder.setBolt(STRINGS[7], new FastFileParser(this.parserCache, this.collection.getCollectionID()), stormConfiguration.getSpoutParallelism(STORM_COLLECTION.FASTFILE)).shuffleGrouping(STRINGS[0]);
		// stop builds the same name, prefix plus collection name, to find this topology.
		cluster.submitTopology(STRINGS[4] + collection.getName(), config, builder.createTopology());
        if(SBLogger.isDisabled())TikaPSTIndexer.setStrings(new String[4]);
    }
    public void stop(){
		CollectionManager cm = CollectionManager.getInstance();
		// The alive check comes first because LocalCluster.killTopology throws when no topology
		// with that name is running.
		if(cm.isTopologyAlive(STRINGS[4] + collection.getName())){
			cluster.killTopology(STRINGS[4] + collection.getName());
		}
    }
}
