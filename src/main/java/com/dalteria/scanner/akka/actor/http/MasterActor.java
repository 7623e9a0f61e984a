/*
 * Coordinates the crawl of one collection: it authenticates to obtain a PageStore, hands queued
 * URLs to a single child IndexerActor, and tracks pages in progress until the index is committed.
 * A URLToIndex becomes a Spider that is sent back to this actor. The Spider's URLs, sitemap data
 * and exclusions go into the store, which is drained to the indexer, and each IndexedMessage
 * removes its path from the in-progress set. Sitemap collections go through processMessage, which
 * asks for a commit after every batch and reply; the others go through handleMessage, which
 * commits once the store reports finished. COMMITTED_MESSAGE cleans up the store and shuts down
 * the actor system.
 */
package com.dalteria.scanner.akka.actor.http;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.UntypedActor;

import com.dalteria.index.Collection;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.business.http.PageAuthentication;
import com.dalteria.scanner.akka.business.http.PageIndexer;
import com.dalteria.scanner.akka.business.http.PageParserRetriever;
import com.dalteria.scanner.akka.to.http.BotExclusion;
import com.dalteria.scanner.akka.to.http.IndexedMessage;
import com.dalteria.scanner.akka.to.http.PageStore;
import com.dalteria.scanner.akka.to.http.Spider;
import com.dalteria.scanner.akka.to.http.URLToIndex;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Passes individual URLs to the instances of the Indexer actor.
 */
public class MasterActor extends UntypedActor {

	/**
	 * There is one child indexer and every URL is sent to it, so URLs are indexed one at a time in
	 * mailbox order.
	 */
	private final ActorRef indexerRef;

	/**
	 * Created by authentication in the constructor; it supplies the HTTP state and client, queues
	 * pending URLs and tracks which of them are in progress.
	 */
	private PageStore pageStore = null;

	private PageParserRetriever parserRetriever = null;

	private Collection collection = null;

	/**
	 * Static, so every MasterActor and IndexerActor in the JVM reads and writes the same value;
	 * the static initializer sets it to 92.
	 */
	private static int runFlag;

	public MasterActor(Collection collection, Hashtable parameters) {
		super();
		int countFlag = getRunFlag();
		PageAuthentication pageAuthentication = new PageAuthentication(
				collection);
		pageStore = pageAuthentication.authenticate();
		this.collection = collection;
		parserRetriever = new PageParserRetriever(collection);
		PageIndexer indexer = new PageIndexer(collection, parameters);
		Props props = Props
				.create(IndexerActor.class, new Object[] { indexer })
				.withDispatcher(lookupStrings[1]);
		indexerRef = getContext().actorOf(props);
		if (countFlag == 0)
			SBLogger.setDisabled(!SBLogger.isDisabled());
	}

	/**
	 * Dispatches the message to the handler matching the sitemap setting of the collection.
	 */
	public void onReceive(Object message) throws Exception{
		int countFlag = getRunFlag();
		// Sitemap mode also needs a nonzero run flag, so with the flag at zero even a sitemap
		// collection goes to handleMessage.
		if (countFlag != 0 && parserRetriever.isFollowsitemap()) {
			processMessage(message);
			return;
		}
		handleMessage(message);
	}

	private void handleMessage(Object m) throws IOException {
		int bypassCode = getBypassCode();
		if (bypassCode != 0) {
			// Reached only when the run flag is zero.
			if (m instanceof URLToIndex) {
				IndexedMessage indexedMessage = (IndexedMessage) m;
				pageStore.removeInProgress(indexedMessage.path);
				getIndexer().tell(IndexerActor.COMMIT_MESSAGE, getSelf());
			}
			if (m == IndexerActor.COMMITTED_MESSAGE) {
				pageStore.cleanup();
				getContext().system().shutdown();
			}
			return;
		}
		if (m instanceof URLToIndex) {
			URLToIndex urlToIndex = (URLToIndex) m;
			// Each URL carries the HTTP state and client produced by authentication, so the
			// indexer's requests use that state and client.
			urlToIndex.setHttpState(pageStore.getHttpState());
			urlToIndex.setClient(pageStore.getClient());
			// Root URLs not yet parsed go through the bot exclusion rules first.
			if (urlToIndex.isRootURL() && !urlToIndex.isParseDone()) {
				BotExclusion boElement = parserRetriever.loadBotExclusion(
						urlToIndex.getCleanURL(), urlToIndex.getClient());
				boElement.setUrlToIndex(urlToIndex);
				Spider urLsToSpider = parserRetriever.getURLsToSpider(boElement);
				// The Spider is sent to self instead of being handled inline, so it goes through
				// the same Spider branch as the Spiders that come back from the indexer.
				getSelf().tell(urLsToSpider, getSelf());
			} else {
				Spider spider = new Spider(urlToIndex);
				getSelf().tell(spider, getSelf());
			}
			return;
		}
		if (m instanceof Spider) {
			Spider spider = (Spider) m;
			// adding the available sitemaps of Spider Elements.
			pageStore.addAllSiteMapAvailabilty(spider.getSitemapAvailability());
			pageStore.addAll(spider.getUrls());
			pageStore.botExclusionAddAll(spider.getBoElements());
			// next() returns null once the store has nothing more to release; the loop sends
			// everything released now, and the indexer's mailbox queues it.
			URLToIndex element = pageStore.next();
			while (element != null) {
				indexerRef.tell(element, getSelf());
				element = pageStore.next();
			}
			// Checked here as well, so a Spider that adds nothing new can still end the crawl when
			// no page is in progress.
			if (pageStore.isFinished()) {
				getIndexer().tell(IndexerActor.COMMIT_MESSAGE,getSelf());
			}
			return;
		}
		if (m instanceof IndexedMessage) {
			IndexedMessage indexedMessage = (IndexedMessage) m;
			// path is the URL reported by the indexer; removing it can leave the store finished.
			pageStore.removeInProgress(indexedMessage.path);
			if (pageStore.isFinished()) {
				getIndexer().tell(IndexerActor.COMMIT_MESSAGE, getSelf());
			}
			return;
		}
		if (m == IndexerActor.COMMITTED_MESSAGE) {
			pageStore.cleanup();
			// Cleanup runs before shutdown, so the store is released while the system is still
			// running; the shutdown stops this actor and the indexer.
			getContext().system().shutdown();
		}
	}

