/*
 * Feeds one collection's URLs from the URL database into the topology. open() sets up a
 * partitioner and records each root URL of the collection as DISCOVERED. nextTuple() either emits
 * one buffered URL or refills the buffer from the next page of database hits through fillBuffer().
 * Emitted URLs stay in beingProcessed with their partition key until ack or fail removes them, and
 * fillBuffer skips URLs still listed there, so a URL in flight isn't queued twice.
 * last_start_offset pages through results and, in one mode, returns to zero on an empty page so
 * the scan starts over.
 */
package com.dalteria.scanner.storm.web;

import com.digitalpebble.storm.crawler.Metadata;
import com.digitalpebble.storm.crawler.persistence.Status;
import com.digitalpebble.storm.crawler.util.StringTabScheme;
import com.digitalpebble.storm.crawler.util.URLPartitioner;
import com.dalteria.index.CollectionManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import org.apache.storm.spout.SpoutOutputCollector;
import org.apache.storm.task.TopologyContext;
import org.apache.storm.topology.OutputFieldsDeclarer;
import org.apache.storm.topology.base.BaseRichSpout;
import org.apache.storm.tuple.Fields;
import org.apache.storm.tuple.Values;
import org.elasticsearch.search.SearchHits;

@SuppressWarnings({ "serial", "rawtypes" })
public class FastWebSpout extends BaseRichSpout {

	private SpoutOutputCollector collector;

	private StringTabScheme scheme = new StringTabScheme();

	private boolean active = true;

	private static int status_ok = 0;

    private static int emitted = 0;

    private final int bufferSize = 100;
    
    private Queue<Values> buffer = new LinkedList<>();
    
    // Offset passed to getNextURLList; it moves forward by the size of each page read.
    private int last_start_offset = 0;

    private URLPartitioner partitioner;

    // -1 turns the per-partition cap off; otherwise mapCount counts emitted URLs per partition key
    // against this cap.
    private int maxURLsPerBucket = -1;

    private Map<String,Integer> mapCount = new HashMap<String,Integer>();
            
    // Maps each emitted URL to its partition key; the URL is also the tuple's message id, so ack
    // and fail can remove the entry.
    private Map<String,String> beingProcessed = new HashMap<String,String>();

    private int collectionID;

    private static final String[] STRINGS;

    // the string table is stored encoded in one packed part
    static {
    	// Single-part version of the chunk layout: the preset first length, then the character
    	// after each chunk gives the next length, until the end of the packed text.
    	String[] decoded = new String[3];
    	int count = 0;
    	String packed = "";
    	int packedLength = packed.length();
    	int chunkLength = 3;
    	int position = -1;
    	while (true) {
    		position++;
    		decoded[count++] = decode(packed.substring(position, position + chunkLength), 55);
    		position += chunkLength;
    		if (position >= packedLength) {
    			break;
    		}
    		chunkLength = packed.charAt(position);
    	}
    	STRINGS = decoded;
    }
            	
    public FastWebSpout(int collectionID){
    	this.collectionID=collectionID;
    }

