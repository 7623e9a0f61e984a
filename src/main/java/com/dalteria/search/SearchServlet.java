/*
 * Serves GET and POST the same way. doGetOrPost stores an alert when the request carries one, then
 * search builds a "results" XML document from the Elasticsearch response. That document is either
 * handed to ClusterController or transformed with an XSL template that the transformer cache
 * builds. init must run before any request, since it creates that cache and fills the collection
 * name list. flags and collections are static, so all instances of the servlet share them.
 */
package com.dalteria.search;

import com.dalteria.admin.view.CollectionView;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.FieldsEnum;
import com.dalteria.index.percolate.Alert;
import com.dalteria.index.percolate.PercolatorScheduler;
import com.dalteria.report.ESReportEngine;
import com.dalteria.scheduler.ScheduleManager;
import com.dalteria.util.Constants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Transformer;
import javax.xml.transform.stream.StreamResult;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.DocumentSource;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.sort.SortOrder;

/**
 * The front of the search: searches the chosen collections, writes the hits as XML and
 * transforms them with the chosen template (default.xsl in the templates folder of the web
 * application), or, asked for clusters (cluster=true), gives the Lingo clusters of the hits as XML.
 * A request that carries an alert saves it and schedules its e-mail job. Started first, its init
 * sets the collection manager going.
 */