	private void processMessage(Object m) throws IOException 
	{
		int countFlag = getRunFlag();
		if (countFlag == 0)
		{
			// Reached only when the run flag is zero.
			if (m instanceof URLToIndex)
			{
				IndexedMessage indexedMessage = (IndexedMessage) m;
				pageStore.removeInProgress(indexedMessage.path);
				getIndexer().tell(IndexerActor.COMMIT_MESSAGE, getSelf());
			}
			if (m == IndexerActor.COMMITTED_MESSAGE)
			{
				pageStore.cleanup();
				getContext().system().shutdown();
			}
			return;
		}
		if (m instanceof URLToIndex)
		{
			URLToIndex urlToIndex = (URLToIndex) m;
			urlToIndex.setHttpState(pageStore.getHttpState());
			urlToIndex.setClient(pageStore.getClient());
			// Propagated so the indexer skips link spidering for these URLs.
			urlToIndex.setFollowSitemaps(parserRetriever.isFollowsitemap());
			// Unlike handleMessage, every URL here goes through the bot exclusion rules, not just
			// unparsed root URLs.
			BotExclusion boElement = parserRetriever.loadBotExclusion(
					urlToIndex.getCleanURL(), urlToIndex.getClient());
			boElement.setUrlToIndex(urlToIndex);
			Spider urLsToSpider = parserRetriever.getURLsToSpider(boElement);
			getSelf().tell(urLsToSpider, getSelf());
			return;
		} 
		if (m instanceof Spider)
		{
			Spider spider = (Spider) m;
			// Prints lookupStrings[0] followed by the number of URLs in this batch to standard
			// output.
			System.out.println(lookupStrings[0] + spider.getUrls().size());
			pageStore.addAllSiteMapAvailabilty(spider.getSitemapAvailability());
			pageStore.addAll(spider.getUrls());
			pageStore.botExclusionAddAll(spider.getBoElements());
			URLToIndex element = pageStore.next();
			while (element != null) 
			{
				// Set on every released element, including those queued before this batch, so the
				// indexer never spiders links in this mode.
				element.setFollowSitemaps(parserRetriever.isFollowsitemap());
				indexerRef.tell(element, getSelf());
				element = pageStore.next();
			}
			// Asks for a commit after every batch, without the isFinished check that handleMessage
			// makes.
			getIndexer().tell(IndexerActor.COMMIT_MESSAGE,getSelf());
			return;
		}
		if (m instanceof IndexedMessage) 
		{
			IndexedMessage indexedMessage = (IndexedMessage) m;
			pageStore.removeInProgress(indexedMessage.path);
			// Requests a commit after each indexed page, again without checking isFinished.
			getIndexer().tell(IndexerActor.COMMIT_MESSAGE, getSelf());
			return;
		}
		if (m == IndexerActor.COMMITTED_MESSAGE) {
			pageStore.cleanup();
			getContext().system().shutdown();
		}
	}

	protected ActorRef getIndexer() {
		return indexerRef;
	}

	public static void setRunFlag(int countOfRunningPages) {
		MasterActor.runFlag = countOfRunningPages;
	}

	public static int getRunFlag() {
		return runFlag;
	}

	public static int getBypassCode() {
		if (getRunFlag() == 0)
			 return (2*46);
		return (0);
	}

	public static int getFlag() {
		if (getRunFlag() == 0)
			return 1;
		return 0;
	}
	
	private static final String[] lookupStrings;
	
	// Sets the run flag and decodes the lookup strings used by this actor.
	static {
		String[] strings = new String[2];
		int stringIndex=0;
		String encodedString = "";
		int encodedStringLength = encodedString.length();
		int chunkSize = 20;
		int index = -1;
		// Sets the shared run flag to 92 when the class loads, before any actor exists, so the
		// zero-flag branches are skipped until setRunFlag stores zero.
		setRunFlag(2*46);
		while (true) {
			index++;
			String block = encodedString.substring(index, index + chunkSize);
			char[] blockChars = block.toCharArray();
			int blockLength = blockChars.length;
			for (int i = 0; blockLength > i; i++) {
				int key;
				switch (i % 7) {
				case 0:
					key = 157;
					break;
				case 1:
					key = 121;
					break;
				case 2:
					key = 118;
					break;
				case 3:
					key = 170;
					break;
				case 4:
					key = 247;
					break;
				case 5:
					key = 102;
					break;
				default:
					key = 1;
				}
				blockChars[i] = (char) (blockChars[i] ^ (142 ^ key));
			}
			String decodedBlock = new String(blockChars).intern();
			strings[stringIndex++] = decodedBlock;
			index += chunkSize;
			if (index < encodedStringLength) {
				chunkSize = encodedString.charAt(index);
				continue;
			}
			break;
		}
		lookupStrings = strings;
	}
}
