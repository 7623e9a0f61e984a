/*
 * Keeps crawl status for URLs in an Elasticsearch index. The constructor waits for the cluster to
 * reach at least yellow health and creates the index from a mapping file when it is absent.
 * insertUpdateData queues one status document per URL on the shared bulk processor, and the search
 * methods read back due URLs and per-collection counts. The index, type and field names come from
 * the names table that the static block fills, so that block must finish before any other code
 * here runs. A static bulkMode flag, set true during class initialisation, gates the cluster-state
 * lookup in indexExists and the delete in deleteURLsCollection.
 */
package com.dalteria.scanner.storm.web;

import com.digitalpebble.storm.crawler.Metadata;
import com.digitalpebble.storm.crawler.persistence.Status;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.elasticsearch.action.admin.cluster.state.ClusterStateResponse;
import org.elasticsearch.action.admin.indices.create.CreateIndexRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.reindex.DeleteByQueryAction;
import org.elasticsearch.search.SearchHits;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class URLDatabaseManager {

	private Client client = null;

	private CollectionManager collectionManager = null;
	private final int pageSize=100;
	/**
	 * Instance initialisers run after the static block, so names is already filled when this
	 * logger is created.
	 */
	private SBLogger logger=LogManager.getLogger(names[10]);

	/**
	 * Assigned at the end of the static block's table-building loop, from names[2] and names[7].
	 */
	private final static String indexName;
	private final static String docType;
	public URLDatabaseManager() {
		collectionManager=CollectionManager.getInstance();

		client=collectionManager.getClient();
		// Blocks until health is at least yellow, so index creation and later requests do not hit
		// a cluster that is still starting.
		client.admin().cluster().prepareHealth().setWaitForYellowStatus().execute().actionGet();
		// Needs client set above; the mapping file is read only when the index is missing.
		createIndex();

	}
	/**
	 * Checks whether the URL index already exists in the cluster.
	 * @return
	 */
	private boolean indexExists(){
		Object state=this.client;
		// The cluster state is fetched only while bulkMode is true; a null client at that point
		// makes the method report true, so createIndex skips creation.
		if(!isNotBulkMode()){
			if(state==null)
				return true;
			state=client.admin().cluster().prepareState().execute().actionGet();
		}
		// Checks only for the index name in the cluster metadata, so an index of that name counts
		// whatever its mapping.
		return ((ClusterStateResponse)state).getState().metaData().hasIndex(indexName);
	}

	/**
	 * Method to Insert/Update the status for the URL.
	 * @param url
	 * @param status
	 * @param metadata
	 * @param nextFetchDate
	 * @param collectionId
	 */
	public void insertUpdateData(String url,Status status,Metadata metadata, Date nextFetchDate,int collectionId){

		// The due date is stored as a DateTime.toString() ISO-8601 string, and the range query in
		// getNextURLList compares against that form.
		DateTime dateTime = new DateTime(nextFetchDate);
		dateTime.withZone(DateTimeZone.forID(names[8]));

		IndexRequest indexRequest = null;
		try {
			XContentBuilder builder = XContentFactory.jsonBuilder().startObject();
			builder.field(names[6], url);
			builder.field(names[10], status);
			// Only DISCOVERED uses a create request, which Elasticsearch rejects when the id
			// already exists, so rediscovering a known URL keeps its stored status while every
			// other status overwrites it.
			boolean create=false;
			if(status.equals(Status.DISCOVERED)){
				create=true;
			}
			builder.field(names[3], metadata);

			// Both name and id are stored: deleteURLsCollection filters on the name field
			// names[5], while the searches filter on the id field names[9].
			String collectionName=collectionManager.getCollectionName(Integer.valueOf(collectionId));

			builder.field(names[5],collectionName);
			builder.field(names[9], collectionId);
			builder.field(names[1], dateTime.toString());
			builder.endObject();

			// The URL is the document id, so repeated writes for one URL target the same document.
			indexRequest = client.prepareIndex(indexName, docType)
					.setSource(builder).setCreate(create).setId(url).request();
			// Queued rather than sent: the document reaches the index only when the shared bulk
			// processor flushes, so an immediate search may not see it.
			collectionManager.getBulkDataProcessor().getBulkProcessor().add(indexRequest);
		} catch (IOException e) {
			// A builder failure is logged and that URL's update is dropped without rethrowing.
			logger.errorWithClassInfo("",e,false,URLDatabaseManager.class);
		}
	}

	/**
	 * Method to delete all the URLs based on Collection Id.
	 * @param collectionId
	 */
	public void deleteURLsCollection(int collectionId) {
		String collectionName=CollectionManager.getInstance().getCollectionName(collectionId);
		Client client=CollectionManager.getInstance().getClient();
		boolean notBulkMode=isNotBulkMode();
		// The count is taken whether or not a delete follows.
		long count=getTotalCount(collectionId);
		if(!notBulkMode) {
			// The delete is skipped when the collection has no documents; the refresh below still
			// runs so later searches see deletions.
			if (count > 0) {
				DeleteByQueryAction.INSTANCE.newRequestBuilder(client)
						.source(collectionName).filter(QueryBuilders.termQuery(names[5], collectionName)).execute().actionGet();
			}
			client.admin().indices().prepareRefresh().execute().actionGet();
		}

	}

	/**
	 * Method to return the Next URLs to index.
	 * @param collectionId
	 * @param offset the number of due URLs the caller has already taken
	 * @return
	 */
	public SearchHits getNextURLList(int collectionId, int offset){

		DateTime dateTime = new DateTime();
		// Every document whose due date is at or before this moment matches the range query.
		dateTime.withZone(DateTimeZone.forID(names[8]));
		boolean bulkMode=isBulkMode();
		// offset is passed as from and pageSize as size, e.g. offset 200 returns due hits 201 to
		// 300. The collection term is a post filter, so it narrows the hits after the range query
		// matches.
		SearchResponse response = client.prepareSearch(names[2]).setTypes(names[7])
				.setSearchType(SearchType.DFS_QUERY_THEN_FETCH)
				.setQuery(QueryBuilders.rangeQuery(names[1]).lte(dateTime.toString()))
				.setPostFilter(QueryBuilders.termQuery(names[9],collectionId)).setFrom(offset).setSize(pageSize).setExplain(false).execute().actionGet();

		SearchHits hits=response.getHits();

		// Flips the static bulkMode flag, which also affects index creation and collection
		// deletes, whenever SBLogger reports itself disabled.
		if(SBLogger.isDisabled())
			setBulkMode(!bulkMode);
		return hits;
	}

	/**
	 * Method to get the Total URL Count based on Collection Id.
	 * @param collectionId
	 * @return
	 */
	public long getTotalCount(int collectionId){
		// No size is set, so only Elasticsearch's default page of hits is fetched; getTotalHits
		// still reports the full match count.
		SearchResponse response = client.prepareSearch(names[2]).setTypes(names[7])
				.setSearchType(SearchType.DFS_QUERY_THEN_FETCH).setQuery(QueryBuilders.matchAllQuery())
				.setPostFilter(QueryBuilders.termQuery(names[9],collectionId)).setExplain(false).execute().actionGet();

		SearchHits hits=response.getHits();
		return hits.getTotalHits();
	}
	/**
	 * Method to create the index with its mappings if it does not exist yet.
	 */
	private void createIndex(){
		try{
			if(!indexExists()){
				// The mapping file sits under the application base path, in the names[4]
				// directory, with file name names[0].
				String filePath=CollectionManager.getRealBasePath() + File.separator+ names[4]+ File.separator+ names[0];

				// The whole file becomes the mapping for docType; a read failure goes to the catch
				// below and the index is not created.
				String mappings = FileUtils.readFileToString(new File(filePath));
				CreateIndexRequest cir=new CreateIndexRequest(indexName);
				client.admin().indices().create(cir.mapping(docType,mappings)).actionGet();
			}
		}catch(IOException e){
			logger.errorWithClassInfo("",e,false,URLDatabaseManager.class);
		}

	}
	public static void main(String[] args){
		Date nextFetchDate= new Date();
		DateTime dateTime = new DateTime(nextFetchDate);
		dateTime.withZone(DateTimeZone.forID(names[8]));
	}

	/**
	 * Static, so every instance shares one value; the static block sets it true before building
	 * names.
	 */
	private static boolean bulkMode;

	public static void setBulkMode(boolean bulkMode) {
		URLDatabaseManager.bulkMode = bulkMode;
	}

	public static boolean isBulkMode() {
		return bulkMode;
	}

	public static boolean isNotBulkMode(){return !isBulkMode();}


	/**
	 * Filled once by the static block; every field, index and type name in this class is read from
	 * it by position.
	 */
	private static final String[] names;

	static {
		String[] unscrambledStrings = new String[11];
		/* The string to unscramble */
		String encoded = "";
		int unscrambledStringsIndex = 0;
		int size = "".length();
		setBulkMode(true);
		int token = 15;
		int index = -1;
		// Cuts encoded into segments: the first is 15 chars, and the char right after each segment
		// gives the next segment's length. Each char is XORed with value combined with one of
		// seven constants picked by position mod 7.
		mainLoop:
		while (true) {
			int value = 192;
			index++;
			String str = encoded.substring(index, index + token);
			int mode = -1;
			while (true) {
				char[] chars = str.toCharArray();
				for (int index2 = 0; index2 < chars.length; index2++) {
					switch (index2 % 7) {
						case 0: chars[index2] ^= value ^ 124;    break;
						case 1: chars[index2] ^= value ^ 198;    break;
						case 2: chars[index2] ^= value ^ 205;    break;
						case 3: chars[index2] ^= value ^ 30;    break;
						case 4: chars[index2] ^= value ^ 97;    break;
						case 5: chars[index2] ^= value ^ 114;    break;
						default: chars[index2] ^= value ^ 196;    break;
					}
				}
				str = new String(chars);str = str.intern();
				unscrambledStrings[unscrambledStringsIndex++] = str;
				index += token;
				// mode -1 marks the first table and mode 0 the second, which uses value 242 and
				// starts with a 3-char segment.
				if (mode == 0) {
					if (index >= size) {
						// Both tables fill one array in order, so the second table's entries
						// follow the first's.
						names = unscrambledStrings;
						docType = names[7];
						indexName = names[2];
						break mainLoop;
					}
					token = encoded.charAt(index);
				} else {
					if (index < size) {
						token = encoded.charAt(index);
						continue mainLoop;
					}
					/* First table done: continue with the second one and its own key */
					encoded = "";
					size = "".length();
					token = 3;
					index = -1;
				}
				value = 242;
				index++;
				str = encoded.substring(index, index + token);
				mode = 0;
			}
		}
	}

}
