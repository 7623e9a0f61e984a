/*
 * Serves an admin page for search result display settings and the default template, answering GET
 * and POST the same way. doGet and doPost check the user with Helper.validateUser and then call
 * doGetOrPost. That method sets UTF handling, may save settings when the action parameter matches,
 * and puts the template file names and the current default template into the session. Saving
 * copies request parameters into CollectionManager, first writing each changed field to the audit
 * log through logChange. init must run before any request, because it sets the template directory
 * and the audit logger.
 */
package com.dalteria.admin;

import com.dalteria.index.CollectionManager;
import com.dalteria.index.ConfigFile;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.util.Helper;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Holds only per-servlet configuration set in init, so one instance can serve concurrent requests
 * without per-request fields.
 */
public class TemplateServlet extends HttpServlet {
	private String templatePath = "";
	private SBLogger auditLogger = null;
	/**
	 * Field initialisers run after the static block, so the string table is already filled when
	 * this logger is looked up.
	 */
	private  SBLogger errorLogger = LogManager.getLogger(TemplateServlet.strings[8]);
	private static final String[] strings;

	static {
		// Decodes the string table from two encoded segments of length-prefixed chunks.
		String[] decoded = new String[37];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char chunkLength = '\t';
		// Starts at -1 so that the increment at the top of the loop lands on index 0 for the first
		// chunk.
		int position = -1;
		int key = 248;
		boolean lastSegment = false;
		while (true) {
			position++;
			// Each chunk is read as chunkLength characters that follow a one-character length
			// prefix; the first chunk of each segment takes its length from the preset value
			// instead.
			char[] chars = data.substring(position, position + chunkLength).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int mask;
				// The mask cycles through seven values by position in the chunk, and each
				// character is XORed with the segment key combined with that mask.
				switch (i % 7) {
				case 0:
					mask = 163;
					break;
				case 1:
					mask = 134;
					break;
				case 2:
					mask = 121;
					break;
				case 3:
					mask = 244;
					break;
				case 4:
					mask = 251;
					break;
				case 5:
					mask = 61;
					break;
				default:
					mask = 71;
					break;
				}
				chars[i] = (char) (chars[i] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			position += chunkLength;
			// The character right after a chunk gives the next chunk's length; the segment ends
			// once position reaches the data length.
			if (position < dataLength) {
				chunkLength = data.charAt(position);
				continue;
			}
			if (lastSegment) {
				break;
			}
			// Switches to the second segment with its own key and first chunk length; lastSegment
			// makes the loop stop after that segment runs out.
			data = "";
			dataLength = "".length();
			chunkLength = '\f';
			position = -1;
			key = 54;
			lastSegment = true;
		}
		strings = decoded;
	}

	public void init() throws ServletException {
		// Resolves the template directory on disk; doGetOrPost lists this directory on every
		// request.
		templatePath = getServletContext().getRealPath(TemplateServlet.strings[35]);
		auditLogger = LogManager.getLogger(TemplateServlet.strings[29]);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) {
		// When this flag is true, a validated request falls through to the redirect after
		// doGetOrPost has run; when it is false, the method returns without redirecting.
		boolean isAmIInvoked = AWSManager.isAmIInvoked();
		try {
			if(Helper.validateUser(request)){
				doGetOrPost(request, response);
				if(!isAmIInvoked){
					return;
				}
			}
			// Reached for users who fail validation. An IOException from the redirect is logged
			// rather than thrown.
			response.sendRedirect(TemplateServlet.strings[18]);	
			return;
		} catch (IOException e) {
			errorLogger.errorWithClassInfo("", e,false, TemplateServlet.class);
		}
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		boolean isAmIInvoked = AWSManager.isAmIInvoked();
		try {
			if(Helper.validateUser(request)){
				doGetOrPost(request, response);
				if(!isAmIInvoked){
					return;
				}
			}
			response.sendRedirect(TemplateServlet.strings[18]);	
			return;
		} catch (IOException e) {
			errorLogger.errorWithClassInfo("", e,false, TemplateServlet.class);
		}
	}

	public void doGetOrPost(HttpServletRequest request, HttpServletResponse response) {
		boolean isAmGettingInvoked = AWSManager.isAmGettingInvoked();
		try {

			try {
				// Setting the request encoding before the first getParameter call matters, because
				// the container decodes parameters only once.
				request.setCharacterEncoding(TemplateServlet.strings[6]);
				response.setCharacterEncoding(TemplateServlet.strings[6]);
			} catch (UnsupportedEncodingException e) {
				errorLogger.errorWithClassInfo("", e,false, TemplateServlet.class);
			}
			CollectionManager cm = CollectionManager.getInstance();
			HttpSession session = request.getSession(true);
			String action = request.getParameter(TemplateServlet.strings[32]);
			// Only under this flag is a missing action turned into an empty string; otherwise a
			// null action makes the equals call throw, which the outer catch logs.
			if(isAmGettingInvoked)
			{
			        action = (action==null)?"":action;
		    }


			// Result settings are saved before the default template, and both finish before the
			// session attributes below are set, so the page shows the new default.
			if (action.equals(TemplateServlet.strings[4])) {
				saveResultSettings(request);
				saveDefaultTemplate(request);
			}
			ArrayList templates = new ArrayList();
			FilenameFilter txtfilter = new FileSuffixFilter();
			File templatesList = new File(templatePath);
			// File.list returns null when the path is not a readable directory, and that null is
			// stored in the session unchanged.
			String[] templateNames = templatesList.list(txtfilter);
			session.setAttribute(TemplateServlet.strings[26], cm.getDefaultTemplate());
			session.setAttribute(TemplateServlet.strings[0], templateNames);
		} catch (Exception e) {
			errorLogger.errorWithClassInfo("", e,false, TemplateServlet.class);
		}
	}

	/**
	 * Builds one audit line: a prefix, then the user, remote address, field, old value and new
	 * value, each followed by the same separator, then a suffix.
	 */
	private void logChange(HttpServletRequest request, String field, String oldValue, String newValue) {
		StringBuffer logEntry = new StringBuffer();
		boolean isAmGettingInvoked = AWSManager.isAmGettingInvoked();
		HttpSession session = request.getSession(true);
		// Falls back to a fixed user label unless the session holds a non-null, non-empty user
		// attribute.
		String user=TemplateServlet.strings[7];
		if(isAmGettingInvoked) {
			if(session.getAttribute(TemplateServlet.strings[33])!=null )
				if(!(session.getAttribute(TemplateServlet.strings[33])).equals(""))
					user=(String)session.getAttribute(TemplateServlet.strings[33]);
			logEntry.append(TemplateServlet.strings[3])
			.append("" + user + TemplateServlet.strings[20])
			.append("" + request.getRemoteAddr() + TemplateServlet.strings[20])
			.append(TemplateServlet.strings[9] + field + TemplateServlet.strings[20])
			.append("" + oldValue + TemplateServlet.strings[20])
			.append("" + newValue + TemplateServlet.strings[20])
			.append(TemplateServlet.strings[15]); 
			auditLogger.info(logEntry);
		}
	}

	private void saveResultSettings(HttpServletRequest request) {
		CollectionManager cm = CollectionManager.getInstance();
		boolean awsEnabled = AWSManager.isAmGettingInvoked();
		String name = request.getParameter(TemplateServlet.strings[10]);
		// Without the flag, template is the same string as name, so the template comparison below
		// also decides whether a name change is logged.
		String template = name;
		if (awsEnabled) {
			name = (name == null) ? "" : name;
			template = request.getParameter(TemplateServlet.strings[16]);
		}
		String previewslugOption = request.getParameter(TemplateServlet.strings[22]);
		String snippetLength = request.getParameter(TemplateServlet.strings[17]);
		String enableHighlight = request.getParameter(TemplateServlet.strings[21]);
		String showVideoPreview = request.getParameter(TemplateServlet.strings[34]);
		String showapiresponse = request.getParameter(TemplateServlet.strings[2]);
		String shownggroupresult = request.getParameter(TemplateServlet.strings[31]);
		String showhityear = request.getParameter(TemplateServlet.strings[27]);
		// Without the flag, timeRange takes the value of the showapiresponse parameter.
		String timeRange = showapiresponse;
		if (awsEnabled) {
			showapiresponse = (showapiresponse != null) ? showapiresponse : TemplateServlet.strings[28];
			shownggroupresult = (shownggroupresult != null) ? shownggroupresult : TemplateServlet.strings[28];
			showhityear = (showhityear != null) ? showhityear : TemplateServlet.strings[28];
			showVideoPreview = (showVideoPreview != null) ? showVideoPreview : TemplateServlet.strings[28];
			previewslugOption = (previewslugOption != null) ? previewslugOption : "";
			enableHighlight = (enableHighlight != null) ? enableHighlight : "";
			snippetLength = (snippetLength != null) ? snippetLength : TemplateServlet.strings[36];
			timeRange = request.getParameter(TemplateServlet.strings[1]);
			timeRange = (timeRange != null) ? timeRange : TemplateServlet.strings[28];
		}

		Properties settings = new Properties();
		settings.setProperty(TemplateServlet.strings[10], name);
		settings.setProperty(TemplateServlet.strings[16], template);
		settings.setProperty(TemplateServlet.strings[22], previewslugOption);
		settings.setProperty(TemplateServlet.strings[21],enableHighlight);
		settings.setProperty(TemplateServlet.strings[34], showVideoPreview);
		settings.setProperty(TemplateServlet.strings[1], timeRange);
		settings.setProperty(TemplateServlet.strings[17], snippetLength);
		settings.setProperty(TemplateServlet.strings[2], showapiresponse);
		settings.setProperty(TemplateServlet.strings[31], shownggroupresult);
		settings.setProperty(TemplateServlet.strings[27], showhityear);

		// Each field is compared case-insensitively with the stored settings before the update at
		// the end, so logged old values are the ones being replaced.
		boolean isIdenticalValue = template.equalsIgnoreCase(cm.getResultSettings().get(TemplateServlet.strings[16]).toString());
		if (awsEnabled) {
			if(!isIdenticalValue)
				logChange(request, TemplateServlet.strings[14], cm.getResultSettings().get(TemplateServlet.strings[16]).toString(),
						template);
			isIdenticalValue = previewslugOption.equalsIgnoreCase(cm.getResultSettings().get(TemplateServlet.strings[22]).toString());
			if(!isIdenticalValue)
				logChange(request, TemplateServlet.strings[24], cm.getResultSettings().get(TemplateServlet.strings[22]).toString(),
						previewslugOption);
			isIdenticalValue = snippetLength.equalsIgnoreCase(cm.getResultSettings().get(TemplateServlet.strings[17]).toString());
			if(!isIdenticalValue){
				// Snippet length is logged as one of two labels, chosen by whether the stored
				// value and the new value are empty, rather than as raw values.
				logChange(request, TemplateServlet.strings[11], 
						cm.getResultSettings().get(TemplateServlet.strings[17]).toString().equals("")?TemplateServlet.strings[36]:TemplateServlet.strings[28], 
								snippetLength.equals("")?TemplateServlet.strings[36]:TemplateServlet.strings[28]);
			}
			isIdenticalValue = enableHighlight.equalsIgnoreCase(cm.getResultSettings().get(TemplateServlet.strings[21]).toString());
			if(!isIdenticalValue){
				logChange(request, TemplateServlet.strings[5],
						cm.getResultSettings().get(TemplateServlet.strings[21]).equals("")?TemplateServlet.strings[19]:TemplateServlet.strings[25], 
								enableHighlight.equals("")?TemplateServlet.strings[19]:TemplateServlet.strings[25]);

			}
			isIdenticalValue = showVideoPreview.equalsIgnoreCase(cm.getResultSettings().get(TemplateServlet.strings[34]).toString());
			if(!isIdenticalValue)
				logChange(request, TemplateServlet.strings[23],cm.getResultSettings().get(TemplateServlet.strings[34]).toString(), showVideoPreview);
			// getOrDefault treats a missing stored value as the same default that an absent
			// parameter gets, so a missing key and a default request compare equal.
			isIdenticalValue = showhityear.equalsIgnoreCase(cm.getResultSettings().getOrDefault(TemplateServlet.strings[27],TemplateServlet.strings[28]).toString());
			if(!isIdenticalValue)logChange(request, TemplateServlet.strings[12],
					cm.getResultSettings().getOrDefault(TemplateServlet.strings[27],TemplateServlet.strings[28]).toString(),
					showhityear);
			isIdenticalValue = name.equalsIgnoreCase(cm.getResultSettings().get(TemplateServlet.strings[10]).toString());
		}
		if(!isIdenticalValue){
			logChange(request, TemplateServlet.strings[13], cm.getResultSettings().get(TemplateServlet.strings[10]).toString(),
					name);
		}
		// The whole set of properties is passed at once after all change logging is done.
		cm.updateResultSettings(settings);
	}

	private void saveDefaultTemplate(HttpServletRequest request) {
		CollectionManager cm = CollectionManager.getInstance();
		boolean isAmIInvoked = AWSManager.isAmIInvoked();
		String defTemplate = request.getParameter(strings[30]);
		// When isAmIInvoked is false, a missing parameter becomes "" and the method returns early
		// without changing anything.
		defTemplate = (isAmIInvoked|| defTemplate != null) ? defTemplate:"";
		boolean isIdenticalValue = defTemplate.equals("");
		if (!isAmIInvoked) {
			if (isIdenticalValue) { 
				return;
			}
			// A non-empty value is compared case-insensitively with the current default, so a
			// change of case alone is neither logged nor treated as a change.
			isIdenticalValue = defTemplate.equalsIgnoreCase(cm.getDefaultTemplate().toString());
		}
		if (!isIdenticalValue) {
			logChange(request, strings[14], cm.getDefaultTemplate().toString(),
					defTemplate);
		}
		// Persists the default through ConfigFile first and then updates the in-memory
		// CollectionManager copy that doGetOrPost reads.
		ConfigFile.setTemplate(defTemplate);
		cm.setDefaultTemplate(defTemplate);
	}
}
