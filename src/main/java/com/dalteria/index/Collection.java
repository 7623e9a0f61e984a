package com.dalteria.index;

import com.dalteria.database.DatabaseCollectionManager;
import com.dalteria.scanner.Scanner;
import com.dalteria.scanner.akka.executor.AkkaFSScanner;
import com.dalteria.scanner.akka.executor.AkkaScanner;
import com.dalteria.scanner.akka.executor.impl.FeedActorExecution;
import com.dalteria.scanner.akka.executor.impl.HTTPActorExecution;
import com.dalteria.scanner.archive.ArchiveActorExecution;
import com.dalteria.scanner.db.DBScanner;
import com.dalteria.scanner.storm.amazon.AmazonS3Collection;
import com.dalteria.scanner.storm.csv.CSVCollection;
import com.dalteria.scanner.storm.file.FastFileCollection;
import com.dalteria.scanner.storm.mongodb.MongoDBCollection;
import com.dalteria.scanner.storm.twitter.TwitterCollection;
import com.dalteria.scanner.storm.web.FastWebCollection;
import com.dalteria.util.Constants;
import com.dalteria.util.RootURL;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.httpclient.URIException;
import org.apache.tika.Tika;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.common.xcontent.XContentHelper;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.reindex.DeleteByQueryAction;
import org.elasticsearch.search.SearchHit;

/**
 * A collection: its settings as the configuration file holds them, its search
 * index, and its scan. A scan runs on an Akka scanner (file system, web, feed,
 * archive), on the database scanner, or as a Storm topology on
 * CollectionManager's local cluster, after the collection's scanner type.
 */
public class Collection extends BaseCollection {

	static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
	private static final int SCROLL_SIZE = 500;
	private static final int DESCRIPTION_LENGTH = 256;

	private int collectionType;
	private int indexType;
	private long creationDate;
	private String encoding = "";
	private String language = "";
	private String role = "";
	private String group = "";
	private Properties settings = new Properties();
	private Properties scannerSettings = new Properties();
	private Hashtable formatProperties = new Hashtable();
	private Hashtable schedules = new Hashtable();
	private ArrayList<String> rootURLs = new ArrayList<String>();
	private ArrayList allowRootFilters = new ArrayList();
	private ArrayList disallowRootFilters = new ArrayList();

	private int scannerStatus = Constants.SCANNER_READY;
	private long lastModified;
	private volatile long actors;
	private volatile boolean stopSignal;
	private boolean trained;

	private Scanner scanner;
	private CSVCollection csvCollection;
	private MongoDBCollection mongoDBCollection;
	private TwitterCollection twitterCollection;
	private AmazonS3Collection amazonS3Collection;
	private FastFileCollection fastFileCollection;
	private FastWebCollection fastWebCollection;
	private DatabaseCollectionManager databaseCollectionManager;

	/**
	 * Reads the collection with this id from the configuration file.
	 */
	public Collection(int id) throws CollectionException {
		this.collectionID = id;
		this.name = ConfigFile.getCollectionName(id);
		// An empty name means the id is not in the configuration. No collection is built then.
		if (name.equals("")) {
			throw new CollectionException("No collection with id " + id + " in the configuration");
		}
		// A scanner type that is missing or not a number falls back to CUSTOM_COMBINED, which
		// startScan treats as having nothing to scan.
		this.collectionType = parseInt(ConfigFile.getScannerType(id), Constants.CUSTOM_COMBINED);
		this.indexType = parseInt(ConfigFile.getCollectionIndexType(id), Constants.INDEX_DISK);
		this.creationDate = parseDate(ConfigFile.getCollectionCreationDate(id));
		this.encoding = ConfigFile.getCollectionEncoding(id);
		this.language = ConfigFile.getCollectionLanguage(id);
		this.role = ConfigFile.getCollectionRole(id);
		this.group = ConfigFile.getCollectionGroup(id);
		// lastModified starts at the creation date until something is indexed or a scan ends.
		this.lastModified = creationDate;
		// Must run after collectionType is set, because the scanner settings read depend on the
		// type.
		reload();
	}

