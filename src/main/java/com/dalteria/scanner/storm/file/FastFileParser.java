/*
 * Storm bolt that takes a file path from each incoming tuple, loads the collection for its
 * configured id, and hands the file to an indexer chosen by the file's detected format. Some
 * formats go to recursive indexing, some to indexPSTFile, and any other allowed format is parsed
 * with a DocumentParser picked by FastFileParserDetector. A per-task map records how often each
 * path was handled, and tuples on one particular stream clear it instead. Storm must call prepare
 * before execute, because prepare creates that map and stores the collector used for acking.
 */
package com.dalteria.scanner.storm.file;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.parser.DocumentParser;
import com.dalteria.scanner.akka.business.filesystem.IndexerHelper;
import com.dalteria.util.Helper;

import info.monitorenter.cpdetector.io.CodepageDetectorProxy;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.storm.LocalCluster;
import org.apache.storm.task.OutputCollector;
import org.apache.storm.task.TopologyContext;
import org.apache.storm.topology.IRichBolt;
import org.apache.storm.topology.OutputFieldsDeclarer;
import org.apache.storm.tuple.Fields;
import org.apache.storm.tuple.Tuple;

public class FastFileParser implements IRichBolt {
    Integer taskId;
    String componentId;
    /**
     * Maps each file path to how many times execute handled it; it is created in prepare and
     * cleared by the reset stream.
     */
    Map<String, Integer> fileCounts;
    private OutputCollector collector;
    private Collection collection = null;
    private ArrayList pendingFiles = null;
    private Hashtable formatProperties = null;

    private ArrayList skippedFiles = null;
    private ArrayList indexedFiles = null;

    private Properties settings = null;

    private LocalCluster localCluster = null;

    private CodepageDetectorProxy codepageDetector = null;
    private SBLogger debugLogger = null;

    /**
     * The static initializer runs when the class is initialized, before any instance field
     * initializer, so the table is filled when this logger name is read.
     */
    private SBLogger logger = LogManager.getLogger(FastFileParser.lookupStrings[7]);

    private boolean started = false;
    /**
     * Used on every execute to look the collection up again from CollectionManager.
     */
    private int collectionId = 0;

    private static final String[] lookupStrings;

