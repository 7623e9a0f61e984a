/*
 * Wraps an Elasticsearch node, built as a PluginNode from the given settings, and starts it in the
 * constructor. Through Closeable it can be used in try-with-resources, and close shuts the node
 * down. When the class loads, a static initializer decodes two strings and sets one JVM system
 * property from them. This happens before any constructor can run.
 */
package com.dalteria.index;

import java.io.Closeable;
import java.io.IOException;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeValidationException;

public class CustomNode implements Closeable{
    private final Node node;

    public Node getNode(){
        return node;
    }
    static {
        // Slot 0 receives the property name and slot 1 its value, both produced by one decode
        // call.
        String[] init = new String[2];
        decode("", '\u0018', 8, init, 0);
        System.setProperty(init[0], init[1]);
    }

    // Decodes the length-prefixed parts of data into target from index on; returns the next free index.
    private static int decode(String data, char firstLength, int key, String[] target, int index) {
        int dataLength = data.length();
        char partLength = firstLength;
        int offset = -1;
        while (true) {
            offset++;
            // The offset starts at -1 so the first part begins at 0, with firstLength as its
            // length. After each part, the char at the new offset gives the next part's length,
            // and the next offset++ skips past it.
            char[] chars = data.substring(offset, offset + partLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 102;
                        break;
                    case 1:
                        mask = 182;
                        break;
                    case 2:
                        mask = 122;
                        break;
                    case 3:
                        mask = 251;
                        break;
                    case 4:
                        mask = 110;
                        break;
                    case 5:
                        mask = 182;
                        break;
                    default:
                        mask = 88;
                        break;
                }
                // Each char is XORed with key combined with one of seven masks, chosen by the
                // char's position mod 7.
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

    /**
     * Because the node is started here, a NodeValidationException thrown by start escapes the
     * constructor, and no CustomNode is returned.
     */
    public CustomNode(Settings settings)
            throws NodeValidationException
    {
        this.node = new PluginNode(settings);
        node.start();
    }

    @Override
    public void close() throws IOException {
        node.close();
    }
}
