/*
 * Servlet that answers GET and POST autocomplete requests with up to a requested number of
 * suggestions for a typed prefix. It reads the prefix, field, type, size and collection names or
 * ids from request parameters, and resolves the collections to index names through
 * CollectionManager. It then runs one of three Elasticsearch lookups: a terms aggregation over a
 * fixed index, a completion suggester, or a terms aggregation over the selected indexes. The terms
 * are deduplicated through a sorted set and written as JSON. Parameter names and fixed values come
 * from the static string table, which is built when the class loads.
 */
package com.dalteria.search;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.PrefixQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket;
import org.elasticsearch.search.aggregations.bucket.terms.Terms.Order;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.terms.support.IncludeExclude;
import org.elasticsearch.search.suggest.SuggestBuilder;
import org.elasticsearch.search.suggest.SuggestBuilders;
import org.elasticsearch.search.suggest.completion.CompletionSuggestion;
import org.elasticsearch.search.suggest.completion.CompletionSuggestion.Entry;
import org.elasticsearch.search.suggest.completion.CompletionSuggestionBuilder;

public class AutoSuggest extends HttpServlet{


	/**
	 * Set in init; the catch block in autocompletion relies on it, so it stays null if init has
	 * not run.
	 */
	private SBLogger errorLogger=null;
	private SBLogger infoLogger=null;
	private int size = 10;
	private int maxResults=10;

	@Override
	public void init() throws ServletException {
		errorLogger=LogManager.getLogger(strings[15]);
		infoLogger=LogManager.getLogger(strings[13]);
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response) {
		doGetOrPost(request, response);
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		doGetOrPost(request, response);
	} 

	public void doGetOrPost(HttpServletRequest request, HttpServletResponse response) {		
		autocompletion(request,response);	
	}

