package com.dalteria.search;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.QueryStringQueryBuilder;
import org.elasticsearch.search.SearchHit;

public class DBViewer extends HttpServlet {
	
    private static final long serialVersionUID = 1L;
    private SBLogger logger = LogManager.getLogger(com.dalteria.search.DBViewer.strings[0]);   
    private static final String[] strings;

    // Decodes the string table used by this servlet.
    static {
        String[] decoded = new String[40];
        int count = 0;
        String data = "";
        int dataLength = ""
                .length();
        char chunkLength = '\u0006';
        int pos = -1;
        outer: while (true) {
            int key = 168;
            pos++;
            String chunk = data.substring(pos, pos + chunkLength);
            int stage = -1;
            while (true) {
                int currentStage = stage;
                char[] chars = chunk.toCharArray();
                int length = chars.length;
                int currentKey = key;
                int index = 0;
                while (true) {
                    if (length <= index) {
                        String value = new String(chars).intern();
                        switch (currentStage) {
                            case 0:
                                decoded[count++] = value;
                                if ((pos += chunkLength) < dataLength) {
                                    chunkLength = data.charAt(pos);
                                    break;
                                }
                                strings = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((pos += chunkLength) < dataLength) {
                                    chunkLength = data.charAt(pos);
                                    continue outer;
                                }
                                data = "";
                                dataLength = "".length();
                                chunkLength = '\u0007';
                                pos = -1;
                                break;
                        }
                        key = 246;
                        pos++;
                        chunk = data.substring(pos, pos + chunkLength);
                        stage = 0;
                        break;
                    }
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 220;
                            break;
                        case 1:
                            mask = 127;
                            break;
                        case 2:
                            mask = 52;
                            break;
                        case 3:
                            mask = 213;
                            break;
                        case 4:
                            mask = 59;
                            break;
                        case 5:
                            mask = 169;
                            break;
                        default:
                            mask = 49;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (currentKey ^ mask));
                    index++;
                }
            }
        }
    }
    
    public void doPost(HttpServletRequest request, HttpServletResponse response) {
        try {
            request.setCharacterEncoding(com.dalteria.search.DBViewer.strings[27]);
            response.setCharacterEncoding(com.dalteria.search.DBViewer.strings[27]);
        } catch (UnsupportedEncodingException e) {
            logger.errorWithClassInfo("", e, false, DBViewer.class);
        }
        searchAndRespond(request, response);
    }
    
    public void doGet(HttpServletRequest request, HttpServletResponse response) {
        try {
            request.setCharacterEncoding(com.dalteria.search.DBViewer.strings[27]);
            response.setCharacterEncoding(com.dalteria.search.DBViewer.strings[27]);
        } catch (UnsupportedEncodingException e) {
            logger.errorWithClassInfo("", e, false, DBViewer.class);
        }
        searchAndRespond(request, response);
    }
    
    private void searchAndRespond(HttpServletRequest request, HttpServletResponse response) {
        try {
            try {
                String sInCollectionId = request.getParameter(com.dalteria.search.DBViewer.strings[7]);
                String sFormat = request.getParameter(com.dalteria.search.DBViewer.strings[1]);
                String sQuery = request.getParameter(com.dalteria.search.DBViewer.strings[39]);

                if (sQuery == null) {
                    sQuery = "";
                }
                if (sInCollectionId == null) {
                    return;
                }
                if (sFormat == null || sFormat.equals("")) {
                    sFormat = com.dalteria.search.DBViewer.strings[13];
                }

                int colId;
                try {
                    colId = (int) Float.parseFloat(sInCollectionId);
                } catch (NumberFormatException e) {
                    logger.error(e.getMessage(), e);
                    return;
                }
                Collection col = CollectionManager.getInstance().getCollection(colId);
                String colName = col.getFileName();

                Client client = CollectionManager.getInstance().getClient();

                SearchRequestBuilder searchRequestBuilder;
                if (sQuery.equals("")) {
                    searchRequestBuilder = client
                            .prepareSearch(colName).setQuery(QueryBuilders.matchAllQuery()).setSize(10000)
                            .setTypes(com.dalteria.search.DBViewer.strings[3], com.dalteria.search.DBViewer.strings[17], com.dalteria.search.DBViewer.strings[22]);
                } else {
                    QueryStringQueryBuilder quoteTitleQuery = QueryBuilders
                            .queryStringQuery(sQuery).field(com.dalteria.search.DBViewer.strings[28]);
                    searchRequestBuilder = client.prepareSearch(colName).setQuery(quoteTitleQuery).setSize(1)
                            .setTypes(com.dalteria.search.DBViewer.strings[3], com.dalteria.search.DBViewer.strings[17], com.dalteria.search.DBViewer.strings[22]);
                }

                SearchResponse searchResponse = searchRequestBuilder.execute().actionGet();
                int count = (int) searchResponse.getHits().getTotalHits();
                if (sFormat.equalsIgnoreCase(com.dalteria.search.DBViewer.strings[13])) {
                    PrintWriter out = response.getWriter();
                    response.setContentType(com.dalteria.search.DBViewer.strings[33]);
                    JsonArray data = new JsonArray();
                    for (SearchHit hit : searchResponse.getHits().hits()) {
                        JsonObject json = new JsonObject();
                        for (Map.Entry<String, Object> entry : hit.getSource().entrySet()) {
                            boolean flag = entry.getKey().equals(com.dalteria.search.DBViewer.strings[37]);
                            if (!flag) {
                                flag = entry.getKey().equals(com.dalteria.search.DBViewer.strings[24]);
                            }
                            if (!flag) {
                                flag = entry.getKey().equals(com.dalteria.search.DBViewer.strings[12]);
                            }
                            if (!flag) {
                                flag = entry.getKey().equals(com.dalteria.search.DBViewer.strings[2]);
                            }
                            if (!flag) {
                                flag = entry.getKey().equals(com.dalteria.search.DBViewer.strings[7]);
                            }
                            if (!flag) {
                                flag = entry.getKey().equals(com.dalteria.search.DBViewer.strings[5]);
                            }
                            if (!flag) {
                                flag = entry.getKey().equals(com.dalteria.search.DBViewer.strings[6]);
                            }
                            if (flag) continue;
                            if (entry.getKey().equals(com.dalteria.search.DBViewer.strings[19])
                                    && "".equals(entry.getValue())) continue;
                            String key = entry.getKey();
                            String val = "";
                            if (entry.getValue() != null)
                                val = entry.getValue().toString();
                            json.addProperty(key, val);
                        }
                    	data.add(json);
                    }
                    out.write(data.toString());
                    return;
                }

                if (sFormat.equalsIgnoreCase(com.dalteria.search.DBViewer.strings[34])) {
                    PrintWriter out = response.getWriter();
                    Document document = DocumentHelper.createDocument();
                    Element rssElement = document.addElement(com.dalteria.search.DBViewer.strings[14]);
                    response.setContentType(com.dalteria.search.DBViewer.strings[26]);
                    for (SearchHit hit : searchResponse.getHits().hits()) {
                        Element itemElement = rssElement.addElement(com.dalteria.search.DBViewer.strings[23]).addAttribute(com.dalteria.search.DBViewer.strings[39], sQuery);
                        for (Map.Entry<String, Object> entry : hit.getSource().entrySet()) {
                            itemElement.addElement(entry.getKey()).addText(entry.getValue().toString());
                        }
                    }
                    out.write(document.asXML());
                }

            } catch (NumberFormatException e) {
                logger.errorWithClassInfo("", e, false, DBViewer.class);
            } catch (ElasticsearchException e) {
                logger.errorWithClassInfo("", e, false, DBViewer.class);
            } catch (IOException e) {
                logger.errorWithClassInfo("", e, false, DBViewer.class);
            }
        } catch (Throwable failure) {
            throw sneakyThrow(failure);
        }
    }

    public void doGetOrPost1(HttpServletRequest request, HttpServletResponse response) {
        try {
            try {
                String id = request.getParameter(com.dalteria.search.DBViewer.strings[12]);

                String collectionId = request.getParameter(com.dalteria.search.DBViewer.strings[7]);
                String field = request.getParameter(com.dalteria.search.DBViewer.strings[39]);
                String type = request.getParameter(com.dalteria.search.DBViewer.strings[1]);

                if (id == null) return;
                if (collectionId == null) return;
                if (type == null) return;

                Collection col = CollectionManager.getInstance().getCollection(Integer.parseInt(collectionId));
                String colName = col.getFileName();

                Client client = CollectionManager.getInstance().getClient();

                QueryStringQueryBuilder quoteTitleQuery = QueryBuilders
                        .queryStringQuery(id).field(com.dalteria.search.DBViewer.strings[12]);
                SearchRequestBuilder searchRequestBuilder = client.prepareSearch(colName).setQuery(quoteTitleQuery)
                        .setSize(100);
                searchRequestBuilder.setTrackScores(true);

                SearchResponse searchResponse = searchRequestBuilder.execute().actionGet();
                int count = (int) searchResponse.getHits().getTotalHits();

                if (type.equalsIgnoreCase(com.dalteria.search.DBViewer.strings[13])) {
                    PrintWriter out = response.getWriter();
                    if (field != null) {
                        response.setContentType(com.dalteria.search.DBViewer.strings[33]);
                        JsonArray data = new JsonArray();

                        for (SearchHit hit : searchResponse.getHits().hits()) {
                            boolean fieldFound = false;

                            for (Map.Entry<String, Object> entry : hit.getSource().entrySet()) {
                                if (entry.getKey().equals(com.dalteria.search.DBViewer.strings[39])) {
                                    Object value = entry.getValue();
                                    if (((String) value).equalsIgnoreCase(field)) {
                                        fieldFound = true;
                                    }
                                }
                                if (fieldFound && entry.getKey().equals(com.dalteria.search.DBViewer.strings[29])) {
                                    JsonObject json = new JsonObject();
                                    json.addProperty(com.dalteria.search.DBViewer.strings[35], (String) entry.getValue());
                                    data.add(json);
                                }
                            }
                        }
                        out.write(data.toString());
                    } else {

                        response.setContentType(com.dalteria.search.DBViewer.strings[33]);
                        JsonArray data = new JsonArray();
                        for (SearchHit hit : searchResponse.getHits().hits()) {
                            for (Map.Entry<String, Object> entry : hit.getSource().entrySet()) {
                                if (entry.getKey().equals(com.dalteria.search.DBViewer.strings[29])) {
                                    JsonObject json_car = new JsonObject();
                                    JsonObject jsonObject = (JsonObject) new JsonParser().parse((String) entry.getValue());
                                    json_car.add(com.dalteria.search.DBViewer.strings[35], jsonObject);
                                    data.add(json_car);
                                }
                            }
                        }
                        out.write(data.toString());
                    }

                }

                if (type.equalsIgnoreCase(com.dalteria.search.DBViewer.strings[34])) {
                    PrintWriter out = response.getWriter();
                    Document document = DocumentHelper.createDocument();

                    Element rssElement = document.addElement(com.dalteria.search.DBViewer.strings[23]);

                    response.setContentType(com.dalteria.search.DBViewer.strings[26]);

                    if (field != null) {

                        Element item = null;
                        for (SearchHit hit : searchResponse.getHits().hits()) {
                            boolean fieldFound = false;
                            for (Map.Entry<String, Object> entry : hit.getSource().entrySet()) {
                                if (entry.getKey().equals(com.dalteria.search.DBViewer.strings[39])) {
                                    Object value = entry.getValue();
                                    if (((String) value).equalsIgnoreCase(field)) {
                                        fieldFound = true;
                                        item = rssElement.addElement(com.dalteria.search.DBViewer.strings[23]).addAttribute(com.dalteria.search.DBViewer.strings[39], field);
                                    }
                                }
                                if (fieldFound && entry.getKey().equals(com.dalteria.search.DBViewer.strings[29])) {
                                    for (Map.Entry<String, JsonElement> property : ((JsonObject) new JsonParser()
                                            .parse((String) entry.getValue())).entrySet()) {
                                        item.addElement(property.getKey()).addText(property.getValue().toString());
                                    }
                                }
                            }
                        }
                        out.write(document.asXML());
                    } else {

                        for (SearchHit hit : searchResponse.getHits().hits()) {
                            int lId = -1;
                            for (Map.Entry<String, Object> entry : hit.getSource().entrySet()) {
                                if (entry.getKey().equals(com.dalteria.search.DBViewer.strings[39])) {
                                    lId = Integer.parseInt((String) entry.getValue());
                                }
                                if (lId != -1 && entry.getKey().equals(com.dalteria.search.DBViewer.strings[29])) {
                                    JsonObject jsonObject = (JsonObject) new JsonParser()
                                            .parse((String) entry.getValue());
                                    Element item = rssElement.addElement(com.dalteria.search.DBViewer.strings[23]).addAttribute(com.dalteria.search.DBViewer.strings[39],
                                            String.valueOf(lId));

                                    for (Map.Entry<String, JsonElement> property : jsonObject.entrySet()) {
                                        item.addElement(property.getKey()).addText(property.getValue().toString());
                                    }
                                }
                            }
                        }

                        out.write(document.asXML());
                    }
                }
                if (type.equalsIgnoreCase(com.dalteria.search.DBViewer.strings[15])) {

                    response.setContentType(com.dalteria.search.DBViewer.strings[30]);
                    PrintWriter out = response.getWriter();
                    String html = com.dalteria.search.DBViewer.strings[4];
                    html += com.dalteria.search.DBViewer.strings[21];

                    // Column names come from the first hit's first data entry only.
                    ArrayList<String> keySet = new ArrayList<String>();
                    SearchHit[] hits = searchResponse.getHits().hits();
                    if (hits.length > 0) {
                        for (Map.Entry<String, Object> entry : hits[0].getSource().entrySet()) {
                            if (entry.getKey().equals(com.dalteria.search.DBViewer.strings[29])) {
                                JsonObject jsonObject = (JsonObject) new JsonParser()
                                        .parse((String) entry.getValue());
                                for (Map.Entry<String, JsonElement> property : jsonObject.entrySet()) {
                                    keySet.add(property.getKey());
                                }
                                break;
                            }
                        }
                    }
                    html += com.dalteria.search.DBViewer.strings[18];
                    html += com.dalteria.search.DBViewer.strings[8];
                    for (String keyValue : keySet) {
                        html += com.dalteria.search.DBViewer.strings[32] + escapeHtml(keyValue) + com.dalteria.search.DBViewer.strings[36];
                    }
                    html += com.dalteria.search.DBViewer.strings[16];
                    html += com.dalteria.search.DBViewer.strings[38];
                    for (SearchHit hit : searchResponse.getHits().hits()) {
                        int lId = -1;
                        for (Map.Entry<String, Object> entry : hit.getSource().entrySet()) {
                            if (entry.getKey().equals(com.dalteria.search.DBViewer.strings[39])) {
                                lId = Integer.parseInt((String) entry.getValue());
                            }
                            if (lId != -1 && entry.getKey().equals(com.dalteria.search.DBViewer.strings[29])) {
                                JsonObject jsonObject = (JsonObject) new JsonParser()
                                        .parse((String) entry.getValue());
                                html += com.dalteria.search.DBViewer.strings[10] + lId + com.dalteria.search.DBViewer.strings[11];
                                for (Map.Entry<String, JsonElement> entryi : jsonObject.entrySet()) {
                                    html += com.dalteria.search.DBViewer.strings[31] + escapeHtml(String.valueOf(entryi.getValue())) + com.dalteria.search.DBViewer.strings[11];
                                }
                                html += com.dalteria.search.DBViewer.strings[20];
                            }
                        }
                    }
                    html += com.dalteria.search.DBViewer.strings[25];
                    html += com.dalteria.search.DBViewer.strings[9];
                    out.write(html);
                }
            } catch (IOException e) {
                logger.errorWithClassInfo("", e, false, DBViewer.class);
            }
        } catch (Throwable failure) {
            throw sneakyThrow(failure);
        }
    }

	private static String escapeHtml(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(
			final Throwable throwable) throws T
	{
    throw (T)throwable;
	}
}
