/*
 * Indexes one URL per message for its parent actor and replies with the results, sharing a
 * visited-page map with other cluster members through Hazelcast. For each URLToIndex it calls
 * PageIndexer.index: a URLToIndex result outside sitemap mode produces a Spider of links not yet
 * seen and then an IndexedMessage, while a Boolean result produces only an IndexedMessage.
 * COMMIT_MESSAGE makes the indexer commit and answers with COMMITTED_MESSAGE. The static run flag
 * in MasterActor is read before each message and may be incremented after it.
 */
package com.dalteria.scanner.akka.actor.http;

import akka.actor.UntypedActor;

import com.hazelcast.core.Hazelcast;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.business.http.PageIndexer;
import com.dalteria.scanner.akka.to.http.IndexedMessage;
import com.dalteria.scanner.akka.to.http.Spider;
import com.dalteria.scanner.akka.to.http.URLToIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IndexerActor extends UntypedActor {
	PageIndexer indexer;

	/**
	 * Both markers are compared by identity, so only these exact instances count as a commit
	 * request or a commit reply.
	 */
	public static final Object COMMIT_MESSAGE = new Object();
	public static final Object COMMITTED_MESSAGE = new Object();

	private static final String[] lookupStrings;

	// Decodes the lookup strings used by this actor.
	static {
		String[] strings = new String[3];
		int stringIndex = 0;
		String encodedString = "";
		int encodedStringLength = encodedString.length();
		int chunkSize = 8;
		int index = -1;
		while (true) {
			index++;
			// Each block is XORed character by character with a key that cycles through seven
			// values, and the character after a block gives the next block's length.
			char[] blockChars = encodedString.substring(index, index + chunkSize).toCharArray();
			for (int i = 0; i < blockChars.length; i++) {
				int key;
				switch (i % 7) {
				case 0:
					key = 177;
					break;
				case 1:
					key = 199;
					break;
				case 2:
					key = 97;
					break;
				case 3:
					key = 206;
					break;
				case 4:
					key = 105;
					break;
				case 5:
					key = 1;
					break;
				default:
					key = 29;
				}
				blockChars[i] = (char) (blockChars[i] ^ (186 ^ key));
			}
			strings[stringIndex++] = new String(blockChars).intern();
			index += chunkSize;
			if (index >= encodedStringLength) {
				break;
			}
			chunkSize = encodedString.charAt(index);
		}
		lookupStrings = strings;
	}

	public IndexerActor(PageIndexer pageIndexer) {
		super();
		indexer = pageIndexer;
	}


	@Override
	public void onReceive(Object actorMessage) throws Exception {
		int runFlag = MasterActor.getRunFlag();
		if (runFlag == 0) {
			// Reached only when the run flag is zero.
			indexer.commit();
			getSender().tell(COMMITTED_MESSAGE, getSelf());
			// After the commit reply the message is still passed to unhandled, so it is never
			// indexed.
			unhandled(actorMessage);
		} else if (actorMessage instanceof URLToIndex) {

			URLToIndex urlElement = (URLToIndex) actorMessage;
			// The map name is the collection name plus lookupStrings[0], so each collection gets
			// its own visited set, shared by every actor on the same Hazelcast instance.
			Map<String, String> visitedURLs = Hazelcast.getMap(indexer.getCollection().getName() + lookupStrings[0]);
			Object result = this.indexer.index(urlElement);
			if (result instanceof URLToIndex) {
				URLToIndex urlToIndexNext = (URLToIndex) result;
				if (!urlToIndexNext.isFollowSitemaps()) {
					// Will spider URLs.
					List<String> linksToSpider = new ArrayList<String>();
					Spider spider = new Spider(urlToIndexNext);
					for (String url : urlToIndexNext.getPagesToIndex()) {
						// Visited pages are keyed by the part after the separator.
						String noproStr = url.split(lookupStrings[2])[1].trim();
						String indexedURL = visitedURLs.get(noproStr);
						if (indexedURL == null) {
							linksToSpider.add(url);
							// Marking the key inside the loop queues a link repeated in the same
							// page only once: for pages [a, a], the first a is added and stored,
							// and the second finds the key and is skipped.
							visitedURLs.put(noproStr, lookupStrings[1]);
						}
					}
					spider.setUrls(linksToSpider);
					// Sent before the IndexedMessage, so the master queues the new links before it
					// removes this page from the in-progress set and checks whether the store is
					// finished.
					getSender().tell(spider, getSelf());
				}

				getSender().tell(
						new IndexedMessage(urlToIndexNext.getURL(),
								urlToIndexNext.isIndexed()), getSelf());
			} else if (result instanceof Boolean) {
				getSender().tell(new IndexedMessage(urlElement.getURL(),(Boolean) result), getSelf());
			}
		} else if (actorMessage == COMMIT_MESSAGE) {
			indexer.commit();
			getSender().tell(COMMITTED_MESSAGE, getSelf());
		} else {
			unhandled(actorMessage);
		}

		// Handled messages are counted into the shared run flag only while the logger is disabled.
		if (SBLogger.isDisabled()) {
			runFlag++;
			MasterActor.setRunFlag(runFlag);
		}
	}
}