	/**
	 * A collection with the given values, as CollectionManager keeps it once it
	 * is written to the configuration.
	 */
	Collection(int id, String name, int collectionType, int indexType, String language, String role, String group,
			long creationDate) {
		this.collectionID = id;
		this.name = name;
		this.collectionType = collectionType;
		this.indexType = indexType;
		// Nulls become "" so these getters never return null. The settings stay empty until reload
		// is called.
		this.language = language == null ? "" : language;
		this.role = role == null ? "" : role;
		this.group = group == null ? "" : group;
		this.creationDate = creationDate;
		this.lastModified = creationDate;
	}

	/**
	 * Reads the settings, scanner settings, formats, schedules, root URLs and
	 * filters of the collection from the configuration file (with the
	 * defaults of the scanner settings).
	 */
	void reload() {
		int id = collectionID;
		settings = ConfigFile.getCollectionSettings(id);
		scannerSettings = readScannerSettings(id, collectionType);
		formatProperties = ConfigFile.getFormats(id);
		schedules = ConfigFile.getSchedules(id);
		rootURLs = new ArrayList<String>(ConfigFile.getRootURLs(id));
		allowRootFilters = ConfigFile.getAllowedFilters(id);
		disallowRootFilters = ConfigFile.getDisallowedFilters(id);
	}

	static Properties readScannerSettings(int id, int type) {
		// FILE and ARCHIVE share the file system settings, and HTTP and FEED share the HTTP
		// settings. Custom and unknown types get the plain collection settings.
		switch (type) {
		case Constants.FILE:
		case Constants.ARCHIVE:
			return ConfigFile.getFSScannerSettings(id);
		case Constants.HTTP:
		case Constants.FEED:
			return ConfigFile.getHTTPScannerSettings(id);
		case Constants.DB:
			return ConfigFile.getDBScannerSettings(id);
		case Constants.DROPBOX:
			return ConfigFile.getDropBoxScannerSettings(id);
		case Constants.TWITTER:
			return ConfigFile.getTwitterScannerSettings(id);
		case Constants.CSV:
			return ConfigFile.getCSVScannerSettings(id);
		case Constants.MONGODB:
			return ConfigFile.getMongoDBScannerSettings(id);
		case Constants.AMAZONS3:
			return ConfigFile.getAMAZONS3ScannerSettings(id);
		case Constants.GOOGLEDRIVE:
			return ConfigFile.getGOOGLEDRIVEScannerSettings(id);
		case Constants.FAST_FILE:
			return ConfigFile.getFFSScannerSettings(id);
		case Constants.FAST_WEB:
			return ConfigFile.getFastWebScannerSettings(id);
		default:
			return ConfigFile.getCollectionSettings(id);
		}
	}

	// values

	public int getCollectionType() {
		return collectionType;
	}

	public int getIndexType() {
		return indexType;
	}

	public long getCreationdate() {
		return creationDate;
	}

	public String getEncoding() {
		return encoding;
	}

	public String getLanguage() {
		return language;
	}

	/**
	 * @return the language as the index fields hold it: lower case, without a
	 *         country part ("en" for "en_US")
	 */
	public String getLanguageCode() {
		// " en_US " gives "en" and "pt-BR" gives "pt". An underscore is looked for before a
		// hyphen. A separator at position 0, as in "_x", keeps the whole code.
		String code = language == null ? "" : language.trim().toLowerCase();
		int separator = code.indexOf('_');
		if (separator < 0) {
			separator = code.indexOf('-');
		}
		return separator > 0 ? code.substring(0, separator) : code;
	}

	public String getRole() {
		return role;
	}

	public String getGroup() {
		return group;
	}

	public Properties getSettings() {
		return settings;
	}

	public Properties getScannerSettings() {
		return scannerSettings;
	}

