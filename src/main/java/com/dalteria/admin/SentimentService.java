/*
 * Handles sentiment data for one collection: it resets a collection's trained state, or sends
 * every indexed document's text to a remote sentiment endpoint and writes the returned label back
 * into Elasticsearch. Both public methods read license properties and the API key to build a JSON
 * payload keyed by entries of the shared strings table. They share state only through static
 * logging flags, the session, and the Collection objects held by CollectionManager. The static
 * initializer must finish before either method runs, because it fills the strings table and
 * creates the logger.
 */
package com.dalteria.admin;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.ConfigFile;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.util.Constants;
import com.normenix.license.LicenseManager;
import com.normenix.license.LicenseManagerImpl;
import com.normenix.license.LicenseNotFoundException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.search.SearchHit;

public class SentimentService {

	private static final SBLogger logger;
	/**
	 * Filled once by the static initializer, and indexed by position throughout, so the order of
	 * the entries matters.
	 */
	private static final String[] strings;

	public static void clearSentiment(HttpServletRequest request, String collection) {
		boolean disable_logging = AWSManager.isDisabled();
        Properties properties = null;
		try {
			 properties = ((LicenseManagerImpl)
	                    LicenseManager.getInstance()).getLic().getProp();
		} catch (LicenseNotFoundException e) {
			logger.errorWithClassInfo("", e, false, SentimentService.class);
		}
        String api_key = ConfigFile.getApiKey();
        
        // The serial number comes from a license property and must parse as an int, or
        // Integer.valueOf throws NumberFormatException.
        int srno = Integer.valueOf(properties.getProperty(strings[15]));
        
		JsonObject dataJson = new JsonObject();
		dataJson.addProperty(strings[14], api_key);
		dataJson.addProperty(strings[9], srno);
		dataJson.addProperty(strings[10], Integer.valueOf(collection));

		Gson sBuilder = new GsonBuilder().setPrettyPrinting().serializeNulls()
				.setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create();

		sBuilder.toJson(dataJson);
		// Setting a session attribute to null removes it under the servlet API, which clears this
		// collection's entry keyed by prefix plus id.
		request.getSession().setAttribute(strings[5]+collection, null);
		Collection coll = CollectionManager.getInstance().getCollection(Integer.valueOf(collection));
		coll.setTrained(false);
		// When logging is disabled, this inverts the global SBLogger flag rather than setting it
		// to a fixed value.
		if (disable_logging) {
			SBLogger.setFlag(!SBLogger.getFlag());
		}
	}

