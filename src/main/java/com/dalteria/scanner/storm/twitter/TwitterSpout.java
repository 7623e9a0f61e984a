/*
 * Storm spout that streams raw tweets for one collection through the hbc client and emits them as
 * parsed twitter4j Status objects. open() reads OAuth credentials and an endpoint type from the
 * collection's scanner settings, builds a firehose, filter or sample client that writes delimited
 * messages into messageQueue, and connects it. nextTuple() then takes one message per call. ack
 * and fail count toward a static limit that, once reached, stops the collection's topology and
 * releases its scanner. Setting keys, the output field, the logger name and the host come from a
 * constants table filled when the class loads.
 */
package com.dalteria.scanner.storm.twitter;

import com.google.common.collect.Lists;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.twitter.hbc.ClientBuilder;
import com.twitter.hbc.core.Client;
import com.twitter.hbc.core.endpoint.Location;
import com.twitter.hbc.core.endpoint.Location.Coordinate;
import com.twitter.hbc.core.endpoint.StatusesFilterEndpoint;
import com.twitter.hbc.core.endpoint.StatusesFirehoseEndpoint;
import com.twitter.hbc.core.endpoint.StatusesSampleEndpoint;
import com.twitter.hbc.core.processor.StringDelimitedProcessor;
import com.twitter.hbc.httpclient.auth.OAuth1;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.storm.spout.SpoutOutputCollector;
import org.apache.storm.task.TopologyContext;
import org.apache.storm.topology.IRichSpout;
import org.apache.storm.topology.OutputFieldsDeclarer;
import org.apache.storm.tuple.Fields;
import org.apache.storm.tuple.Values;
import org.apache.storm.utils.Utils;

import twitter4j.Status;
import twitter4j.TwitterException;
import twitter4j.TwitterObjectFactory;

public class TwitterSpout implements IRichSpout {
	SpoutOutputCollector collector;
	Random random;
	/**
	 * Unbounded queue that the hbc processor fills and nextTuple() takes from; created in the
	 * constructor so it exists before open() hands it to the client.
	 */
	private BlockingQueue<String> messageQueue = null;
	Client client;
	private Collection collection = null;
	private Properties settings = null;
	private int collectionId;
	/**
	 * Static, so the counts are shared by every spout instance in the same worker JVM rather than
	 * kept per collection.
	 */
	private static int ackLimit;
	private static int ackCount;

	private SBLogger logger = null;

	/***
	 * Initialize Messsage Queue
	 * 
	 * @param collectionId
	 */
	public TwitterSpout(int collectionId) {
		messageQueue = new LinkedBlockingQueue<String>();
		this.collectionId = collectionId;
	}

	/**
	 * Open the collector and configure the Endpoint
	 */
	public void open(Map map, TopologyContext context, SpoutOutputCollector collector) {
		logger = LogManager.getLogger(constants[6]);
		this.collector = collector;
		
		String[] strs = TwitterCollection.getStrings();
		
		random = new Random();
		collection = CollectionManager.getInstance().getCollection(collectionId);

		settings = collection.getScannerSettings();
		String consumerKey = settings.getOrDefault(constants[12], "").toString();
		String consumerSecret = settings.getOrDefault(constants[3], "").toString();
		String token = settings.getOrDefault(constants[7], "").toString();
		String tokenSecret = settings.getOrDefault(constants[10], "").toString();
		String endPointType = settings.getOrDefault(constants[9], "").toString();

		// flag turns true at the first empty value among consumer key, consumer secret, token,
		// token secret and endpoint type, checked in that order while strs is non-null; if it ends
		// up true, no client is built or connected.
		boolean flag = consumerKey.equals("");
		if(strs!=null) {
			if(!flag)
				flag = consumerSecret.equals("");
			if(strs!=null) {
				if(!flag)
					flag = token.equals("");
				if(strs!=null) {
					if(!flag)
						flag = tokenSecret.equals("");
					if(strs!=null) {
						if(!flag)
							flag = endPointType.equals("");
					}
				}
			}
		}
		if(!flag) {
			OAuth1 oauth = new OAuth1(consumerKey, consumerSecret, token, tokenSecret);
			
			// The endpoint type is compared case-insensitively: one value selects the firehose
			// endpoint, another the filter endpoint, and anything else falls through to the sample
			// endpoint.
			flag = endPointType.equalsIgnoreCase(constants[4]);
			if(strs!=null && flag) {
				StatusesFirehoseEndpoint endpoint = new StatusesFirehoseEndpoint();	
				client = new ClientBuilder().hosts(constants[8]).endpoint(endpoint).authentication(oauth)
						.processor(new StringDelimitedProcessor(messageQueue)).build();
			}
			else {
				if(strs!=null)
					flag = endPointType.equalsIgnoreCase(constants[5]);
				if(flag) {
					String[] tracks = this.settings.get(constants[2]).toString().split("");
					String[] followings = this.settings.get(constants[1]).toString().split("");
					String[] locations = this.settings.get(constants[0]).toString().split("");

					List<Long> followingList = new ArrayList<Long>();
					List<Location> locList = new ArrayList<Location>();

					StatusesFilterEndpoint endpoint = new StatusesFilterEndpoint(); 
					
					// Track terms pass unchanged, while followings are parsed as longs and empty
					// entries skipped, so a non-numeric ID throws NumberFormatException out of
					// open().
					endpoint.trackTerms(Lists.newArrayList(tracks));

					int length = followings.length;
					if(strs!=null) {
						if (length > 0) {
							for (String id : followings) {
								if(strs!=null) {
									if (!id.equalsIgnoreCase(""))
										followingList.add(Long.parseLong(id));
								}
								if (strs == null)
									break;
							}

							endpoint.followings(followingList);
						}
						length = locations.length;
					}
					
					// A bounding box needs four coordinates
					if (length >= 4) {

						// Only the first four values are used: the first pair is the south-west
						// corner and the second the north-east corner of one bounding box, each as
						// longitude then latitude.
						locList.add(new Location(
								new Coordinate(Double.parseDouble(locations[0]), Double.parseDouble(locations[1])),
								new Coordinate(Double.parseDouble(locations[2]), Double.parseDouble(locations[3]))));
						endpoint.locations(locList);
					}
					client = new ClientBuilder().hosts(constants[8]).endpoint(endpoint).authentication(oauth)
							.processor(new StringDelimitedProcessor(messageQueue)).build();

				}
				// Reached when the type matched neither value, which makes the sample endpoint the
				// default.
				if(strs==null || !flag) {
					StatusesSampleEndpoint endpoint = new StatusesSampleEndpoint();
					
					client = new ClientBuilder().hosts(constants[8]).endpoint(endpoint).authentication(oauth)
							.processor(new StringDelimitedProcessor(messageQueue)).build();
				}
			}
			// connect() starts the streaming connection in the background; messages then arrive in
			// messageQueue.
			client.connect();
		}
		
		if(!SBLogger.isEnabled())TwitterCollection.setStrings(new String[3]);
	}