	public Hashtable getFormatProperties() {
		return formatProperties;
	}

	public Hashtable getSchedules() {
		return schedules;
	}

	/**
	 * @return the root URLs without the address each one may be mapped to
	 */
	public ArrayList<String> getRootURLs() {
		// A new list is built on each call, so changes to it do not reach the collection.
		ArrayList<String> urls = new ArrayList<String>();
		for (String entry : rootURLs) {
			urls.add(RootURL.getURL(entry));
		}
		return urls;
	}

	/**
	 * @return the root URLs with the address each one is mapped to, as the
	 *         configuration holds them (the list itself, to change them)
	 */
	public ArrayList<String> getMappedUrls() {
		// reload replaces this list, so a reference held across a reload no longer reaches the
		// collection's list.
		return rootURLs;
	}

	public ArrayList getAllowRootFilters() {
		return allowRootFilters;
	}

	public ArrayList getDisallowRootFilters() {
		return disallowRootFilters;
	}

	private String getIndexTypeName() {
		return Constants.getIndexType(collectionType);
	}

	public int getScannerStatus() {
		return scannerStatus;
	}

	public long getLastModified() {
		return lastModified;
	}

	public long getActors() {
		return actors;
	}

	public void setActors(long actors) {
		this.actors = actors;
	}

	public void setStopSignal(boolean stopSignal) {
		this.stopSignal = stopSignal;
	}

	public boolean isStopSignalTrue() {
		return stopSignal;
	}

	public boolean isTrained() {
		return trained;
	}

	public void setTrained(boolean trained) {
		this.trained = trained;
	}

	public FastFileCollection getFastFileCollection() {
		return fastFileCollection;
	}

	public TwitterCollection getTwitterCollection() {
		return twitterCollection;
	}

	public DatabaseCollectionManager getDatabaseCollectionManager() {
		// Created on first use and then kept, so start, isStarted and stop all go to the same
		// manager.
		if (databaseCollectionManager == null) {
			databaseCollectionManager = new DatabaseCollectionManager(this);
		}
		return databaseCollectionManager;
	}

	// scan

	/**
	 * Starts the scan of the collection on the scanner of its type. The
	 * current index (original id to index date) lets the scanner skip what did not
	 * change and remove what is gone; an empty one scans everything anew.
	 */
	public synchronized void startScan(Hashtable currentIndex) throws CollectionException {
		// A second start while a scan runs is refused instead of starting another scanner.
		if (scannerStatus == Constants.SCANNER_RUNNING) {
			throw new CollectionException("The collection " + name + " is already being scanned");
		}
		// Clears a stop signal left by an earlier stopScan, so the new scanner does not halt at
		// once.
		stopSignal = false;
		switch (collectionType) {
		case Constants.FILE:
			scanner = new AkkaFSScanner(this, currentIndex);
			break;
		case Constants.HTTP:
			scanner = new AkkaScanner(this, new HTTPActorExecution(), currentIndex);
			break;
		case Constants.FEED:
			scanner = new AkkaScanner(this, new FeedActorExecution(), currentIndex);
			break;
		case Constants.ARCHIVE:
			scanner = new AkkaScanner(this, new ArchiveActorExecution(), currentIndex);
			break;
		case Constants.DB:
			// The database scanner gets the collection's own root list, with mapped addresses, and
			// the format names, which are the keys of the format table.
			scanner = new DBScanner(this, rootURLs, currentIndex, new ArrayList(formatProperties.keySet()),
					disallowRootFilters, scannerSettings);
			break;
		case Constants.CSV:
			csvCollection = new CSVCollection(this);
			csvCollection.start();
			break;
		case Constants.MONGODB:
			mongoDBCollection = new MongoDBCollection(this);
			mongoDBCollection.start();
			break;
		case Constants.TWITTER:
			twitterCollection = new TwitterCollection(this);
			twitterCollection.start();
			break;
		case Constants.AMAZONS3:
			amazonS3Collection = new AmazonS3Collection(this, formatProperties, scannerSettings);
			amazonS3Collection.start();
			break;
		case Constants.FAST_FILE:
			// The fast file collection gets the root URLs without their mappings and two new empty
			// lists.
			fastFileCollection = new FastFileCollection(this, getRootURLs(), formatProperties, new ArrayList(),
					new ArrayList(), scannerSettings);
			fastFileCollection.start();
			break;
		case Constants.FAST_WEB:
			fastWebCollection = new FastWebCollection(this);
			fastWebCollection.start();
			break;
		// Custom types return before the status is set, so they stay ready: no scanner runs, and
		// none would release them.
		case Constants.CUSTOM_COMBINED:
		case Constants.CUSTOM_STANDALONE:
			// documents are pushed through the API: there is nothing to scan
			return;
		default:
			throw new CollectionException("No scanner for the type " + collectionType + " of " + name);
		}
		// The Storm-based types were started above without a thread of their own. Only the Akka
		// and database scanners get a thread here.
		scannerStatus = Constants.SCANNER_RUNNING;
		if (scanner != null) {
			Thread thread = new Thread(scanner, name);
			// A daemon thread does not keep the JVM alive at shutdown.
			thread.setDaemon(true);
			thread.start();
		}
	}

