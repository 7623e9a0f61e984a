package com.dalteria.index;

import com.dalteria.admin.view.CollectionView;
import com.dalteria.entity.EntityManager;
import com.dalteria.okta.OKTAAuthentication;
import com.dalteria.report.ESReportEngine;
import com.dalteria.report.ReportView;
import com.dalteria.scanner.archive.PSTExtractor;
import com.dalteria.scanner.storm.StormConfiguration;
import com.dalteria.scanner.storm.web.URLDatabaseManager;
import com.dalteria.scheduler.Schedule;
import com.dalteria.scheduler.ScheduleManager;
import com.dalteria.secured.LDAPAuthentication;
import com.dalteria.sentiment.SentimentManager;
import com.dalteria.util.Constants;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.storm.LocalCluster;
import org.apache.storm.generated.TopologySummary;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;

/**
 * The owner of the running program: the base path that every configuration,
 * log and temporary path hangs from, the logging, the embedded Elasticsearch
 * node and its client, the Storm local cluster, the shared helpers (bulk
 * processor, PST extractor, URL database, LDAP and Okta sign-in), the
 * collections of the configuration file and their schedules.
 */
public class CollectionManager {

	public static final String CONFIG_DIRECTORY = "conf";
	public static final String CONFIG_FILE = CONFIG_DIRECTORY + File.separator + "collections.xml";
	public static final String LOG_DIRECTORY = "logs";
	public static final String LOG_PROPERTIES = CONFIG_DIRECTORY + File.separator + "log4j.properties";
	public static final String DATA_DIRECTORY = "data";
	public static final String TEMP_DIRECTORY = "temp";
	public static final String SEARCH_DIRECTORY = "elasticsearch";
	public static final String BASE_PATH_PROPERTY = "dalteria.home";
	public static final String CLUSTER_NAME = "dalteria";
	public static final String CATEGORY_FIELD = "category";
	static final int MAX_CATEGORIES = 1000;

	// reserved collection ids (the ads store is idx9999)
	static final int FIRST_RESERVED_ID = 9997;
	/**
	 * nextCollectionID never hands out the ids 9997 through 9999.
	 */
	static final int LAST_RESERVED_ID = 9999;

	/** timeouts of the scanners' HTTP connections, in milliseconds */
	public static int connection_timeout = 30000;
	public static int data_timeout = 60000;

	private static CollectionManager instance;
	private static String realBasePath;
	private static String edition = "";

	private final Map<Integer, Collection> collections = new TreeMap<Integer, Collection>();
	private CustomNode node;
	private Client client;
	private LocalCluster stormCluster;
	private StormConfiguration stormConfiguration;
	private BulkDataProcessor bulkDataProcessor;
	private PSTExtractor pstExtractor;
	private URLDatabaseManager urlDatabaseManager;
	private LDAPAuthentication ldapAuthentication;
	private OKTAAuthentication oktaAuthentication;
	private boolean textAnalytics;
	private SentimentManager sentimentManager;
	private EntityManager entityManager;

	CollectionManager() {
	}

	/**
	 * @return the running program, started on the first call
	 */
	public static synchronized CollectionManager getInstance() {
		if (instance == null) {
			instance = new CollectionManager();
			// The instance is assigned before start runs, but other threads wait on the class lock
			// until start ends.
			try {
				instance.start();
			} catch (RuntimeException | Error e) {
				// On failure the node that may already run is closed and the instance reset, so a
				// later call starts again instead of returning a half-started program.
				instance.closeNode();
				instance = null;
				throw e;
			}
		}
		return instance;
	}

	/**
	 * @return the folder of the installation: the system property
	 *         dalteria.home, else the working directory
	 */
	public static synchronized String getRealBasePath() {
		if (realBasePath == null) {
			// Read once and kept; a later setRealBasePath changes what callers get but not the
			// paths of a program already started.
			realBasePath = System.getProperty(BASE_PATH_PROPERTY, System.getProperty("user.dir"));
		}
		return realBasePath;
	}

	public static synchronized void setRealBasePath(String path) {
		realBasePath = path;
	}

	public static String getEdition() {
		return edition;
	}

