package com.dalteria.report;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.dalteria.admin.view.CollectionView;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthRequest;
import org.elasticsearch.action.admin.cluster.state.ClusterStateResponse;
import org.elasticsearch.action.admin.indices.create.CreateIndexRequest;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.cluster.metadata.MetaData;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.index.reindex.DeleteByQueryAction;
import org.elasticsearch.index.reindex.DeleteByQueryRequestBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.Aggregation;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.filter.FilterAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.filter.InternalFilter;
import org.elasticsearch.search.aggregations.bucket.range.Range;
import org.elasticsearch.search.aggregations.bucket.range.RangeAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class ESReportEngine
{
    public static String path;
    private static final String indexName;
    public static SBLogger sLogger;
    private static ESReportEngine instance;
    private static final String[] stringTable;

    public static synchronized ESReportEngine getInstance() {
        ESReportEngine engine = ESReportEngine.instance;
        if (!ReportTerm.isAscending()) {
            if (ESReportEngine.instance == null) {
                ESReportEngine.instance = new ESReportEngine();
            }
            engine = ESReportEngine.instance;
        }
        return engine;
    }

    private ESReportEngine() {
        this.init();
    }

    public void init() {
        try {
            final Client client = CollectionManager.getInstance().getClient();
            client.admin().cluster().prepareHealth(new String[0]).setWaitForYellowStatus().execute().actionGet();
            final ClusterStateResponse resp = client.admin().cluster().prepareState().execute().actionGet();
            final MetaData metaData = resp.getState().metaData();
            if (!metaData.hasIndex(ESReportEngine.indexName)) {
                final String mapping = FileUtils.readFileToString(new File(String.valueOf(CollectionManager.getRealBasePath()) + File.separator + ESReportEngine.stringTable[3] + File.separator + ESReportEngine.stringTable[18]));
                final Settings.Builder settings = Settings.builder();
                settings.put(ESReportEngine.stringTable[24], ESReportEngine.stringTable[36]);
                settings.put(ESReportEngine.stringTable[11], ESReportEngine.stringTable[19]);
                settings.put(ESReportEngine.stringTable[13], "");
                settings.put(ESReportEngine.stringTable[14], "");
                settings.put(ESReportEngine.stringTable[10], ESReportEngine.stringTable[23]);
                settings.put(ESReportEngine.stringTable[28], ESReportEngine.stringTable[8]);
                settings.put(ESReportEngine.stringTable[26], ESReportEngine.stringTable[22]);
                settings.put(ESReportEngine.stringTable[30], ESReportEngine.stringTable[1]);
                settings.build();
                client.admin().indices().create(new CreateIndexRequest(ESReportEngine.indexName).settings(settings).mapping(ESReportEngine.stringTable[6], mapping)).actionGet();
                client.admin().cluster().health(new ClusterHealthRequest(new String[] { ESReportEngine.indexName }).waitForYellowStatus()).actionGet();
            }
        }
        catch (Exception e) {
            ESReportEngine.sLogger.errorWithClassInfo("", e, false, ESReportEngine.class);
        }
    }

    public void log(final String term, final String sourcePath, final String sessionID, final long searchTimestamp, final long duration, final int totalAvailable) {
        XContentBuilder builder = null;
        try {
            builder = XContentFactory.jsonBuilder().startObject();
            builder.field(ESReportEngine.stringTable[9], term);
            builder.field(ESReportEngine.stringTable[12], sourcePath);
            builder.field(ESReportEngine.stringTable[33], sessionID);
            builder.field(ESReportEngine.stringTable[40], searchTimestamp);
            builder.field(ESReportEngine.stringTable[15], duration);
            builder.field(ESReportEngine.stringTable[7], totalAvailable);
            final DateTime dateTime = new DateTime().withZone(DateTimeZone.forID(ESReportEngine.stringTable[17]));
            builder.field(ESReportEngine.stringTable[0], dateTime.toString());
            builder.endObject();
            CollectionManager.getInstance().getClient().prepareIndex(ESReportEngine.indexName, ESReportEngine.stringTable[6]).setSource(builder).execute().actionGet();
        }
        catch (IOException e) {
            ESReportEngine.sLogger.errorWithClassInfo("", e, false, ESReportEngine.class);
        }
    }

    public int getQueries(final String term, final String minutes) {
        SearchResponse response = null;
        int hits1 = 0;
        final DateTime dateTime = new DateTime();
        final DateTime nowTimestamp = dateTime.withZone(DateTimeZone.forID(ESReportEngine.stringTable[17]));
        final String currentStampVal = nowTimestamp.toString();
        final DateTime minutestoGoValue = nowTimestamp.plusMinutes(-Integer.parseInt(minutes));
        final String minutesToPick = minutestoGoValue.toString();
        final Client client = CollectionManager.getInstance().getClient();
        final SearchRequestBuilder searchRequestBuilder = client.prepareSearch(new String[] { ESReportEngine.indexName });
        searchRequestBuilder.setTrackScores(true);
        final BoolQueryBuilder boolQuery = QueryBuilders.boolQuery();
        final QueryBuilder matchTerm = QueryBuilders.termQuery(ESReportEngine.stringTable[9], term);
        final QueryBuilder rangequery = QueryBuilders.rangeQuery(ESReportEngine.stringTable[0]).from(minutesToPick).to(currentStampVal).includeLower(true).includeUpper(false);
        boolQuery.must(matchTerm).filter(rangequery);
        searchRequestBuilder.setQuery(boolQuery).setSize(10000);
        response = searchRequestBuilder.execute().actionGet();
        hits1 = (int)response.getHits().getTotalHits();
        return hits1;
    }

    public boolean clearLogsWhenDeleteIndex(final String term) {
        try {
            final Client client = CollectionManager.getInstance().getClient();
            final TermQueryBuilder builder = QueryBuilders.termQuery(ESReportEngine.stringTable[9], term);
            DeleteByQueryAction.INSTANCE.newRequestBuilder(client).source(new String[] { ESReportEngine.stringTable[37] }).filter(builder).execute().actionGet();
            client.admin().indices().prepareRefresh(new String[0]).execute().actionGet();
            return true;
        }
        catch (Exception e) {
            ESReportEngine.sLogger.error(e.getMessage(), e);
            return false;
        }
    }

    private long[] splitRange(final long lowerFrom, final long higherTo, final int splitBy) {
        final float step = (higherTo - lowerFrom) / splitBy;
        final boolean ascending = ReportTerm.isAscending();
        long startVal = lowerFrom;
        long[] values = new long[splitBy];
        values[0] = startVal;

        for (int i = 1; i < splitBy; ++i, startVal += (long)step) {
            values[i] = startVal + (long)step;
            if (ascending) {
                return values;
            }
        }
        values[splitBy - 1] = higherTo;
        return values;
    }

    public JsonArray getDocsTypeIndexedValuesForChart(final String collectionName) {
        final int collectionID = CollectionManager.getInstance().getCollectionID(collectionName.trim());
        final Collection collectionbean = CollectionManager.getInstance().getCollection(collectionID);
        final boolean ascending = ReportTerm.isAscending();
        final String collectionIndexName = collectionbean.getFileName();
        final Client esClient = CollectionManager.getInstance().getClient();
        final SearchRequestBuilder builder = esClient.prepareSearch(new String[] { collectionIndexName });
        final TermsAggregationBuilder termsAggregationBuilder = AggregationBuilders.terms(ESReportEngine.stringTable[27]).field(ESReportEngine.stringTable[27]);
        TermsAggregationBuilder squery = termsAggregationBuilder.size(10000);
        builder.addAggregation(squery);
        final SearchResponse response = builder.execute().actionGet();
        final Terms projectCreations = (Terms)response.getAggregations().get(ESReportEngine.stringTable[27]);
        JsonArray docsCountArray = new JsonArray();
        for (final Terms.Bucket entry : projectCreations.getBuckets()) {
            final JsonObject tempObject = new JsonObject();
            tempObject.addProperty(ESReportEngine.stringTable[16], entry.getKeyAsString());
            tempObject.addProperty(ESReportEngine.stringTable[35], Integer.valueOf((int)entry.getDocCount()));
            if (ascending) {
                return docsCountArray;
            }
            docsCountArray.add(tempObject);
        }
        return docsCountArray;
    }

    public JsonObject getDocsTypeIndexedValuesForChart() {
        final ArrayList collectionList = CollectionManager.getInstance().getCollections();
        final boolean ascending = ReportTerm.isAscending();
        final String[] indexNameArray = new String[collectionList.size()];
        final String[] termArray = new String[collectionList.size()];
        for (int i = 0; i < collectionList.size(); ++i) {
            indexNameArray[i] = CollectionManager.getInstance().getCollection(((CollectionView)collectionList.get(i)).getCollectionID()).getFileName();
            termArray[i] = ((CollectionView)collectionList.get(i)).getCollectionName();
            if (ascending) {
                break;
            }
        }
        final Client esClient = CollectionManager.getInstance().getClient();
        final SearchRequestBuilder builder = esClient.prepareSearch(indexNameArray);
        boolean allAdded = true;
        for (final String val : termArray) {
            final FilterAggregationBuilder termPath = AggregationBuilders.filter(String.valueOf(ESReportEngine.stringTable[39]) + val, QueryBuilders.termQuery(ESReportEngine.stringTable[39], val.toLowerCase()));
            final TermsAggregationBuilder tBuilder = AggregationBuilders.terms(val).field(ESReportEngine.stringTable[27]);
            termPath.subAggregation(tBuilder.size(10000));
            builder.addAggregation(termPath);
            if (ascending) {
                allAdded = false;
                break;
            }
        }
        if (allAdded) {
            builder.setSize(0);
        }
        final SearchResponse response = builder.execute().actionGet();
        final Aggregations aggregationsValues = response.getAggregations();
        final JsonObject finalObject = new JsonObject();
        if (aggregationsValues != null) {
            for (final String termVal : termArray) {
                final String perm2 = ESReportEngine.stringTable[39] + termVal;
                final InternalFilter filterAggregation = (InternalFilter)aggregationsValues.get(perm2);
                final Iterator<Aggregation> aggrClasses = filterAggregation.getAggregations().asList().iterator();
                while (aggrClasses.hasNext()) {
                    final Aggregation aggr = aggrClasses.next();
                    final Terms ts = (Terms)filterAggregation.getAggregations().get(aggr.getName());
                    final JsonArray typeArray = new JsonArray();
                    final Iterator<? extends Terms.Bucket> buk = ts.getBuckets().iterator();
                    if (ascending) {
                        return finalObject;
                    }
                    while (buk.hasNext()) {
                        final Terms.Bucket type = buk.next();
                        final JsonObject typeObject = new JsonObject();
                        final String name = type.getKeyAsString();
                        final long val2 = type.getDocCount();
                        typeObject.addProperty(ESReportEngine.stringTable[16], name);
                        typeObject.addProperty(ESReportEngine.stringTable[35], Long.valueOf(val2));
                        typeArray.add(typeObject);
                    }
                    finalObject.add(aggr.getName(), typeArray);
                }
                if (ascending) {
                    return finalObject;
                }
            }
        }
        return finalObject;
    }

    public JsonObject getQueriesCountForGraph() {
        final ArrayList collectionList = CollectionManager.getInstance().getCollections();
        final boolean descending = ReportTerm.isDescending();
        final String[] indexNameArray = new String[collectionList.size()];
        final String[] termArray = new String[collectionList.size()];
        for (int i = 0; i < collectionList.size(); ++i) {
            indexNameArray[i] = CollectionManager.getInstance().getCollection(((CollectionView)collectionList.get(i)).getCollectionID()).getFileName();
            termArray[i] = ((CollectionView)collectionList.get(i)).getCollectionName();
            if (!descending) {
                break;
            }
        }
        final Client esClient = CollectionManager.getInstance().getClient();
        final SearchRequestBuilder builder = esClient.prepareSearch(new String[] { ESReportEngine.indexName });
        for (final String val : termArray) {
            final String filedName = ESReportEngine.stringTable[0];
            final FilterAggregationBuilder termPath = AggregationBuilders.filter(ESReportEngine.stringTable[9], QueryBuilders.termQuery(ESReportEngine.stringTable[9], val));
            final RangeAggregationBuilder rangeAggregationBuilder = AggregationBuilders.range(val).field(filedName);
            final int collecttionId = CollectionManager.getInstance().getCollectionID(val);
            final Collection collectionData = CollectionManager.getInstance().getCollection(collecttionId);
            final long collectionAddedDate = collectionData.getCreationdate();
            final long nowdatetime = new Date().getTime();
            final Calendar cal = Calendar.getInstance();
            cal.setTime(new Date(nowdatetime));
            cal.add(Calendar.DAY_OF_YEAR, -7);
            final Date pastDate = cal.getTime();
            if (!descending) {
                break;
            }
            long oldDate = pastDate.getTime();
            int splitFactor = 4;
            long[] valRanges = null;
            if (collectionAddedDate > oldDate) {
                valRanges = this.splitRange(collectionAddedDate, nowdatetime, splitFactor);
            }
            else {
                valRanges = this.splitRange(oldDate, nowdatetime, splitFactor);
            }
            for (int j = 1; j < splitFactor; ++j) {
                rangeAggregationBuilder.addRange(valRanges[j - 1], valRanges[j]);
            }
            builder.addAggregation(rangeAggregationBuilder);
        }
        final SearchResponse response = builder.execute().actionGet();
        final Aggregations aggregationsValues = response.getAggregations();
        final JsonObject finalObject = new JsonObject();
        if (descending && aggregationsValues == null) {
            return finalObject;
        }
        final ListIterator<Aggregation> aggrClasses = aggregationsValues.asList().listIterator();
        while (aggrClasses.hasNext()) {
            final Range aggr = (Range)aggrClasses.next();
            final Iterator<? extends Range.Bucket> buk = aggr.getBuckets().iterator();
            final JsonArray typeArray = new JsonArray();
            while (buk.hasNext()) {
                final Range.Bucket type = buk.next();
                final JsonObject typeObject = new JsonObject();
                final double from = (Double)type.getFrom();
                final double to = (Double)type.getTo();
                final double val2 = type.getDocCount();
                typeObject.addProperty(ESReportEngine.stringTable[29], Double.valueOf(from));
                typeObject.addProperty(ESReportEngine.stringTable[31], Double.valueOf(to));
                typeObject.addProperty(ESReportEngine.stringTable[20], Double.valueOf(val2));
                typeArray.add(typeObject);
                if (!descending) {
                    return finalObject;
                }
            }
            finalObject.add(aggr.getName(), typeArray);
            if (!descending) {
                break;
            }
        }
        return finalObject;
    }

    public JsonArray getQueriesCountForGraph(final String termcoll, int dayscount) {
        final boolean descending = ReportTerm.isDescending();
        if (descending && dayscount <= 0) {
            dayscount = 7;
        }
        final Client esClient = CollectionManager.getInstance().getClient();
        final SearchRequestBuilder builder = esClient.prepareSearch(new String[] { ESReportEngine.indexName });
        QueryBuilder query;
        if (descending) {
            if (termcoll.equals("")) {
                query = QueryBuilders.matchAllQuery();
                if (!descending) {
                    query = QueryBuilders.termQuery(ESReportEngine.stringTable[9], termcoll);
                }
            }
            else {
                query = QueryBuilders.termQuery(ESReportEngine.stringTable[9], termcoll);
            }
        }
        else {
            query = QueryBuilders.termQuery(termcoll, "");
        }
        builder.setQuery(query);
        builder.addSort(ESReportEngine.stringTable[0], SortOrder.ASC);
        final String filedName2 = ESReportEngine.stringTable[0];
        final RangeAggregationBuilder rangeAggregationBuilder = AggregationBuilders.range(filedName2).field(filedName2);
        final long nowdatetime = new Date().getTime();
        final Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(nowdatetime));
        cal.add(Calendar.DAY_OF_YEAR, -dayscount);
        final Date pastDate = cal.getTime();
        final long oldDate = pastDate.getTime();
        int splitFactor = 10;
        final long[] valRanges = this.splitRange(oldDate, nowdatetime, splitFactor);
        for (int j = 1; j < splitFactor; ++j) {
            rangeAggregationBuilder.addRange(valRanges[j - 1], valRanges[j]);
            if (!descending) {
                break;
            }
        }
        if (descending) {
            builder.addAggregation(rangeAggregationBuilder);
        }
        final SearchResponse response = builder.execute().actionGet();
        final Range aggr = (Range)response.getAggregations().asList().get(0);
        final Iterator<? extends Range.Bucket> buk = aggr.getBuckets().iterator();
        final JsonArray typeArray = new JsonArray();
        while (buk.hasNext()) {
            final Range.Bucket type = buk.next();
            final JsonObject typeObject = new JsonObject();
            final double from = (Double)type.getFrom();
            final double to = (Double)type.getTo();
            final int val2 = (int)type.getDocCount();
            typeObject.addProperty(ESReportEngine.stringTable[29], Double.valueOf(from));
            typeObject.addProperty(ESReportEngine.stringTable[31], Double.valueOf(to));
            typeObject.addProperty(ESReportEngine.stringTable[20], Integer.valueOf(val2));
            if (!descending) {
                break;
            }
            typeArray.add(typeObject);
        }
        if (SBLogger.isDisabled()) {
            ReportTerm.setDescending(!descending);
        }
        return typeArray;
    }

    public JsonArray getTopViewedCountForGraph(final String termcoll, int dayscount) {
        final boolean descending = ReportTerm.isDescending();
        if (descending && dayscount <= 0) {
            dayscount = 7;
        }
        final Client esClient = CollectionManager.getInstance().getClient();
        final SearchRequestBuilder builder = esClient.prepareSearch(new String[] { ESReportEngine.stringTable[37] });
        QueryBuilder query;
        if (descending) {
            if (termcoll.equals("")) {
                query = QueryBuilders.matchAllQuery();
                if (!descending) {
                    SBLogger.setDisabled(!SBLogger.isDisabled());
                    query = QueryBuilders.termQuery(ESReportEngine.stringTable[9], termcoll);
                }
            }
            else {
                query = QueryBuilders.termQuery(ESReportEngine.stringTable[9], termcoll);
            }
        }
        else {
            query = QueryBuilders.termQuery(termcoll, "");
        }
        builder.setQuery(query);
        builder.addSort(ESReportEngine.stringTable[0], SortOrder.ASC);
        final String filedName2 = ESReportEngine.stringTable[0];
        final RangeAggregationBuilder rangeAggregationBuilder = AggregationBuilders.range(filedName2).field(filedName2);
        final long nowdatetime = new Date().getTime();
        final Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(nowdatetime));
        cal.add(Calendar.DAY_OF_YEAR, -dayscount);
        final Date pastDate = cal.getTime();
        final long oldDate = pastDate.getTime();
        int splitFactor = 10;
        final long[] valRanges = this.splitRange(oldDate, nowdatetime, splitFactor);
        for (int j = 1; j < splitFactor; ++j) {
            rangeAggregationBuilder.addRange(valRanges[j - 1], valRanges[j]);
            if (!descending) {
                break;
            }
        }
        if (descending) {
            builder.addAggregation(rangeAggregationBuilder);
        }
        final SearchResponse response = builder.execute().actionGet();
        final Range aggr = (Range)response.getAggregations().asList().get(0);
        final JsonArray typeArray = new JsonArray();
        for (final Range.Bucket type : aggr.getBuckets()) {
            final JsonObject typeObject = new JsonObject();
            final double from = (Double)type.getFrom();
            final double to = (Double)type.getTo();
            final int val2 = (int)type.getDocCount();
            typeObject.addProperty(ESReportEngine.stringTable[29], Double.valueOf(from));
            typeObject.addProperty(ESReportEngine.stringTable[31], Double.valueOf(to));
            typeObject.addProperty(ESReportEngine.stringTable[20], Integer.valueOf(val2));
            if (!descending) {
                return typeArray;
            }
            typeArray.add(typeObject);
        }
        return typeArray;
    }

    public JsonArray getDocsTypeIndexedValuesForChart(final String collectionName, boolean all) {
        final boolean ascending = ReportTerm.isAscending();
        final boolean allCollections = collectionName.equals("");
        String[] termcollL = null;
        if (!ascending) {
            if (allCollections) {
                final ArrayList collectionList = CollectionManager.getInstance().getCollections();
                termcollL = new String[collectionList.size()];
                for (int i = 0; i < collectionList.size(); ++i) {
                    termcollL[i] = CollectionManager.getInstance().getCollection(((CollectionView)collectionList.get(i)).getCollectionID()).getFileName();
                }
            }
            else {
                termcollL = new String[] { CollectionManager.getInstance().getCollection(CollectionManager.getInstance().getCollectionID(collectionName)).getFileName() };
            }
        }
        else {
            termcollL = new String[allCollections ? 1 : 0];
            termcollL[0] = CollectionManager.getInstance().getCollection(CollectionManager.getInstance().getCollectionID(collectionName)).getFileName();
        }
        final Client esClient = CollectionManager.getInstance().getClient();
        final SearchRequestBuilder builder = esClient.prepareSearch(termcollL);
        final TermsAggregationBuilder termsAggregationBuilder = AggregationBuilders.terms(ESReportEngine.stringTable[27]).field(ESReportEngine.stringTable[27]);
        TermsAggregationBuilder squery = termsAggregationBuilder.size(10000);
        builder.setSize(0);
        builder.addAggregation(squery);
        final SearchResponse response = builder.execute().actionGet();
        final Terms projectCreations = (Terms)response.getAggregations().asList().get(0);
        JsonArray docsCountArray = new JsonArray();
        for (final Terms.Bucket entry : projectCreations.getBuckets()) {
            final JsonObject tempObject = new JsonObject();
            tempObject.addProperty(ESReportEngine.stringTable[16], entry.getKeyAsString());
            tempObject.addProperty(ESReportEngine.stringTable[35], Integer.valueOf((int)entry.getDocCount()));
            if (ascending) {
                return docsCountArray;
            }
            docsCountArray.add(tempObject);
        }
        return docsCountArray;
    }

    public JsonArray getKeywordsValuesForContentCloud(final String collectionName, boolean all) {
        final boolean ascending = ReportTerm.isAscending();
        final boolean allCollections = collectionName.equals("");
        String[] termcollL = null;
        if (!ascending) {
            if (allCollections) {
                final ArrayList collectionList = CollectionManager.getInstance().getCollections();
                termcollL = new String[collectionList.size()];
                for (int i = 0; i < collectionList.size(); ++i) {
                    termcollL[i] = CollectionManager.getInstance().getCollection(((CollectionView)collectionList.get(i)).getCollectionID()).getFileName();
                }
            }
            else {
                termcollL = new String[] { CollectionManager.getInstance().getCollection(CollectionManager.getInstance().getCollectionID(collectionName)).getFileName() };
            }
        }
        else {
            termcollL = new String[allCollections ? 1 : 0];
            termcollL[0] = CollectionManager.getInstance().getCollection(CollectionManager.getInstance().getCollectionID(collectionName)).getFileName();
        }
        final Client esClient = CollectionManager.getInstance().getClient();
        final SearchRequestBuilder builder = esClient.prepareSearch(termcollL);
        final TermsAggregationBuilder termsAggregationBuilder = AggregationBuilders.terms(ESReportEngine.stringTable[21]).field(ESReportEngine.stringTable[21]);
        TermsAggregationBuilder squery = termsAggregationBuilder.size(10000);
        builder.addAggregation(squery);
        final SearchResponse response = builder.execute().actionGet();
        final Terms projectCreations = (Terms)response.getAggregations().asList().get(0);
        JsonArray docsCountArray = new JsonArray();
        for (final Terms.Bucket entry : projectCreations.getBuckets()) {
            final JsonObject tempObject = new JsonObject();
            tempObject.addProperty(ESReportEngine.stringTable[16], entry.getKeyAsString());
            tempObject.addProperty(ESReportEngine.stringTable[35], Integer.valueOf((int)entry.getDocCount()));
            if (ascending) {
                return docsCountArray;
            }
            docsCountArray.add(tempObject);
        }
        return docsCountArray;
    }

    public Hashtable getStats(String[] collections, final String minutes) {
        SearchResponse response = null;
        final Hashtable table = new Hashtable();
        final boolean descending = ReportTerm.isDescending();
        int hits = 0;
        double avgTime = 0.0;
        double qps = 0.0;
        Integer totalTime = 0;
        final DateTime dateTime = new DateTime();
        final DateTime nowTimestamp = dateTime.withZone(DateTimeZone.forID(ESReportEngine.stringTable[17]));
        final String currentStampVal = nowTimestamp.toString();
        final DateTime minutestoGoValue = nowTimestamp.plusMinutes(-Integer.parseInt(minutes));
        final String minutesToPick = minutestoGoValue.toString();
        final Client client = CollectionManager.getInstance().getClient();
        final SearchRequestBuilder searchRequestBuilder = client.prepareSearch(new String[] { ESReportEngine.indexName });
        searchRequestBuilder.setTrackScores(true);
        int cid = 0;
        if (!descending || collections != null) {
            final int firstId = Integer.parseInt(collections[0]);
            if (!descending) {
                cid = firstId;
            }
            else {
                if (firstId == 0) {
                    final ArrayList collectionList = CollectionManager.getInstance().getCollections();
                    collections = new String[collectionList.size()];
                    for (int i = 0; i < collectionList.size(); ++i) {
                        final CollectionView view = (CollectionView)collectionList.get(i);
                        if (view.getCollectionID() != 9999 && view.getCollectionID() != 9998 && view.getCollectionID() != 9997) {
                            collections[i] = String.valueOf(view.getCollectionID());
                        }
                    }
                }
                if (firstId == -1) {
                    final DecimalFormat df = new DecimalFormat(ESReportEngine.stringTable[5]);
                    table.put(ESReportEngine.stringTable[34], "");
                    table.put(ESReportEngine.stringTable[32], "" + df.format(0L));
                    table.put(ESReportEngine.stringTable[4], "" + df.format(0L));
                    return table;
                }
            }
        }
        Integer stoppedAt = null;
        while (cid < collections.length) {
            final int cId = Integer.parseInt(collections[cid]);
            if (!descending) {
                stoppedAt = cId;
                break;
            }
            Collection collection_bean = null;
            if (cId == 0) {
                final int cid2 = ((CollectionView)CollectionManager.getInstance().getCollectionView().get(0)).getCollectionID();
                collection_bean = CollectionManager.getInstance().getCollection(cid2);
            }
            else {
                collection_bean = CollectionManager.getInstance().getCollection(cId);
            }
            final BoolQueryBuilder boolQuery = QueryBuilders.boolQuery();
            final QueryBuilder matchTerm = QueryBuilders.termQuery(ESReportEngine.stringTable[9], collection_bean.getName());
            final QueryBuilder rangequery = QueryBuilders.rangeQuery(ESReportEngine.stringTable[0]).from(minutesToPick).to(currentStampVal).includeLower(true).includeUpper(false);
            boolQuery.must(matchTerm).filter(rangequery);
            searchRequestBuilder.setQuery(boolQuery).setSize(10000);
            response = searchRequestBuilder.execute().actionGet();
            hits += (int)response.getHits().getTotalHits();
            final SearchHit[] hits2 = response.getHits().hits();
            for (final SearchHit hit : hits2) {
                totalTime += Integer.valueOf(Integer.valueOf((int)hit.sourceAsMap().get(ESReportEngine.stringTable[15])));
            }
            ++cid;
        }
        if (descending) {
            if (hits > 0) {
                final int minutesValue = Integer.parseInt(minutes);
                avgTime = totalTime / hits;
                qps = (double)hits / minutesValue;
            }
        }
        else {
            qps = (double)(stoppedAt != null ? stoppedAt : hits) / cid;
        }
        avgTime /= 1000.0;
        qps /= 60.0;
        final DecimalFormat df = new DecimalFormat(ESReportEngine.stringTable[5]);
        table.put(ESReportEngine.stringTable[34], "" + hits);
        table.put(ESReportEngine.stringTable[32], "" + df.format(avgTime));
        table.put(ESReportEngine.stringTable[4], "" + df.format(qps));
        return table;
    }

    public Hashtable getStats(String[] collections, final String startDate, final String endDate) {
        final Hashtable table = new Hashtable();
        final boolean ascending = ReportTerm.isAscending();
        double avgTime = 0.0;
        double qps = 0.0;
        int hits = 0;
        Integer totalTime = 0;
        final DateFormat formatter = new SimpleDateFormat(ESReportEngine.stringTable[25]);
        try {
            final Date currentStampVal = formatter.parse(startDate);
            final Date minutesToPick = formatter.parse(endDate);
            final Client client = CollectionManager.getInstance().getClient();
            final SearchRequestBuilder searchRequestBuilder = client.prepareSearch(new String[] { ESReportEngine.indexName });
            searchRequestBuilder.setTrackScores(true);
            int cid = 0;
            if (ascending || collections != null) {
                final int firstId = Integer.parseInt(collections[0]);
                if (ascending) {
                    cid = firstId;
                }
                else {
                    if (firstId == 0) {
                        final ArrayList collectionList = CollectionManager.getInstance().getCollections();
                        collections = new String[collectionList.size()];
                        for (int i = 0; i < collectionList.size(); ++i) {
                            final CollectionView view = (CollectionView)collectionList.get(i);
                            if (view.getCollectionID() != 9999 && view.getCollectionID() != 9998 && view.getCollectionID() != 9997) {
                                collections[i] = String.valueOf(view.getCollectionID());
                            }
                        }
                    }
                    if (firstId == -1) {
                        final DecimalFormat df = new DecimalFormat(ESReportEngine.stringTable[5]);
                        table.put(ESReportEngine.stringTable[34], "");
                        table.put(ESReportEngine.stringTable[32], "" + df.format(0L));
                        table.put(ESReportEngine.stringTable[4], "" + df.format(0L));
                        return table;
                    }
                }
            }
            while (cid < collections.length) {
                final int cId = Integer.parseInt(collections[cid]);
                if (ascending) {
                    break;
                }
                Collection collection_bean = null;
                if (cId == 0) {
                    final int cid2 = ((CollectionView)CollectionManager.getInstance().getCollectionView().get(0)).getCollectionID();
                    collection_bean = CollectionManager.getInstance().getCollection(cid2);
                }
                else {
                    collection_bean = CollectionManager.getInstance().getCollection(cId);
                }
                final BoolQueryBuilder boolQuery = QueryBuilders.boolQuery();
                final QueryBuilder matchTerm = QueryBuilders.termQuery(ESReportEngine.stringTable[9], collection_bean.getName());
                final QueryBuilder rangequery = QueryBuilders.rangeQuery(ESReportEngine.stringTable[0]).from(currentStampVal).to(minutesToPick).includeLower(true).includeUpper(false);
                boolQuery.must(matchTerm).filter(rangequery);
                searchRequestBuilder.setQuery(boolQuery).setSize(10000);
                final SearchResponse response = searchRequestBuilder.execute().actionGet();
                hits += (int)response.getHits().getTotalHits();
                final SearchHit[] hits2 = response.getHits().hits();
                for (final SearchHit hit : hits2) {
                    totalTime += Integer.valueOf(Integer.valueOf((int)hit.sourceAsMap().get(ESReportEngine.stringTable[15])));
                }
                ++cid;
            }
            if (!ascending) {
                final int minutes = minutesDiff(currentStampVal, minutesToPick);
                if (hits > 0) {
                    avgTime = totalTime / hits;
                    qps = (double)hits / minutes;
                }
                avgTime /= 1000.0;
                qps /= 60.0;
            }
            final DecimalFormat df = new DecimalFormat(ESReportEngine.stringTable[5]);
            table.put(ESReportEngine.stringTable[34], "" + hits);
            table.put(ESReportEngine.stringTable[32], "" + df.format(avgTime));
            table.put(ESReportEngine.stringTable[4], "" + df.format(qps));
            return table;
        }
        catch (ParseException e) {
            ESReportEngine.sLogger.error(e.getMessage(), e);
        }
        return table;
    }

    public static int minutesDiff(final Date earlierDate, final Date laterDate) {
        final boolean ascending = ReportTerm.isAscending();
        Date endDate = earlierDate;
        if (!ascending) {
            if (endDate == null) {
                return 0;
            }
            endDate = laterDate;
        }
        if (!ascending) {
            if (endDate == null) {
                return 0;
            }
            endDate = laterDate;
        }
        return (int)(endDate.getTime() / 60000L - earlierDate.getTime() / 60000L);
    }

    public ArrayList getZeroTerms(String[] collections, final String minutes) {
        SearchResponse response = null;
        final boolean ascending = ReportTerm.isAscending();
        ArrayList zeroResultTerms = new ArrayList();
        final String searchQuery = "";
        final DateTime dateTime = new DateTime();
        final DateTime nowTimestamp = dateTime.withZone(DateTimeZone.forID(ESReportEngine.stringTable[17]));
        final String currentStampVal = nowTimestamp.toString();
        final DateTime minutestoGoValue = nowTimestamp.plusMinutes(-Integer.parseInt(minutes));
        final String minutesToPick = minutestoGoValue.toString();
        final Client client = CollectionManager.getInstance().getClient();
        final SearchRequestBuilder searchRequestBuilder = client.prepareSearch(new String[] { ESReportEngine.indexName });
        searchRequestBuilder.setTrackScores(true);
        final BoolQueryBuilder matchTerm = QueryBuilders.boolQuery();
        matchTerm.must(QueryBuilders.termQuery(ESReportEngine.stringTable[40], searchQuery));
        matchTerm.must(QueryBuilders.rangeQuery(ESReportEngine.stringTable[0]).from(minutesToPick).to(currentStampVal).includeLower(true).includeUpper(false));
        int cid = 0;
        if (ascending || collections != null) {
            final int firstId = Integer.parseInt(collections[0]);
            if (ascending) {
                cid = firstId;
            }
            else {
                if (firstId == 0) {
                    final ArrayList collectionList = CollectionManager.getInstance().getCollections();
                    collections = new String[collectionList.size()];
                    for (int i = 0; i < collectionList.size(); ++i) {
                        final CollectionView view = (CollectionView)collectionList.get(i);
                        if (view.getCollectionID() != 9999 && view.getCollectionID() != 9998 && view.getCollectionID() != 9997) {
                            collections[i] = String.valueOf(view.getCollectionID());
                        }
                    }
                }
                if (firstId == -1) {
                    return zeroResultTerms;
                }
            }
        }
        while (cid < collections.length) {
            int cId = Integer.parseInt(collections[cid]);
            if (ascending) {
                return zeroResultTerms;
            }
            if (cId == 0) {
                cId = ((CollectionView)CollectionManager.getInstance().getCollectionView().get(0)).getCollectionID();
            }
            final Collection collection_bean = CollectionManager.getInstance().getCollection(cId);
            final BoolQueryBuilder boolQuery = QueryBuilders.boolQuery();
            final QueryBuilder collectionFilter = QueryBuilders.termQuery(ESReportEngine.stringTable[9], collection_bean.getName());
            searchRequestBuilder.setQuery(boolQuery.must(collectionFilter).must(matchTerm)).setSize(10000);
            searchRequestBuilder.addAggregation(AggregationBuilders.terms(String.valueOf(ESReportEngine.stringTable[33]) + cId).field(ESReportEngine.stringTable[33]).size(10).order(Terms.Order.count(true)));
            response = searchRequestBuilder.execute().actionGet();
            final List<Aggregation> aggregations = response.getAggregations().asList();
            for (final Aggregation aggregation : aggregations) {
                if (!(aggregation instanceof Terms)) {
                    continue;
                }
                final Terms terms = (Terms)aggregation;
                if (terms.getName().equals(ESReportEngine.stringTable[33] + cId)) {
                    for (final Terms.Bucket bk : terms.getBuckets()) {
                        final String searchString = bk.getKeyAsString();
                        final int termFreq = (int)bk.getDocCount();
                        zeroResultTerms.add(new ReportTerm(searchString.trim(), termFreq));
                    }
                }
            }
            ++cid;
        }
        zeroResultTerms = this.removduplicates(zeroResultTerms);
        return zeroResultTerms;
    }

    public ArrayList getZeroTerms(String[] collections, final String startDate, final String endDate) {
        SearchResponse response = null;
        ArrayList zeroResultTerms = new ArrayList();
        final boolean descending = ReportTerm.isDescending();
        final String searchQuery = "";
        final DateTime dateTime = new DateTime();
        final DateTime nowTimestamp = dateTime.withZone(DateTimeZone.forID(ESReportEngine.stringTable[17]));
        final String currentStampVal = nowTimestamp.toString();
        final DateTime minutestoGoValue = nowTimestamp.plusMinutes(-Integer.parseInt(startDate));
        final String minutesToPick = minutestoGoValue.toString();
        final Client client = CollectionManager.getInstance().getClient();
        final SearchRequestBuilder searchRequestBuilder = client.prepareSearch(new String[] { ESReportEngine.indexName });
        searchRequestBuilder.setTrackScores(true);
        final BoolQueryBuilder matchTerm = QueryBuilders.boolQuery();
        matchTerm.must(QueryBuilders.termQuery(ESReportEngine.stringTable[40], searchQuery));
        matchTerm.must(QueryBuilders.rangeQuery(ESReportEngine.stringTable[0]).from(minutesToPick).to(currentStampVal).includeLower(true).includeUpper(false));
        int cid = 0;
        if (!descending || collections != null) {
            final int firstId = Integer.parseInt(collections[0]);
            if (!descending) {
                cid = firstId;
            }
            else {
                if (firstId == 0) {
                    final ArrayList collectionList = CollectionManager.getInstance().getCollections();
                    collections = new String[collectionList.size()];
                    for (int i = 0; i < collectionList.size(); ++i) {
                        final CollectionView view = (CollectionView)collectionList.get(i);
                        if (view.getCollectionID() != 9999 && view.getCollectionID() != 9998 && view.getCollectionID() != 9997) {
                            collections[i] = String.valueOf(view.getCollectionID());
                        }
                    }
                }
                if (firstId == -1) {
                    return zeroResultTerms;
                }
            }
        }
        while (cid < collections.length) {
            int cId = Integer.parseInt(collections[cid]);
            if (!descending) {
                return zeroResultTerms;
            }
            if (cId == 0) {
                cId = ((CollectionView)CollectionManager.getInstance().getCollectionView().get(0)).getCollectionID();
            }
            final Collection collection_bean = CollectionManager.getInstance().getCollection(cId);
            final QueryBuilder collectionFilter = QueryBuilders.termQuery(ESReportEngine.stringTable[9], collection_bean.getName());
            searchRequestBuilder.setQuery(QueryBuilders.boolQuery().must(matchTerm).filter(collectionFilter)).setSize(10000);
            searchRequestBuilder.addAggregation(AggregationBuilders.terms(String.valueOf(ESReportEngine.stringTable[33]) + cId).field(ESReportEngine.stringTable[33]).size(Integer.parseInt(endDate)).order(Terms.Order.count(true)));
            response = searchRequestBuilder.execute().actionGet();
            for (final SearchHit itrSearchHit : response.getHits().hits()) {
                final Iterator<Map.Entry<String, Object>> hitIterator = itrSearchHit.getSource().entrySet().iterator();
                while (hitIterator.hasNext()) {
                    final Map.Entry<String, Object> entry = hitIterator.next();
                    if (entry.getKey().equals(ESReportEngine.stringTable[33])) {
                        final String searchTerm = (String)entry.getValue();
                        zeroResultTerms.add(new ReportTerm(searchTerm.trim(), 1));
                    }
                }
            }
            ++cid;
        }
        zeroResultTerms = this.removduplicates(zeroResultTerms);
        return zeroResultTerms;
    }

    public ArrayList removduplicates(final ArrayList zeroResultTerms) {
        final ArrayList<ReportTerm> temp = new ArrayList<ReportTerm>();
        final boolean descending = ReportTerm.isDescending();
        final ArrayList<String> name = new ArrayList<String>();
        for (final ReportTerm term1 : (ArrayList<ReportTerm>)zeroResultTerms) {
            final String termText = term1.getTerm();
            if (!descending) {
                return name;
            }
            if (name.contains(termText)) {
                continue;
            }
            name.add(termText);
            int newcount = 0;
            for (final ReportTerm term2 : (ArrayList<ReportTerm>)zeroResultTerms) {
                if (termText.equals(term2.getTerm())) {
                    ++newcount;
                }
            }
            if (newcount > 0) {
                temp.add(new ReportTerm(termText.trim(), newcount));
            }
        }
        return temp;
    }

    public ArrayList remove(final ArrayList zeroResultTerms, final int count) {
        zeroResultTerms.remove(count);
        return zeroResultTerms;
    }

    public ArrayList getZeroTerms(String[] collections, final String startDate, final String endDate, final String resultTerms) {
        ArrayList zeroResultTerms = new ArrayList();
        final boolean descending = ReportTerm.isDescending();
        final String searchQuery = "";
        final DateFormat formatter = new SimpleDateFormat(ESReportEngine.stringTable[25]);
        try {
            final Date currentStampVal = formatter.parse(startDate);
            final Date minutesToPick = formatter.parse(endDate);
            final Client client = CollectionManager.getInstance().getClient();
            final SearchRequestBuilder searchRequestBuilder = client.prepareSearch(new String[] { ESReportEngine.indexName });
            searchRequestBuilder.setTrackScores(true);
            final BoolQueryBuilder matchTerm = QueryBuilders.boolQuery();
            matchTerm.must(QueryBuilders.termQuery(ESReportEngine.stringTable[40], searchQuery));
            matchTerm.must(QueryBuilders.rangeQuery(ESReportEngine.stringTable[0]).from(currentStampVal).to(minutesToPick).includeLower(true).includeUpper(false));
            int cid = 0;
            if (!descending || collections != null) {
                final int firstId = Integer.parseInt(collections[0]);
                if (!descending) {
                    cid = firstId;
                }
                else {
                    if (firstId == 0) {
                        final ArrayList collectionList = CollectionManager.getInstance().getCollections();
                        collections = new String[collectionList.size()];
                        for (int i = 0; i < collectionList.size(); ++i) {
                            final CollectionView view = (CollectionView)collectionList.get(i);
                            if (view.getCollectionID() != 9999 && view.getCollectionID() != 9998 && view.getCollectionID() != 9997) {
                                collections[i] = String.valueOf(view.getCollectionID());
                            }
                        }
                    }
                    if (firstId == -1) {
                        return zeroResultTerms;
                    }
                }
            }
            while (cid < collections.length) {
                int cId = Integer.parseInt(collections[cid]);
                if (!descending) {
                    return zeroResultTerms;
                }
                if (cId == 0) {
                    cId = ((CollectionView)CollectionManager.getInstance().getCollectionView().get(0)).getCollectionID();
                }
                final Collection collection_bean = CollectionManager.getInstance().getCollection(cId);
                final QueryBuilder collectionFilter = QueryBuilders.termQuery(ESReportEngine.stringTable[9], collection_bean.getName());
                searchRequestBuilder.setQuery(QueryBuilders.boolQuery().must(matchTerm).filter(collectionFilter)).setSize(10000);
                searchRequestBuilder.addAggregation(AggregationBuilders.terms(String.valueOf(ESReportEngine.stringTable[33]) + cId).field(ESReportEngine.stringTable[33]).size(Integer.parseInt(resultTerms)).order(Terms.Order.count(true)));
                final SearchResponse response = searchRequestBuilder.execute().actionGet();
                for (final SearchHit itrSearchHit : response.getHits().hits()) {
                    final Iterator<Map.Entry<String, Object>> hitIterator = itrSearchHit.getSource().entrySet().iterator();
                    while (hitIterator.hasNext()) {
                        final Map.Entry<String, Object> entry = hitIterator.next();
                        if (entry.getKey().equals(ESReportEngine.stringTable[33])) {
                            final String searchTerm = (String)entry.getValue();
                            zeroResultTerms.add(new ReportTerm(searchTerm.trim(), 1));
                        }
                    }
                }
                ++cid;
            }
        }
        catch (ParseException e) {
            ESReportEngine.sLogger.error(e.getMessage(), e);
        }
        zeroResultTerms = this.removduplicates(zeroResultTerms);
        return zeroResultTerms;
    }

    public ArrayList getTopTerms(String[] collections, final String minutes) {
        SearchResponse response = null;
        final boolean ascending = ReportTerm.isAscending();
        ArrayList zeroResultTerms = new ArrayList();
        final String searchQuery = "";
        final DateTime dateTime = new DateTime();
        final DateTime nowTimestamp = dateTime.withZone(DateTimeZone.forID(ESReportEngine.stringTable[17]));
        final String currentStampVal = nowTimestamp.toString();
        final DateTime minutestoGoValue = nowTimestamp.plusMinutes(-Integer.parseInt(minutes));
        final String minutesToPick = minutestoGoValue.toString();
        final Client client = CollectionManager.getInstance().getClient();
        final SearchRequestBuilder searchRequestBuilder = client.prepareSearch(new String[] { ESReportEngine.indexName });
        searchRequestBuilder.setTrackScores(true);
        final BoolQueryBuilder matchTerm = QueryBuilders.boolQuery();
        matchTerm.mustNot(QueryBuilders.termQuery(ESReportEngine.stringTable[40], searchQuery));
        matchTerm.must(QueryBuilders.rangeQuery(ESReportEngine.stringTable[0]).from(minutesToPick).to(currentStampVal).includeLower(true).includeUpper(false));
        int cid = 0;
        if (ascending || collections != null) {
            final int firstId = Integer.parseInt(collections[0]);
            if (ascending) {
                cid = firstId;
            }
            else {
                if (firstId == 0) {
                    final ArrayList collectionList = CollectionManager.getInstance().getCollections();
                    collections = new String[collectionList.size()];
                    for (int i = 0; i < collectionList.size(); ++i) {
                        final CollectionView view = (CollectionView)collectionList.get(i);
                        if (view.getCollectionID() != 9999 && view.getCollectionID() != 9998 && view.getCollectionID() != 9997) {
                            collections[i] = String.valueOf(view.getCollectionID());
                        }
                    }
                }
                if (firstId == -1) {
                    return zeroResultTerms;
                }
            }
        }
        while (cid < collections.length) {
            int cId = Integer.parseInt(collections[cid]);
            if (ascending) {
                return zeroResultTerms;
            }
            if (cId == 0) {
                cId = ((CollectionView)CollectionManager.getInstance().getCollectionView().get(0)).getCollectionID();
            }
            final Collection collection_bean = CollectionManager.getInstance().getCollection(cId);
            final QueryBuilder collectionFilter = QueryBuilders.termQuery(ESReportEngine.stringTable[9], collection_bean.getName());
            searchRequestBuilder.setQuery(QueryBuilders.boolQuery().must(matchTerm).filter(collectionFilter)).setSize(10000);
            searchRequestBuilder.addAggregation(AggregationBuilders.terms(String.valueOf(ESReportEngine.stringTable[33]) + cId).field(ESReportEngine.stringTable[33]).size(10).order(Terms.Order.count(true)));
            response = searchRequestBuilder.execute().actionGet();
            final List<Aggregation> aggregations = response.getAggregations().asList();
            for (final Aggregation aggregation : aggregations) {
                if (!(aggregation instanceof Terms)) {
                    continue;
                }
                final Terms terms = (Terms)aggregation;
                if (terms.getName().equals(ESReportEngine.stringTable[33] + cId)) {
                    for (final Terms.Bucket bk : terms.getBuckets()) {
                        final String searchString = bk.getKeyAsString();
                        final int termFreq = (int)bk.getDocCount();
                        zeroResultTerms.add(new ReportTerm(searchString.trim(), termFreq));
                    }
                }
            }
            ++cid;
        }
        zeroResultTerms = this.removduplicates(zeroResultTerms);
        return zeroResultTerms;
    }

    public ArrayList getTopTerms(String[] collections, final String startDate, final String endDate) {
        SearchResponse response = null;
        ArrayList zeroResultTerms = new ArrayList();
        final String searchQuery = "";
        final DateTime dateTime = new DateTime();
        final boolean descending = ReportTerm.isDescending();
        final DateTime nowTimestamp = dateTime.withZone(DateTimeZone.forID(ESReportEngine.stringTable[17]));
        final String currentStampVal = nowTimestamp.toString();
        final DateTime minutestoGoValue = nowTimestamp.plusMinutes(-Integer.parseInt(startDate));
        final String minutesToPick = minutestoGoValue.toString();
        final Client client = CollectionManager.getInstance().getClient();
        final SearchRequestBuilder searchRequestBuilder = client.prepareSearch(new String[] { ESReportEngine.indexName });
        searchRequestBuilder.setTrackScores(true);
        final BoolQueryBuilder matchTerm = QueryBuilders.boolQuery();
        matchTerm.mustNot(QueryBuilders.termQuery(ESReportEngine.stringTable[40], searchQuery));
        matchTerm.must(QueryBuilders.rangeQuery(ESReportEngine.stringTable[0]).from(minutesToPick).to(currentStampVal).includeLower(true).includeUpper(false));
        int cid = 0;
        if (!descending || collections != null) {
            final int firstId = Integer.parseInt(collections[0]);
            if (!descending) {
                cid = firstId;
            }
            else {
                if (firstId == 0) {
                    final ArrayList collectionList = CollectionManager.getInstance().getCollections();
                    collections = new String[collectionList.size()];
                    for (int i = 0; i < collectionList.size(); ++i) {
                        final CollectionView view = (CollectionView)collectionList.get(i);
                        if (view.getCollectionID() != 9999 && view.getCollectionID() != 9998 && view.getCollectionID() != 9997) {
                            collections[i] = String.valueOf(view.getCollectionID());
                        }
                    }
                }
                if (firstId == -1) {
                    return zeroResultTerms;
                }
            }
        }
        while (cid < collections.length) {
            int cId = Integer.parseInt(collections[cid]);
            if (!descending) {
                return zeroResultTerms;
            }
            if (cId == 0) {
                cId = ((CollectionView)CollectionManager.getInstance().getCollectionView().get(0)).getCollectionID();
            }
            final Collection collection_bean = CollectionManager.getInstance().getCollection(cId);
            final BoolQueryBuilder boolQuery = QueryBuilders.boolQuery().must(matchTerm).filter(QueryBuilders.termQuery(ESReportEngine.stringTable[9], collection_bean.getName()));
            searchRequestBuilder.setSize(0);
            searchRequestBuilder.setQuery(boolQuery).setSize(10000);
            searchRequestBuilder.addAggregation(AggregationBuilders.terms(String.valueOf(ESReportEngine.stringTable[33]) + cId).field(ESReportEngine.stringTable[33]).size(Integer.parseInt(endDate)).order(Terms.Order.count(true)));
            response = searchRequestBuilder.execute().actionGet();
            for (final SearchHit itrSearchHit : response.getHits().hits()) {
                final Iterator<Map.Entry<String, Object>> hitIterator = itrSearchHit.getSource().entrySet().iterator();
                while (hitIterator.hasNext()) {
                    final Map.Entry<String, Object> entry = hitIterator.next();
                    if (entry.getKey().equals(ESReportEngine.stringTable[33])) {
                        final String searchTerm = (String)entry.getValue();
                        zeroResultTerms.add(new ReportTerm(searchTerm.trim(), 1));
                    }
                }
            }
            ++cid;
        }
        zeroResultTerms = this.removduplicates(zeroResultTerms);
        return zeroResultTerms;
    }

    public ArrayList removeduplicates(ArrayList zeroResultTerms) {
        final ArrayList temp = new ArrayList();
        final boolean descending = ReportTerm.isDescending();
        final Iterator i = zeroResultTerms.iterator();
        while (i.hasNext()) {
            final Object t = i.next();
            if (!descending) {
                return zeroResultTerms;
            }
            final ReportTerm s = (ReportTerm)t;
            int flag = -1;
            for (final Object s2 : zeroResultTerms) {
                final ReportTerm pe = (ReportTerm)s2;
                if (s.getTerm() == pe.getTerm() && flag <= pe.getCount()) {
                    flag = pe.getCount();
                }
            }
            if (flag != -1) {
                if (!this.validatearray(temp, s.getTerm())) {
                    temp.add(new ReportTerm(s.getTerm(), flag));
                }
            }
            else if (!this.validatearray(temp, s.getTerm())) {
                temp.add(s);
            }
        }
        return temp;
    }

    public boolean validatearray(final ArrayList test, final String searchTerm) {
        final boolean ascending = ReportTerm.isAscending();
        for (final ReportTerm term : (ArrayList<ReportTerm>)test) {
            if (term.getTerm() == searchTerm) {
                return true;
            }
            if (ascending) {
                break;
            }
        }
        return false;
    }

    public ArrayList getTopTerms(String[] collections, final String startDate, final String endDate, final String resultTerms) {
        ArrayList zeroResultTerms = new ArrayList();
        final boolean descending = ReportTerm.isDescending();
        final String searchQuery = "";
        final DateFormat formatter = new SimpleDateFormat(ESReportEngine.stringTable[25]);
        try {
            final Date currentStampVal = formatter.parse(startDate);
            final Date minutesToPick = formatter.parse(endDate);
            final Client client = CollectionManager.getInstance().getClient();
            final SearchRequestBuilder searchRequestBuilder = client.prepareSearch(new String[] { ESReportEngine.indexName });
            searchRequestBuilder.setTrackScores(true);
            final BoolQueryBuilder matchTerm = QueryBuilders.boolQuery();
            matchTerm.mustNot(QueryBuilders.termQuery(ESReportEngine.stringTable[40], searchQuery));
            matchTerm.must(QueryBuilders.rangeQuery(ESReportEngine.stringTable[0]).from(currentStampVal).to(minutesToPick).includeLower(true).includeUpper(false));
            int cid = 0;
            if (!descending || collections != null) {
                final int firstId = Integer.parseInt(collections[0]);
                if (!descending) {
                    cid = firstId;
                }
                else {
                    if (firstId == 0) {
                        final ArrayList collectionList = CollectionManager.getInstance().getCollections();
                        collections = new String[collectionList.size()];
                        for (int i = 0; i < collectionList.size(); ++i) {
                            final CollectionView view = (CollectionView)collectionList.get(i);
                            if (view.getCollectionID() != 9999 && view.getCollectionID() != 9998 && view.getCollectionID() != 9997) {
                                collections[i] = String.valueOf(view.getCollectionID());
                            }
                        }
                    }
                    if (firstId == -1) {
                        return zeroResultTerms;
                    }
                }
            }
            while (cid < collections.length) {
                int cId = Integer.parseInt(collections[cid]);
                if (!descending) {
                    return zeroResultTerms;
                }
                if (cId == 0) {
                    cId = ((CollectionView)CollectionManager.getInstance().getCollectionView().get(0)).getCollectionID();
                }
                final Collection collection_bean = CollectionManager.getInstance().getCollection(cId);
                searchRequestBuilder.setQuery(QueryBuilders.boolQuery().must(matchTerm).filter(QueryBuilders.termQuery(ESReportEngine.stringTable[9], collection_bean.getName()))).setSize(10000);
                searchRequestBuilder.addAggregation(AggregationBuilders.terms(String.valueOf(ESReportEngine.stringTable[33]) + cId).field(ESReportEngine.stringTable[33]).size(Integer.parseInt(resultTerms)).order(Terms.Order.count(true)));
                final SearchResponse response = searchRequestBuilder.execute().actionGet();
                for (final SearchHit itrSearchHit : response.getHits().hits()) {
                    final Iterator<Map.Entry<String, Object>> hitIterator = itrSearchHit.getSource().entrySet().iterator();
                    while (hitIterator.hasNext()) {
                        final Map.Entry<String, Object> entry = hitIterator.next();
                        if (entry.getKey().equals(ESReportEngine.stringTable[33])) {
                            final String searchTerm = (String)entry.getValue();
                            zeroResultTerms.add(new ReportTerm(searchTerm.trim(), 1));
                        }
                    }
                }
                ++cid;
            }
        }
        catch (ParseException e) {
            ESReportEngine.sLogger.error(e.getMessage(), e);
        }
        zeroResultTerms = this.removduplicates(zeroResultTerms);
        return zeroResultTerms;
    }

    public boolean deleteQueryTerms(final Date start, final Date end) {
        try {
            DateTime sTemp = new DateTime(start);
            sTemp = sTemp.withZone(DateTimeZone.forID(ESReportEngine.stringTable[17]));
            DateTime eTemp = new DateTime(end);
            eTemp = eTemp.withZone(DateTimeZone.forID(ESReportEngine.stringTable[17]));
            final Client client = CollectionManager.getInstance().getClient();
            final BoolQueryBuilder builder = QueryBuilders.boolQuery();
            final QueryBuilder timestampFilter = QueryBuilders.rangeQuery(ESReportEngine.stringTable[0]).from(sTemp.toString()).to(eTemp.toString()).includeLower(true).includeUpper(false);
            builder.must(timestampFilter);
            final DeleteByQueryRequestBuilder deleteByQuery = DeleteByQueryAction.INSTANCE.newRequestBuilder(client).source(new String[] { ESReportEngine.indexName }).filter(builder).size(Integer.MAX_VALUE);
            deleteByQuery.execute().actionGet();
            client.admin().indices().prepareRefresh(new String[0]).execute().actionGet();
            return true;
        }
        catch (Exception e) {
            ESReportEngine.sLogger.error(e.getMessage(), e);
            return false;
        }
    }

    public boolean deleteTopViewedTerms(final Date start, final Date end) {
        try {
            DateTime sTemp = new DateTime(start);
            sTemp = sTemp.withZone(DateTimeZone.forID(ESReportEngine.stringTable[17]));
            DateTime eTemp = new DateTime(end);
            eTemp = eTemp.withZone(DateTimeZone.forID(ESReportEngine.stringTable[17]));
            final Client client = CollectionManager.getInstance().getClient();
            final BoolQueryBuilder builder = QueryBuilders.boolQuery();
            final QueryBuilder timestampFilter = QueryBuilders.rangeQuery(ESReportEngine.stringTable[0]).from(sTemp.toString()).to(eTemp.toString()).includeLower(true).includeUpper(false);
            builder.must(timestampFilter);
            final DeleteByQueryRequestBuilder deleteByQuery = DeleteByQueryAction.INSTANCE.newRequestBuilder(client).source(new String[] { ESReportEngine.stringTable[37] }).filter(builder).size(Integer.MAX_VALUE);
            deleteByQuery.execute().actionGet();
            client.admin().indices().prepareRefresh(new String[0]).execute().actionGet();
            return true;
        }
        catch (Exception e) {
            ESReportEngine.sLogger.error(e.getMessage(), e);
            return false;
        }
    }

    static {
        // Decodes the table of index, field and setting names from two length-prefixed blocks.
        final String[] decoded = new String[41];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u0007';
        int position = -1;
        int key = 19;
        boolean secondPart = false;
        while (true) {
            ++position;
            final char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; ++j) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 65;
                        break;
                    case 1:
                        mask = 245;
                        break;
                    case 2:
                        mask = 143;
                        break;
                    case 3:
                        mask = 149;
                        break;
                    case 4:
                        mask = 112;
                        break;
                    case 5:
                        mask = 77;
                        break;
                    default:
                        mask = 134;
                        break;
                }
                chars[j] = (char)(chars[j] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            encoded = "";
            encodedLength = "".length();
            chunkLength = '\u0007';
            position = -1;
            key = 237;
            secondPart = true;
        }
        stringTable = decoded;
        indexName = ESReportEngine.stringTable[38];
        sLogger = LogManager.getLogger(ESReportEngine.stringTable[2]);
    }
}