	/**
	 * Stops a running scan.
	 */
	public synchronized void stopScan() {
		// The signal is set first so that code polling isStopSignalTrue sees it, whatever the halt
		// calls below do.
		stopSignal = true;
		if (scanner != null) {
			scanner.halt();
		}
		if (csvCollection != null) {
			csvCollection.stop();
		}
		if (mongoDBCollection != null) {
			mongoDBCollection.stop();
		}
		if (twitterCollection != null) {
			twitterCollection.stop();
		}
		if (amazonS3Collection != null) {
			amazonS3Collection.stop();
		}
		if (fastFileCollection != null) {
			fastFileCollection.stop();
		}
		if (fastWebCollection != null) {
			fastWebCollection.stop();
		}
		if (databaseCollectionManager != null && databaseCollectionManager.isStarted()) {
			databaseCollectionManager.stop();
		}
		// The status goes back to ready at once, without waiting for the scanner threads to end,
		// so a new startScan is accepted right away.
		releaseScanner();
	}

	/**
	 * Called when a scan ends: the collection is ready for the next one.
	 */
	public synchronized void releaseScanner() {
		scanner = null;
		actors = 0L;
		scannerStatus = Constants.SCANNER_READY;
		// lastModified marks the end of the scan.
		lastModified = System.currentTimeMillis();
	}

	/**
	 * Starts the Storm topology that reads the collection's database; the
	 * scan counts as running (one actor) until the topology is stopped.
	 */
	public void startDBRiver() {
		DatabaseCollectionManager manager = getDatabaseCollectionManager();
		if (!manager.isStarted()) {
			manager.start();
		}
		// Only the actor count marks this as running; scannerStatus is left as it is.
		actors = 1L;
	}

	// index

	private Client client() {
		return CollectionManager.getInstance().getClient();
	}

	/**
	 * Indexes a document at once.
	 *
	 * @param builder the document's fields (a closed JSON object)
	 * @param uid the document's id in the index
	 * @param hash the hash of the document's content
	 */
	public boolean addDocument(XContentBuilder builder, String uid, String hash) throws CollectionException {
		try {
			// get() blocks until the index answers, so a failure surfaces here.
			client().prepareIndex(getFileName(), getIndexTypeName(), uid).setSource(withHash(builder, hash)).get();
			lastModified = System.currentTimeMillis();
			return true;
		} catch (Exception e) {
			throw new CollectionException("The document " + uid + " could not be indexed in " + name, e);
		}
	}

	/**
	 * Hands a document to the bulk processor, which indexes it with the next
	 * batch.
	 */
	public boolean addDocumentsToBulk(XContentBuilder builder, String uid, String hash) throws CollectionException {
		return addDocumentsToBulkWithType(builder, uid, hash, getIndexTypeName());
	}