	/**
	 * Set from the loaded licence's edition feature.
	 */
	public static void setEdition(String value) {
		// Null is stored as "", so getEdition never returns null.
		edition = value == null ? "" : value;
	}

	private void start() {
		String base = getRealBasePath();
		// Whether the base folder can be written is handed to the logging setup.
		boolean readonly = !new File(base).canWrite();
		LogManager.logDirectory = base + File.separator + LOG_DIRECTORY;
		LogManager.propFile = base + File.separator + LOG_PROPERTIES;
		LogManager.level = "INFO";
		LogManager.intialize(readonly);
		// The result of mkdirs is not checked; a folder that already exists is fine.
		new File(base, TEMP_DIRECTORY).mkdirs();

		// the node starts first: each save of the configuration stores it in the index
		try {
			// The cluster name is read from the configuration before the full load, because the
			// node must start with it before load runs.
			startNode(base, ConfigFile.readClusterName(CONFIG_FILE));
			ConfigFile.load(CONFIG_FILE);
		} catch (IOException e) {
			throw new IllegalStateException("The configuration " + CONFIG_FILE + " could not be read in " + base, e);
		}

		stormConfiguration = new StormConfiguration();
		bulkDataProcessor = new BulkDataProcessor();
		pstExtractor = new PSTExtractor();
		urlDatabaseManager = new URLDatabaseManager();
		ldapAuthentication = new LDAPAuthentication();
		oktaAuthentication = new OKTAAuthentication();

		loadCollections();
		// Only the master schedules, and every collection's schedules are set before the scheduler
		// resumes.
		if (isMaster()) {
			ScheduleManager scheduleManager = ScheduleManager.getInstance();
			for (Collection collection : collections.values()) {
				scheduleManager.setSchedules(collection.getCollectionID(), collection.getSchedules());
			}
			scheduleManager.resume();
		}
	}

	private void startNode(String base, String clusterName) {
		File home = new File(base, SEARCH_DIRECTORY);
		// Made before the node is built, under the folder given as path.home.
		new File(home, "plugins").mkdirs();
		// Data and logs lie under the base folder. An empty cluster name from the configuration
		// falls back to dalteria. _local_ binds the node to loopback addresses only.
		Settings settings = Settings.builder()
				.put("path.home", home.getPath())
				.put("path.data", base + File.separator + DATA_DIRECTORY)
				.put("path.logs", base + File.separator + LOG_DIRECTORY)
				.put("cluster.name", clusterName.equals("") ? CLUSTER_NAME : clusterName)
				.put("node.name", CLUSTER_NAME)
				.put("network.host", "_local_")
				.put("transport.type", "netty4")
				.put("http.type", "netty4")
				.build();
		try {
			node = new CustomNode(settings);
		} catch (Exception e) {
			throw new IllegalStateException("The search node could not be started", e);
		}
		// The client exists only once the node was built; a failure leaves both unset.
		client = node.getNode().client();
	}

	private void closeNode() {
		try {
			if (node != null) {
				node.close();
			}
		} catch (IOException e) {
			// the node is dropped all the same
		}
	}

	private void loadCollections() {
		// Ids come as strings and are trimmed; a non-numeric id or a collection that fails to load
		// is skipped without a message.
		for (Object id : ConfigFile.getCollections()) {
			try {
				initCollection(new Collection(Integer.parseInt(((String) id).trim())));
			} catch (CollectionException | RuntimeException e) {
				// a collection that cannot be read stays out; the others load
			}
		}
	}

	private void initCollection(Collection collection) {
		createIndex(collection);
		putCollection(collection);
	}

	private void createIndex(Collection collection) {
		String index = collection.getFileName();
		// An existing index keeps its data and settings; the analyzers below apply only when the
		// index is created.
		if (client.admin().indices().prepareExists(index).get().isExists()) {
			return;
		}
		// the analyzers of the collection's language, of its country too when it names one
		String code = collection.getLanguageCode();
		// True when the trimmed language and its code differ, ignoring case: "en" with code "EN"
		// gives false.
		boolean countryWise = !collection.getLanguage().trim().equalsIgnoreCase(code);
		Settings.Builder settings = LanguageManager.getInstance().getAnalyzerSettings(collection.getLanguage().trim(),
				code, countryWise, 0);
		client.admin().indices().prepareCreate(index).setSettings(settings).get();
	}

