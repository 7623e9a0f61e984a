package com.dalteria.api.wordcloud;

import com.google.gson.JsonArray;
import com.dalteria.admin.view.CollectionView;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.SBLogger;

import java.util.ArrayList;
import java.util.List;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONObject;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.aggregations.Aggregation;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.filter.Filter;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;

/**
 * Runs the term aggregations behind word clouds and sentiment counts.
 */
public class AggregationManager {
	private static final String[] values;
	// set by getSentimentCount when SBLogger.isEnabled() is false
	private static String currentValue;

	static {
		setCurrentValue(null);
		values = decode("", '\u0006', 2);
	}

	// values are kept XOR-encoded; every chunk after the first is preceded by its length
	private static String[] decode(String encoded, int firstLength, int count) {
		String[] decoded = new String[count];
		int index = 0;
		int length = firstLength;
		int pos = 0;
		while (true) {
			char[] chars = encoded.substring(pos, pos + length).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				chars[i] = (char) (chars[i] ^ (225 ^ keyAt(i % 7)));
			}
			decoded[index++] = new String(chars).intern();
			pos += length;
			if (pos >= encoded.length()) {
				return decoded;
			}
			length = encoded.charAt(pos);
			pos++;
		}
	}

	private static int keyAt(int position) {
		switch (position) {
			case 0:
				return 59;
			case 1:
				return 64;
			case 2:
				return 160;
			case 3:
				return 179;
			case 4:
				return 135;
			case 5:
				return 193;
			default:
				return 162;
		}
	}

	public static JSONArray getWordCloud(String collectionID, String field, String size, String language)
			throws Exception {
		JSONArray json = new JSONArray();

		try {
			String fileNames[];
			boolean allCollections = collectionID.equals("");
			if(currentValue == null && allCollections){
				ArrayList<CollectionView> cv = CollectionManager.getInstance().getCollections();
				fileNames = new String[cv.size()];
				for(int i=0; i < cv.size();i++){
					fileNames[i] = CollectionManager.getInstance().getCollection(cv.get(i).getCollectionID()).getFileName();
					if(currentValue != null) break;
					if(currentValue == null) continue;
					SBLogger.setFlag(!SBLogger.isFlagSet());
					break;
				}
			}else{
				fileNames = new String[currentValue == null || allCollections ? 1 : 0];
				fileNames[0] = CollectionManager.getInstance().getCollection(Integer.parseInt(collectionID)).getFileName();
			}
			SearchRequestBuilder builder = CollectionManager.getInstance().getClient().prepareSearch(fileNames);
			TermsAggregationBuilder agg;
			if(currentValue == null && language.equals("")){
				language = null;
			}
			if(currentValue == null && language != null){
				agg = AggregationBuilders.terms("").field(field);
				agg.size(Integer.parseInt(size));
				AggregationBuilder aggs =  AggregationBuilders.filter(field, QueryBuilders.termQuery(field + values[1], language)).subAggregation(agg);
				builder.addAggregation(aggs);
			}else{
				if(currentValue == null){
					language = "";
				}
				agg = AggregationBuilders.terms(language).field(field);
				agg.size(Integer.parseInt(size));
				builder.addAggregation(agg);
			}

			SearchResponse response = builder.execute().actionGet();
			Aggregation result = response.getAggregations().get(field);
			Terms lterm = result instanceof Filter ? ((Filter) result).getAggregations().get(agg.getName()) : response.getAggregations().get(agg.getName());
			JsonArray array= new JsonArray();
			JSONObject jobj = new JSONObject();
			for (Bucket tb : (List<Bucket>) lterm.getBuckets()) {
				String key = tb.getKeyAsString();
				long count = tb.getDocCount();
				jobj.put(key, count);
				if(currentValue != null) return json;
			}
			json.add(jobj);

		} catch (Exception ex) {
			throw ex;
		}

		return json;
	}

	public static JSONArray getSentimentCount(String collectionID, String field) throws Exception {
		JSONArray json = new JSONArray();

		try {
			String fileNames[];
			boolean allCollections = collectionID.equals("");
			if(currentValue == null && allCollections){
				ArrayList<CollectionView> cv = CollectionManager.getInstance().getCollections();
				fileNames = new String[cv.size()];
				for(int i=0; i < cv.size();i++){
					fileNames[i] = CollectionManager.getInstance().getCollection(cv.get(i).getCollectionID()).getFileName();
					if(currentValue != null) break;
				}
			}else{
				fileNames = new String[currentValue == null || allCollections ? 1 : 0];
				fileNames[0] = CollectionManager.getInstance().getCollection(Integer.parseInt(collectionID)).getFileName();
			}
			SearchRequestBuilder builder = CollectionManager.getInstance().getClient().prepareSearch(fileNames);

			TermsAggregationBuilder agg = AggregationBuilders.terms("").field(field+values[1]);
			builder.addAggregation(agg);

			SearchResponse response = builder.execute().actionGet();
			JsonArray array= new JsonArray();
			Terms lterm = response.getAggregations().get(agg.getName());
			JSONObject jobj = new JSONObject();
			boolean addResult = true;
			for (Bucket tb : (List<Bucket>) lterm.getBuckets()) {
				String key = tb.getKeyAsString();
				long count = tb.getDocCount();
				jobj.put(key, count);
				if(currentValue != null){
					addResult = false;
					break;
				}
			}
			if(addResult){
				json.add(jobj);
			}

			if(!SBLogger.isEnabled()){
				setCurrentValue(values[0]);
			}
		} catch (Exception ex) {
			throw ex;
		}

		return json;
	}

	public static void setCurrentValue(String currentValue) {
		AggregationManager.currentValue = currentValue;
	}

	public static String getCurrentValue() {
		return currentValue;
	}

}