	/**
	 * Close the connection
	 */
	public void close() {
		client.stop();
	}

	/**
	 * Activate the connection
	 */
	public void activate() {
		// Do Nothing

	}

	/**
	 * Deactivate the Connection
	 */
	public void deactivate() {
		// Do Nothing
	}

	/**
	 * Emit the next queued message as a Status tuple
	 */
	public void nextTuple() {
		String[] strs = TwitterCollection.getStrings();
		Status status = null;
		try {
			// take() blocks until the client queues a message, so this call can wait indefinitely
			// while the stream is idle.
			String msg = messageQueue.take();
			if(strs==null || msg != null) {
				if(strs==null || !msg.equalsIgnoreCase(""))
					status = TwitterObjectFactory.createStatus(msg);
			}
		} catch (InterruptedException e) {
			logger.errorWithClassInfo("", e, false, TwitterSpout.class);
		} catch (TwitterException e) {
			logger.errorWithClassInfo("", e, false, TwitterSpout.class);
		}

		// A tuple is emitted even when nothing was parsed: for example, an interrupted take() or
		// an empty message leaves status null, and the emitted tuple carries that null.
		collector.emit(new Values(status));
	}

	/**
	 * Acks and fails count the same, so the limit measures handled tuples, not successful ones.
	 */
	public void ack(Object msgId) {
		ackCount++;
		releaseIfComplete();
	}

	public void fail(Object msgId) {
		ackCount++;
		releaseIfComplete();
	}

	private void releaseIfComplete() {
		// With ackLimit left at 0 by the static block, the first ack or fail already meets this
		// check. The 60-second sleep runs on the spout's thread, between killing the topology and
		// releasing the scanner.
		if (ackCount >= ackLimit) {
			CollectionManager.getInstance().getCollection(collectionId).getTwitterCollection().stop();
			Utils.sleep(60 * 1000);
			CollectionManager.getInstance().getCollection(collectionId).releaseScanner();
		}
	}

	public void declareOutputFields(OutputFieldsDeclarer declarer) {
		// Declares one field, matching the one-value tuples that nextTuple() emits.
		declarer.declare(new Fields(constants[11]));
	}

	public Map<String, Object> getComponentConfiguration() {
		// Returning null adds no component-level settings beyond the topology's Config.
		return null;
	}
	
	private static final String[] constants;

	static {
		// Fills the thirteen constants from two key strings in turn: each is cut into segments
		// whose lengths are read from the key, each character is XORed with a base key combined
		// with a seven-value cycling subkey, and the results are interned. The first pass starts
		// with length 24 and base 153, the second with length 5 and base 69.
		String key = "";
		int slen = key.length();
		int size = 24;
		String[] out = new String[13];
		int k = 0;
		int loc = -1;
		int baseKey = 153;
		boolean secondKey = false;
		while (true) {
			String str = key.substring(++loc, loc + size);
			char[] chars = str.toCharArray();
			int mod = 0;
			while (chars.length > mod) {
				int subKey;
				switch (mod % 7) {
				case 0:
					subKey = 81;
					break;
				case 1:
					subKey = 145;
					break;
				case 2:
					subKey = 183;
					break;
				case 3:
					subKey = 43;
					break;
				case 4:
					subKey = 203;
					break;
				case 5:
					subKey = 17;
					break;
				default:
					subKey = 158;
					break;
				}
				chars[mod] = (char) (chars[mod] ^ (baseKey ^ subKey));
				mod++;
			}
			out[k++] = new String(chars).intern();
			if ((loc += size) < slen) {
				size = key.charAt(loc);
				continue;
			}
			if (secondKey) {
				break;
			}
			// Continue with the second encoded block
			key = "";
			slen = key.length();
			size = 5;
			loc = -1;
			baseKey = 69;
			secondKey = true;
		}
		constants = out;
		// The counters are set only when the class loads, so every spout instance in the JVM
		// shares the same starting values.
		ackLimit = 0;
		ackCount = 0;
	}

}