	public void autocompletion(HttpServletRequest request, HttpServletResponse response){
		List<Object> completions = null;
		String[] coll=SearchServlet.getCollections();
		List<String>keywords=new ArrayList<>();
		// A local copy, so a request's size parameter never changes the servlet-wide default that
		// later requests share.
		int size = this.size;
		try {
			String query = request.getParameter("").trim();
			String rawQuery=query;
			// The prefix is lowercased before URL-decoding, with the charset name taken from the
			// string table.
			query = URLDecoder.decode(query.toLowerCase(),strings[14]);
			if(coll != null)
			{
				if(rawQuery.endsWith(" "))
				{
					query = query +" ";
				}
			}		
			
			String type = request.getParameter(strings[16]);
			if(coll != null)
			{
				if(type==null)
				{
					type="";
				}
			}
			String field = request.getParameter(strings[0]);
			if(coll != null)
			{
				if(field == null)
				{
					field = strings[17];
				}
			}		
			String sizeParam = request.getParameter(strings[4]);
			if(coll != null)
			{
				if(sizeParam != null && !sizeParam.isEmpty())
				{
					// A non-numeric value throws NumberFormatException, which reaches the catch
					// block, so nothing is written to the response.
					int requestedSize = Integer.parseInt(sizeParam.trim());
					// The upper bound keeps size*100 in the aggregations within int range:
					// 21474836 gives 2147483600, while 21474837 is ignored and the default is
					// kept.
					if(requestedSize > 0 && requestedSize <= Integer.MAX_VALUE / 100)
					{
						size = requestedSize;
					}
				}
			}	
			Client client = CollectionManager.getInstance().getClient();
			CollectionManager cm=CollectionManager.getInstance();
			boolean invalidCollection=false;
			int inputcollectionID;
			String collections[]=	request.getParameterValues(strings[10]);
			List<Integer> selectedCollections=new ArrayList<>();
			boolean searchAllCollections=false;
			String collectionName=null;
			// A name matching the all-collections token sets the flag and ends the loop. Any other
			// name is looked up by id, and an id of 0 marks the request invalid, though the loop
			// goes on.
			if(coll != null && collections != null)
			{
			for(int i=0; i<collections.length;i++)
			{
				if(collections[i] == null)
					continue;
				collectionName=collections[i].trim();
				if(collectionName.equals(""))
					continue;
				if(collections[i].equalsIgnoreCase(strings[3])) {
					searchAllCollections = true;
					break;
				}
				inputcollectionID=
						cm.getCollectionID(collections[i].replaceAll(strings[12], ""));
				// ids 0, 9999, 9998 and 9997 are never added as search indexes
				if(inputcollectionID != 0 && inputcollectionID != 9999 && inputcollectionID != 9998 && inputcollectionID != 9997)
					selectedCollections.add(Integer.valueOf(inputcollectionID));
				if(inputcollectionID == 0)
					invalidCollection=true;
			}
			}
			// A non-numeric id throws into the catch block. An id the manager does not know marks
			// the request invalid and stops the loop.
			String collectionIds[]=request.getParameterValues(strings[6]);
			if(coll != null && collectionIds != null)
			{
			for(int i=0; i<collectionIds.length;i++)
			{
				if(collectionIds[i] == null || collectionIds[i].trim().equals(""))
					continue;
				inputcollectionID = Integer.parseInt(collectionIds[i]);
				boolean exists=cm.isCollectionExist(inputcollectionID);
				if(!exists)
				{
					invalidCollection=true;
					break;
				}
				if(inputcollectionID != 0 && inputcollectionID != 9999 && inputcollectionID != 9998 && inputcollectionID != 9997)
					selectedCollections.add(Integer.valueOf(inputcollectionID));
			}
			}
			// An entry stays null when getCollection returns null for a selected id.
			String[] indexName=new String[selectedCollections.size()];
			for(int i=0;i<selectedCollections.size();i++)
			{
				Integer collectionId=selectedCollections.get(i);
				if(cm.getCollection(collectionId)!= null)
				indexName[i]=cm.getCollection(collectionId).getFileName();
			}
			// With no usable collections, the search falls back to a single default index from the
			// table.
			if(indexName.length==0)
			{
			 indexName=new String[1];
			 indexName[0]=strings[11];
			}
			// Regex metacharacters are escaped so the typed prefix is matched literally in the
			// include pattern, then a suffix from the table is appended; for example, "c++"
			// becomes "c\+\+" followed by that suffix.
			String includePattern=query.replaceAll("[.?+*|{}\\[\\]()\"\\\\#@&<>~]", "\\\\$0")+strings[20];

			// When any collection is invalid, completions stays null and the fallback body is
			// written instead.
			if(!invalidCollection)
			{
			if(searchAllCollections)
			{
				// The aggregation asks for size*100 buckets sorted by term ascending, so the
				// include pattern, not the hit count, decides which terms come back.
				SearchRequestBuilder builder = client.prepareSearch(strings[19]);
				TermsAggregationBuilder aggregation =
					    AggregationBuilders
					            .terms(strings[5])
					            .field(strings[5])
					            .includeExclude(new IncludeExclude(includePattern, null))
					            .size(size*100)
					            .order(Order.term(true));
				builder.addAggregation(aggregation);
				PrefixQueryBuilder prefixQuery = QueryBuilders.prefixQuery(strings[5], query);
				RangeQueryBuilder rangeQuery = QueryBuilders
						.rangeQuery(strings[9])	
						.from(1)
						.to(Integer.MAX_VALUE)							
						.includeLower(false)
						.includeUpper(false);
				// Because a filter is present, the should clause is optional in Elasticsearch's
				// bool query. Documents are limited only by the range filter, which keeps values
				// strictly between 1 and Integer.MAX_VALUE, and the prefix query only affects
				// scoring.
				builder.setQuery(QueryBuilders.boolQuery()
						.should(prefixQuery)
						.filter(rangeQuery));
				SearchResponse searchResponse = builder.execute().actionGet();
				Terms result =(Terms)searchResponse.getAggregations().asMap().get(strings[5]);
				List <? extends Bucket> buckets = result.getBuckets();
					String term = null;
				for (Bucket bucket: buckets)
				{
					term = bucket.getKeyAsString();
					keywords.add(term);
				}
			}
			else if(type.equals(strings[18]))
			{
				// Uses the field parameter, or its default from the table, as the completion
				// field, and returns at most size options.
				CompletionSuggestionBuilder suggestText = SuggestBuilders.completionSuggestion(field)
						.prefix(query)
						.size(size);
				SearchRequestBuilder builder = client.prepareSearch(indexName);
				SuggestBuilder suggestBuilder = new SuggestBuilder();
				suggestBuilder.addSuggestion(strings[7], suggestText);
				SearchResponse searchResponse = builder.
						suggest(suggestBuilder).
						setFetchSource(true).
						get();
				CompletionSuggestion compSuggestion = (CompletionSuggestion)searchResponse.getSuggest().getSuggestion(strings[7]);
				// One prefix produces one entry, so only the first entry's options are read.
				List<? extends Entry.Option> options = compSuggestion.getEntries().get(0).getOptions();
				for (Entry.Option option : options) {
					option.getHit();
					keywords.add(option.getText() + "");
				}
			}
			else
			{
				if(indexName.length==0)
				{
				 indexName=new String[1];
				 indexName[0]=strings[11];
				}
				// Same ascending terms aggregation as the all-collections branch, but over the
				// selected indexes, with a prefix query that restricts the matching documents.
				SearchRequestBuilder builder = client.prepareSearch(indexName);
				TermsAggregationBuilder aggregation =
					    AggregationBuilders
					            .terms(strings[8])
					            .field(strings[8])
					            .includeExclude(new IncludeExclude(includePattern, null))
					            .size(size*100)
					            .order(Order.term(true));
				builder.addAggregation(aggregation);
				builder.setQuery(QueryBuilders.prefixQuery(strings[8], query));
				SearchResponse searchResponse = builder.execute().actionGet();		
				Terms result =(Terms)searchResponse.getAggregations().asMap().get(strings[8]);
				List <? extends Bucket> buckets = result.getBuckets();
					String term = null;
				for (Bucket bucket: buckets)
				{
					term = bucket.getKeyAsString();

					keywords.add(term);
				}
			}
				// Terms from every branch pass through the comparator-ordered set before output.
				completions=removeDuplicates(keywords);
			}

			response.setContentType(strings[1]);

			if (completions != null &&  !(invalidCollection)) {
				JsonArray jsonArr = new JsonArray();
				JsonObject completionsJson=new JsonObject();
				// Writes one object whose keys are positions; three completions with size 10 give
				// keys "0", "1" and "2".
				for (int i = 0; i < Math.min(completions.size(),size) ; i++)
				{
					completionsJson.addProperty(String.valueOf(i),completions.get(i).toString());
				}
				jsonArr.add(completionsJson);
				response.getWriter().write(jsonArr.toString());
			} else {
				// Also reached when completions is null because a collection was invalid.
				response.getWriter().write(strings[2]);
			}		

		}catch(Exception e){
			// Exceptions are only logged, so the client may get an empty body.
			errorLogger.errorWithClassInfo("",e, false,AutoSuggest.class);
		}
	}
	/**
	 * Elements the AutoSuggestComparator treats as equal collapse into one, and the result keeps
	 * the comparator's order. The returned list is fixed-size.
	 */
	public List<Object> removeDuplicates(List<String> list) {			

		Set<String> result = new TreeSet<String>(new AutoSuggestComparator(this));
		result.addAll(list);
		return 	Arrays.asList(result.toArray());			  
	}	
	
