/*
 * Serves JSON and chart data about collections over GET and POST, choosing the output from one
 * request parameter, but only when the session's login attribute matches a table entry; other
 * requests are redirected. doGet tests the same parameter against several table entries in
 * sequence rather than as an else chain: two chart branches print report-engine output, one prints
 * a sorted list of collection views, one prints a single collection, and one prints its status.
 * toJsonList, collectionToJson and collectionStatusToJson turn collection objects into JSON arrays
 * for these branches. Every literal key, parameter name and message comes from stringTable, which
 * the static initializer fills before it creates the shared logger.
 */
package com.dalteria.collectionlist;

import com.dalteria.ApplicationException;
import com.dalteria.admin.view.CollectionView;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.ConfigFile;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.report.ESReportEngine;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class CollectionListServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * Shared logger, assigned at the end of the static initializer because its name is a
	 * stringTable entry.
	 */
	public static final SBLogger slogger;

	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		// This result acts as a switch in both doGet and toJsonList: null enables the empty
		// defaults, the JSON loop and the early return that skips the redirect.
		SBLogger[] loggers = CollectionUtil.getLoggers();
		try {
			// The encoding is set on both request and response before any parameter is read, so
			// parameter decoding uses it; a failure is only logged and the request goes on.
			req.setCharacterEncoding(stringTable[10]);
			res.setCharacterEncoding(stringTable[10]);
		} catch (UnsupportedEncodingException e) {
			slogger.errorWithClassInfo("", e, false, CollectionListServlet.class);
		}
		if (loggers == null && req.getParameter(stringTable[19]).equals(stringTable[40])) {
			return;
		}
		// getSession(true) creates a session when none exists, so a new session simply yields null
		// attributes below.
		HttpSession session = req.getSession(true);
		String login = (String) session.getAttribute(stringTable[11]);
		String username = (String) session.getAttribute(stringTable[38]);
		String role = (String) session.getAttribute(stringTable[42]);
		if (loggers == null) {
			// missing session attributes count as empty
			if (login == null) {
				login = "";
			}
			if (username == null) {
				username = "";
			}
			if (role == null) {
				role = "";
			}
		}
		// Only a login attribute equal to entry 1 reaches the data branches; any other value falls
		// through to the redirect.
		if (login.equals(stringTable[1])) {
			res.setContentType(stringTable[17]);
			PrintWriter out = res.getWriter();
			req.getParameter(stringTable[19]);
			try {
				boolean isindexedchart = false;
				boolean isquerychart = false;
				boolean iscollectionview = false;
				boolean iscollectionstatus = false;
				// The chart branches switch the content type before printing the report engine's
				// output.
				isindexedchart = req.getParameter(stringTable[19]).equals(stringTable[37]);
				if (isindexedchart) {
					res.setContentType(stringTable[0]);
					out.println(ESReportEngine.getInstance().getDocsTypeIndexedValuesForChart());
				}
				isquerychart = req.getParameter(stringTable[19]).equals(stringTable[16]);
				if (isquerychart) {
					res.setContentType(stringTable[0]);
					out.println(ESReportEngine.getInstance().getQueriesCountForGraph());
				}
				iscollectionview = req.getParameter(stringTable[19]).equals(stringTable[14]);
				if (iscollectionview) {
					String sortBy = req.getParameter(stringTable[35]);
					String sortOrder = req.getParameter(stringTable[34]);
					// The list depends on the session's username and role; sorting runs only when
					// both sort parameters are present, and its return value is not used, so
					// toJsonList receives the same list object.
					List olist = CollectionManager.getInstance().getCollectionViewWithStat(username, role);
					if (sortBy != null && sortOrder != null) {
						CollectionUtil.sortValues(olist, sortBy, sortOrder);
					}
					JSONArray collectionsJson = toJsonList(olist);
					slogger.debug(olist.size() + stringTable[21]);
					out.println(collectionsJson.toString());
				}
				iscollectionview = req.getParameter(stringTable[19]).equals(stringTable[39]);
				if (iscollectionview) {
					// Integer.parseInt throws NumberFormatException for a missing or non-numeric
					// id; the catch below logs it and this branch prints nothing.
					int collectionId = Integer.parseInt(req.getParameter(stringTable[27]));
					Collection col = CollectionManager.getInstance().getCollection(collectionId);
					JSONArray collectionJson = collectionToJson(col);
					slogger.debug(col.getCollectionID() + stringTable[36]);
					out.println(collectionJson.toString());
				}
				iscollectionstatus = req.getParameter(stringTable[19]).equals(stringTable[32]);
				if (iscollectionstatus) {
					int collectionId = Integer.parseInt(req.getParameter(stringTable[27]));
					Collection col = CollectionManager.getInstance().getCollection(collectionId);
					JSONArray statusJson = collectionStatusToJson(col);
					slogger.debug(col.getCollectionID() + stringTable[36]);
					out.println(statusJson.toString());
				}
			} catch (Exception e) {
				slogger.debug(stringTable[22] + e.getMessage());
				slogger.errorWithClassInfo("", e, false, CollectionListServlet.class);
			}
			// With no loggers the method returns after the output; otherwise it sets SBLogger's
			// disabled flag to the inverse of its current enabled state and then redirects.
			if (loggers == null) {
				return;
			}
			SBLogger.setDisabled(!SBLogger.isEnabled());
		}
		// Reached by requests that fail the login check and, when loggers exist, after the
		// branches above.
		res.sendRedirect(stringTable[13]);
	}

	public void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		doGet(req, res);
	}

	/**
	 * CollectionView elements become JSON objects whose values are strings, while other elements
	 * are added as they are; because the loop condition also requires loggers to be null, the
	 * result is an empty array whenever loggers exist.
	 */
	private JSONArray toJsonList(List list) {
		JSONArray array = new JSONArray();
		SBLogger[] loggers = CollectionUtil.getLoggers();
		for (int i = 0; (i < list.size() && loggers == null); i++) {
			Object object = list.get(i);
			if (object instanceof CollectionView) {
				// SimpleDateFormat keeps mutable state, so a fresh instance per element means
				// concurrent requests never share one.
				SimpleDateFormat df = new SimpleDateFormat(stringTable[9]);
				JSONObject json = new JSONObject();
				CollectionView cv = (CollectionView) object;
				String id = String.valueOf(cv.getCollectionID());
				json.put(stringTable[27], id);
				json.put(stringTable[6], String.valueOf(
						cv.getCollectionType()));
				json.put(stringTable[5], cv.getCollectionName());
				json.put(stringTable[23], String.valueOf(cv.getStatus()));
				json.put(stringTable[20],
						df.format(cv.getLastUpdate()));
				json.put(stringTable[24], String.valueOf(cv.getDocuments()));
				json.put(stringTable[44], String.valueOf(cv.getQueries()));
				json.put(stringTable[26], String.valueOf(cv.getIndexType()));
				json.put(stringTable[29], cv.getLanguage());
				json.put(stringTable[43], String.valueOf(cv.isSentiment()));
				json.put(stringTable[2],
						String.valueOf(cv.getSentimentField()));
				json.put(stringTable[41], String.valueOf(cv.isEntity()));
				json.put(stringTable[8], String.valueOf(cv.getEntityField()));
				json.put(stringTable[33], String.valueOf(cv.getEntityLibrary()));
				json.put(stringTable[3], String.valueOf(cv.isDeeplearning()));
				json.put(stringTable[18],
						String.valueOf(cv.getDeeplearningField()));
				json.put(stringTable[30], String.valueOf(cv.getDeeplearningModel()));
				json.put(stringTable[28], String.valueOf(cv.isTrained()));
				json.put(stringTable[15], String.valueOf(cv.isOcr()));
				json.put(stringTable[4], String.valueOf(cv.isTextAnalytics()));
				// The master flag comes from ConfigFile, not from the element, so every object in
				// the array gets the same value.
				json.put(stringTable[12], String.valueOf(ConfigFile.checkIsMaster()));
				// getAdditional receives the JSON object so it can add further keys for this
				// collection id.
				CollectionUtil.getAdditional(cv.getCollectionID(), json);
				array.add(json);
			} else {
				array.add(object);
			}
		}
		return array;
	}

	/**
	 * Builds a one-element array for one collection; getLastModified is wrapped in a Date before
	 * formatting. Any exception is logged with the collection's name and rethrown as
	 * ApplicationException, which doGet's catch logs again.
	 */
	private JSONArray collectionToJson(Collection col) throws ApplicationException {
		try {
			JSONArray array = new JSONArray();
			SimpleDateFormat df = new SimpleDateFormat(stringTable[9]);
			JSONObject json = new JSONObject();
			json.put(stringTable[27], String.valueOf(col.getCollectionID()));
			json.put(stringTable[6], String.valueOf(
					col.getCollectionType()));
			json.put(stringTable[5], col.getName());
			json.put(stringTable[23], String.valueOf(col.getScannerStatus()));
			json.put(stringTable[20],
					df.format(new Date(col.getLastModified())));
			json.put(stringTable[24], String.valueOf(col.getSize()));
			json.put(stringTable[26], String.valueOf(col.getIndexType()));
			json.put(stringTable[29], col.getLanguage());
			CollectionUtil.getAdditional(col.getCollectionID(), json);
			array.add(json);
			return array;
		} catch (Exception e) {
			String error = stringTable[7] + col.getName();
			slogger.error(error, e);
			throw new ApplicationException(error, e.getMessage());
		}
	}

	/**
	 * Only the status and size are written; key 24 is the same key the other converters use for
	 * size or document count.
	 */
	private JSONArray collectionStatusToJson(Collection col) throws ApplicationException {
		try {
			JSONArray array = new JSONArray();
			JSONObject json = new JSONObject();
			json.put(stringTable[25], String.valueOf(col.getScannerStatus()));
			json.put(stringTable[24], String.valueOf(col.getSize()));
			array.add(json);
			return array;
		} catch (Exception e) {
			String error = stringTable[7] + col.getName();
			slogger.error(error, e);
			throw new ApplicationException(error, e.getMessage());
		}
	}

	/**
	 * Every parameter name, session attribute, JSON key, content type and message in the class is
	 * read from this array by index; it is filled once in the static block.
	 */
	private static final String[] stringTable;
	// decodes the string table, then creates the logger
	static
	{
		// index selects the segment: case 0 handles the first segment and then loads the second
		// with new length and key values, while the default case handles the second and ends the
		// loop.
		int index = 0;
		String stringConstants = "";
		int length = "".length();

		String[] table = new String[45];
		int count = 0;

		int p_0 = -1;
		int l_0 = 16;
		int start_0 = 68;
		decode:
		while (true)
		{
			// Each piece starts one character past p_0 and spans l_0 characters; after it is
			// stored, the character at the new p_0 gives the next piece's length.
			String s = stringConstants.substring(++p_0, p_0 + l_0);
			char[] ca = s.toCharArray();
			for (int n = 0; n < ca.length; n++)
			{
				int c = ca[n];
				// Each character is XORed with a key chosen by its position modulo 7 and combined
				// with start_0.
				switch (n % 7)
				{
				case 0:
					c ^= (201 ^ start_0);
					break;
				case 1:
					c ^= (21 ^ start_0);
					break;
				case 2:
					c ^= (155 ^ start_0);
					break;
				case 3:
					c ^= (6 ^ start_0);
					break;
				case 4:
					c ^= (243 ^ start_0);
					break;
				case 5:
					c ^= (66 ^ start_0);
					break;
				default:
					c ^= (143 ^ start_0);
				}
				ca[n] = (char) c;
			}
			s = new String(ca);
			switch (index)
			{
			case 0:
				// Interning lets the stored strings be shared with equal string constants
				// elsewhere in the JVM.
				table[count++] = s.intern();
				p_0 += l_0;
				if (p_0 >= length)
				{
					index++;
					stringConstants = "";
					length = stringConstants.length();
					p_0 = -1;
					l_0 = 9;
					start_0 = 162;
				}
				else
					l_0 = stringConstants.charAt(p_0);
				continue;
			default:
				table[count++] = s.intern();
				p_0 += l_0;
				if (p_0 >= length)
				{
					break decode;
				}
				l_0 = stringConstants.charAt(p_0);
				continue;
			}
		}
		stringTable = table;
		// The logger is created last because its name is read from the finished table.
		slogger = LogManager.getLogger(stringTable[31]);
	}
}
