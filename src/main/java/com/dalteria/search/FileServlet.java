package com.dalteria.search;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;

/**
 * Serves file from index.
 */
public class FileServlet extends HttpServlet {

	private static final long serialVersionUID = 1357650716730152646L;

	private SBLogger logger = LogManager.getLogger(STRINGS[3]);

	private static final String[] STRINGS;

	// Decodes the encrypted string table used by this class.
	static {
		String[] strings = new String[30];
		int count = 0;
		String data = "";
		int dataLength = ""
				.length();
		char chunkLength = '\u0018';
		int index = -1;
		int key = 83;
		boolean secondPart = false;
		while (true) {
			index++;
			char[] chars = data.substring(index, index + chunkLength).toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int mask;
				switch (j % 7) {
				case 0:
					mask = 246;
					break;
				case 1:
					mask = 90;
					break;
				case 2:
					mask = 126;
					break;
				case 3:
					mask = 48;
					break;
				case 4:
					mask = 138;
					break;
				case 5:
					mask = 69;
					break;
				default:
					mask = 64;
					break;
				}
				chars[j] = (char) (chars[j] ^ (key ^ mask));
			}
			strings[count++] = new String(chars).intern();
			if ((index += chunkLength) < dataLength) {
				chunkLength = data.charAt(index);
				continue;
			}
			if (secondPart) {
				break;
			}
			data = "";
			dataLength = ""
					.length();
			chunkLength = '\u0005';
			index = -1;
			key = 42;
			secondPart = true;
		}
		STRINGS = strings;
	}

	@Override
	public void init() throws ServletException {
	}

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp) {
		doGetOrPost(req, resp);
	}

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp) {
		doGetOrPost(req, resp);
	}

	public void doGetOrPost(HttpServletRequest req, HttpServletResponse resp) {
		String[] flags = SearchServlet.getFlags();
		try {
			req.setCharacterEncoding(STRINGS[8]);
			resp.setCharacterEncoding(STRINGS[8]);
		} catch (UnsupportedEncodingException e1) {
			logger.errorWithClassInfo("", e1, false, FileServlet.class);
		}
		try {
			String url = req.getParameter(STRINGS[15]);
			if (flags == null) {
				return;
			}
			if (url.startsWith(STRINGS[24]) || url.startsWith(STRINGS[28])) {
				resp.sendRedirect(url.trim());
				return;
			}
			String collectionid = req.getParameter(STRINGS[27]);
			if (url != null) {
				if (collectionid != null) {
					Collection c = CollectionManager.getInstance().getCollection(Integer.parseInt(collectionid));
					if (!url.equals(URLDecoder.decode(url, STRINGS[8])))
						url = URLDecoder.decode(url, STRINGS[8]);

					if (c != null) {
						String document_uid = c.getDocumentUid(url);
						String contentType = "";
						String fileName = "";
						if (!document_uid.equals("")) {
							contentType = getContentType(c.getDocumenttype(url));
						}
						if (fileName.equals("")) {
							if (url.split("").length > 1) {
								fileName = url.split("")[url.split("").length - 1];
							} else if (url.split(STRINGS[19]).length > 1) {
								fileName = url.split(STRINGS[19])[url.split(STRINGS[19]).length - 1];
							} else {
								fileName = STRINGS[9];
							}
						}
						resp.setContentType(contentType);
						resp.addHeader(STRINGS[18],
								new StringBuilder(STRINGS[1]).append(fileName).toString());
						String path = url.replaceAll(STRINGS[16], "");
						File f = new File(path);
						if (!document_uid.equals("") && f.exists()) {
							FileUtils.copyFile(f, resp.getOutputStream());
						} else {
							throw new Exception(STRINGS[26]);
						}
					} else {
						throw new Exception();
					}
				} else {
					throw new Exception();
				}
			} else {
				throw new Exception();
			}
		} catch (Exception e) {
			logger.errorWithClassInfo("", e, false, FileServlet.class);
			try {
				RequestDispatcher rd = req.getRequestDispatcher(STRINGS[20]);
				rd.forward(req, resp);
			} catch (ServletException e1) {

			} catch (IOException e1) {

			}
		}
	}

	private String getContentType(String docType) {
		String result = "";
		if (docType.equals(STRINGS[11]))
			result = STRINGS[12];
		else if (docType.equals(STRINGS[4]))
			result = STRINGS[2];
		else if (docType.equals(STRINGS[13]))
			result = STRINGS[7];
		else if (docType.equals(STRINGS[17]))
			result = STRINGS[0];
		else if (docType.equals(STRINGS[25]))
			result = STRINGS[7];
		else if (docType.equals(STRINGS[6]))
			result = STRINGS[29];
		else if (docType.equals(STRINGS[14]))
			result = STRINGS[23];
		else if (docType.equals(STRINGS[10]))
			result = STRINGS[5];
		else if (docType.equals(STRINGS[21]))
			result = STRINGS[22];
		return result;
	}
}
