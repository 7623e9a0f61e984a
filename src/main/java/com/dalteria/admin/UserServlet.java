/*
 * Handles admin-console requests for users and configuration. GET and POST first check the caller
 * with Helper.validateUser, and then doGetOrPost dispatches on the request's action parameter. The
 * actions add, remove or re-password business users, change or reset the admin password, edit
 * cluster settings, and import or export the whole configuration file. Outcomes reach the page
 * through session attributes followed by a redirect, and user changes are logged to appLogger,
 * which init creates. Every constant text, from parameter names to redirect targets, is read from
 * the static strings table, and handler exceptions are logged through classLogger rather than
 * returned to the client.
 */
package com.dalteria.admin;

import com.dalteria.index.CollectionException;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.ConfigFile;
import com.dalteria.index.ConfigFileImportHelper;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.util.Helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.storm.shade.com.google.common.io.Files;
import org.apache.storm.shade.org.apache.commons.io.FileUtils;
import org.dom4j.Document;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class UserServlet extends HttpServlet {

	/**
	 * Application logger and class level logger
	 */
	private SBLogger appLogger = null, classLogger = LogManager
			.getLogger(strings[36]);

	/**
	 * Table of 84 constant strings indexed throughout the class. The classLogger field initializer
	 * can read it because the static block runs at class initialization, before any instance field
	 * is set.
	 */
	private static final String[] strings;

	// Decodes the string table
	static {
		// Fills the table from data in consecutive parts. Each part's length is read from the
		// character just before it, its characters are transformed, and the result is interned
		// into the next slot.
		String[] table = new String[84];
		int count = 0;
		String data = "";
		int dataLength = ""
				.length();
		// The first part's length is fixed here rather than read from the data; a char type lets
		// later lengths be assigned straight from data.charAt.
		char partLength = '\t';
		int offset = -1;
		decode: while (true) {
			// Each restart of the outer loop resets the seed to 167; the inner loop switches to
			// seed 80 once a second run of data begins with its own fixed first length of '%'.
			int seed = 167;
			offset++;
			String part = data.substring(offset, offset + partLength);
			int stage = -1;
			while (true) {
				char[] chars = part.toCharArray();
				for (int index = 0; index < chars.length; index++) {
					int mask;
					// Each character is XORed with seed XOR a mask chosen by its position modulo
					// 7, so indexes 0, 7 and 14 share a mask. For example, index 8 uses the case 1
					// mask 236, giving a key of 167 ^ 236 = 75 under the first seed.
					switch (index % 7) {
					case 0:
						mask = 156;
						break;
					case 1:
						mask = 236;
						break;
					case 2:
						mask = 229;
						break;
					case 3:
						mask = 157;
						break;
					case 4:
						mask = 131;
						break;
					case 5:
						mask = 220;
						break;
					default:
						mask = 46;
						break;
					}
					chars[index] = (char) (chars[index] ^ (seed ^ mask));
				}
				table[count++] = new String(chars).intern();
				// stage is -1 during the first run and 0 during the second. Reaching the end of
				// data in the second run publishes the table and ends decoding; reaching it in the
				// first run swaps in new data and a new seed.
				if (stage == 0) {
					if ((offset += partLength) >= dataLength) {
						strings = table;
						break decode;
					}
					partLength = data.charAt(offset);
				} else {
					if ((offset += partLength) < dataLength) {
						partLength = data.charAt(offset);
						continue decode;
					}
					data = "";
					dataLength = ""
							.length();
					partLength = '%';
					// Resetting offset to -1 lets the shared increment below move it to 0 for the
					// first part of the new data.
					offset = -1;
				}
				seed = 80;
				offset++;
				part = data.substring(offset, offset + partLength);
				stage = 0;
			}
		}
	}

	/**
	 * init() creates the application logger.
	 */
	@Override
	public void init() throws ServletException {
		// appLogger stays null until the container calls init, so every handler that logs through
		// it relies on init having run first.
		appLogger = LogManager.getLogger(strings[80]);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) {

		try {
			// POST reaches the handlers only for a validated user; otherwise the client is
			// redirected, and an IOException from the redirect is only logged.
			if (Helper.validateUser(request)) {
				doGetOrPost(request, response);
			} else {
				response.sendRedirect(strings[45]);
			}
		} catch (IOException e) {
			classLogger.errorWithClassInfo("", e, false, UserServlet.class);
		}

	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) {

		try {

			/*
			 * A password reset request needs a validated user.
			 */
			if (strings[6].equals(request.getParameter(strings[2])) && Helper.validateUser(request)) {
				resetPassword(request);
				response.sendRedirect(strings[45]);
				return;
			}
			boolean validated = Helper.validateUser(request);

			if (validated) {
				doGetOrPost(request, response);
			} else {
				response.sendRedirect(strings[45]);
			}
		} catch (IOException e) {
			classLogger.errorWithClassInfo("", e, false, UserServlet.class);
		} catch (Exception e) {
			classLogger.errorWithClassInfo("", e, false, UserServlet.class);
		}
	}

	public void doGetOrPost(HttpServletRequest request,
			HttpServletResponse response) {

		// Getting user session
		HttpSession session = request.getSession();

		StringBuffer log = new StringBuffer();

		try {
			// The session attribute must equal a fixed value before any action runs; otherwise the
			// client is redirected and nothing else happens.
			if (!session.getAttribute(strings[35]).equals(strings[16])) {
				response.sendRedirect(strings[79]);
				return;
			}
			try {
				// Request encoding only affects parameter parsing if set before the first
				// getParameter call, so it comes ahead of reading the action. A failure is logged
				// and processing continues.
				request.setCharacterEncoding(strings[26]);
				response.setCharacterEncoding(strings[26]);
			} catch (UnsupportedEncodingException e) {
				classLogger.errorWithClassInfo("", e, false,
						UserServlet.class);
			}

			String action = request.getParameter(strings[2]);
			// A missing action becomes the empty string, which reaches only the license-state
			// branch at the end. Actions are tested by separate if statements, and only the import
			// and export blocks return early.
			action = (action == null ? "" : action);
			if (action.equals(strings[28])) {
				changeAdminPassword(request);
				// The outcome of the admin change reaches the page through the status attribute
				// set in changeAdminPassword.
				response.sendRedirect(strings[18]);
			}

			if (action.equals(strings[32]))
				ConfigFile.singleOrMultiNode(request.getParameter(strings[32]));

			if (action.equals(strings[27])) {
				ConfigFile.addClusterNode(
						request.getParameter(strings[5]),
						request.getParameter(strings[0]));
				response.sendRedirect(strings[55]);
			}

			if (action.equals(strings[8])) {
				ConfigFile.addClusterName(request
						.getParameter(strings[57]));
				response.sendRedirect(strings[55]);
			}

			if (action.equals(strings[11])) {
				ConfigFile.deleteClusterNode(request
						.getParameter(strings[52]));
				response.sendRedirect(strings[55]);
			}

			if (action.equals(strings[48])) {
				String name = request.getParameter(strings[75]);
				String password = request.getParameter(strings[66]);
				String userType = request.getParameter(strings[46]);
				String firstName = request.getParameter(strings[60]);
				String lastName = request.getParameter(strings[74]);
				String email = request.getParameter(strings[3]);
				String company = request.getParameter(strings[13]);

				// To avoid null validation during addition of new users
				String userDetail = (userType == null ? ""
						: (userType.equalsIgnoreCase(strings[81]) ? company
								: lastName));

				// A null or empty first name selects strings[30] as the state; any other value
				// selects strings[22].
				String userState = ((firstName == null || firstName
						.isEmpty()) ? strings[30] : strings[22]);
				HttpSession webSession = request.getSession(true);
				String msgString = strings[47];
				// The log prefix defaults to strings[47] and is replaced by the session's
				// strings[29] attribute only when that is present and non-empty; the remove and
				// password blocks repeat this rule.
				if (webSession.getAttribute(strings[29]) != null)
					msgString = (webSession.getAttribute(strings[29])
							.equals("") ? msgString
							: (String) webSession.getAttribute(strings[29]));

				/*
				 * Check whether a matching user already exists
				 */

				boolean alreadyExists = false;
				alreadyExists = hasUserMatching(name, userType, email);
				// On a match, nothing is stored; the session gets the strings[9] message and the
				// attempt is logged as an error.
				if (!alreadyExists) {
					byte[] encryptedPwd = Helper.encrypt(password);
					/*
					 * When below function fails, exception will be thrown. If
					 * no exception, it means user addition is successful.
					 */
					ConfigFile.addUser(name, encryptedPwd, email,
							userDetail, userState);
					webSession.setAttribute(strings[59], strings[76]);
					log.append(strings[44]);
					log.append(msgString + strings[49]);
					log.append(request.getRemoteAddr() + strings[49]);
					log.append(strings[67] + name + strings[49]);
					log.append(strings[73]);
					appLogger.info(log);
				} else {
					webSession.setAttribute(strings[59], strings[9]);
					log.append(strings[44]);
					log.append(msgString + strings[49]);
					log.append(request.getRemoteAddr() + strings[49]);
					log.append(strings[39] + name + strings[37]);
					log.append(strings[73]);
					appLogger.error(log);
				}
				// The redirect target embeds the request's strings[23] parameter between fixed
				// strings.
				response.sendRedirect(strings[70]
						+ request.getParameter(strings[23]) + strings[17]
						+ strings[50]);
			}

			if (action.equals(strings[34])) {
				String name = request.getParameter(strings[56]);
				HttpSession webSession = request.getSession(true);
				String msgString = strings[47];
				if (webSession.getAttribute(strings[29]) != null)
					msgString = (webSession
							.getAttribute(strings[29]).equals("") ? msgString
							: (String) webSession
									.getAttribute(strings[29]));

				// Removal happens only when userExists finds the trimmed name; otherwise the
				// strings[1] message is set and the attempt logged as an error.
				if (userExists(name)) {
					ConfigFile.removeUser(name);
					webSession.setAttribute(strings[59],
							strings[20]);

					log.append(strings[44]);
					log.append(msgString + strings[49]);
					log.append(request.getRemoteAddr() + strings[49]);
					log.append(strings[38] + name + strings[49]);
					log.append(strings[73]);
					appLogger.info(log);
				} else {
					webSession.setAttribute(strings[59],
							strings[1]);
					log.append(strings[44]);
					log.append(msgString + strings[49]);
					log.append(request.getRemoteAddr() + strings[49]);
					log.append(strings[39] + name + strings[54]);
					log.append(strings[73]);
					appLogger.error(log);
				}

				response.sendRedirect(strings[18]);
			}

			if (action.equals(strings[21])) {
				String name = request.getParameter(strings[62]);
				String oldpassword = request
						.getParameter(strings[41]);
				String newpassword = request.getParameter(strings[31]);

				HttpSession webSession = request.getSession(true);
				String msgString = strings[47];
				if (webSession.getAttribute(strings[29]) != null)
					msgString = (webSession
							.getAttribute(strings[29]).equals("") ? msgString
							: (String) webSession
									.getAttribute(strings[29]));

				// Both the name lookup and the old password ignore surrounding spaces, and the
				// trimmed new password is what gets stored.
				if (userExists(name.trim())) {

					byte[] enteredOldPassword = Helper
							.encrypt(oldpassword.trim());
					byte[] storedOldPassword = ConfigFile
							.getBusinessUserPassword(name.trim());

					/*
					 * The password is changed only if the old password
					 * matches.
					 */
					if (Helper
							.comparePassword(enteredOldPassword,
									storedOldPassword)) {
						newpassword = newpassword.trim();
						byte[] encryptedNewPassword = Helper
								.encrypt(newpassword);
						ConfigFile.changeBusinessUserPassword(name,
								encryptedNewPassword);

						// No exception means success
						webSession.setAttribute(
								strings[59],
								strings[19]);
						log.append(strings[44]);
						log.append(msgString + strings[49]);
						log.append(request.getRemoteAddr() + strings[49]);
						log.append(strings[24] + name + strings[49]);
						log.append(strings[73]);

						appLogger.info(log);
					} else {
						webSession.setAttribute(
								strings[59],
								strings[42]);
						log.append(strings[44]);
						log.append(msgString + strings[49]);
						log.append(request.getRemoteAddr() + strings[49]);
						log.append(strings[82]);
						log.append(strings[73]);
						appLogger.error(log);
					}
				} else {
					webSession.setAttribute(strings[59],
							strings[1]);
					log.append(strings[44]);
					log.append(msgString + strings[49]);
					log.append(request.getRemoteAddr() + strings[49]);
					log.append(strings[39] + name + strings[37]);
					log.append(strings[73]);
					appLogger.error(log);
				}

				response.sendRedirect(strings[18]);
			}

			if (action.equals(strings[77])) {
				// Check that we have a file upload request
				boolean isMultipart = ServletFileUpload
						.isMultipartContent(request);
				response.setContentType(strings[53]);

				// For a non-multipart request only a message is stored and the client redirected;
				// nothing is saved or moved.
				if (!isMultipart) {
					session.setAttribute(strings[71],
							strings[72]);
					response.sendRedirect(strings[40]);
					return;
				}

				/* Save current license details */
				String apiKey = ConfigFile.getApiKey();
				byte[] password = ConfigFile.getPassword();

				// If saving fails, saveUploadedFile returns "", so opening it throws and the outer
				// catch logs the error before any file is moved.
				String fileName = saveUploadedFile(request); // Saved file
																// name
				// Load the uploaded configuration
				ConfigFileImportHelper.load(
						FilenameUtils.getBaseName(fileName),
						new FileInputStream(new File(fileName)));

				// Initialize the imported collections
				int importedCollections = 0;
				// Collections are initialized from the imported data before the configuration file
				// on disk is swapped.
				importedCollections = importCollections();

				/* Move the current configuration file aside */
				String realPath = CollectionManager.getRealBasePath()
						+ File.separator + strings[4];
				CollectionManager.getInstance().updateConfigFile();
				File currentCollectionFIle = new File(realPath, strings[33]);
				// The existing file is renamed with a System.nanoTime() prefix rather than
				// deleted, then the uploaded file takes the original name in the same directory.
				FileUtils.moveFile(currentCollectionFIle, new File(realPath, System
						.nanoTime() + strings[33]));
				// Put the uploaded file in its place
				Files.move(new File(fileName), new File(realPath,
						strings[33]));

				// Reload the configuration from the imported file
				ConfigFile.reload();

				/*
				 * Restore the saved API key, password and license state.
				 */
				ConfigFile.setApiKey(apiKey);
				ConfigFile.signLicense();
				ConfigFile.setPassword(password);

				session = request.getSession();
				session.setAttribute(strings[71],
						strings[83] + importedCollections + strings[78]);

				// Invalidate the current session
				session = request.getSession(true);
				session.invalidate();

				// The redirect is sent before the search configuration update below.
				// currentCollectionFIle still names the original path, which after the moves holds
				// the imported file, so that update reads the new configuration.
				response.sendRedirect(strings[40]);

				/*
				 * Update the search configuration from the imported file.
				 */
				ConfigFileImportHelper.updateConfigES(currentCollectionFIle
						.getAbsolutePath());
				return;
			}

			if (action.equals(strings[51])) {
				// Sends the configuration as an XML download written straight to the response
				// stream. The return afterwards keeps any later branch from writing to the
				// committed response.
				response.setContentType(strings[12]);
				response.addHeader(strings[25], strings[58]);
				Document document = CollectionManager.getInstance()
						.exportConfigFile();
				XMLWriter writer = new XMLWriter(response.getOutputStream());
				OutputFormat format = OutputFormat.createPrettyPrint();
				format.setEncoding(strings[26]);
				writer.write(document);
				writer.flush();
				writer.close();
				return;
			}

			if (action.equals("")) {
				HttpSession webSession = request.getSession(true);
				String signed = ConfigFile.isLicenseSigned();
				webSession.setAttribute(strings[65], signed);
			}

		} catch (Exception e) {
			classLogger.errorWithClassInfo("", e, false, UserServlet.class);

		}
	}

	/**
	 * Returns how many collection IDs from the imported file were initialized without a
	 * CollectionException.
	 */
	private int importCollections() {

		int importedCollections = 0;
		ArrayList collections = ConfigFileImportHelper
				.getCollections();
		int count = collections.size();

		// Check edition
		boolean editionMatches = CollectionManager.getEdition()
				.equals(strings[69]);

		/*
		 * Other editions import at most one collection, and only when no
		 * collections exist yet.
		 */
		if (!editionMatches) {
			// With 3 imported IDs and no existing collections, count becomes 1; with any existing
			// collection it becomes 0. The check runs before clearOldCollectionsWhenImport, so it
			// sees the collections present before the import.
			count = (CollectionManager.getInstance().getCollections().size() < 1 ? Math
					.min(count, 1) : 0);
		}
		CollectionManager.getInstance().clearOldCollectionsWhenImport();

		for (int i = 0; i < count; i++) {
			String colId = (String) collections.get(i);

			// A non-numeric ID makes parseInt throw NumberFormatException, which leaves this
			// method and ends in doGetOrPost's catch. IDs 9997, 9998 and 9999 are skipped but
			// still use a slot of count, so under the one-collection limit a first ID of 9998
			// initializes nothing.
			int id = Integer.parseInt(colId);

			if ((id != 9998) && (id != 9999) && (id != 9997)) {
				importedCollections++;
				// The counter is raised before the attempt and lowered on failure, so only
				// successful initializations count.
				try {
					CollectionManager.getInstance().initImportedCollection(id);
				} catch (CollectionException e) {
					classLogger.errorWithClassInfo("", e, false,
							UserServlet.class);
					/* If there is an error, don't count in importedCollections */
					importedCollections--;
				}
			}

		}
		return importedCollections;
	}

	/* Saves the uploaded file locally */
	@SuppressWarnings("unchecked")
	private String saveUploadedFile(HttpServletRequest request) {
		// Create a factory for disk-based file items
		DiskFileItemFactory factory = new DiskFileItemFactory();

		ServletFileUpload upload = new ServletFileUpload(factory);

		// Parse the request
		try {
			List items = upload.parseRequest(request);
			// Process the uploaded items
			Iterator iter = items.iterator();
			while (iter.hasNext()) {
				FileItem item = (FileItem) iter.next();

				// Only the first non-form-field item is saved, and the method returns once it is
				// written, so later items are ignored. Its name is a System.nanoTime() value plus
				// a fixed suffix, which keeps repeated uploads apart in the configuration
				// directory.
				if (!item.isFormField()) {
					InputStream in = item.getInputStream();
					String realPath = CollectionManager.getRealBasePath()
							+ File.separator + strings[4];
					File f = new File(realPath, System.nanoTime()
							+ strings[14]);
					FileOutputStream out = new FileOutputStream(f);
					try {
						IOUtils.copy(in, out);
					} finally {
						// Both streams are closed in finally, so a copy failure still releases
						// them. The exception then reaches the catch below, and "" is returned.
						IOUtils.closeQuietly(out);
						IOUtils.closeQuietly(in);
					}
					return f.getAbsolutePath();
				}
			}
		} catch (Exception e) {
			classLogger.errorWithClassInfo("", e, false, UserServlet.class);
		}

		// Return empty file name
		return "";
	}

	@SuppressWarnings("unchecked")
	private boolean userExists(String name) {
		// Trims both names and compares them case-sensitively, returning at the first match; an
		// empty user list yields false.
		ArrayList users = ConfigFile.getAvailableUsers();
		for (Iterator it = users.iterator(); it.hasNext();) {
			HashMap u = (HashMap) it.next();
			String uName = ((String) u.get(strings[10])).trim();
			if (uName.equals(name.trim())) {
				return true;
			}
		}
		return false;
	}

	/*
	 * Checks whether a user with the given name exists. When the email
	 * matches the configured value, the role must match as well.
	 */
	@SuppressWarnings("unchecked")
	private boolean hasUserMatching(String name, String role, String email) {
		ArrayList users = ConfigFile.getAvailableUsers();
		for (Iterator it = users.iterator(); it.hasNext();) {
			HashMap u = (HashMap) it.next();
			String uName = ((String) u.get(strings[10]));
			String uRole = ((String) u.get(strings[46]));
			// The email test ignores the entry, so every entry takes the same branch. With email
			// equal to strings[43] ignoring case, a user with the same trimmed name but a
			// different role does not match, and the loop continues. With any other email, the
			// name alone decides. The role argument is not trimmed.
			boolean matches = email.equalsIgnoreCase(strings[43]);
			if (matches) {
				matches = uName.trim().equals(name.trim());
				if (matches) {
					matches = uRole.trim().equals(role);
				}
				if (matches) {
					return true;
				}
			} else if (uName.trim().equals(name.trim())) {
				return true;
			}
		}
		return false;
	}

	private void changeAdminPassword(HttpServletRequest request)
			throws Exception {
		HttpSession session = request.getSession(true);

		CollectionManager.getInstance();
		String action = request.getParameter(strings[2]);
		action = (action == null ? "" : action);
		// Repeats the caller's action check, so a call with any other action changes nothing.
		if (action.equals(strings[28])) {
			String oldpassword = request
					.getParameter(strings[68]);
			oldpassword = (oldpassword == null ? "" : oldpassword);

			String newpassword = request.getParameter(strings[61]);
			newpassword = (newpassword == null ? "" : newpassword);

			String repeatpassword = request
					.getParameter(strings[7]);
			repeatpassword = (repeatpassword == null ? ""
					: repeatpassword);

			// Only the old password is trimmed; the new one is encrypted as entered, so its spaces
			// become part of it.
			byte[] enteredOldPassword = Helper
					.encrypt(oldpassword.trim());
			byte[] storedOldPassword = ConfigFile.getPassword();

			boolean opwStatus = Helper.comparePassword(enteredOldPassword,
					storedOldPassword);

			// Stored as text under strings[15]: "100" if the old password does not match, "101" if
			// new and repeat differ, "102" after saving. The old-password check wins when both
			// fail.
			int status;
			if (!opwStatus) {
				status = 100;
			} else if (!newpassword.equals(repeatpassword)) {
				status = 101;
			} else {
				status = 102;
				byte[] encryptedNewPassword = Helper
						.encrypt(newpassword);
				ConfigFile.setPassword(encryptedNewPassword);
			}

			session.setAttribute(strings[15], "" + status);
		}
	}

	/**
	 * Signs the license, marks it signed in the session, and replaces the admin password with a
	 * newly created one.
	 */
	private void resetPassword(HttpServletRequest request) throws Exception {
		HttpSession session = request.getSession(true);

		ConfigFile.signLicense();
		session.setAttribute(strings[65], strings[22]);
		String newPassword = ConfigFile.createNewPassword();
		byte[] encryptedNewPassword = Helper.encrypt(newPassword);
		ConfigFile.setPassword(encryptedNewPassword);
		// The plain new password is appended to the log message only when ConfigFile.isAWS() is
		// true.
		appLogger.info(strings[63] + (ConfigFile.isAWS() ? newPassword : ""));

		/*
		 * Outside AWS the new password is put in the session.
		 */
		if (!ConfigFile.isAWS())
			session.setAttribute(strings[64], newPassword);
		session.setAttribute(strings[65], strings[22]);
	}
}
