package com.dalteria.entity;

import com.hazelcast.core.Hazelcast;

import java.util.Map;

import org.apache.storm.spout.SpoutOutputCollector;
import org.apache.storm.task.TopologyContext;
import org.apache.storm.topology.OutputFieldsDeclarer;
import org.apache.storm.topology.base.BaseRichSpout;
import org.apache.storm.tuple.Fields;
import org.apache.storm.tuple.Values;

public class EntitySpout extends BaseRichSpout {
    private static Map<String, String> pending;
    SpoutOutputCollector collector;

    private static final String[] strings;

    static {
        String[] init = new String[3];
        decode("", '\u0003', 195, init, 0);
        strings = init;
        pending = null;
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
                        mask = 62;
                        break;
                    case 1:
                        mask = 89;
                        break;
                    case 2:
                        mask = 227;
                        break;
                    case 3:
                        mask = 162;
                        break;
                    case 4:
                        mask = 59;
                        break;
                    case 5:
                        mask = 21;
                        break;
                    default:
                        mask = 121;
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


    @Override
    public void declareOutputFields(OutputFieldsDeclarer declarer) {
        declarer.declare(new Fields(strings[0], strings[1]));
    }

    @Override
    public void open(Map conf, TopologyContext context, SpoutOutputCollector collector) {
        pending = Hazelcast.getMap(strings[2]);
        this.collector = collector;
    }

    @Override
    public void nextTuple() {
        Object item = pending;
        if (pending == null) {
            return;
        }
        if (pending.size() <= 0) {
            return;
        }
        Object[] urlArray = pending.keySet().toArray();
        item = urlArray[0];
        String content = pending.get(item);

        collector.emit(new Values(item, content));
        pending.remove(item);

    }
}
