package com.dalteria.sentiment;

import com.hazelcast.core.Hazelcast;

import java.util.Map;

import org.apache.storm.spout.SpoutOutputCollector;
import org.apache.storm.task.TopologyContext;
import org.apache.storm.topology.OutputFieldsDeclarer;
import org.apache.storm.topology.base.BaseRichSpout;
import org.apache.storm.tuple.Fields;
import org.apache.storm.tuple.Values;

public class SentimentSpout extends BaseRichSpout {
    SpoutOutputCollector collector;
    private static Map<String, String> pendingTuples = null;


    @Override
    public void declareOutputFields(OutputFieldsDeclarer outputFieldsDeclarer) {
        outputFieldsDeclarer.declare(new Fields(strings[0], strings[1]));
    }

    @Override
    public void open(Map map, TopologyContext topologyContext, SpoutOutputCollector spoutOutputCollector) {

        pendingTuples = Hazelcast.getMap(strings[2]);
        collector = spoutOutputCollector;
    }


    @Override
    public void nextTuple() {

        final String[] stringCache = SentimentManager.getStringCache();

        Object instance = pendingTuples;

        if (stringCache != null) {

            if (pendingTuples == null) {
                return;
            }

            instance = pendingTuples;
        }

        if (stringCache != null) {

            if (((Map) instance).size() <= 0) {
                return;

            }

            instance = pendingTuples.keySet().toArray()[0];
        }

        final Object instanceId = instance;
        collector.emit(new Values(instanceId, pendingTuples.get(instanceId)));
        pendingTuples.remove(instanceId);

    }

    private static final String[] strings;
    static {
        // Decodes the obfuscated string table.
        String[] decoded = new String[3];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u0003';
        int position = -1;
        while (true) {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int salt;
                switch (index % 7) {
                    case 0:
                        salt = 143;
                        break;
                    case 1:
                        salt = 27;
                        break;
                    case 2:
                        salt = 201;
                        break;
                    case 3:
                        salt = 171;
                        break;
                    case 4:
                        salt = 252;
                        break;
                    case 5:
                        salt = 229;
                        break;
                    default:
                        salt = 223;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (226 ^ salt));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(position);
                continue;
            }
            break;
        }

        strings = decoded;
    }
}