	// collection bookkeeping

	synchronized void putCollection(Collection collection) {
		// Keyed by id in a TreeMap, so views come in id order; the same id replaces the earlier
		// collection.
		collections.put(collection.getCollectionID(), collection);
	}

	synchronized Collection removeCollection(int id) {
		return collections.remove(id);
	}

	public synchronized Collection getCollection(int id) {
		return collections.get(id);
	}

	public synchronized boolean isCollectionExist(int id) {
		return collections.containsKey(id);
	}

	/**
	 * @return the id of the collection with this name; 0 when there is none
	 */
	public synchronized int getCollectionID(String name) {
		// Names match trimmed and ignoring case. 0 means none, which holds because ids start at 1.
		if (name == null) {
			return 0;
		}
		for (Collection collection : collections.values()) {
			if (collection.getName().equalsIgnoreCase(name.trim())) {
				return collection.getCollectionID();
			}
		}
		return 0;
	}

	/**
	 * @return the name of the collection with this id; "" when there is none
	 */
	public synchronized String getCollectionName(Integer id) {
		Collection collection = id == null ? null : collections.get(id);
		return collection == null ? "" : collection.getName();
	}

	/**
	 * @return the next free id: one above the highest, the reserved ids left
	 *         out
	 */
	synchronized int nextCollectionID() {
		// Reserved ids are left out of the maximum. Ids 1, 5 and 9999 give 6; ids 1 and 9996 give
		// 9997, which is reserved, so 10000; no ids give 1. Gaps are not reused.
		int id = 1;
		for (int used : collections.keySet()) {
			if ((used < FIRST_RESERVED_ID || used > LAST_RESERVED_ID) && used >= id) {
				id = used + 1;
			}
		}
		if (id >= FIRST_RESERVED_ID && id <= LAST_RESERVED_ID) {
			id = LAST_RESERVED_ID + 1;
		}
		return id;
	}

	/**
	 * @return the views of the collections, in the order of their ids
	 */
	public synchronized ArrayList<CollectionView> getCollections() {
		ArrayList<CollectionView> views = new ArrayList<CollectionView>();
		for (Collection collection : collections.values()) {
			views.add(toView(collection, new CollectionView()));
		}
		return views;
	}

	/**
	 * @return the views of the collections, sorted by name
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<CollectionView> getCollectionView() {
		// getCollections gives a new list, so sorting leaves the map alone; the order is
		// CollectionView's own.
		ArrayList<CollectionView> views = getCollections();
		Collections.sort(views);
		return views;
	}

	/**
	 * @return the views of the collections that the user may see, with their
	 *         document and weekly query counts
	 */
	public List<CollectionView> getCollectionViewWithStat(String username, String role) {
		// Without a user the group is "", which matches no collection group below.
		String userGroup = username == null ? "" : ConfigFile.getAvailableUserGroup(username);
		List<CollectionView> views = new ArrayList<CollectionView>();
		// A copy taken under the lock, so the report engine is asked outside it.
		for (Collection collection : collectionList()) {
			if (!isVisible(collection, role, userGroup)) {
				continue;
			}
			CollectionView view = toView(collection, new CollectionView());
			view.setDocuments((int) collection.getSize());
			view.setQueries(ESReportEngine.getInstance().getQueries(collection.getName(), Constants.REPORT_WEEK));
			views.add(view);
		}
		return views;
	}

	/**
	 * A collection without a role is seen by all; one with a role by the
	 * users of that role or of its group.
	 */
	static boolean isVisible(Collection collection, String role, String userGroup) {
		// No role given means no check at all. Roles match trimmed and ignoring case; a group
		// match needs the collection to have a group.
		if (collection.getRole().equals("") || role == null) {
			return true;
		}
		if (collection.getRole().equalsIgnoreCase(role.trim())) {
			return true;
		}
		return !collection.getGroup().equals("") && collection.getGroup().equalsIgnoreCase(userGroup);
	}

