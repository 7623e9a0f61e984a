package com.dalteria.scanner.storm.amazon;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.hazelcast.core.Hazelcast;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.httpclient.URIException;
import org.apache.storm.spout.SpoutOutputCollector;
import org.apache.storm.task.TopologyContext;
import org.apache.storm.topology.OutputFieldsDeclarer;
import org.apache.storm.topology.base.BaseRichSpout;
import org.apache.storm.tuple.Fields;
import org.apache.storm.tuple.Values;
import org.apache.storm.utils.Utils;

/**
 * Lists the objects of the collection's Amazon S3 bucket and emits one
 * AmazonS3Item per object for the AmazonS3Bolt. When a scan is emitted it
 * waits the configured minutes, deletes the documents whose objects were not
 * indexed again (the bolt takes each indexed object out of the digest map)
 * and scans again.
 */
public class AmazonS3Spout extends BaseRichSpout {

	/** Scanner settings of an Amazon S3 collection */
	public static final String ACCESS_KEY = "accesskey";
	public static final String SECRET_KEY = "secretkey";
	public static final String BUCKET = "bucket";
	public static final String INTERVAL = "interval";

	/** Output field holding the AmazonS3Item */
	public static final String ITEM = "item";

	/** Prefix of the Hazelcast map of the document UIDs of a collection */
	public static final String DIGEST_MAP = "amazons3digest";

	private int collectionId;
	private Properties settings = null;
	private Collection collection = null;
	private SpoutOutputCollector collector;
	private AmazonS3 s3Client = null;
	private Map<String, String> digestCache = null;
	private Queue<AmazonS3Item> items = new LinkedList<>();
	private int taskIndex = 0;
	private int taskCount = 1;

	public AmazonS3Spout(int collectionId) {
		this.collectionId = collectionId;
		// Settings are read when the spout is built. The collection and client are made in open.
		this.settings = CollectionManager.getInstance().getCollection(collectionId).getScannerSettings();
	}

	@Override
	public void open(Map conf, TopologyContext context, SpoutOutputCollector collector) {
		this.collector = collector;
		this.taskIndex = context.getThisTaskIndex();
		// Index and number of this component's tasks, used to split the keys.
		this.taskCount = context.getComponentTasks(context.getThisComponentId()).size();
		this.collection = CollectionManager.getInstance().getCollection(collectionId);
		BasicAWSCredentials credentials = new BasicAWSCredentials(settings.getProperty(ACCESS_KEY),
				settings.getProperty(SECRET_KEY));
		s3Client = new AmazonS3Client(credentials);
		// One map per collection, reached by name, shared with the bolt.
		digestCache = Hazelcast.getMap(DIGEST_MAP + collectionId);
		loadDigests();
		listObjects();
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void loadDigests() {
		Hashtable indexUIDs = collection.getIndexUIDs();
		for (Object uid : indexUIDs.keySet()) {
			// keyed like the bolt removes them: the md5 of the lower-case URL, which is the document id
			((Map) digestCache).put(DigestUtils.md5Hex(((String) uid).toLowerCase().trim()), indexUIDs.get(uid));
		}
	}

	private void listObjects() {
		String bucket = settings.getProperty(BUCKET);
		ObjectListing listing = s3Client.listObjects(bucket);
		while (true) {
			for (S3ObjectSummary summary : listing.getObjectSummaries()) {
				// keys ending with a slash are folder markers, not objects
				// each spout task emits only its share of the keys
				if (summary.getKey().endsWith("/") || Math.floorMod(summary.getKey().hashCode(), taskCount) != taskIndex) {
					continue;
				}
				AmazonS3Item item = new AmazonS3Item();
				item.setBucket(bucket);
				item.setKey(summary.getKey());
				item.setUrl(s3Client.getUrl(bucket, summary.getKey()).toExternalForm());
				items.add(item);
			}
			// Listings come in pages; the next page is fetched until one is not truncated.
			if (!listing.isTruncated()) {
				break;
			}
			listing = s3Client.listNextBatchOfObjects(listing);
		}
	}

	@Override
	public void nextTuple() {
		// Emits one item per call. Once the queue is empty, the whole wait, delete and rescan
		// cycle runs within this call.
		AmazonS3Item item = items.poll();
		if (item != null) {
			collector.emit(new Values(item));
			return;
		}
		// The interval is in minutes, 1 by default. A non-numeric value throws
		// NumberFormatException.
		Utils.sleep(TimeUnit.MINUTES.toMillis(Integer.parseInt(settings.getProperty(INTERVAL, "1"))));
		// UIDs still in the map were not taken out by the bolt since the last scan, so their
		// documents are deleted.
		for (String uid : digestCache.keySet()) {
			try {
				collection.deleteDocumentByUID(uid);
			} catch (URIException e) {
				collector.reportError(e);
			}
		}
		// Refilled from the index before the next listing, so the next pass starts from the
		// current documents.
		digestCache.clear();
		loadDigests();
		listObjects();
	}

	@Override
	public void declareOutputFields(OutputFieldsDeclarer declarer) {
		declarer.declare(new Fields(ITEM));
	}
}
