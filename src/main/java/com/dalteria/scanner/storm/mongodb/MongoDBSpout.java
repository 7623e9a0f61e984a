/*
 * Storm spout that reads one collection page by page into an in-memory queue and emits one
 * document per tuple. open fetches the collection and opens a client through MongoDBConnection,
 * then init loads every page and copies the collection's index UIDs into a Hazelcast map. Once the
 * queue is drained, nextTuple sleeps for a configured number of minutes, deletes each document
 * listed in that map, clears it and calls init to reload. The static enabled flag is shared by
 * every spout in the JVM and by MongoDBConnection, and init may flip it.
 */
package com.dalteria.scanner.storm.mongodb;

import com.hazelcast.core.Hazelcast;
import com.mongodb.MongoClient;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.httpclient.URIException;
import org.apache.storm.spout.SpoutOutputCollector;
import org.apache.storm.task.TopologyContext;
import org.apache.storm.topology.OutputFieldsDeclarer;
import org.apache.storm.topology.base.BaseRichSpout;
import org.apache.storm.tuple.Fields;
import org.apache.storm.tuple.Values;
import org.bson.Document;

public class MongoDBSpout extends BaseRichSpout 
{
	private SpoutOutputCollector collector;
	private Properties settings=null;
	private MongoClient mongoClient;
	private int collectionId;
	private List<String> names = null;
	private Collection collection = null;
	private long totalDocuments = 0;
	private int offset = 0;
	/**
	 * Static counters are shared by all spout instances in the JVM.
	 */
	private static int spoutCount = 0;
	private static int ackCount = 0;
	/**
	 * Distributed map from Hazelcast whose name is a prefix plus the collection id, so the spouts
	 * of one collection share it.
	 */
	private Map<String, String> indexUIDs = null;
	private int pageSize = 0;
	private Queue<Document> documentQueue=new ConcurrentLinkedQueue<Document>();
	private SBLogger logger=null;
	private static boolean enabled;
    public MongoDBSpout(int collectionId) 
    {
		this.collectionId=collectionId;
		this.names=new ArrayList<String>();
	}
    /**
     * Storm calls this once per spout task before any nextTuple, so the client, queue and UID map
     * are ready when tuples are requested.
     */
    public void open(Map map, TopologyContext topologyContext, SpoutOutputCollector spoutOutputCollector) 
	{
		logger=LogManager.getLogger(spoutKeys[4]);
		this.collector = spoutOutputCollector;
		this.collection = CollectionManager.getInstance().getCollection(collectionId);
		this.settings = this.collection.getScannerSettings();
		MongoDBConnection connection=new MongoDBConnection(this.collection);
		this.mongoClient=connection.getMongoConnection();
		init();
	}
    public void init() 
    {
		MongoDatabase db = this.mongoClient.getDatabase(this.settings.getProperty(spoutKeys[0]).toString());
		boolean enabled=MongoDBSpout.isEnabled();
		MongoCollection<Document> mongoCollection = db.getCollection(this.settings.getProperty(spoutKeys[3]).toString());
		// A page size of zero makes the division below throw ArithmeticException.
		pageSize = Integer.parseInt(this.settings.getProperty(spoutKeys[5]));
		totalDocuments = mongoCollection.count();
		offset = 0;
		// The integer division truncates before rounding: 250 documents with a page size of 100
		// give 250/100 = 2, so pages = 3; the loop runs for i = 0 to 3, at offsets 0, 100, 200 and
		// 300, and the last page comes back empty.
		int pages = Math.round(totalDocuments / pageSize) + 1;
		boolean completed = true;
		for (int i = 0; i <= pages; i++) 
		{
			loadDocuments(offset);
			offset += pageSize;
			// If the flag is off, only the first page is loaded and completed stays false, so the
			// map is not fetched on this call.
			if (!enabled)
			{
				completed = false;
				break;
			}
		}
		if (completed)
		{
			indexUIDs = Hazelcast.getMap(spoutKeys[6] + this.collectionId);
		}
		// The collection's UIDs are copied into the shared map so that nextTuple later knows which
		// indexed documents to delete.
		Hashtable uids = this.collection.getIndexUIDs();
		for (Object s : uids.keySet()) 
		{
			((Map) indexUIDs).put((String) s, uids.get(s));
			if (!enabled) 
			{
				break;
			}
		}
		// When SBLogger is enabled, the flag is set to the opposite of the value read at the top
		// of init, for every spout and for MongoDBConnection.
		if (SBLogger.isEnabled()) 
		{
			MongoDBSpout.setEnabled(!enabled);
		}
	}
    