	/**
	 * @return for each collection its name, documents and queries of the last
	 *         week, day and hour
	 */
	public ArrayList<ReportView> getReportView() {
		ArrayList<ReportView> views = new ArrayList<ReportView>();
		ESReportEngine engine = ESReportEngine.getInstance();
		for (Collection collection : collectionList()) {
			// The cast holds because toView returns the view it was given.
			ReportView view = (ReportView) toView(collection, new ReportView());
			view.setDocuments((int) collection.getSize());
			view.setQueriesPerWeek(engine.getQueries(collection.getName(), Constants.REPORT_WEEK));
			view.setQueriesPerDay(engine.getQueries(collection.getName(), Constants.REPORT_24_HOURS));
			view.setQueriesPerHour(engine.getQueries(collection.getName(), Constants.REPORT_1_HOUR));
			views.add(view);
		}
		return views;
	}

	/**
	 * @return the name of each collection with its scanner status
	 */
	public synchronized HashMap<String, String> getCollectionList() {
		HashMap<String, String> list = new HashMap<String, String>();
		for (Collection collection : collections.values()) {
			list.put(collection.getName(), String.valueOf(collection.getScannerStatus()));
		}
		return list;
	}

	private synchronized List<Collection> collectionList() {
		return new ArrayList<Collection>(collections.values());
	}

	private CollectionView toView(Collection collection, CollectionView view) {
		view.setCollectionID(collection.getCollectionID());
		view.setCollectionName(collection.getName());
		view.setCollectionType(collection.getCollectionType());
		view.setIndexType(collection.getIndexType());
		view.setLanguage(collection.getLanguage());
		view.setLastUpdate(new Date(collection.getLastModified()));
		view.setStatus(collection.getScannerStatus());
		view.setTrained(collection.isTrained());
		// The program-wide switch, the same in every view.
		view.setTextAnalytics(textAnalytics);
		view.setRole(collection.getRole());
		view.setGroup(collection.getGroup());
		return view;
	}

	// changes

	/**
	 * Creates a collection: writes it to the configuration file and creates
	 * its index.
	 *
	 * @return the id of the new collection
	 */
	public int addCollection(String name, int collectionType, int indexType, String language, String role,
			String group) throws CollectionException {
		if (name == null || name.trim().equals("")) {
			throw new CollectionException("A collection needs a name");
		}
		Collection collection;
		// Name check, id choice and put happen under one lock, so two adds cannot take the same
		// name or id. The collection is in the map before the file is written, so its id already
		// counts as used.
		synchronized (this) {
			if (getCollectionID(name) != 0) {
				throw new CollectionException("A collection named " + name + " exists already");
			}
			int id = nextCollectionID();
			long now = System.currentTimeMillis();
			collection = new Collection(id, name.trim(), collectionType, indexType, language, role, group, now);
			putCollection(collection);
		}
		// A RuntimeException from any of these steps drops the collection from the map again.
		try {
			ConfigFile.updateCollection(collection.getCollectionID(), toElement(collection));
			collection.reload();
			createIndex(collection);
		} catch (RuntimeException e) {
			removeCollection(collection.getCollectionID());
			throw new CollectionException("The collection " + name + " could not be created", e);
		}
		return collection.getCollectionID();
	}