	public static void updateIndexWithoutTraining(int collectionId, HttpServletRequest request) {
		CollectionManager mgr = CollectionManager.getInstance();
		boolean disable_logging = AWSManager.isDisabled();
        Collection collection = mgr.getCollection(collectionId);
        Client client = mgr.getClient();
        SearchResponse response = client.prepareSearch(collection.getFileName())
                .setTypes(Constants.getIndexType(collection.getIndexType()))
                .setSize(99999999).execute().actionGet();
        SearchHit[] collections = response.getHits().getHits();
        for (SearchHit hit : collections) {
        	String _id = hit.getId();
        	// The text sent for scoring is read from one source field and cast to String, so a
        	// non-string value there throws ClassCastException.
        	String content = (String) hit.sourceAsMap().get(strings[18]);
        	
        	Properties properties = null;
			try {
				 properties = ((LicenseManagerImpl) LicenseManager.getInstance()).getLic().getProp();
			} catch (LicenseNotFoundException e) {
				logger.errorWithClassInfo("", e, false, SentimentService.class);
			}
	        String api_key = ConfigFile.getApiKey();
	        
	        int srno = Integer.valueOf(properties.getProperty(strings[15]));
                
	    	DefaultHttpClient httpclient = new DefaultHttpClient();
	    	
	    	Properties sentimentProperties = SentimentServlet.getSentimentProperties(request);
			// The endpoint is a base URL from the sentiment properties with a fixed suffix from
			// the table appended.
			String url =  sentimentProperties.getProperty(strings[12]) + strings[0];

	    	HttpPost httppost = new HttpPost(url);
	        
            JsonObject dataJson = new JsonObject();
            dataJson.addProperty(strings[14], api_key);
            dataJson.addProperty(strings[9], srno);
            dataJson.addProperty(strings[10], collectionId);
            dataJson.addProperty(strings[3], content);
            dataJson.addProperty(strings[19], 0);

            Gson sBuilder = new GsonBuilder().setPrettyPrinting().serializeNulls().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create();
       	           
	        String result = sBuilder.toJson(dataJson);
            
	        httppost.setHeader(strings[2],  strings[20]);
	        HttpResponse response_ = null;
	    	try {
	    		// The payload is encoded with the charset named in the table before it is posted.
	    		httppost.setEntity(new ByteArrayEntity(result.getBytes(strings[16])));
	    		response_ = httpclient.execute(httppost);
	    		try (BufferedReader reader_ = new BufferedReader(new InputStreamReader(response_.getEntity().getContent()))) {
		    		StringBuilder out = new StringBuilder();	
		    		String line = "";
		    		while ((line = reader_.readLine()) != null) 
		    			out.append(line);
		    		JsonObject obj = (JsonObject) new JsonParser().parse(out.toString());
		    		String status = null;
		    		if(obj.get(strings[6]) != null ) {
						// toString on a JSON string value keeps its quotes, so the first and last
						// characters are cut; for example, a value quoted as "pos" becomes pos.
						status = obj.get(strings[6]).toString().substring(1, obj.get(strings[6]).toString().length()-1);
					}
					// a response without a status leaves the document unchanged
					if(status != null) {
						// Three known response values are renamed to stored labels, and any other
						// value is stored unchanged.
						if(status.equals(strings[1]) ) {
							status = strings[11];
						} else if(status.equals(strings[17]) ) {
							status = strings[4];
						} else if(status.equals(strings[13]) ) {
							status = strings[7];
						}
						// A partial update sets only the status field on this hit's document, and
						// get() blocks until Elasticsearch applies it.
						client.update(new UpdateRequest(collection.getFileName(), String.valueOf(Constants.getIndexType(collection.getIndexType())),
								_id).doc(XContentFactory.jsonBuilder().startObject().field(strings[6], status).endObject())).get();
					}
	    		}
	    		// This runs after each document that succeeds; any exception for one hit is
	    		// logged, and the loop moves on to the next hit.
	    		collection.setTrained(true);
	    	}catch(Exception ex) {
	   		 logger.errorWithClassInfo("", ex, false, SentimentService.class);
	    	}
        }	
		// This reads the global flag that clearSentiment may have toggled.
		if (SBLogger.getFlag()) {
			AWSManager.setDisabled(!disable_logging);
		}

	}
	
	static{
    	// The table is built from chunks of an encoded source, and num is the length of the first
    	// chunk.
    	int index=0,srcLen="".length(),num=26;
    	String srcStrins="";
    	String[] destStrins=new String[21];
    	int i=-1;
    	int seed=165;
    	boolean secondPart=false;
    	while(true){
    		i++;
    		String str=srcStrins.substring(i,i+num);
    		char[] src=str.toCharArray();
    		for(int n=0,srcLen2=src.length;n<srcLen2;n++){
    			int key;
        		// The XOR key cycles through seven constants by position within the chunk, and
        		// each one is combined with the block's seed.
        		switch(n%7){
				case 0:
					key=154;
					break;
				case 1:
					key=187;
					break;
				case 2:
					key=41;
					break;
				case 3:
					key=164;
					break;
				case 4:
					key=58;
					break;
				case 5:
					key=138;
					break;
				default:
					key=122;
					break;
        		}
        		src[n]^=(seed^key);
    		}
    		str=new String(src);
    		destStrins[index++]=str.intern();
    		// After each chunk, the next character gives the next chunk's length, and the i++ at
    		// the loop top skips that character.
    		if((i+=num)<srcLen){
    			num=srcStrins.charAt(i);
    			continue;
    		}
    		// Decoding stops after the second block; up to then, the loop resets its position,
    		// chunk length and seed.
    		if(secondPart){
    			break;
    		}
    		// the second encoded block is decoded with a different seed
    		secondPart=true;
    		srcStrins="";
    		srcLen="".length();
    		num=7;
    		i=-1;
    		seed=102;
    	}
        strings=destStrins;
        // The logger name is itself an entry of the table, so it can only be read after the table
        // is assigned.
        logger=LogManager.getLogger(strings[8]);
    }
	
}