	private static final String[] strings;
	// Decodes the servlet's string table from two encoded chunk lists.
	static {
		// Each chunk is XORed with key ^ mask, with the mask chosen by the character index modulo
		// 7. The character after a chunk gives the length of the next chunk.
		int key = 235;
		String[] strArray = new String[21];
		int strArrayPos = 0;
		String str = "";
		int length = "".length();
		int chunkLength = 5;
		int pos = -1;
		int phase = -1;
		while (true) {
			++pos;
			char[] charArray = str.substring(pos, pos + chunkLength).toCharArray();
			for (int index = 0; index < charArray.length; index++) {
				int mask;
				switch (index % 7) {
				case 0:
					mask = 228;
					break;
				case 1:
					mask = 214;
					break;
				case 2:
					mask = 237;
					break;
				case 3:
					mask = 176;
					break;
				case 4:
					mask = 232;
					break;
				case 5:
					mask = 191;
					break;
				default:
					mask = 64;
				}
				charArray[index] = (char) (charArray[index] ^ (key ^ mask));
			}
			// Interned so equal parameter names share one String instance.
			strArray[strArrayPos++] = new String(charArray).intern();
			if ((pos += chunkLength) < length) {
				chunkLength = str.charAt(pos);
				continue;
			}
			if (phase == 0) {
				strings = strArray;
				break;
			}
			// Starts the second phase with a new key and first chunk length. The end of that phase
			// assigns the completed 21-slot array to strings.
			str = "";
			length = "".length();
			chunkLength = 9;
			pos = -1;
			key = 95;
			phase = 0;
		}
	}
}