	/**
	 * The configuration element of a collection: its values, scanner
	 * settings, settings, root URLs, filters, formats and schedules.
	 */
	static Element toElement(Collection collection) {
		Element element = DocumentHelper.createElement("collection");
		element.addAttribute("id", String.valueOf(collection.getCollectionID()));
		element.addAttribute("name", collection.getName());
		element.addAttribute("creationdate", String.valueOf(collection.getCreationdate()));
		element.addAttribute("encoding", collection.getEncoding());
		element.addAttribute("language", collection.getLanguage());
		element.addAttribute("role", collection.getRole());
		element.addAttribute("group", collection.getGroup());
		element.addAttribute("indextype", String.valueOf(collection.getIndexType()));
		Element scanner = element.addElement("scanner").addAttribute("type",
				String.valueOf(collection.getCollectionType()));
		addProperties(scanner, collection.getScannerSettings());
		addProperties(element.addElement("settings"), collection.getSettings());
		for (String url : collection.getMappedUrls()) {
			element.addElement("rooturl").addAttribute("url", url);
		}
		for (Object filter : collection.getAllowRootFilters()) {
			element.addElement("allow").addAttribute("filter", String.valueOf(filter));
		}
		for (Object filter : collection.getDisallowRootFilters()) {
			element.addElement("disallow").addAttribute("filter", String.valueOf(filter));
		}
		// A format value that is not a Properties is written with no properties.
		for (Object format : collection.getFormatProperties().keySet()) {
			Object properties = collection.getFormatProperties().get(format);
			addProperties(element.addElement("format").addAttribute("type", String.valueOf(format)),
					properties instanceof Properties ? (Properties) properties : new Properties());
		}
		for (Object schedule : collection.getSchedules().values()) {
			// Every schedule value must be a Schedule, or the cast throws.
			Schedule value = (Schedule) schedule;
			element.addElement("schedule").addAttribute("type", value.getAction())
					.addAttribute("frequency", value.getFrequency()).addAttribute("timestamp", value.getTimestamp());
		}
		return element;
	}

	private static void addProperties(Element parent, Properties properties) {
		// Keys are sorted so the element order is the same on every save; the cast assumes string
		// keys, and another key type throws in the TreeMap.
		for (String key : new TreeMap<String, String>((Map) properties).keySet()) {
			parent.addElement("property").addAttribute("name", key).addAttribute("value",
					properties.getProperty(key));
		}
	}

	/**
	 * Deletes a collection: stops its scan and schedules, removes its index,
	 * its query log and its entry in the configuration file.
	 *
	 * @param request the request that asks for it (null from the API)
	 */
	public void deleteCollection(int id, HttpServletRequest request) throws CollectionException {
		Collection collection = getCollection(id);
		if (collection == null) {
			throw new CollectionException("There is no collection with id " + id);
		}
		// Scan and jobs stop before the index goes, so nothing writes to it while it is deleted.
		collection.stopScan();
		if (isMaster()) {
			ScheduleManager.getInstance().removeJobs(id);
		}
		try {
			// If the delete fails, the collection stays in the map and the configuration, with its
			// scan and jobs already stopped.
			client.admin().indices().prepareDelete(collection.getFileName()).get();
		} catch (RuntimeException e) {
			throw new CollectionException("The index of " + collection.getName() + " could not be deleted", e);
		}
		// Only FAST_WEB collections keep URLs in the URL database.
		if (collection.getCollectionType() == Constants.FAST_WEB) {
			urlDatabaseManager.deleteURLsCollection(id);
		}
		ESReportEngine.getInstance().clearLogsWhenDeleteIndex(collection.getName());
		// The configuration entry and the map entry go last, after the index and the logs.
		ConfigFile.removeCollection(id);
		removeCollection(id);
	}

	/**
	 * Scans the collection anew: its index is emptied first.
	 */
	public void reindex(int id) throws CollectionException {
		Collection collection = existing(id);
		// The index is emptied first and the scan gets an empty table of indexed ids, so every
		// document is indexed as new.
		collection.clear();
		collection.startScan(new Hashtable());
	}

	/**
	 * Scans the collection for what changed since the last scan.
	 */
	public void refresh(int id) throws CollectionException, IOException {
		Collection collection = existing(id);
		// The ids already in the index go to the scan so it can tell what changed.
		collection.startScan(collection.getIndexUIDs());
	}

	/**
	 * Writes what the collection indexed to disk and makes it searchable.
	 */
	public void saveIndex(int id) {
		Collection collection = getCollection(id);
		// An unknown id is ignored here, unlike reindex and refresh, which throw.
		if (collection != null) {
			collection.save();
		}
	}

	private Collection existing(int id) throws CollectionException {
		Collection collection = getCollection(id);
		if (collection == null) {
			throw new CollectionException("There is no collection with id " + id);
		}
		return collection;
	}

	// import and export of the configuration