	public boolean addDocumentsToBulkWithType(XContentBuilder builder, String uid, String hash, String type)
			throws CollectionException {
		try {
			BulkProcessor processor = CollectionManager.getInstance().getBulkDataProcessor().getBulkProcessor();
			// Returns true once the document is queued. A later failure of the batch is not seen
			// here.
			processor.add(new IndexRequest(getFileName(), type, uid).source(withHash(builder, hash)));
			lastModified = System.currentTimeMillis();
			return true;
		} catch (Exception e) {
			throw new CollectionException("The document " + uid + " could not be indexed in " + name, e);
		}
	}

	private Map<String, Object> withHash(XContentBuilder builder, String hash) {
		// The document is decoded into a map so the hash can be added. False means the field order
		// is not kept.
		Map<String, Object> source = XContentHelper.convertToMap(builder.bytes(), false).v2();
		// An MD5 field already in the document wins over the given hash. A null hash adds nothing.
		if (hash != null && !source.containsKey(FieldsEnum.MD5.toString())) {
			source.put(FieldsEnum.MD5.toString(), hash);
		}
		return source;
	}

	/**
	 * Reads the document at a location (a URL or a file) and indexes it under
	 * the hash of its location.
	 */
	public boolean addDocumentByUID(String location) throws CollectionException {
		String uid = DigestUtils.md5Hex(location.trim().toLowerCase());
		// Only http, https and ftp are read as URLs. Anything else, file: included, is opened as a
		// file path.
		boolean isURL = location.trim().toLowerCase().matches("^(https?|ftp)://.*");
		Metadata metadata = new Metadata();
		String content;
		long size;
		try (InputStream in = isURL ? new URL(location.trim()).openStream()
				: new FileInputStream(new File(location.trim()))) {
			content = new Tika().parseToString(in, metadata);
			// For a URL the size is the length of the extracted text in characters; for a file it
			// is its length in bytes on disk.
			size = isURL ? content.length() : new File(location.trim()).length();
		} catch (Exception e) {
			throw new CollectionException("The document " + location + " could not be read", e);
		}
		String title = metadata.get(TikaCoreProperties.TITLE);
		if (title == null || title.trim().equals("")) {
			String path = location.trim();
			// Without a title, the last path part serves: "C:\docs\a.pdf" gives "a.pdf". A
			// trailing slash gives "".
			title = path.substring(path.replace('\\', '/').lastIndexOf('/') + 1);
		}
		String now = formatDate(new Date());
		try {
			XContentBuilder builder = XContentFactory.jsonBuilder().startObject();
			builder.field(FieldsEnum.UID.toString(), uid);
			builder.field(FieldsEnum.OLD_UID.toString(), location.trim());
			builder.field(FieldsEnum.URL.toString(), location.trim());
			builder.field(FieldsEnum.TITLE.toString(), title);
			builder.field(FieldsEnum.CONTENT.toString(), content);
			builder.field(FieldsEnum.DESCRIPTION.toString(), content.length() > DESCRIPTION_LENGTH
					? content.substring(0, DESCRIPTION_LENGTH) : content);
			builder.field(FieldsEnum.CONTENTTYPE.toString(), metadata.get(Metadata.CONTENT_TYPE));
			builder.field(FieldsEnum.SIZE.toString(), size);
			builder.field(FieldsEnum.COL.toString(), collectionID);
			builder.field(FieldsEnum.COLNAME.toString(), name);
			builder.field(FieldsEnum.LANGUAGE.toString(), getLanguageCode());
			builder.field(FieldsEnum.INDEXDATE.toString(), now);
			builder.field(FieldsEnum.SORTDATE.toString(), now);
			builder.endObject();
			// The hash is taken over the extracted text, not the raw bytes.
			return addDocument(builder, uid, DigestUtils.md5Hex(content));
		} catch (IOException e) {
			throw new CollectionException("The document " + location + " could not be indexed", e);
		}
	}