    private void loadDocuments(int skip) 
    {
		MongoDatabase db = this.mongoClient.getDatabase(this.settings.getProperty(spoutKeys[0]).toString());
		boolean disabled= MongoDBSpout.isDisabled();
		MongoCollection<Document> mongoCollection = db.getCollection(this.settings.getProperty(spoutKeys[3]).toString());
		// No sort is given, so skip and limit page through the server's natural order.
		final FindIterable<Document> documents = mongoCollection.find().skip(skip).limit(pageSize);
		for (final Document document : documents) 
		{
			this.documentQueue.add(document);
			// While the flag is off, only the first document of each page is queued.
			if (disabled) 
			{
				break;
			}
		}
	}
    public void nextTuple() 
    {
    	boolean enabled=MongoDBSpout.isEnabled();
		if (enabled) 
		{
			if (this.documentQueue.size() != 0) 
			{
			}
			else 
			{
				// queue drained: wait, drop the indexed documents and reload
				try
				{
					// The interval is in minutes: a value of 0 or less becomes 1, and 5 becomes
					// 300000 ms; the sleep blocks this spout's thread.
					int timeInterval=Integer.parseInt(this.settings.getProperty(spoutKeys[1]));
					if (enabled) 
					{
						if(timeInterval<=0)
						{
							timeInterval=1;
						}
						timeInterval = timeInterval * 60 * 1000; 
					}
					Thread.sleep(timeInterval);
					Iterator<String> iterator = this.indexUIDs.keySet().iterator();
					while (iterator.hasNext())
					{
						String uid = iterator.next();
						try 
						{
							// A URIException is logged and the loop moves on to the next UID.
							collection.deleteDocumentByUID(uid);
						} 
						catch (URIException e) 
						{
							logger.errorWithClassInfo("", e, false, MongoDBSpout.class);
						}
						if (enabled) 
						{
						}
						else
						{
							break;
						}
					}
					// Clearing before init means the map then holds only the UIDs that the reload
					// copies in.
					this.indexUIDs.clear();
					init();
				}
				catch (InterruptedException e)
				{
					logger.errorWithClassInfo("", e, false, MongoDBSpout.class);
				}
				// No tuple is emitted on the call that reloads.
				return;
			}
			// Tuples are emitted without a message id, so Storm does not track them for ack or
			// fail.
			collector.emit(new Values(this.documentQueue.poll()));
		} else {
			collector.emit(new Values(this.documentQueue.poll()));
		}
	}
    
	public void ack(Object id) 
	{
		// ack and fail both bump the same counter, so it counts completions of either kind.
		ackCount++;
	}
	public void fail(Object id) 
	{
		ackCount++;
	}
	public void declareOutputFields(OutputFieldsDeclarer declarer) 
	{
		// The single output field carries the whole Document; its name comes from spoutKeys[2].
		declarer.declare(new Fields(spoutKeys[2]));
	}
	public static void main(String[] args)
	{
		int offset = 0;
		int pageSize = 100;
		int totalDocuments = 5;
		Math.round(3.0F);
	}
	static 
	{
		// The flag is true from class loading until init or setEnabled changes it.
		enabled=true;
	}
	public static void setEnabled(boolean enabled) 
	{
		MongoDBSpout.enabled = enabled;
	}
	public static boolean isEnabled()
	{
		if(enabled)
		{
			return true;
		}
		return false;
	}
	public static boolean isDisabled()
	{
		if(!MongoDBSpout.isEnabled())
		{
			return true;
		}
		return false;
	}
	/**
	 * The indices stand for the database setting, interval, output field, collection setting,
	 * logger name, page size and Hazelcast map prefix, in order 0 to 6.
	 */
	private static final String[] spoutKeys="QkDSZyts,BkzkcFH,FkvA3oWBUisfIEc5,FkvA3pSJn_3n,BVL8CicwZG45,FkvA3_vsEJZTMr4,BkFq6A8jgxEIT".split(",");
}