	/**
	 * Before an imported configuration takes over: the collections in use are
	 * stopped, unscheduled, their indexes deleted and they are dropped.
	 */
	public void clearOldCollectionsWhenImport() {
		for (Collection collection : collectionList()) {
			collection.stopScan();
			if (isMaster()) {
				ScheduleManager.getInstance().removeJobs(collection.getCollectionID());
			}
			try {
				// A failed delete, such as of an index already gone, does not stop the others; the
				// configuration file is not changed here.
				client.admin().indices().prepareDelete(collection.getFileName()).get();
			} catch (RuntimeException e) {
				// an index that is already gone
			}
			removeCollection(collection.getCollectionID());
		}
	}

	/**
	 * Takes over a collection of the imported configuration (read through
	 * ConfigFileImportHelper): creates its index and its schedules.
	 */
	public void initImportedCollection(int id) throws CollectionException {
		Collection collection = new Collection(id);
		try {
			initCollection(collection);
		} catch (RuntimeException e) {
			throw new CollectionException("The imported collection " + id + " could not be created", e);
		}
		// Only the master schedules the collection.
		if (isMaster()) {
			ScheduleManager.getInstance().setSchedules(id, collection.getSchedules());
		}
	}

	/**
	 * Writes the collections as they are now (root URLs, filters, formats,
	 * settings changed in memory) to the configuration file.
	 */
	public void updateConfigFile() {
		// A snapshot of the collections, so the lock is not held during the file writes.
		for (Collection collection : collectionList()) {
			ConfigFile.updateCollection(collection.getCollectionID(), toElement(collection));
		}
	}

	/**
	 * Writes one collection as it is now to the configuration file, and
	 * schedules it anew.
	 */
	public void updateCollection(Collection collection) throws CollectionException {
		if (!isCollectionExist(collection.getCollectionID())) {
			throw new CollectionException("There is no collection with id " + collection.getCollectionID());
		}
		ConfigFile.updateCollection(collection.getCollectionID(), toElement(collection));
		if (isMaster()) {
			// The collection's schedules replace those set for its id.
			ScheduleManager.getInstance().setSchedules(collection.getCollectionID(), collection.getSchedules());
		}
	}

	/**
	 * @return a copy of the configuration in use
	 */
	public Document exportConfigFile() {
		// A copy, so changes by the caller do not reach the configuration in use.
		return (Document) ConfigFile.getDocument().clone();
	}

	// settings

	public Properties getResultSettings() {
		return ConfigFile.getResultSettings();
	}

	public void updateResultSettings(Properties settings) {
		ConfigFile.setResultSettings(settings);
	}

	/**
	 * Changes the given result settings and keeps the others.
	 */
	public void updateResultSettingsSingle(Properties settings) {
		ConfigFile.setResultSettings(settings);
	}

	public String getDefaultTemplate() {
		return ConfigFile.getTemplate();
	}

	public void setDefaultTemplate(String template) {
		ConfigFile.setTemplate(template);
	}

	public void updateReplicationSettings(Properties settings) {
		ConfigFile.setReplicationSettings(settings);
	}

	public void updateReplicationSchedule(Schedule schedule) {
		ConfigFile.setPublishSchedule(schedule);
	}

	public boolean isMaster() {
		return ConfigFile.checkIsMaster();
	}

	public boolean isTextAnalytics() {
		return textAnalytics;
	}

	/**
	 * Switches text analytics: on, the sentiment and entity topologies are
	 * created and started once; off, they are stopped.
	 */
	public synchronized void setTextAnalytics(boolean textAnalytics) {
		this.textAnalytics = textAnalytics;
		// sentimentManager stands for both managers: they are made and dropped together, and a
		// repeated call with the same value does nothing.
		if (textAnalytics && sentimentManager == null) {
			sentimentManager = new SentimentManager();
			sentimentManager.start();
			entityManager = new EntityManager();
			entityManager.start();
		} else if (!textAnalytics && sentimentManager != null) {
			sentimentManager.stop();
			entityManager.stop();
			sentimentManager = null;
			entityManager = null;
		}
	}

	// search

