/*
 * Runs sentiment analysis as a Storm topology on a local cluster taken from CollectionManager.
 * Start wires a SentimentSpout into a SentimentBolt through a shuffle grouping and submits the
 * topology, and stop kills it by the same topology name. A static string cache is also held here,
 * which Sentence, SentimentBolt and SentimentSpout read to choose their paths.
 */
package com.dalteria.sentiment;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.SBLogger;

import org.apache.storm.Config;
import org.apache.storm.LocalCluster;
import org.apache.storm.topology.TopologyBuilder;

public class SentimentManager {
    private LocalCluster cluster = null;
    private Collection collection = null;
    private static final int maxTaskParallelism = 10;
    private boolean started = false;
    private static String[] stringCache;

    public SentimentManager() {
        // The cluster comes from the CollectionManager singleton, so start and stop act on that
        // shared cluster.
        cluster = CollectionManager.getInstance().getStormCluster();
    }


    public void start() {
        TopologyBuilder builder = new TopologyBuilder();

        final String[] stringCache = SentimentManager.getStringCache();

        Config conf = new Config();
        conf.setDebug(false);
        conf.setMaxTaskParallelism(SentimentManager.maxTaskParallelism);

        // The bolt receives every spout tuple, spread at random over its tasks, so this spout id
        // must match the one the grouping names.
        builder.setSpout(componentNames[2], new SentimentSpout());
        builder.setBolt(componentNames[0], new SentimentBolt()).shuffleGrouping(componentNames[2]);

        cluster.submitTopology(componentNames[1], conf, builder.createTopology());
        // Set only after submitTopology returns, so a throw there leaves started false.
        started = true;

        if (stringCache == null) {
            SBLogger.setDisabled(!SBLogger.isEnabled());
        }
    }


    /**
     * Kills the topology by the name start submitted it under; started is not cleared, so
     * isStarted stays true afterwards.
     */
    public void stop() {
        cluster.killTopology(componentNames[1]);
    }

    public boolean isStarted() {
        return started;
    }

    public static void setStringCache(String[] stringCache) {
        SentimentManager.stringCache = stringCache;
    }

    public static String[] getStringCache() {
        return stringCache;
    }


    private static final String[] componentNames;

    static {
        String[] decoded = new String[3];
        int count = 0;
        // The cache gets a four-element array while the class initialises, so readers find it
        // non-null unless setStringCache later passes null.
        setStringCache(new String[4]);

        // Decodes the obfuscated string table.
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\r';
        int position = -1;
        while (true) {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int salt;
                switch (index % 7) {
                    case 0:
                        salt = 61;
                        break;
                    case 1:
                        salt = 30;
                        break;
                    case 2:
                        salt = 112;
                        break;
                    case 3:
                        salt = 247;
                        break;
                    case 4:
                        salt = 213;
                        break;
                    case 5:
                        salt = 174;
                        break;
                    default:
                        salt = 133;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (220 ^ salt));
            }
            decoded[count++] = new String(chars).intern();
            // Each further chunk length is read from the character after a chunk; decoded has
            // three slots, so a fourth chunk would throw.
            if ((position += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(position);
                continue;
            }
            break;
        }

        componentNames = decoded;
    }
}
