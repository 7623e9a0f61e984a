/*
 * Handles the administration requests for advertisements. GET and POST both go through doGet,
 * which checks the user with Helper.validateUser and then runs doGetOrPost. That method picks an
 * action from one request parameter: a CSV export, a multipart CSV import, or JSON actions that
 * save, delete, list, activate or deactivate, and preview ads, all backed by AdvertisementDAO and
 * AdvertisementManager. Successes and failures go to an access log tagged with the session user,
 * and the quiet and verbose flags of Advertisement change several paths. Parameter names, response
 * values and log texts all come from the static string table built when the class loads.
 */
package com.dalteria.ads.adverts;

import com.dalteria.ApplicationException;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.http.CustomHTTPScanner;
import com.dalteria.util.Helper;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.IOUtils;
import org.dom4j.Element;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Servlet handling the advertisement administration requests.
 */

public class AdServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * Stays null until init runs, and logRequest and logRequestError write to it, so both depend
	 * on the container having called init first.
	 */
	private SBLogger accessLogger = null;
	/**
	 * Set when each instance is built; the static block has already filled the string table by
	 * then, so the table lookup here is valid.
	 */
	private SBLogger errorLogger = LogManager.getLogger(AdServlet.strings[29]);
	/**
	 * These public static fields are shared by every instance and every request thread; of them,
	 * the code here writes only SERVERPORT_STRING, once per doGetOrPost call.
	 */
	public static String DALTERIA_LOCATION = null;
	public static String SERVERPORT_STRING = null;
	public static String SERVERHOST_STRING = null;
	public static String SERVERPROTOCOL_STRING = null;
	
	@Override
	public void init() throws ServletException {
		accessLogger = LogManager.getLogger(strings[32]);
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

			// Read once per request; in quiet mode a validated request falls through to the
			// redirect after it has been handled.
			boolean quiet = Advertisement.isQuiet();
			try {
				if (Helper.validateUser(request)) {
					try {
						doGetOrPost(request, response);
					} catch (IOException e) {
						// Rethrown so that the outer catch logs it in the same way as a failed
						// redirect.
						throw e;
					}
					if (!quiet) {
						return;
					}
				}
				try {
					response.sendRedirect(strings[11]);
				} catch (IOException e) {
					throw e;
				}
			} catch (IOException e) {

				// IOExceptions are logged and not passed to the container, while a
				// ServletException or an unchecked exception from doGetOrPost still propagates.
				errorLogger.errorWithClassInfo("", e, false,
						AdServlet.class);
			}

	}

	/**
	 * Writes one access-log line made of a prefix, the user, the remote address, the action,
	 * optionally the ad title, and the message, with a separator from the table between fields.
	 */
	private void logRequest(HttpServletRequest request, String action,
			String adtitle, String message) {
		StringBuffer buff = new StringBuffer();
		String usernameinsession = strings[12];
		// getSession(true) creates a session if there is none, so the attribute lookups below
		// always have a session to read.
		HttpSession session = request.getSession(true);
		boolean verbose = Advertisement.isVerbose();
		boolean shortForm;
		// In verbose mode the user comes from the session attribute when it is set and non-empty,
		// and the short form is used only for an empty title; in non-verbose mode the user stays
		// the default entry.
		if (verbose) {
			if (session.getAttribute(strings[47]) != null
					&& !session.getAttribute(strings[47]).equals("")) {
				usernameinsession = (String) session.getAttribute(strings[47]);
			}
			shortForm = adtitle.equals("");
		} else {
			// Calls equals on the attribute, so a session without that attribute throws
			// NullPointerException here.
			shortForm = session.getAttribute(strings[47]).equals("");
		}
		if (shortForm) {
			buff.append(strings[22]).append("" + usernameinsession + strings[18])
					.append("" + request.getRemoteAddr() + strings[18])
					.append("" + action + strings[18])
					.append("" + message);
		}
		// without verbose the entry with the title is always appended
		if (!verbose || !shortForm) {
			buff.append(strings[22]).append("" + usernameinsession + strings[18])
					.append("" + request.getRemoteAddr() + strings[18])
					.append("" + action + strings[18])
					.append("" + adtitle + strings[18])
					.append("" + message);
		}
		accessLogger.info(buff);
	}

	/**
	 * Same layout as the long form of logRequest, with the error text placed before the title;
	 * nothing is logged in quiet mode, although the session has already been created by then.
	 */
	private void logRequestError(HttpServletRequest request, String action,
			String adtitle, String errormessage, String message) {
		StringBuffer buff = new StringBuffer();
		String usernameinsession = strings[12];
		HttpSession session = request.getSession(true);
		if (Advertisement.isQuiet())
			return;
		if (session.getAttribute(strings[47]) != null
				&& !session.getAttribute(strings[47]).equals("")) {
			usernameinsession = (String) session.getAttribute(strings[47]);
		}
		buff.append(strings[22]).append("" + usernameinsession + strings[18])
				.append("" + request.getRemoteAddr() + strings[18])
				.append("" + action + strings[18])
				.append("" + errormessage + strings[18])
				.append("" + adtitle + strings[18])
				.append("" + message);
		accessLogger.error(buff);
	}

	public void doGetOrPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		boolean isMultipart;
		boolean quiet = Advertisement.isQuiet();
		try {
			// Overwrites the shared static field with the local port of the current request.
			SERVERPORT_STRING = String.valueOf(request.getLocalPort());
			// Must run before any getParameter call; once the container has read the parameters, a
			// new request encoding has no effect.
			request.setCharacterEncoding(strings[50]);
			response.setCharacterEncoding(strings[50]);
		} catch (UnsupportedEncodingException e1) {
			errorLogger.errorWithClassInfo("", e1, false,
					AdServlet.class);
		}
		// A missing action parameter makes equals throw NullPointerException. In quiet mode the
		// action only sets isMultipart, and execution goes straight to the upload section.
		if (quiet) {
			isMultipart = request.getParameter(strings[62]).equals(
					strings[31]);
		} else if (request.getParameter(strings[62]).equals(
				strings[31])) {
			// Export path: the CSV text from the DAO is written as the body and logged, and the
			// method returns before the upload section.
			response.setContentType(strings[7]);
			response.addHeader(strings[46],
					strings[19]);
			PrintWriter out = response.getWriter();
			out.println(AdvertisementDAO.exportAdsAsCsvString());
			logRequest(request, strings[60],
					strings[49], strings[6]);
			out.flush();
			out.close();
			return;
		} else if (request.getParameter(strings[62]).equals(
				strings[10])) {
			// Import path: the request counts as multipart only when its content type says so.
			isMultipart = ServletFileUpload.isMultipartContent(request);
		} else {
			// actions answered with JSON
			response.setContentType(strings[54]);
			PrintWriter out = response.getWriter();
			JSONArray json = new JSONArray();
			AdvertisementDAO adDAO = AdvertisementDAO.getInstance();
			Advertisement adObj = new Advertisement();

			if (request.getParameter(strings[62]).equals(
					strings[68])) {
				try {
					// An empty uid, start date or expiry date reaches Long.valueOf as "", which
					// throws NumberFormatException; the catch below turns that into an error array
					// holding a marker and the message.
					adObj.setUid(Long.valueOf(""
							+ ((request.getParameter(strings[72]).equals("")) ? ""
									: request.getParameter(strings[72]))));
					adObj.setStartDate(Long.valueOf(""
							+ ((request.getParameter(strings[14]).equals("")) ? ""
									: request.getParameter(strings[14]))));
					adObj.setExpiryDate(Long.valueOf(""
							+ ((request.getParameter(strings[38]).equals("")) ? ""
									: request.getParameter(strings[38]))));
					// If the parameter is absent or empty, two table entries are compared instead;
					// the result is then negated, so a value equal to strings[63] stores useDates
					// false.
					String usedatesstr = request.getParameter(strings[71]);
					boolean usedates = (usedatesstr != null && !usedatesstr
							.equals("")) ? usedatesstr.trim().equals(strings[63])
							: strings[70].trim().equals(strings[63]);
					usedates = !usedates;
					adObj.setUseDates(usedates);
					adObj.setTitle(request.getParameter(strings[57]));
					adObj.setType(request.getParameter(strings[35]));
					adObj.setStatus(request.getParameter(strings[29]));
					adObj.setUrl(request.getParameter(strings[13]));
					adObj.setKeywordsFieldType(request.getParameter(strings[45]));
					adObj.setEnableKeywordsPhrase(request.getParameter(strings[30]));
					// The same parameter fills both the keywords phrase and the keywords.
					adObj.setKeywordsPhrase(request.getParameter(strings[56]));
					adObj.setKeywords(request.getParameter(strings[56]));
					adObj.setKeywordsUrl(request.getParameter(strings[4]));
					// A missing count reaches Integer.valueOf as null and also throws
					// NumberFormatException, which is caught below.
					adObj.setExpiryCount(Integer.valueOf(request
							.getParameter(strings[37])));
					// An empty priority throws StringIndexOutOfBoundsException, which neither
					// catch handles.
					adObj.setPriority(request.getParameter(strings[17])
							.charAt(0));
					adObj.setDescription(request.getParameter(strings[39]));
					adObj.setImageUrl(request.getParameter(strings[9]));
					adObj.setCollections(request.getParameter(strings[23]));
					// On success the JSON holds whatever saveOrUpdate returned, with its HashMaps
					// turned into objects.
					json = toJsonArray(adDAO.saveOrUpdate(adObj));
					logRequest(request, strings[0],
							request.getParameter(strings[57]), strings[6]);

				} catch (SQLException e) {
					json.add(strings[41]);
					json.add(e.getMessage());
					logRequestError(request, strings[0],
							request.getParameter(strings[57]), strings[64],
							strings[6]);
				} catch (NumberFormatException e) {
					json.add(strings[41]);
					json.add(e.getMessage());
					logRequestError(request, strings[0],
							request.getParameter(strings[57]), strings[64],
							strings[6]);
				}
				out.println(json.toString());
			} else if (request.getParameter(strings[62]).equals(
					strings[52])) {
				// Every value of the uid parameter is passed to deleteAds, so a single request can
				// remove several ads.
				json = toJsonArray(adDAO
						.deleteAds(request.getParameterValues(strings[72])));
				out.println(json.toString());
				logRequest(request, strings[44], "",
						strings[6]);
			} else if (request.getParameter(strings[62]).equals(
					strings[20])) {
				String keywords = request.getParameter(strings[67]);
				String collection = request.getParameter(strings[36]);
				// Stays null, and getAds gets no field list, unless both keywords and collection
				// are non-blank.
				String[] fieldsArray = null;
				if (keywords != null && !keywords.trim().isEmpty()
						&& collection != null && !collection.trim().isEmpty()) {
					fieldsArray = (collection.indexOf("") == -1) ? new String[] { collection }
							: collection.trim().split("");
				}
				json = toJsonArray(adDAO.getAds(request.getParameter(strings[58]),
						request.getParameter(strings[66]),
						request.getParameter(strings[48]),
						request.getParameter(strings[34]), keywords,
						fieldsArray));
				out.println(json.toString());
				// The list action returns without writing an access-log entry.
				return;
			} else if (request.getParameter(strings[62]).equals(
					strings[1])) {

				// Parsed outside the try, so a bad or missing uid throws NumberFormatException out
				// of this method instead of producing a JSON error.
				long uid = Long.valueOf(request.getParameter(strings[72]));
				String status = request.getParameter(strings[29]);
				List<Object> list = new ArrayList<Object>(2);
				try {
					AdvertisementDAO adDao = AdvertisementDAO.getInstance();
					Advertisement ad = adDao.load(uid);
					if (ad == null) {
						// A missing ad is turned into an ApplicationException so that it takes the
						// same error path as a failure inside the manager.
						throw new ApplicationException("Advertisement " + uid + " not found", null);
					}
					String message = strings[40];
					// Only a status equal to strings[16] activates the loaded ad; any other value,
					// including null, deactivates it by uid.
					if (strings[16].equals(status)) {
						AdvertisementManager.getInstance().activate(ad);
						message = strings[69];
					} else {
						AdvertisementManager.getInstance().deactivate(uid);
					}
					logRequest(request, message, ad.getTitle(),
							strings[6]);
					list.add(strings[21]);

				} catch (ApplicationException e) {
					// The ad is loaded again only to get its title for the error log; if that load
					// fails too, the title is logged as "".
					Advertisement ad = null;
					try {
						ad = AdvertisementDAO.getInstance().load(uid);
					} catch (ApplicationException e2) {
						errorLogger.errorWithClassInfo("", e2,
								false, AdServlet.class);
					}
					list.add(strings[41]);
					list.add(e.getMessage());
					logRequestError(request, strings[69],
							ad == null ? "" : ad.getTitle(), strings[43],
							strings[6]);
				}
				// The response is either the single success entry or the error marker followed by
				// the exception message.
				out.println(toJsonArray(list).toString());
			} else if (request.getParameter(strings[62]).equals(
					strings[65])) {
				// this action shows the preview of an advertisement

				JSONArray previewList = null;
				// Builds the ad from the same parameters as a save, without the use-dates flag,
				// phrase or collections, and nothing is stored.
				try {
					adObj.setUid(Long.valueOf(""
							+ ((request.getParameter(strings[72]).equals("")) ? ""
									: request.getParameter(strings[72]))));
					adObj.setStartDate(Long.valueOf(""
							+ ((request.getParameter(strings[14]).equals("")) ? ""
									: request.getParameter(strings[14]))));
					adObj.setExpiryDate(Long.valueOf(""
							+ ((request.getParameter(strings[38]).equals("")) ? ""
									: request.getParameter(strings[38]))));
					adObj.setTitle(request.getParameter(strings[57]));
					adObj.setType(request.getParameter(strings[35]));
					adObj.setStatus(request.getParameter(strings[29]));
					adObj.setUrl(request.getParameter(strings[13]));
					adObj.setKeywordsFieldType(request.getParameter(strings[45]));
					adObj.setKeywords(request.getParameter(strings[56]));
					adObj.setKeywordsUrl(request.getParameter(strings[4]));
					adObj.setExpiryCount(Integer.valueOf(request
							.getParameter(strings[37])));
					adObj.setPriority(request.getParameter(strings[17])
							.charAt(0));
					adObj.setDescription(request.getParameter(strings[39]));
					adObj.setImageUrl(request.getParameter(strings[9]));
					previewList = showPreview(adObj);
				} catch (NumberFormatException e) {
					previewList = new JSONArray();
					previewList.add(strings[41]);
					previewList.add(e.getMessage());
				} catch (ApplicationException e) {
					errorLogger.errorWithClassInfo("", e, false,
							AdServlet.class);
					previewList = new JSONArray();
					// For ApplicationException the array holds only its explanation, without the
					// error marker that other failures use.
					previewList.add(e.getExplanation());
				}
				out.println(previewList.toString());
				return;
			}
			// An action value that matches no branch gets an empty body with the JSON content
			// type.
			return;
		}
		// Reached only in quiet mode or for the import action, which are the cases that leave
		// isMultipart set.
		response.setContentType(strings[54]);
		if (!isMultipart) {
			// The outcome message is put in the session because the redirected page can't receive
			// it in this response.
			request.getSession().setAttribute(strings[8],
					strings[53]);
			response.sendRedirect(strings[55]);
			return;
		}

		// Create a factory for disk-based file items
		DiskFileItemFactory factory = new DiskFileItemFactory();
		// Create a new file upload handler
		ServletFileUpload upload = new ServletFileUpload(factory);

		try {
			// parseRequest reads the whole multipart body into file items before any of them is
			// looked at.
			@SuppressWarnings("unchecked")
			List<FileItem> fileItems = upload.parseRequest(request);
			Iterator<FileItem> i = fileItems.iterator();
			while (i.hasNext()) {
				FileItem fi = i.next();
				// In quiet mode the method returns at the first item, so nothing is imported and
				// no redirect is sent.
				if (quiet)
					return;
				// Form fields are skipped; each file part is read as text in the table charset,
				// imported as CSV, logged, and followed by a redirect.
				if (!fi.isFormField()) {
					String fileName = fi.getName();
					StringWriter writer = new StringWriter();
					InputStream fileStream = fi.getInputStream();
					IOUtils.copy(fileStream, writer, strings[50]);

					AdvertisementDAO.importAdsFromCsvString(writer.toString());
					logRequest(request, strings[2],
							fileName, strings[6]);
					request
							.getSession()
							.setAttribute(
									strings[8],
									strings[15] + fileName + strings[42]);
					response.sendRedirect(strings[55]);
				}
			}
		} catch (Exception e) {
			// Any failure in parsing, reading or importing is logged in both the access and error
			// logs and reported through the session message.
			logRequestError(request, strings[2], "", strings[61], strings[6]);
			errorLogger.errorWithClassInfo("", e, false, AdServlet.class);
			request.getSession().setAttribute(strings[8],
					strings[3]);
			response.sendRedirect(strings[55]);
		}

	}

	/**
	 * Builds a one-element JSON array that describes how the ad would appear, sometimes fetching
	 * text from its target page.
	 */
	public JSONArray showPreview(Advertisement addObj)
			throws ApplicationException {

		JSONArray jsonarray = null;
		String searchResultURL = null;
		String keywordsField = "";
		boolean verbose = Advertisement.isVerbose();
		String description = null;

		keywordsField = addObj.getKeywordsFieldType();
		// Verbose: the ad URL when the field type equals strings[24], otherwise the keywords URL.
		// Non-verbose: the field type string itself is used as the URL.
		searchResultURL = verbose ? (keywordsField.equals(strings[24]) ? addObj
				.getUrl() : addObj.getKeywordsUrl()) : keywordsField;

		description = addObj.getDescription().trim();

		String imageUrl = "";
		// with verbose set, the page is only scanned when the description is empty
		if (!verbose || description.equals("")) {
			description = ((verbose && description.equals("")) ? strings[59]
					: description);
			CollectionManager cm = CollectionManager.getInstance();
			// The description text is used as the collection name and resolved through its ID to
			// the collection whose scanner settings are used.
			Collection collection = cm.getCollection(cm
					.getCollectionID(description));
			Properties sp = new Properties();
			sp.setProperty(strings[39],
					strings[5]);
			Hashtable loc = new Hashtable();
			loc.put(strings[51], sp);
			CustomHTTPScanner scanner = new CustomHTTPScanner(collection, loc,
					collection.getScannerSettings());
			// Indexes the result URL and takes the trimmed text of the node chosen by the table
			// expression; a missing node throws NullPointerException.
			imageUrl = ((Element) scanner.index(searchResultURL)
					.selectSingleNode(strings[28])).getTextTrim();
		}
		List<Object> list = new ArrayList<Object>();
		HashMap<Object, Object> file = new HashMap<Object, Object>();
		file.put(strings[27], addObj.getImageUrl());
		file.put(strings[25], searchResultURL);
		file.put(strings[33], addObj.getTitle());
		// The scanned text replaces the description only when verbose is set and the description
		// is blank; otherwise the ad's own description is kept.
		file
				.put(
						strings[26],
						(verbose && addObj.getDescription().trim().equals("")) ? imageUrl
								: addObj.getDescription());
		list.add(file);
		jsonarray = toJsonArray(list);
		return jsonarray;
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// POST requests take the same path, including user validation and the redirect.
		doGet(request, response);
	}

	/**
	 * HashMap elements, subclasses included, become JSONObjects with the same entries, and every
	 * other element is added unchanged. In quiet mode the loop stops at the first element, so the
	 * result is always empty.
	 */
	private JSONArray toJsonArray(List<?> list) {
		JSONArray arr = new JSONArray();

		boolean quiet = Advertisement.isQuiet();
		for (int i = 0; i < list.size(); i++) {
			if (quiet)
				break;
			if (list.get(i) instanceof HashMap<?, ?>) {
				JSONObject object = new JSONObject();
				HashMap<Object, Object> map = (HashMap<Object, Object>) list
						.get(i);
				for (Map.Entry<Object, Object> entry : map.entrySet()) {
					object.put(entry.getKey(), entry.getValue());
				}

				arr.add(object);
			} else {
				arr.add(list.get(i));
			}
		}
		return arr;
	}

	/**
	 * Holds 73 entries filled once by the static block; every parameter name, response value and
	 * log text in the servlet is read from it by index.
	 */
	private static final String[] strings;
	
	// Decodes the string table used throughout the servlet.
	static {
		String[] decoded = new String[73];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		// Length of the first chunk; each later chunk length is read from the character that comes
		// just before that chunk.
		char chunkLength = '\u001f';
		int position = -1;
		int key = 164;
		boolean secondPart = false;
		while (true) {
			// Starting position at -1 lets this increment land on the first chunk, and on later
			// passes it skips the length character.
			position++;
			char[] cs = encoded.substring(position, position + chunkLength)
					.toCharArray();
			for (int j = 0; j < cs.length; j++) {
				int mask;
				// The mask depends on j % 7, so it repeats every seven characters; for example j =
				// 9 gives 2 and uses the case 2 mask, and only j % 7 == 6 reaches the default.
				switch (j % 7) {
					
					case 0:
						mask = 241;
						break;
					case 2:
						mask = 224;
						break;
					default:
						mask = 107;
						break;
					case 4:
						mask = 4;
						break;
					case 5:
						mask = 6;
						break;
					case 3:
						mask = 196;
						break;
					case 1:
						mask = 223;
						break;
				}
				// Each character is XORed with the key XORed with its mask; the key is fixed for
				// the whole block.
				cs[j] = (char) (cs[j] ^ (key ^ mask));
			}
			// Each chunk becomes the next table entry, interned so that equal texts share one
			// instance.
			decoded[count++] = new String(cs).intern();
			// When the position passes the block length, the current block has no more chunks.
			if ((position += chunkLength) < encodedLength) {
				chunkLength = encoded.charAt(position);
				continue;
			}
			// Two blocks are read, each with its own first chunk length and key; the loop ends
			// only after the second.
			if (secondPart) {
				break;
			}
			// continue with the second encoded block
			encoded = "";
			encodedLength = "".length();
			chunkLength = '\b';
			position = -1;
			key = 166;
			secondPart = true;
		}
		strings = decoded;
	}
	
}