	/**
	 * Removes the document with this id (or uid) from the index.
	 *
	 * @return whether a document was removed
	 */
	public boolean deleteDocumentByUID(String uid) throws URIException {
		// Matches either the index id or the uid field.
		BoolQueryBuilder query = QueryBuilders.boolQuery().should(QueryBuilders.idsQuery().addIds(uid))
				.should(exact(FieldsEnum.UID, uid));
		boolean deleted = deleteByQuery(query) > 0;
		if (deleted) {
			lastModified = System.currentTimeMillis();
		}
		return deleted;
	}

	/**
	 * Removes the document that a scan knew under this key (its original id
	 * or address).
	 */
	public void deleteDocument(String key) throws CollectionException {
		try {
			// The key is matched as index id, original id or URL, and its MD5 is matched against
			// the uid field.
			BoolQueryBuilder query = QueryBuilders.boolQuery().should(QueryBuilders.idsQuery().addIds(key))
					.should(exact(FieldsEnum.OLD_UID, key)).should(exact(FieldsEnum.URL, key))
					.should(exact(FieldsEnum.UID, DigestUtils.md5Hex(key)));
			deleteByQuery(query);
			// lastModified is set even when nothing matched.
			lastModified = System.currentTimeMillis();
		} catch (Exception e) {
			throw new CollectionException("The document " + key + " could not be removed from " + name, e);
		}
	}

	private long deleteByQuery(QueryBuilder query) {
		return DeleteByQueryAction.INSTANCE.newRequestBuilder(client()).filter(query).source(getFileName()).get()
				.getDeleted();
	}