public class SearchServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/** folder of the web application that holds the result templates */
	static final String TEMPLATE_FOLDER = "/templates/";

	private static String[] flags = new String[0];
	/**
	 * Empty until init fills it, so callers never get null.
	 */
	private static String[] collections = new String[0];

	private SearchTransformerCache sCache = null;

	public static String[] getFlags() {
		return flags;
	}

	public static void setFlags(String[] flags) {
		SearchServlet.flags = flags;
	}

	/** names of the collections known when the servlet started */
	public static String[] getCollections() {
		return collections;
	}

	@Override
	public void init() throws ServletException {
		sCache = new SearchTransformerCache(this);
		CollectionManager manager = CollectionManager.getInstance();
		List<String> names = new ArrayList<String>();
		for (CollectionView view : manager.getCollections()) {
			names.add(view.getCollectionName());
		}
		// A snapshot: collections added after start-up are not in this list.
		collections = names.toArray(new String[names.size()]);
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		doGetOrPost(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		doGetOrPost(request, response);
	}

	public void doGetOrPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// The request encoding is set before any parameter is read, since reading one first would
		// decode the parameters in the container's default encoding.
		request.setCharacterEncoding(Constants.DEFAULT_OUTPUT_ENCODING);
		response.setCharacterEncoding(Constants.DEFAULT_OUTPUT_ENCODING);
		try {
			// The alert is saved before the search, so it is kept even when the search then fails.
			saveAlert(request);
			Document document = search(request);
			if ("true".equals(request.getParameter("cluster"))) {
				response.setContentType(Constants.CONTENTTYPE_XML1);
				ClusterController.cluster(document, response.getOutputStream());
				return;
			}
			// The stylesheet parameter passes through stylesheet(), so only a .xsl name without
			// ".." segments is looked up under the templates folder.
			Transformer transformer = sCache.newTransformer(TEMPLATE_FOLDER + stylesheet(request.getParameter("stylesheet")),
					getServletContext());
			response.setContentType(Constants.CONTENTTYPE_HTML);
			transformer.transform(new DocumentSource(document), new StreamResult(response.getWriter()));
		} catch (Exception e) {
			log("search failed", e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.toString());
		}
	}

	/**
	 * Saves the alert that the request carries (alertkeyword, alerttitle, alerttype) and
	 * schedules its e-mail job.
	 */
	private static void saveAlert(HttpServletRequest request) {
		String keyword = request.getParameter("alertkeyword");
		String title = request.getParameter("alerttitle");
		String type = request.getParameter("alerttype");
		// All three parameters are needed; with any one missing no alert is stored.
		if (keyword == null || title == null || type == null) {
			return;
		}
		Date date = new Date();
		String id = new Alert(keyword, title, type, date).addalerttoindex();
		// A null id means the alert did not reach the index, and then no e-mail job is scheduled.
		if (id != null) {
			ScheduleManager.getInstance().schedulePercolatorJob(PercolatorScheduler.class, date, type, id);
		}
	}

	/**
	 * Searches the collections named in the request (all of them when none is named), records the
	 * query in the report log and gives the hits as an XML document.
	 */
	Document search(HttpServletRequest request) {
		CollectionManager manager = CollectionManager.getInstance();
		String query = request.getParameter("query");
		query = query == null ? "" : query.trim();
		// Missing, non-numeric, zero or negative page numbers all become page 1.
		int page = Math.max(1, parseInt(request.getParameter("page"), 1));
		int pageSize = parseInt(request.getParameter("pagesize"), Integer.parseInt(Constants.RESULTS_PAGE_SIZE));
		// A page size of 0, below 0 or not a number falls back to RESULTS_PAGE_SIZE.
		if (pageSize < 1) {
			pageSize = Integer.parseInt(Constants.RESULTS_PAGE_SIZE);
		}

		List<Collection> chosen = new ArrayList<Collection>();
		// If collections are named but none of them is known, chosen stays empty and the result
		// has total 0; the search does not fall back to all collections.
		String[] names = request.getParameterValues("collection");
		if (names != null) {
			for (String name : names) {
				if (name != null && !name.trim().equals("")) {
					Collection collection = manager.getCollection(manager.getCollectionID(name.trim()));
					if (collection != null) {
						chosen.add(collection);
					}
				}
			}
		} else {
			for (CollectionView view : manager.getCollections()) {
				Collection collection = manager.getCollection(view.getCollectionID());
				if (collection != null) {
					chosen.add(collection);
				}
			}
		}

		Element root = DocumentHelper.createDocument().addElement("results");
		root.addAttribute("query", query);
		root.addAttribute("page", String.valueOf(page));
		root.addAttribute("pagesize", String.valueOf(pageSize));
		// With no collection nothing is searched and nothing is written to the report log.
		if (chosen.isEmpty()) {
			root.addAttribute("total", "0");
			return root.getDocument();
		}

		String[] indices = new String[chosen.size()];
		StringBuilder collectionNames = new StringBuilder();
		for (int i = 0; i < chosen.size(); i++) {
			// The Elasticsearch index of a collection is named by its file name, while the XML and
			// the report log use its display name.
			indices[i] = chosen.get(i).getFileName();
			collectionNames.append(i > 0 ? "," : "").append(chosen.get(i).getName());
		}
		root.addAttribute("collections", collectionNames.toString());

		long start = System.currentTimeMillis();
		SearchRequestBuilder builder = manager.getClient().prepareSearch(indices)
				.setFrom((page - 1) * pageSize).setSize(pageSize);
		// An empty query matches every document.
		if (query.equals("")) {
			builder.setQuery(QueryBuilders.matchAllQuery());
		} else {
			builder.setQuery(QueryBuilders.multiMatchQuery(query, FieldsEnum.TITLE.toString(),
					FieldsEnum.CONTENT.toString(), FieldsEnum.DESCRIPTION.toString(), FieldsEnum.KEYWORDS.toString()));
		}
		// Any other sort value adds no sort, leaving Elasticsearch's default order by score.
		String sort = request.getParameter("sort");
		if (Constants.RESULTS_SORT_DATE.equals(sort)) {
			builder.addSort(FieldsEnum.SORTDATE.toString(), SortOrder.DESC);
		} else if (Constants.RESULTS_SORT_ALPHA.equals(sort)) {
			// Alphabetical sorting uses the keyword sub-field, since an analysed text field cannot
			// be sorted on.
			builder.addSort(FieldsEnum.ALPHA.toString() + ".keyword", SortOrder.ASC);
		}
		SearchResponse searchResponse = builder.execute().actionGet();
		// The time covers building, sending and waiting for the search.
		long duration = System.currentTimeMillis() - start;
		long total = searchResponse.getHits().getTotalHits();
		root.addAttribute("total", String.valueOf(total));
		root.addAttribute("time", String.valueOf(duration));

		// Ranks go on across pages: on page 3 with page size 10 the first hit gets rank 21.
		int rank = (page - 1) * pageSize;
		for (SearchHit hit : searchResponse.getHits().getHits()) {
			Element result = root.addElement("result");
			result.addAttribute("rank", String.valueOf(++rank));
			addField(result, "collection", hit, FieldsEnum.COLNAME);
			addField(result, "title", hit, FieldsEnum.TITLE);
			addField(result, "url", hit, FieldsEnum.URL);
			addField(result, "summary", hit, FieldsEnum.DESCRIPTION);
			addField(result, "type", hit, FieldsEnum.CONTENTTYPE);
			addField(result, "size", hit, FieldsEnum.SIZE);
			addField(result, "date", hit, FieldsEnum.LASTMODIFIED);
		}

		// getSession(true) creates a session when the request has none, so each logged query has a
		// session id; the total is cast to int for the log.
		ESReportEngine.getInstance().log(query, collectionNames.toString(), request.getSession(true).getId(), start,
				duration, (int) total);
		return root.getDocument();
	}

	private static void addField(Element result, String name, SearchHit hit, FieldsEnum field) {
		// A hit without source, or without the field, gives an empty element, so every result has
		// the same seven children.
		Object value = hit.getSource() == null ? null : hit.getSource().get(field.toString());
		result.addElement(name).setText(value == null ? "" : value.toString());
	}

	/** the template asked for, when it is a stylesheet inside the templates folder; else the default one */
	static String stylesheet(String name) {
		// A missing name, or one not ending in ".xsl" after trimming, gives the default template.
		if (name == null || !name.trim().endsWith(".xsl")) {
			return Constants.DEFAULT_TEMPLATE;
		}
		// Splitting on both / and \ catches ".." in either form: "../x.xsl" and "a\..\x.xsl" both
		// give the default template.
		for (String segment : name.split("[/\\\\]")) {
			if (segment.trim().equals("..")) {
				return Constants.DEFAULT_TEMPLATE;
			}
		}
		return name.trim();
	}

	private static int parseInt(String value, int defaultValue) {
		try {
			// Null and non-numeric values both give defaultValue; surrounding spaces are trimmed
			// before parsing.
			return value == null ? defaultValue : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
