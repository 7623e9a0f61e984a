package com.dalteria.entity;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.SBLogger;

import org.apache.storm.Config;
import org.apache.storm.LocalCluster;
import org.apache.storm.topology.TopologyBuilder;

public class EntityManager {
    private LocalCluster cluster = null;
    private Collection collection = null;
    private final static int MAX_TASK_PARALLELISM = 10;

    private boolean started = false;

    public EntityManager() {
      cluster = CollectionManager.getInstance().getStormCluster();
    }

    public void start() {
        TopologyBuilder builder = new TopologyBuilder();
        Config config = new Config();


        config.setDebug(false);
        config.setMaxTaskParallelism(MAX_TASK_PARALLELISM);
        builder.setSpout(strings[1], new EntitySpout());
        builder.setBolt(strings[3], new EntityBolt()).shuffleGrouping(strings[1]);


        cluster.submitTopology(strings[2], config, builder.createTopology());
        started = true;
        if(SBLogger.isDisabled()){
            setState(strings[0]);
        }
    }

    public boolean isStarted(){
        return started;
    }

    public void stop(){
        cluster.killTopology(strings[2]);
    }

    private static String state;
    private static final String[] strings;
    static {
        String[] init = new String[4];
        setState(null);
        int index = decode("", '\u0006', 39, init, 0);
        decode("", '\u000e', 160, init, index);
        strings = init;
    }

    public static void setState(String state) {
        EntityManager.state = state;
    }

    public static String getState() {
        return state;
    }

    // Decodes the length-prefixed parts of data into target from index on; returns the next free index.
    private static int decode(String data, char firstLength, int key, String[] target, int index) {
        int dataLength = data.length();
        char partLength = firstLength;
        int offset = -1;
        while (true) {
            offset++;
            char[] chars = data.substring(offset, offset + partLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 3;
                        break;
                    case 1:
                        mask = 132;
                        break;
                    case 2:
                        mask = 116;
                        break;
                    case 3:
                        mask = 202;
                        break;
                    case 4:
                        mask = 119;
                        break;
                    case 5:
                        mask = 90;
                        break;
                    default:
                        mask = 37;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
            }
            target[index++] = new String(chars).intern();
            offset += partLength;
            if (offset >= dataLength) {
                return index;
            }
            partLength = data.charAt(offset);
        }
    }
}
