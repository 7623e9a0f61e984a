package com.dalteria.reportlist;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dalteria.admin.view.CollectionView;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.report.ESReportEngine;
import com.dalteria.report.ReportView;
import com.dalteria.util.Helper;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.io.FileUtils;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.sort.SortOrder;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ReportListServlet extends HttpServlet {
	private SBLogger logger = LogManager.getLogger(ReportListServlet.STRINGS[18]);
	private static final long serialVersionUID = 1L;
	public static final SBLogger slogger;
	private static final String[] STRINGS;

	static {
		// Decodes the table of encoded string constants
		String[] decoded = new String[81];
		int index = 0;
		String[] data = { "", "" };
		char[] firstChunkLengths = { '\u000e', '\u0004' };
		int[] passKeys = { 184, 108 };
		for (int pass = 0; pass < data.length; pass++) {
			String encoded = data[pass];
			int length = encoded.length();
			char chunkLength = firstChunkLengths[pass];
			int pos = -1;
			while (true) {
				pos++;
				char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
				for (int j = 0; j < chars.length; j++) {
					int mask;
					switch (j % 7) {
						case 0:
							mask = 199;
							break;
						case 1:
							mask = 20;
							break;
						case 2:
							mask = 189;
							break;
						case 3:
							mask = 255;
							break;
						case 4:
							mask = 103;
							break;
						case 5:
							mask = 9;
							break;
						default:
							mask = 201;
							break;
					}
					chars[j] = (char) (chars[j] ^ (passKeys[pass] ^ mask));
				}
				decoded[index++] = new String(chars).intern();
				if ((pos += chunkLength) < length) {
					chunkLength = encoded.charAt(pos);
				} else {
					break;
				}
			}
		}
		STRINGS = decoded;
		slogger = LogManager.getLogger(ReportListServlet.STRINGS[18]);
	}

	/**
	 * Handles the report action selected by the request parameters
	 * @param request
	 * @param response
	 */
	public void doGetOrPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			request.setCharacterEncoding(STRINGS[37]);
			response.setCharacterEncoding(STRINGS[37]);
		} catch (UnsupportedEncodingException e) {
			logger.errorWithClassInfo("", e, false, ReportListServlet.class);			
		}
		response.setContentType(STRINGS[69]);
		
		PrintWriter out=response.getWriter();
		try {
			if(request.getParameter(STRINGS[6])!=null&&request.getParameter(STRINGS[6]).equals(STRINGS[25])) {
				String collection=request.getParameter(STRINGS[20]);
				String range=request.getParameter(STRINGS[29]);
				int rangeDays=7;
				try {
					 rangeDays=Integer.parseInt(range);
				}catch (NumberFormatException  e) {
					rangeDays=7;
				}catch (Exception e) {
					rangeDays=7;
				}
				if(collection!=null&&!collection.trim().equals("")){
					JsonArray responseArray=ESReportEngine.getInstance().getQueriesCountForGraph(collection, rangeDays);
					try {
						response.getWriter().write(responseArray.toString());
					} catch (IOException e) {
						logger.errorWithClassInfo("", e, false, ReportListServlet.class);
					}  
					return;
				}
			}
			if(request.getParameter(STRINGS[6])!=null&&request.getParameter(STRINGS[6]).equals(STRINGS[72])) {
				String collection=request.getParameter(STRINGS[20]);
				String range=request.getParameter(STRINGS[29]);
				int rangeDays=7;
				try {
					 rangeDays=Integer.parseInt(range);
				}catch (NumberFormatException  e) {
					rangeDays=7;
				}catch (Exception e) {
					rangeDays=7;
				}
				if(collection!=null&&!collection.trim().equals("")){
					JsonArray responseArray=ESReportEngine.getInstance().getTopViewedCountForGraph(collection, rangeDays);
					try {
						response.getWriter().write(responseArray.toString());
					} catch (IOException e) {
						logger.errorWithClassInfo("", e, false, ReportListServlet.class);
					}  
					return;
				}
			}if(request.getParameter(STRINGS[6])!=null&&request.getParameter(STRINGS[6]).equals(STRINGS[47])) {
				String collection=request.getParameter(STRINGS[20]);
				if(collection!=null&&!collection.trim().equals("")){
					JsonArray responseArray=ESReportEngine.getInstance().getKeywordsValuesForContentCloud(collection,true);
					try {
						response.getWriter().write(responseArray.toString());
					} catch (IOException e) {
						logger.errorWithClassInfo("", e, false, ReportListServlet.class);
					}  
					return;
				}
			}if(request.getParameter(STRINGS[6])!=null&&request.getParameter(STRINGS[6]).equals(STRINGS[74])) {
				String collection=request.getParameter(STRINGS[20]);
				if(collection!=null&&!collection.trim().equals("")){
					JsonArray responseArray=ESReportEngine.getInstance().getDocsTypeIndexedValuesForChart(collection,true);
					try {
						response.getWriter().write(responseArray.toString());
					} catch (IOException e) {
						logger.errorWithClassInfo("", e, false, ReportListServlet.class);
					}  
					return;
				}
			}if(request.getParameter(STRINGS[6]).equals(STRINGS[66])){
				HttpClient client=new HttpClient();
				HostConfiguration config=new HostConfiguration();
				URL url= new URL(request.getScheme(), request.getLocalAddr(), request.getLocalPort(), ""); 
				config.setHost(url.getHost());
				client.setHostConfiguration(config);
				HttpMethod method = new GetMethod(url.getProtocol()+STRINGS[12]+url.getAuthority()+STRINGS[80]);
				
				client.executeMethod(method);
				byte[] responseBody=method.getResponseBody();
				String res_xml=new String(responseBody);
				response.getWriter().write(res_xml);
						
			}
			if(request.getParameter(STRINGS[6]).equals(STRINGS[22])){
				String fileData=FileUtils.readFileToString(new File(CollectionManager.getRealBasePath()+File.separator+STRINGS[63]+File.separator+STRINGS[73]));
				JsonParser jparser=new JsonParser();
				JsonObject wizObject=(JsonObject)jparser.parse(fileData);
				JsonArray out_array=new JsonArray();
				out_array.add(wizObject);
				out.println(out_array.toString());
				return;
			}
			if(request.getParameter(STRINGS[6]).equals(STRINGS[44])){
				String sortingParameter=request.getParameter(STRINGS[50]);
				String sortOrder = request.getParameter(STRINGS[15]);
				ArrayList statsList=CollectionManager.getInstance().getReportView();
				ReportUtil.sortValues(statsList, sortingParameter, sortOrder, "");				
				JSONArray out_array = reportViewsToJson(statsList);
				slogger.debug(STRINGS[75]);
				out.println(out_array.toString());
			}
			if(request.getParameter(STRINGS[6]).equals(STRINGS[31])){
				
				String collectionName = request.getParameter(STRINGS[10]);
				if(collectionName == null||collectionName.trim().equals(""))
					collectionName = "";
				int rangeNo = Integer.parseInt(collectionName);
				JsonArray out_array = buildCollectionsJson(rangeNo);
				out.println(out_array.toString());
				return;
			}
			if(request.getParameter(STRINGS[6]).equals(STRINGS[78])){
				
				Date startDate = null;
				Date endDate = null;
				String ttime = request.getParameter(STRINGS[53]);
				boolean allDate = (ttime.equals(STRINGS[77]));
				if (allDate) {
					startDate = new Date(0);
					endDate = new Date();
				} else {
					boolean relative = (ttime.split(STRINGS[27]).length <= 1);
					if (relative) {
						DateTime dt = new DateTime().withZone(DateTimeZone.forID(STRINGS[68]));
						endDate = dt.toDate();
						int tdiff = Integer.parseInt(ttime);
						startDate = dt.plusMinutes(-tdiff).toDate();
					} else {
						String sd = ttime.split(STRINGS[27])[0];
						String ed = ttime.split(STRINGS[27])[1];
						SimpleDateFormat fm = new SimpleDateFormat(STRINGS[24]);				
						startDate = fm.parse(sd);
						endDate = fm.parse(ed);
					}
				}

				String action = request.getParameter(STRINGS[76]);
				boolean deleteFrequent = action.equals(STRINGS[35]);

				if (deleteFrequent) {
					if (ESReportEngine.getInstance().deleteQueryTerms(startDate, endDate)) {
						out.println(STRINGS[7]);
						return;
					}
				} else if (action.equals(STRINGS[51])) {
					if (ESReportEngine.getInstance().deleteTopViewedTerms(startDate, endDate)) {
						out.println(STRINGS[7]);
						return;
					}
				}
			}if(request.getParameter(STRINGS[6]).equals(STRINGS[62])){
				String ttime = request.getParameter(STRINGS[53]);
				boolean relativeDate = (ttime.split(STRINGS[27]).length <= 1);

				String[] collections = request.getParameterValues(STRINGS[52]);
				ArrayList termsList = new ArrayList();
				String collection = request.getParameter(STRINGS[50]);
				String name = request.getParameter(STRINGS[15]);
				String reportType = request.getParameter(STRINGS[59]);
				if (relativeDate) {
					if(reportType.equals(STRINGS[55])){					
						termsList=ESReportEngine.getInstance().getTopTerms(collections, ttime, request.getParameter(STRINGS[4]));
					}
					if(reportType.equals(STRINGS[46])){					
						termsList=ESReportEngine.getInstance().getZeroTerms(collections, ttime, request.getParameter(STRINGS[4]));
					}
				} else {
					String tstartTime = ttime.split(STRINGS[27])[0];
					String tendTime = ttime.split(STRINGS[27])[1];
					if(reportType.equals(STRINGS[55])){					
						termsList=ESReportEngine.getInstance().getTopTerms(collections, tstartTime, tendTime, request.getParameter(STRINGS[4]));
					}
					if(reportType.equals(STRINGS[46])){					
						termsList=ESReportEngine.getInstance().getZeroTerms(collections, tstartTime, tendTime, request.getParameter(STRINGS[4]));
					}
				}
				
				if(termsList!=null){
					slogger.debug(STRINGS[14] +  termsList.size());
					ArrayList sortedList = ReportUtil.sortQueryValues(termsList, collection, name, STRINGS[38]);
					JSONArray out_array = termsToJson(sortedList, reportType);
					out.println(out_array.toString());
					slogger.debug(STRINGS[43] +out_array.size());
					slogger.debug(reportType + STRINGS[8]);
				}else{
					slogger.debug(reportType + STRINGS[26]);
				}
				return;
			}if(request.getParameter(STRINGS[6]).equals(STRINGS[64])){
				
				String ttime = request.getParameter(STRINGS[53]);
				String[] collections = request.getParameterValues(STRINGS[52]);
				ArrayList valuesList = CollectionManager.getInstance().getCollectionView();
				JSONArray out_array = null;

				if(ttime.split(STRINGS[27]).length <= 1){
					if (valuesList.size() > 0) {
						Hashtable statsList=ESReportEngine.getInstance().getStats(collections, ttime);
						ArrayList queryList=ReportUtil.sortQueryValues(ESReportEngine.getInstance().getTopTerms(collections, ttime, request.getParameter(STRINGS[4])), STRINGS[57], STRINGS[67], STRINGS[38]);
						ArrayList topQuesList=ReportUtil.sortQueryValues(ESReportEngine.getInstance().getZeroTerms(collections, ttime, request.getParameter(STRINGS[4])), STRINGS[57], STRINGS[67], STRINGS[38]);
						out_array = statsToJson(statsList, queryList, topQuesList, valuesList);
					} else {
						out_array = new JSONArray();
					}
				}else{					
					String tstartTime = ttime.split(STRINGS[27])[0];
					String tendTime = ttime.split(STRINGS[27])[1];	
					if (valuesList.size() > 0) {
						Hashtable statsList=ESReportEngine.getInstance().getStats(collections, tstartTime, tendTime);			
						ArrayList queryList=ReportUtil.sortQueryValues(ESReportEngine.getInstance().getTopTerms(collections, tstartTime, tendTime, request.getParameter(STRINGS[4])), STRINGS[57], STRINGS[67], STRINGS[38]);
						ArrayList topQuesList=ReportUtil.sortQueryValues(ESReportEngine.getInstance().getZeroTerms(collections, tstartTime, tendTime, request.getParameter(STRINGS[4])), STRINGS[57], STRINGS[67], STRINGS[38]);
						out_array = statsToJson(statsList, queryList, topQuesList, valuesList);
					} else {
						out_array = new JSONArray();
					}
				}

				out.println(out_array.toString());
				slogger.debug(STRINGS[48]);
			}
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}
	
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		try{
		if(Helper.validateUser(request)){
		try {
			doGetOrPost(request,response);
		} catch (IOException e) {
			
			logger.errorWithClassInfo("", e, false, ReportListServlet.class);
		}
		}else{
			try {
				response.sendRedirect(STRINGS[65]);
			} catch (IOException e) {
				logger.errorWithClassInfo("", e, false, ReportListServlet.class);
			}
		}
		}catch (IOException e) {
			logger.errorWithClassInfo("", e, false, ReportListServlet.class);
		}
	}
	
	/**
	 * Builds collections information as json array
	 * @param rangeNo
	 * @return
	 */
	private JsonArray buildCollectionsJson(int rangeNo){
		JsonArray out_array=new JsonArray();
		CollectionManager cm=CollectionManager.getInstance();
		ArrayList collections=cm.getCollectionView();
		if(collections.size()>0){
			JsonObject jobj=new JsonObject();
			for (Iterator iterator = collections.iterator(); iterator
					.hasNext();) {
				CollectionView collectionView = (CollectionView) iterator.next();
				jobj.addProperty(String.valueOf(collectionView.getCollectionID()),collectionView.getCollectionName());
			}
			JsonObject collectionsJson=new JsonObject();
			collectionsJson.add(STRINGS[41], jobj);
			out_array.add(collectionsJson);
		}else{
			out_array.add("");
		}
		
		JsonObject objs=buildHitsJson(rangeNo);
		JsonObject objsNew=new JsonObject();
		objsNew.add(STRINGS[21], objs);
		out_array.add(objsNew);
		
		return out_array;
	}
	
	/**
	 * Returns hits information as json object, overall and per collection
	 * @return
	 */
	private JsonObject buildHitsJson(int rangeNo){
		JsonObject out_obj=new JsonObject();
		CollectionManager cm=CollectionManager.getInstance();
		Client client=cm.getClient();
		SearchRequestBuilder sb=client.prepareSearch(STRINGS[45]);
		SearchResponse response = null;
		try {
			response = sb.setQuery(QueryBuilders.matchAllQuery()).addSort(STRINGS[40], SortOrder.DESC).setSize(1000).execute().actionGet();
		}catch (ElasticsearchException e) {
			logger.errorWithClassInfo(STRINGS[28], e, false, ReportListServlet.class);
		}
		int hitSize=(int)response.getHits().getTotalHits();
		int hits=rangeNo>=hitSize?hitSize:rangeNo;
		if( hits <= 0){
			out_obj.add("",null);
			return out_obj;
		}
		JsonObject rc =new JsonObject();
		int count=0;
		for (SearchHit hit : response.getHits().hits()) {
			count++;
			String content="";
			String id="";
			String collection="";
			String creation="";
			String keyword="";
			String matching="";
			for (Iterator iter = hit.getSource().entrySet().iterator(); iter.hasNext();) {
				Map.Entry map = (Map.Entry) iter.next();
				if(((String)map.getKey()).equals(STRINGS[1]))
					content =(String)map.getValue();
				if(((String)map.getKey()).equals(STRINGS[60]))
					id = (String)map.getValue();
				if(((String)map.getKey()).equals(STRINGS[20]))
					collection =(String)map.getValue();
				if(((String)map.getKey()).equals(STRINGS[38]))
					keyword =(String)map.getValue();
				if(((String)map.getKey()).equals(STRINGS[23]))
					matching =(String)map.getValue();
				if(((String)map.getKey()).equals(STRINGS[40]))
					creation =(String)map.getValue();
				
			}
			
			JsonObject json=new JsonObject();
			json.addProperty(STRINGS[60], id);
			json.addProperty(STRINGS[1], content);
			json.addProperty(STRINGS[40], creation);
			json.addProperty(STRINGS[20], collection);
			json.addProperty(STRINGS[23], matching);
			json.addProperty(STRINGS[38], keyword);
			rc.add(String.valueOf(count), json);
			
			if(count>=hits)
				break;
			
		}
		out_obj.add("", rc);

		ArrayList collections=cm.getCollectionView();
		if(collections.size()>0){
			for (Iterator iterator = collections.iterator(); iterator.hasNext();) {
				CollectionView collectionView = (CollectionView) iterator.next();
				SearchRequestBuilder collectionSearch=CollectionManager.getInstance().getClient().prepareSearch(STRINGS[45]);
				SearchResponse collectionResponse = null;
				try {
					collectionResponse = collectionSearch.setQuery(QueryBuilders.termQuery(STRINGS[20], String.valueOf(collectionView.getCollectionID()))).addSort(STRINGS[40], SortOrder.DESC).setSize(1000).execute().actionGet();
				}catch (ElasticsearchException e) {
					logger.errorWithClassInfo(STRINGS[61], e, false, ReportListServlet.class);
				}
				int collectionHitSize=(int)collectionResponse.getHits().getTotalHits();
				int collectionHits=rangeNo>=collectionHitSize?collectionHitSize:rangeNo;
				if(collectionHits <= 0){
					out_obj.add(String.valueOf(collectionView.getCollectionID()), null);
				}else{
					JsonObject collectionRc=new JsonObject();
					int collectionCount=0;
					for (SearchHit hit : collectionResponse.getHits().hits()) {
						collectionCount++;
						String content="";
						String id="";
						String collection="";
						String creation="";
						String keyword="";
						String matching="";
						for (Iterator iter = hit.getSource().entrySet().iterator(); iter.hasNext();) {
							Map.Entry map = (Map.Entry) iter.next();
							if(((String)map.getKey()).equals(STRINGS[1]))
								content =(String)map.getValue();
							if(((String)map.getKey()).equals(STRINGS[60]))
								id = (String)map.getValue();
							if(((String)map.getKey()).equals(STRINGS[20]))
								collection =(String)map.getValue();
							if(((String)map.getKey()).equals(STRINGS[38]))
								keyword =(String)map.getValue();
							if(((String)map.getKey()).equals(STRINGS[23]))
								matching =(String)map.getValue();
							if(((String)map.getKey()).equals(STRINGS[40]))
								creation =(String)map.getValue();
						}
						
						JsonObject json=new JsonObject();
						json.addProperty(STRINGS[60], id);
						json.addProperty(STRINGS[1], content);
						json.addProperty(STRINGS[40], creation);
						json.addProperty(STRINGS[20], collection);
						json.addProperty(STRINGS[23], matching);
						json.addProperty(STRINGS[38], keyword);
						collectionRc.add(String.valueOf(collectionCount), json);
						
						if(collectionCount>=collectionHits)
							break;
					}
					out_obj.add(String.valueOf(collectionView.getCollectionID()), collectionRc);
				}
			}
		}
		return out_obj;
	}
	
	/**
	 * Delegates to doGet
	 * @param request
	 * @param response
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
		{
			doGet(request,response);
		}
		
	
	/**
	 * To generate json data for Reports View
	 * @param srcList
	 * @return
	 */
	private JSONArray reportViewsToJson(List srcList){
		JSONArray rList = new JSONArray();
		
			for(int increment = 0; increment < srcList.size() ; increment ++){
				Object oj = srcList.get(increment);
				if(oj instanceof ReportView){
					JSONObject jr = new JSONObject();
					ReportView sCollection = (ReportView) oj;
					jr.put(STRINGS[42],sCollection.getCollectionName());
					jr.put(STRINGS[33],String.valueOf(sCollection.getQueriesPerWeek()));
					jr.put(STRINGS[32],String.valueOf(sCollection.getQueriesPerDay()));
					jr.put(STRINGS[30],String.valueOf(sCollection.getQueriesPerHour()));
					rList.add(jr);
				}else
					rList.add(oj);
			}
		return rList;
	}
	
	/**
	 * To generate json data for Query Terms
	 * @param refList
	 * @param dateRange
	 * @return
	 */
	private JSONArray termsToJson(ArrayList refList , String dateRange){
		JSONArray rList = new JSONArray();
		JSONObject jd = new JSONObject();
		jd.put(dateRange + STRINGS[79],String.valueOf(refList.size()));
		
		for(int i=0;i < refList.size(); i ++){
			ReportSortedTerm sr =   (ReportSortedTerm)refList.get(i);
			jd.put(dateRange + STRINGS[58] + i,String.valueOf(sr.getNumber()));
			jd.put(dateRange + STRINGS[17]+i,sr.getTerm());
			jd.put(dateRange + STRINGS[11]+i,String.valueOf(sr.getCount()));
		}
		rList.add(jd);
		return rList;
	}
	
	/**
	 * To generate json data 
	 * @param collStats
	 * @param hits
	 * @param miss
	 * @param collections
	 * @return
	 */
	private JSONArray statsToJson(Hashtable collStats,ArrayList hits,ArrayList miss,ArrayList collections){
		JSONArray rList = new JSONArray();

			JSONObject jd = new JSONObject();
			
				if(collStats!=null){
				jd.put(STRINGS[70],collStats.get(STRINGS[54]));
				jd.put(STRINGS[19],collStats.get(STRINGS[16]));
				jd.put(STRINGS[9],collStats.get(STRINGS[0]));
				}
				if(hits!=null){
			
				jd.put(STRINGS[39], String.valueOf(hits.size()));
				for(int i=0;i < hits.size(); i ++){
				
					ReportSortedTerm sr =   (ReportSortedTerm)hits.get(i);
					jd.put(STRINGS[3] + i,String.valueOf(sr.getNumber()));
					jd.put(STRINGS[49]+i,sr.getTerm());
					jd.put(STRINGS[5]+i,String.valueOf(sr.getCount()));
				}
				}
				if(miss!=null){
				jd.put(STRINGS[71], String.valueOf(miss.size()));
				for(int i=0;i < miss.size(); i ++){
					ReportSortedTerm sr =   (ReportSortedTerm)miss.get(i);
					jd.put(STRINGS[13] + i,String.valueOf(sr.getNumber()));
					jd.put(STRINGS[34]+i,sr.getTerm());
					jd.put(STRINGS[56]+i,String.valueOf(sr.getCount()));
				}
				}
				jd.put(STRINGS[2], String.valueOf(collections.size()));
				
				for(int i=0;i < collections.size(); i ++){
					CollectionView colItem = (CollectionView) collections.get(i);
					jd.put(STRINGS[52]+i, String.valueOf(colItem.getCollectionID()));
					jd.put(STRINGS[36]+i,colItem.getCollectionName());
				}
				rList.add(jd);
		return rList;
	}
	
}