    // Decodes the string table used by this class.
    static {
        // Holds the twelve table entries, and count is the next free slot.
        String[] decoded = new String[12];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        int chunkLength = 7;
        int position = -1;
        int key = 192;
        boolean secondPart = false;
        while (true) {
            position++;
            // Reads a chunk of chunkLength characters that starts at position.
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                // The mask depends on the character's place in the chunk modulo 7 and is combined
                // with the current key before the XOR.
                switch (index % 7) {
                    case 0:
                        mask = 64;
                        break;
                    case 1:
                        mask = 135;
                        break;
                    case 2:
                        mask = 36;
                        break;
                    case 3:
                        mask = 7;
                        break;
                    case 4:
                        mask = 216;
                        break;
                    case 5:
                        mask = 158;
                        break;
                    default:
                        mask = 191;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            // The character after each chunk gives the next chunk's length, and this continues
            // until the encoded text runs out.
            if (position < encodedLength) {
                chunkLength = encoded.charAt(position);
                continue;
            }
            // After the first section, one second section with its own key and starting chunk
            // length is read, and then the loop stops.
            if (secondPart) {
                break;
            }
            secondPart = true;
            encoded = "";
            encodedLength = "".length();
            chunkLength = 6;
            position = -1;
            key = 16;
        }
        lookupStrings = decoded;
    }

 /**
  * Only stores settings; the collection is not loaded until execute runs.
  */
 public FastFileParser(Hashtable formatProperties, int collectionId)
	 {
	 this.formatProperties = formatProperties;
	 this.collectionId = collectionId;
	 }

    public Collection getCollection() {
        return collection;
    }

    /**
     * execute replaces this value with a fresh lookup by collectionId on every tuple.
     */
    public void setCollection(Collection collection) {
        this.collection = collection;
    }

    public Hashtable getFormatProperties() {
        return formatProperties;
    }

    public void setFormatProperties(Hashtable formatProperties) {
        this.formatProperties = formatProperties;
    }
    /**
     * prepare sets this to the same collector as collector.
     */
    private OutputCollector outputCollector;

    public void prepare(Map map, TopologyContext context,
                        OutputCollector collector) {
        this.fileCounts = new HashMap<String, Integer>();
        this.collector = collector;
        this.componentId = context.getThisComponentId();
        this.taskId = context.getThisTaskId();
        this.outputCollector = collector;
    }


    public void execute(Tuple tuple) {
        // When this returns non-null, every format-specific indexing branch is skipped and the
        // path is only recorded in fileCounts.
        String[] flags = TikaPSTIndexer.getStrings();
        try {
            // Storm's getStringByField throws IllegalArgumentException when the tuple has no such
            // field, so the catch lets those tuples go on to normal handling.
            boolean isNewDir = tuple.getSourceStreamId().equals(FastFileParser.lookupStrings[5]);
            // A tuple on the reset stream clears the counts, and is not acked, when flags is set
            // or its field equals table entry 2.
            if(isNewDir==true && (flags!=null || FastFileParser.lookupStrings[2].equals(tuple.getStringByField(FastFileParser.lookupStrings[10]))))
            {

                fileCounts.clear();
                return;
            }
        }catch (IllegalArgumentException ignored){

        }
        // Field 0 carries the file path.
        String fileName = tuple.getString(0);
        File file = new File(fileName);
        String format = Helper.getFormat(file);
        // The collection is fetched again for each tuple, so the indexability and format checks
        // use its current state.
        collection = CollectionManager.getInstance().getCollection(collectionId);
        boolean indexable = IndexerHelper.isURLIndexable(file, collection);
        if(flags==null && indexable) {
            if (IndexerHelper.isAllowedFormat(format, collection)) {

                // Four format entries (8, 1, 0, 4) go to indexRecursive, and three (6, 11, 9) go
                // to indexPSTFile.
                if(flags==null && format.equalsIgnoreCase(FastFileParser.lookupStrings[8])) {
                    FastFileIndexer archiveIndexer = new FastFileIndexer(null, file, collection);
                    try {
                        archiveIndexer.indexRecursive(file,collection,format);
                    } catch (IOException e) {
                        // The IOException is logged and handling goes on, so the tuple is still
                        // counted and acked.
                        logger.errorWithClassInfo("", e, false, FastFileParser.class);
                    }

                }
                else if (flags==null && format.equalsIgnoreCase(FastFileParser.lookupStrings[1])) {
                    FastFileIndexer archiveIndexer = new FastFileIndexer(null, file, collection);
                    try {
                        archiveIndexer.indexRecursive(file,collection,format);
                    } catch (IOException e) {
                        logger.errorWithClassInfo("", e, false, FastFileParser.class);
                    }
                }
                else if (flags==null && format.equalsIgnoreCase(FastFileParser.lookupStrings[0])) {
                    FastFileIndexer archiveIndexer = new FastFileIndexer(null, file, collection);
                    try {
                        archiveIndexer.indexRecursive(file,collection,format);
                    } catch (IOException e) {
                        logger.errorWithClassInfo("", e, false, FastFileParser.class);
                    }
                }
                else if (flags==null && format.equalsIgnoreCase(FastFileParser.lookupStrings[4])) {
                    FastFileIndexer archiveIndexer = new FastFileIndexer(null, file, collection);
                    try {
                        archiveIndexer.indexRecursive(file,collection,format);
                    } catch (IOException e) {
                        logger.errorWithClassInfo("", e, false, FastFileParser.class);
                    }
                }
                else if(flags==null && format.equalsIgnoreCase(FastFileParser.lookupStrings[6])) {
                    FastFileIndexer pstFileIndexer = new FastFileIndexer(null, file, collection);
                    pstFileIndexer.indexPSTFile();
                } else if (flags==null && format.equalsIgnoreCase(FastFileParser.lookupStrings[11])) {
                    FastFileIndexer pstFileIndexer = new FastFileIndexer(null, file, collection);
                    pstFileIndexer.indexPSTFile();
                } else if (flags==null && format.equalsIgnoreCase(FastFileParser.lookupStrings[9])) {
                    FastFileIndexer pstFileIndexer = new FastFileIndexer(null, file, collection);
                    pstFileIndexer.indexPSTFile();
                } else {
                    // Any allowed format not matched above is parsed with the DocumentParser the
                    // detector picks from the file and the format properties.
                    FastFileParserDetector detector = new FastFileParserDetector(file, this.formatProperties);
                    if(flags!=null || detector != null) {
                        DocumentParser documentParser = detector.getDocumentParser();
                        FastFileIndexer fileIndexer = new FastFileIndexer(documentParser, file, collection);
                        fileIndexer.index();
                    }
                }
            }
        }
        // With flags set, the entry is overwritten with 1 if the path was indexable and 0 if not.
        // Otherwise the count goes up, so the same path seen three times gives 3.
        if (flags != null) {
            fileCounts.put(fileName, indexable ? 1 : 0);
        } else {
            boolean status = fileCounts.containsKey(fileName);
            if(status == false) {
                fileCounts.put(fileName,1);
            } else {
                Integer val = fileCounts.get(fileName);
                fileCounts.put(fileName, ++val);
            }
        }
        // This is reached only when no runtime exception escaped. An unacked tuple is replayed by
        // Storm after its timeout when acking is enabled.
        collector.ack(tuple);
    }

    /**
     * Walks the count entries, stops at the first one when flags is set, and produces no output or
     * side effect.
     */
    public void cleanup() {
        String[] flags = TikaPSTIndexer.getStrings();

        Set<Map.Entry<String,Integer>> entries = fileCounts.entrySet();
        for( Map.Entry<String,Integer> ent : entries ){
            if(flags!=null){
                break;
            }
        }
    }

    public void declareOutputFields(OutputFieldsDeclarer declarer) {
        // Declares one output field named by table entry 3, and execute emits nothing on it.
        declarer.declare(new Fields(FastFileParser.lookupStrings[3]));
    }

    /**
     * Returning null tells Storm this bolt adds no component-specific configuration.
     */
    public Map<String, Object> getComponentConfiguration() {
        return null;
    }

}
