package com.dalteria.search;

import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.normenix.license.LicenseNotFoundException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;

import org.dom4j.Document;
import org.dom4j.io.DocumentSource;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class EmailServlet extends HttpServlet {
	private static final long serialVersionUID = 3933386189250712254L;
	private EmailTransformerCache transformerProvider = null;

	// loggers
	private SBLogger emailLogger = null;
	private SBLogger servletLogger = null;

	private static final String[] strings;

	// decodes the string table: two encoded blocks of length-prefixed chunks
	static {
		String[] out = new String[15];
		int outCount = 0;
		String seed = "";
		int strLen = seed.length();
		char chunkLen = '\u0011';
		int idx = -1;
		int key = 90;
		boolean secondBlock = false;
		while (true) {
			idx++;
			char[] ca = seed.substring(idx, idx + chunkLen).toCharArray();
			for (int pos = 0; pos < ca.length; pos++) {
				int mask;
				switch (pos % 7) {
				case 0:
					mask = 54;
					break;
				case 1:
					mask = 5;
					break;
				case 2:
					mask = 192;
					break;
				case 3:
					mask = 103;
					break;
				case 4:
					mask = 10;
					break;
				case 5:
					mask = 182;
					break;
				default:
					mask = 251;
					break;
				}
				ca[pos] = (char) (ca[pos] ^ (key ^ mask));
			}
			out[outCount++] = new String(ca).intern();
			if ((idx += chunkLen) < strLen) {
				chunkLen = seed.charAt(idx);
				continue;
			}
			if (secondBlock) {
				break;
			}
			seed = "";
			strLen = seed.length();
			chunkLen = '\u0005';
			idx = -1;
			key = 198;
			secondBlock = true;
		}
		strings = out;
	}

	private static final String encoding = strings[5];

	@Override
	public void init() throws ServletException {
		servletLogger = LogManager.getLogger(strings[4]);
		emailLogger = LogManager.getLogger(strings[13]);
		transformerProvider = new EmailTransformerCache(this);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) {

		doGetOrPost(request, response);
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		doGetOrPost(request, response);
	}

	public void doGetOrPost(HttpServletRequest request, HttpServletResponse response) {

		try {
			request.setCharacterEncoding(encoding);
			response.setCharacterEncoding(encoding);
		} catch (UnsupportedEncodingException e) {
			servletLogger.errorWithClassInfo("", e, false, EmailServlet.class);
		}
		try {
			String emailID = request.getParameter(strings[10]);
			String collectionId = request.getParameter(strings[12]);
			String docID = request.getParameter(strings[13]);
			String accept = extractStylesheet(request);

			if ((emailID != null) && (collectionId != null)) {
				Document emailDocument = CollectionManager.getInstance().getEmailDocument(Integer.parseInt(collectionId),
						emailID, docID);

				if (emailDocument != null) {
					String acceptEncoding = request.getHeader(strings[11]);
					boolean gzipResponse = false;
					if (acceptEncoding != null && acceptEncoding.indexOf(strings[14]) >= 0) {
						// client accepts a compressed response
						gzipResponse = true;
					}
					if (accept.equals(strings[7])) {
						// dump the document as is
						try {
							XMLWriter xmlWriter = null;
							if (gzipResponse) {
								response.setHeader(strings[3], strings[14]);
								GZIPOutputStream gos = new GZIPOutputStream(response.getOutputStream());
								xmlWriter = new XMLWriter(gos);
							} else {
								xmlWriter = new XMLWriter(response.getOutputStream());
							}
							OutputFormat prettyPrint = OutputFormat.createPrettyPrint();
							prettyPrint.setEncoding(encoding);
							xmlWriter.write(emailDocument);
							xmlWriter.flush();
							xmlWriter.close();

						} catch (IOException ex) {
							servletLogger.errorWithClassInfo("", ex, false, EmailServlet.class);
						}
					} else {
						// apply transformation
						transformAndWrite(strings[8] + accept, response, emailDocument, gzipResponse);
					}
				} else {
					throw new Exception();
				}
			} else {
				throw new Exception();
			}
		} catch (Exception e) {
			try {
				request.getRequestDispatcher(strings[0]).forward(request, response);
			} catch (ServletException e1) {

			} catch (IOException e1) {

			}

		}

	}

	// Write the transformation output to the response object
	private void transformAndWrite(String xslFileName, HttpServletResponse response, Document emailDocument,
			boolean gzipResponse) {
		Transformer transformer = null;
		GZIPOutputStream os = null;
		PrintWriter sos = null;
		try {
			transformer = transformerProvider.newTransformer(xslFileName, getServletContext());

			response.setContentType(strings[1]);
			if (gzipResponse) {
				response.setHeader(strings[3], strings[14]);
				os = new GZIPOutputStream(response.getOutputStream());
			} else {
				sos = response.getWriter();
			}
			DocumentSource xmlSource = new DocumentSource(emailDocument);
			if (gzipResponse) {
				transformer.transform(xmlSource, new StreamResult(os));
			} else {
				transformer.transform(xmlSource, new StreamResult(sos));
			}
			if (gzipResponse) {
				os.flush();
				os.close();
				os = null;
			} else {
				sos.flush();
				sos.close();
				sos = null;
			}
		} catch (TransformerConfigurationException e) {
			servletLogger.errorWithClassInfo("", e, false, EmailServlet.class);
		} catch (TransformerException e) {
			servletLogger.errorWithClassInfo("", e, false, EmailServlet.class);
		} catch (IOException e) {
			servletLogger.errorWithClassInfo("", e, false, EmailServlet.class);
		} finally {
			try {
				if (os != null) {
					os.close();
				}
			} catch (Exception ex) {
				servletLogger.errorWithClassInfo("", ex, false, EmailServlet.class);
			}
			if (sos != null) {
				sos.close();
			}

		}
	}

	private String extractStylesheet(HttpServletRequest request) throws LicenseNotFoundException {
		String accept = request.getParameter(strings[9]);

		if (accept == null || accept.equals("")) {
			accept = strings[2];
		} else {
			accept = accept.trim();
		}

		if ((accept.trim().endsWith(strings[6]) && !hasParentSegment(accept)) || accept.equals(strings[7])) {
			return accept;
		}

		return strings[2];
	}

	// true if the name contains a ".." path segment
	private static boolean hasParentSegment(String name) {
		for (String segment : name.split("[/\\\\]")) {
			if (segment.trim().equals("..")) {
				return true;
			}
		}
		return false;
	}
}