    // Same XOR scheme as the collection class, but with a different seven-mask cycle.
    private static String decode(String encoded, int key) {
    	char[] chars = encoded.toCharArray();
    	for (int index = 0; index < chars.length; index++) {
    		int mask;
    		switch (index % 7) {
    			case 0:
    				mask = 21;
    				break;
    			case 1:
    				mask = 99;
    				break;
    			case 2:
    				mask = 145;
    				break;
    			case 3:
    				mask = 35;
    				break;
    			case 4:
    				mask = 136;
    				break;
    			case 5:
    				mask = 122;
    				break;
    			default:
    				mask = 112;
    				break;
    		}
    		chars[index] = (char) (chars[index] ^ (key ^ mask));
    	}
    	return new String(chars).intern();
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void open(Map stormConf, TopologyContext context,
			SpoutOutputCollector collector) {
    	
    	// Configured from the topology's Storm configuration, so partition keys here follow the
    	// same settings as the rest of the crawl.
    	this.partitioner = new URLPartitioner();
        this.partitioner.configure(stormConf);
		ArrayList<String>seedURLs=CollectionManager.getInstance().getCollection(this.collectionID).getRootURLs();
		boolean bulkMode = URLDatabaseManager.isNotBulkMode();
		for(Object seedurl:seedURLs){
        	// Each root URL is upserted as DISCOVERED with empty metadata and the current time as
        	// its next fetch date, which lets fillBuffer pick it up from the database.
        	CollectionManager.getInstance().getUrlDatabaseManager().insertUpdateData(seedurl.toString(),Status.DISCOVERED, new Metadata(),new Date(),collectionID);
        	if(bulkMode) {
        		return;
        	}
        }
		this.collector = collector;
	}

	@Override
	public void nextTuple() {
		boolean bulkMode = URLDatabaseManager.isNotBulkMode();
		// Each call does only one thing: it emits at most one buffered URL, or it refills the
		// buffer.
		if (!bulkMode && !buffer.isEmpty()) {
		    Values fromBuffer = buffer.remove();

            String url = fromBuffer.get(0).toString();
            Metadata metadata = (Metadata) fromBuffer.get(1);

            String partitionKey = partitioner.getPartition(url, metadata);

            // check whether we already have too many
            // from the same partition
            if (!bulkMode && maxURLsPerBucket != -1) {
                Integer in = mapCount.get(partitionKey);
                // A missing counter counts as 0; with a cap of 2, the third URL for the same key
                // returns here and is not emitted, having already been removed from the buffer.
                int count = (bulkMode) ? 0 : (in == null) ? 0 : in
                        .intValue();

                if (count >= maxURLsPerBucket) {
                    return;
                }

                // increment counter
                mapCount.put(partitionKey, (++ count));
            }
            beingProcessed.put(url, partitionKey);
            // The URL is the message id, which is what ack and fail receive.
            this.collector.emit(fromBuffer, url);
		}
		else {
			fillBuffer();
		}
	}
	
	private void fillBuffer(){
		boolean bulkMode = URLDatabaseManager.isNotBulkMode();
		SearchHits topDocs=CollectionManager.getInstance().getUrlDatabaseManager().getNextURLList(collectionID, last_start_offset);
		int currentsize = topDocs.getHits().length;
		// With the flag false, pages of 50 move the offset 0, 50, 100, and an empty page resets it
		// to 0; with the flag true the offset only moves forward.
		if(!bulkMode){
			if(currentsize != 0){
				this.last_start_offset += currentsize;
			} else { 
				this.last_start_offset =0;
			}
		} else {
			this.last_start_offset += currentsize;
		}
		for(int i=0;i<topDocs.getHits().length;i++){
            Map source = topDocs.getHits()[i].sourceAsMap();
			String url = (String)source.get(STRINGS[0]);
			// URLs still awaiting ack or fail are skipped unless the flag is set.
			if (bulkMode || !beingProcessed.containsKey(url)){
				String metadataText= (String)source.get(STRINGS[1]);
				Metadata metadata = new Metadata();
				if(metadataText!=null){
					// Stored metadata is one key/value pair per line; lines that don't split into
					// exactly two parts are ignored, and a repeated key adds another value.
					String[] lines=metadataText.split("\n");
					for (String val:lines){
						String[] keyval=val.split(STRINGS[2]);
						if (keyval.length==2){
							metadata.addValue(keyval[0], keyval[1]);
						}
					}
				}
				this.buffer.add(new Values(url,metadata));
			}
		}
	}
	
	@Override
	public void ack(Object msgId) {
		// Ack and fail both just release the URL; a failed URL comes back only if a later database
		// page returns it again.
		emitted++;
		beingProcessed.remove(msgId);
	}

	@Override
	public void fail(Object msgId) {
		emitted++;
		beingProcessed.remove(msgId);
	}

	@Override
	public void declareOutputFields(OutputFieldsDeclarer declarer) {
		// The same two table entries that fillBuffer reads as document fields, in the order of the
		// Values built there.
		declarer.declare(new Fields(STRINGS[0], STRINGS[1]));
	}

	@Override
	public void activate() {
		super.activate();
		// Records Storm's activation state for this spout.
		active = true;
	}

	@Override
	public void deactivate() {
		super.deactivate();
		active = false;
	}

}