	/**
	 * @return the categories of the documents of these collections with
	 *         their document counts
	 */
	public Document getCategories(ArrayList<Integer> collectionIds) {
		Document document = DocumentHelper.createDocument();
		Element root = document.addElement("categories");
		List<String> indexes = new ArrayList<String>();
		for (Integer id : collectionIds) {
			Collection collection = getCollection(id);
			// Unknown ids are skipped; with none known no search is made and the root stays empty.
			if (collection != null) {
				indexes.add(collection.getFileName());
			}
		}
		if (indexes.isEmpty()) {
			return document;
		}
		// Size 0 returns no hits, only the aggregation: up to 1000 categories from the keyword
		// subfield, with their document counts.
		SearchResponse response = client.prepareSearch(indexes.toArray(new String[indexes.size()])).setSize(0)
				.addAggregation(AggregationBuilders.terms(CATEGORY_FIELD).field(CATEGORY_FIELD + ".keyword")
						.size(MAX_CATEGORIES))
				.get();
		Terms terms = response.getAggregations().get(CATEGORY_FIELD);
		for (Terms.Bucket bucket : terms.getBuckets()) {
			root.addElement(CATEGORY_FIELD).addAttribute("name", bucket.getKeyAsString()).addAttribute("count",
					String.valueOf(bucket.getDocCount()));
		}
		return document;
	}

	/**
	 * @return the e-mail with this message id (or the document with this id)
	 *         of the collection, one element for each field; null when there
	 *         is none
	 */
	public Document getEmailDocument(int collectionId, String emailID, String docID) {
		Collection collection = getCollection(collectionId);
		if (collection == null) {
			return null;
		}
		// Any clause may match: the message id as a term on the field or its keyword subfield, or
		// the document id, which is the message id when docID is null. Only the first hit is used.
		SearchHit[] hits = client.prepareSearch(collection.getFileName())
				.setQuery(QueryBuilders.boolQuery()
						.should(QueryBuilders.termQuery(FieldsEnum.MESSAGEID.toString(), emailID))
						.should(QueryBuilders.termQuery(FieldsEnum.MESSAGEID.toString() + ".keyword", emailID))
						.should(QueryBuilders.idsQuery().addIds(docID == null ? emailID : docID)))
				.setSize(1).get().getHits().getHits();
		if (hits.length == 0) {
			return null;
		}
		Document document = DocumentHelper.createDocument();
		Element email = document.addElement("email").addAttribute("id", hits[0].getId());
		for (Map.Entry<String, Object> field : hits[0].getSource().entrySet()) {
			// Null values become empty text; each field name becomes an element name.
			email.addElement(field.getKey()).addText(field.getValue() == null ? "" : field.getValue().toString());
		}
		return document;
	}

	// what the program holds

	public Client getClient() {
		return client;
	}

	/**
	 * @return the Storm cluster that the topologies of the collections run
	 *         on, started on the first call
	 */
	public synchronized LocalCluster getStormCluster() {
		// Made on first use; isTopologyAlive does not make it.
		if (stormCluster == null) {
			stormCluster = new LocalCluster();
		}
		return stormCluster;
	}

	public StormConfiguration getStormConfiguration() {
		return stormConfiguration;
	}

	/**
	 * @return whether a topology of this name runs on the Storm cluster
	 */
	public synchronized boolean isTopologyAlive(String topologyName) {
		// No cluster yet means no topology runs.
		if (stormCluster == null) {
			return false;
		}
		for (TopologySummary topology : stormCluster.getClusterInfo().get_topologies()) {
			// Names must match exactly, case included.
			if (topology.get_name().equals(topologyName)) {
				return true;
			}
		}
		return false;
	}

	public BulkDataProcessor getBulkDataProcessor() {
		return bulkDataProcessor;
	}

	public PSTExtractor getPstExtractor() {
		return pstExtractor;
	}

	public URLDatabaseManager getUrlDatabaseManager() {
		return urlDatabaseManager;
	}

	public LDAPAuthentication getLdapAuthentication() {
		return ldapAuthentication;
	}

	public OKTAAuthentication getOktaAuthentication() {
		return oktaAuthentication;
	}
}