	/**
	 * Removes every document of the collection.
	 */
	public boolean clear() {
		try {
			deleteByQuery(QueryBuilders.matchAllQuery());
			lastModified = System.currentTimeMillis();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Merges the index into one segment.
	 */
	public boolean optimize() {
		try {
			// Waits until the merge to a single segment is done.
			client().admin().indices().prepareForceMerge(getFileName()).setMaxNumSegments(1).get();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Writes what was indexed to disk and makes it searchable.
	 */
	public void save() {
		// The flush comes first to write the segments; the refresh then makes them visible to
		// searches.
		client().admin().indices().prepareFlush(getFileName()).get();
		client().admin().indices().prepareRefresh(getFileName()).get();
	}

	/**
	 * @return the number of documents in the index
	 */
	public long getSize() {
		try {
			// Size 0 fetches only the total. Any error gives 0, the same as an empty index.
			return client().prepareSearch(getFileName()).setSize(0).get().getHits().getTotalHits();
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * @return the original id (or address) of every document with the date it
	 *         was indexed (ISO format), from which a scan tells what changed
	 */
	public Hashtable<String, String> getIndexUIDs() {
		Hashtable<String, String> uids = new Hashtable<String, String>();
		// The scroll lives one minute between pages. A page that takes longer to handle loses the
		// scroll.
		TimeValue keepAlive = TimeValue.timeValueMinutes(1);
		SearchResponse response = client().prepareSearch(getFileName()).setScroll(keepAlive).setSize(SCROLL_SIZE)
				.setQuery(QueryBuilders.matchAllQuery())
				.setFetchSource(new String[] { FieldsEnum.OLD_UID.toString(), FieldsEnum.URL.toString(),
						FieldsEnum.INDEXDATE.toString() }, null)
				.get();
		// The loop ends at the first empty page, whose scroll id is then cleared.
		while (response.getHits().getHits().length > 0) {
			for (SearchHit hit : response.getHits().getHits()) {
				Map<String, Object> source = hit.getSource();
				// The key is the original id, else the URL, else the index id, the same keys
				// deleteDocument matches.
				String key = asString(source, FieldsEnum.OLD_UID);
				if (key.equals("")) {
					key = asString(source, FieldsEnum.URL);
				}
				if (key.equals("")) {
					key = hit.getId();
				}
				// For a repeated key the last hit wins.
				uids.put(key, asString(source, FieldsEnum.INDEXDATE));
			}
			response = client().prepareSearchScroll(response.getScrollId()).setScroll(keepAlive).get();
		}
		client().prepareClearScroll().addScrollId(response.getScrollId()).get();
		return uids;
	}

	/**
	 * @return the fields of the document with this id (or uid); null when the
	 *         index holds none
	 */
	public Map getDocumentStatus(String uid) {
		SearchHit hit = findOne(QueryBuilders.boolQuery().should(QueryBuilders.idsQuery().addIds(uid))
				.should(exact(FieldsEnum.UID, uid)));
		if (hit == null) {
			return null;
		}
		try {
			return readSource(hit.getSourceAsString());
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * @return the id of the document at this address (or with this original
	 *         id); "" when the index holds none
	 * @throws MalformedURLException for a web address that is not well formed
	 */
	public String getDocumentUid(String url) throws MalformedURLException {
		// Only values with a scheme are checked. A malformed address, or a scheme Java has no
		// handler for, throws before the search. Other values are looked up as they are.
		if (url.matches("^[a-zA-Z][a-zA-Z0-9+.-]*://.*")) {
			// a web address must be well formed
			new URL(url);
		}
		SearchHit hit = findByAddress(url);
		return hit == null ? "" : hit.getId();
	}

	/**
	 * @return the content type of the document at this address; "" when the
	 *         index holds none
	 */
	public String getDocumenttype(String url) {
		SearchHit hit = findByAddress(url);
		return hit == null ? "" : asString(hit.getSource(), FieldsEnum.CONTENTTYPE);
	}

	/**
	 * @return the date the document with this id was indexed; "" when the
	 *         index holds none
	 */
	public String getDocumentIndexDate(String uid) {
		Map source = getDocumentStatus(uid);
		return source == null ? "" : asString(source, FieldsEnum.INDEXDATE);
	}

	private SearchHit findByAddress(String url) {
		return findOne(QueryBuilders.boolQuery().should(exact(FieldsEnum.URL, url))
				.should(exact(FieldsEnum.OLD_UID, url)));
	}

	private SearchHit findOne(QueryBuilder query) {
		SearchHit[] hits = client().prepareSearch(getFileName()).setQuery(query).setSize(1).get().getHits()
				.getHits();
		// Only the first hit is used when several match.
		return hits.length == 0 ? null : hits[0];
	}

	/**
	 * A query for the exact value of a field, whether the field is mapped as
	 * keyword or as text with a keyword part.
	 */
	private static QueryBuilder exact(FieldsEnum field, String value) {
		// Term queries are not analysed, so the ".keyword" sub-field covers text fields that carry
		// a keyword part.
		return QueryBuilders.boolQuery().should(QueryBuilders.termQuery(field.toString(), value))
				.should(QueryBuilders.termQuery(field.toString() + ".keyword", value));
	}

	// utils

	static String formatDate(Date date) {
		// A new format on each call, since SimpleDateFormat is not thread-safe.
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
		// Always UTC, so the XXX zone part prints as "Z".
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	/**
	 * Accepts epoch milliseconds or DATE_FORMAT text. Empty, null or unreadable values give 0.
	 */
	static long parseDate(String value) {
		if (value == null || value.trim().equals("")) {
			return 0L;
		}
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			try {
				return new SimpleDateFormat(DATE_FORMAT).parse(value.trim()).getTime();
			} catch (java.text.ParseException pe) {
				return 0L;
			}
		}
	}

	private static int parseInt(String value, int defaultValue) {
		try {
			// Null or non-numeric text gives the default, since the NullPointerException is caught
			// as well.
			return Integer.parseInt(value.trim());
		} catch (RuntimeException e) {
			return defaultValue;
		}
	}
}
