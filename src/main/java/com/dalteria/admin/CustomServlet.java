package com.dalteria.admin;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.ConfigFile;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.fs.CustomFSScanner;
import com.dalteria.scanner.http.CustomHTTPScanner;
import com.dalteria.util.Constants;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.digest.DigestUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.xml.sax.SAXException;

/**
 *
 * <p> This Class is responsible for processing incoming XML request. All methods
 * sends  Success / Failure status in XML format. </p>
 *
 */
public class CustomServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private SBLogger logger = null;

	private SAXReader reader = null;

	private String prefix = "";

	private static final String[] STRINGS;

	// decodes the packed string table
	static {
		String[] table = new String[136];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\u0002';
		int offset = -1;
		outer: while (true) {
			int seed = 12;
			offset++;
			String chunk = packed.substring(offset, offset + chunkLength);
			int mode = -1;
			while (true) {
				int currentMode = mode;
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int key = seed;
				int pos = 0;
				while (true) {
					if (charCount <= pos) {
						String decoded = new String(chars).intern();
						switch (currentMode) {
							case 0:
								table[count++] = decoded;
								if ((offset += chunkLength) < packedLength) {
									chunkLength = packed.charAt(offset);
									break;
								}
								STRINGS = table;
								break outer;
							default:
								table[count++] = decoded;
								if ((offset += chunkLength) < packedLength) {
									chunkLength = packed.charAt(offset);
									continue outer;
								}
								packed = "";
								packedLength = "".length();
								chunkLength = '\u0006';
								offset = -1;
								break;
						}
						seed = 193;
						offset++;
						chunk = packed.substring(offset, offset + chunkLength);
						mode = 0;
						break;
					}
					int mask;
					switch (pos % 7) {
						case 0:
							mask = 72;
							break;
						case 1:
							mask = 41;
							break;
						case 2:
							mask = 152;
							break;
						case 3:
							mask = 101;
							break;
						case 4:
							mask = 191;
							break;
						case 5:
							mask = 228;
							break;
						default:
							mask = 220;
							break;
					}
					chars[pos] = (char) (chars[pos] ^ (key ^ mask));
					pos++;
				}
			}
		}
	}

	@Override
	public void init() throws ServletException {
		logger = LogManager.getLogger(STRINGS[113]);
		// create xml reader
		reader = new SAXReader();
		reader.setValidation(false);
		try {
			// request bodies are untrusted: do not resolve external entities or DTDs
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			throw new ServletException(e);
		}
	}

	/*
	 * Handles HTTP Post request
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) {
		doGetOrPost(request, response);
	}

	/*
	 * Handles HTTP Get request
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		doGetOrPost(request, response);
	}

	/*
	 * Handles HTTP Get and Post requests
	 */
	public void doGetOrPost(HttpServletRequest request, HttpServletResponse response) {
		try {
			request.setCharacterEncoding(STRINGS[128]);
			response.setCharacterEncoding(STRINGS[128]);
		} catch (UnsupportedEncodingException ex) {
			logger.errorWithClassInfo("", ex, false, CustomServlet.class);
		}

		int statusCode = 0;

		try {
			// map the request path to an action
			String type = "";
			String pathinfo = request.getPathInfo();
			if (pathinfo.startsWith(STRINGS[99])) {
				type = STRINGS[117];
			} else if (pathinfo.startsWith(STRINGS[66])) {
				type = STRINGS[110];
			} else if (pathinfo.startsWith(STRINGS[51])) {
				type = STRINGS[61];
			} else if (pathinfo.startsWith(STRINGS[12])) {
				type = STRINGS[1];
			} else if (pathinfo.startsWith(STRINGS[134])) {
				type = STRINGS[91];
			} else if (pathinfo.startsWith(STRINGS[14])) {
				type = STRINGS[30];
			} else if (pathinfo.startsWith(STRINGS[37])) {
				type = STRINGS[52];
			} else if (pathinfo.startsWith(STRINGS[90])) {
				type = STRINGS[120];
			} else if (pathinfo.startsWith(STRINGS[53])) {
				type = STRINGS[47];
			}

			try {
				Document document;
				// the shared reader's parser is not thread-safe: one request parses at a time
				synchronized (reader) {
					document = reader.read(request.getInputStream());
				}
				statusCode = checkApiKey(document);
				if (statusCode == Constants.CUSTOM_AUTHENTICATION_SUCCESS) {
					String collectionName = getCollectionName(document);
					CollectionManager cm = CollectionManager.getInstance();
					Collection collection = cm.getCollection(cm.getCollectionID(collectionName));
					if (type.equals(STRINGS[30])) {
						// create the collection if it does not exist yet
						if (collection == null) {
							cm.addCollection(collectionName, Constants.CUSTOM_COMBINED, Constants.INDEX_DISK, getLanguageCode(document), "", "");
							statusCode = Constants.CUSTOM_COLADD_SUCCESS;
						} else {
							statusCode = Constants.CUSTOM_COLADD_FAIL;
						}
					} else if (type.equals(STRINGS[120])) {
						statusCode = addDocumentByUid(request, response, collection, document);
					} else if (type.equals(STRINGS[47])) {
						statusCode = deleteDocument(request, response, collection, document);
					} else if (collection == null) {
						statusCode = Constants.CUSTOM_INVALID_COLLECTION;
					} else if (collection.getCollectionType() != Constants.CUSTOM_COMBINED) {
						statusCode = Constants.CUSTOM_INVALID_COLLECTION_TYPE;
					} else {
						if (type.equals(STRINGS[117])) {
							// index document xml
							statusCode = indexDocument(request, response, collection, document);
						}
						// delete collection
						if (type.equals(STRINGS[52])) {
							cm.deleteCollection(collection.getCollectionID(), request);
							statusCode = Constants.CUSTOM_COLDELETE_SUCCESS;
						}
						// delete document by hashed uid
						if (type.equals(STRINGS[110])) {
							statusCode = deleteDocumentHashed(request, response, collection, document);
						}
						// clear collection
						if (type.equals(STRINGS[91])) {
							if (collection.clear()) {
								statusCode = Constants.CUSTOM_CLEAR_SUCCESS;
							} else {
								statusCode = Constants.CUSTOM_CLEAR_FAIL;
							}
						}
						// optimize collection
						if (type.equals(STRINGS[1])) {
							if (collection.optimize()) {
								collection.save();
								statusCode = Constants.CUSTOM_OPTIMIZE_SUCCESS;
							} else {
								statusCode = Constants.CUSTOM_OPTIMIZE_FAIL;
							}
						}
						// document status
						if (type.equals(STRINGS[61])) {
							Map map = getDocumentStatus(request, response, collection, document);
							if (map != null) {
								writeStatusResponse(response, map);
								return;
							} else {
								statusCode = Constants.CUSTOM_STATUS_FAIL;
							}
						}
					}
				}
			} catch (DocumentException e) {
				statusCode = Constants.CUSTOM_INVALID_REQUEST;
			} catch (Exception e) {
				statusCode = Constants.CUSTOM_INVALID_REQUEST;
			}
		} catch (Exception e) {
			logger.error(STRINGS[76], e);
			statusCode = Constants.CUSTOM_INVALID_REQUEST;
		}

		writeErrorResponse(response, statusCode);
	}

	/*
	 * Delete document from Search Index
	 */
	private int deleteDocument(HttpServletRequest request, HttpServletResponse response, Collection collection, Document document) {
		int status = 0;

		try {
			// get document uid
			Element uidelement = (Element) document.selectSingleNode(STRINGS[112]);
			String uid = uidelement.attributeValue(STRINGS[75]);
			uid = (uid == null) ? "" : uid;

			if (uid.equals("")) {
				status = Constants.CUSTOM_INVALID_DOCUMENT_UID;
			} else {
				// form uid
				uid = collection.getDocumentUid(uid);
				if (uid.trim().equals("")) {
					status = Constants.CUSTOM_INVALID_DOCUMENT_UID;
				} else {
					if (collection.deleteDocumentByUID(uid)) {
						// document deleted
						status = Constants.CUSTOM_DOCDELETE_SUCCESS;
					} else {
						status = Constants.CUSTOM_DOCDELETE_FAIL;
					}
				}
			}
		} catch (Exception e) {
			logger.errorWithClassInfo("", e, false, CustomServlet.class);
		}
		return status;
	}

	/*
	 * Adds document to Search Index
	 */
	private int addDocumentByUid(HttpServletRequest request, HttpServletResponse response, Collection collection, Document document) {
		int status = 0;

		try {
			// get document uid
			Element uidelement = (Element) document.selectSingleNode(STRINGS[112]);
			String uid = uidelement.attributeValue(STRINGS[122]);
			uid = (uid == null) ? "" : uid;

			if (uid.equals("")) {
				status = Constants.CUSTOM_INVALID_DOCUMENT_URL;
			} else {
				if (collection.addDocumentByUID(uid)) {
					// document added
					status = Constants.CUSTOM_DOCADD_SUCCESS;
				} else {
					status = Constants.CUSTOM_DOCADD_FAIL;
				}
			}
		} catch (Exception e) {
			logger.errorWithClassInfo("", e, false, CustomServlet.class);
		}
		return status;
	}

	/*
	 * Scans and adds document to Search Index
	 */
	private int indexDocument(HttpServletRequest request, HttpServletResponse response, Collection collection, Document document) {
		int status = 0;

		Document datadoc = null;
		try {
			Element element = (Element) document.selectSingleNode(STRINGS[112]);
			String path = element.attributeValue(STRINGS[122]);
			String name = element.attributeValue(STRINGS[36]);
			path = (path == null) ? "" : path;

			if (!path.equals("")) {
				if (path.toLowerCase().startsWith(STRINGS[119])) {
					// URL
					// create properties for custom filters
					Properties prop = new Properties();
					prop.setProperty(STRINGS[15], STRINGS[111]);
					Hashtable populartpros = new Hashtable();
					populartpros.put(STRINGS[60], prop);

					// create HTTPScanner for this collection
					CustomHTTPScanner httpscanner = new CustomHTTPScanner(collection, populartpros, collection.getScannerSettings());
					// scan url
					datadoc = httpscanner.index(path);
				} else {
					// File
					// create properties for custom filters
					Properties prop = new Properties();
					prop.setProperty(STRINGS[15], STRINGS[111]);
					Hashtable populartpros = new Hashtable();
					populartpros.put(STRINGS[60], prop);

					// create FSScanner for this collection
					CustomFSScanner fsscanner = new CustomFSScanner(collection, populartpros, collection.getScannerSettings());
					datadoc = fsscanner.addFile(new File(path));
				}
				if (datadoc == null) {
					status = Constants.CUSTOM_INVALID_DOCUMENT_URL;
				}
			}

			// no path given: build a placeholder document for the fallback values
			if (path.equals("")) {
				datadoc = DocumentHelper.createDocument();
				Element top = datadoc.addElement(STRINGS[126]);
				// add elements
				top.addElement(STRINGS[25]).addAttribute(STRINGS[63], STRINGS[9]);
				top.addElement(STRINGS[75]).addAttribute(STRINGS[63], STRINGS[42]);
				top.addElement(STRINGS[10]).addAttribute(STRINGS[63], STRINGS[42]);
				Calendar cal = GregorianCalendar.getInstance(TimeZone.getTimeZone(STRINGS[78]));
				Date now = cal.getTime();
				DateFormat datef = new SimpleDateFormat(STRINGS[8]);
				datef.setCalendar(cal);
				String currentdt = datef.format(now);
				top.addElement(STRINGS[56]).addAttribute(STRINGS[63], STRINGS[42]).addText("" + currentdt);
				top.addElement(STRINGS[57]).addAttribute(STRINGS[63], STRINGS[42]).addAttribute(STRINGS[127], STRINGS[55]).addText("" + currentdt);
				top.addElement(STRINGS[133]).addAttribute(STRINGS[63], STRINGS[42]).addText("" + currentdt);
				top.addElement(STRINGS[135]).addAttribute(STRINGS[63], STRINGS[42]);
				top.addElement(STRINGS[17]).addAttribute(STRINGS[63], STRINGS[9]).addAttribute(STRINGS[125], "");
				top.addElement(STRINGS[32]).addAttribute(STRINGS[63], STRINGS[42]);
				top.addElement(STRINGS[69]).addAttribute(STRINGS[63], STRINGS[9]).addAttribute(STRINGS[125], "");
				top.addElement(STRINGS[20]).addAttribute(STRINGS[63], STRINGS[9]);
				top.addElement(STRINGS[123]).addAttribute(STRINGS[125], "").addAttribute(STRINGS[63], STRINGS[67]);
				top.addElement(STRINGS[88]).addAttribute(STRINGS[63], STRINGS[23]);
				top.addElement(STRINGS[132]).addAttribute(STRINGS[63], STRINGS[67]);
				top.addElement(STRINGS[15]).addAttribute(STRINGS[63], STRINGS[9]).addAttribute(STRINGS[125], "");
				top.addElement(STRINGS[131]).addAttribute(STRINGS[63], STRINGS[9]).addText(STRINGS[24]);
			}

			// need to add file to index
			if (status == 0) {
				XContentBuilder jsonBuilder = XContentFactory.jsonBuilder().startObject();
				jsonBuilder.field(STRINGS[10], "" + collection.getCollectionID());
				jsonBuilder.field(STRINGS[36], "" + collection.getName());
				jsonBuilder.field(STRINGS[131], collection.getLanguageCode());

				// URL
				String urlmd5h;
				Element titlel = (Element) document.selectSingleNode(STRINGS[44]);
				if (titlel != null) {
					String urlmd5 = DigestUtils.md5Hex(titlel.getTextTrim().toLowerCase());
					jsonBuilder.field(STRINGS[75], urlmd5);
					jsonBuilder.field(STRINGS[130], titlel.getTextTrim().toLowerCase());
					urlmd5h = urlmd5;
				} else {
					titlel = (Element) datadoc.selectSingleNode(STRINGS[46]);
					String urlmd5 = DigestUtils.md5Hex(titlel.getTextTrim().toLowerCase());
					jsonBuilder.field(STRINGS[75], urlmd5);
					jsonBuilder.field(STRINGS[130], titlel.getTextTrim().toLowerCase());
					urlmd5h = urlmd5;
				}

				Element docel = (Element) document.selectSingleNode(STRINGS[112]);
				String docname = "";
				if (docel != null) {
					docname = docel.attributeValue(STRINGS[69]);
				}
				docname = (docname == null) ? "" : docname;

				boolean descriptionFound = false;
				Element descel = (Element) document.selectSingleNode(STRINGS[89]);
				if (descel != null) {
					jsonBuilder.field(STRINGS[69], descel.getTextTrim());
					if (!descel.getTextTrim().equals("")) {
						descriptionFound = true;
					}
				} else {
					Element bodyel = (Element) datadoc.selectSingleNode(STRINGS[83]);
					StringBuilder sb = new StringBuilder();
					String[] keys1 = bodyel.getTextTrim().toLowerCase().split(" ");
					for (String key2 : keys1) {
						key2 = key2.trim();
						if (key2.substring(key2.length() - 1).equals("")) {
							sb.append(key2 + " ");
						} else {
							sb.append(key2 + STRINGS[0]);
						}
					}
					jsonBuilder.field(STRINGS[69], sb.toString());
					if (!bodyel.getTextTrim().equals("")) {
						descriptionFound = true;
					}
				}

				// Title
				if (path.equals("")) {
					Element titleel = (Element) document.selectSingleNode(STRINGS[44]);
					if (titleel != null) {
						jsonBuilder.field(STRINGS[25], titleel.getTextTrim());
					} else {
						titleel = (Element) datadoc.selectSingleNode(STRINGS[114]);
						jsonBuilder.field(STRINGS[25], titleel.getTextTrim());
					}
				} else if (docname.equals(STRINGS[19])) {
					Element titleel = (Element) document.selectSingleNode(STRINGS[112]);
					jsonBuilder.field(STRINGS[25], titleel.attributeValue(STRINGS[108]));
				} else {
					Element titleel = (Element) document.selectSingleNode(STRINGS[109]);
					if (titleel != null) {
						jsonBuilder.field(STRINGS[25], titleel.getTextTrim());
					} else {
						String title;
						if (name.equalsIgnoreCase(STRINGS[102])) {
							title = path;
						} else {
							title = ((Element) datadoc.selectSingleNode(STRINGS[114])).getTextTrim();
						}
						jsonBuilder.field(STRINGS[25], title);
					}
				}

				Calendar cal = GregorianCalendar.getInstance(TimeZone.getTimeZone(STRINGS[78]));
				cal.getTime();
				DateFormat datef = new SimpleDateFormat(STRINGS[8]);
				datef.setCalendar(cal);

				// index date
				Element indexdate = (Element) document.selectSingleNode(STRINGS[21]);
				if (indexdate != null) {
					Date dated = null;
					if (!indexdate.getTextTrim().equals("")) {
						dated = datef.parse(indexdate.getTextTrim());
						datef.format(dated);
					}
					DateTime odt = new DateTime(dated);
					DateTime utcdt = odt.withZone(DateTimeZone.forID(STRINGS[103]));
					jsonBuilder.field(STRINGS[105], utcdt.toString());
				}

				// last modified
				Element modified = (Element) document.selectSingleNode(STRINGS[39]);
				if (modified != null) {
					Date dated = null;
					if (!modified.getTextTrim().equals("")) {
						dated = datef.parse(modified.getTextTrim());
						datef.format(dated);
					}
					DateTime odt1 = new DateTime(dated);
					DateTime utcdt1 = odt1.withZone(DateTimeZone.forID(STRINGS[103]));
					jsonBuilder.field(STRINGS[56], utcdt1.toString());
					jsonBuilder.field(STRINGS[57], utcdt1.toString());
				} else {
					modified = (Element) datadoc.selectSingleNode(STRINGS[4]);
					DateTime odt1 = new DateTime(datef.parse(modified.getTextTrim()));
					DateTime utcdt1 = odt1.withZone(DateTimeZone.forID(STRINGS[103]));
					jsonBuilder.field(STRINGS[56], utcdt1.toString());
					jsonBuilder.field(STRINGS[57], utcdt1.toString());
				}

				Element expiry = (Element) document.selectSingleNode(STRINGS[106]);
				if (expiry != null) {
					Date dated = null;
					if (!expiry.getTextTrim().equals("")) {
						dated = datef.parse(expiry.getTextTrim());
						datef.format(dated);
					}
					DateTime odt1 = new DateTime(dated);
					DateTime utcdt1 = odt1.withZone(DateTimeZone.forID(STRINGS[103]));
					jsonBuilder.field(STRINGS[124], utcdt1.toString());
				}

				DateTime nowdt = new DateTime().withZone(DateTimeZone.forID(STRINGS[103]));
				jsonBuilder.field(STRINGS[133], nowdt.toString());

				Element keywords = (Element) document.selectSingleNode(STRINGS[13]);
				if (keywords != null) {
					jsonBuilder.field(STRINGS[17], keywords.getTextTrim());
				} else {
					keywords = (Element) datadoc.selectSingleNode(STRINGS[86]);
					jsonBuilder.field(STRINGS[17], keywords.getTextTrim());
				}

				Element version = (Element) document.selectSingleNode(STRINGS[118]);
				if (version != null) {
					jsonBuilder.field(STRINGS[32], version.getTextTrim());
				} else {
					version = (Element) datadoc.selectSingleNode(STRINGS[2]);
					jsonBuilder.field(STRINGS[32], version.getTextTrim());
				}

				Element priority = (Element) document.selectSingleNode(STRINGS[79]);
				if (priority != null) {
					jsonBuilder.field(STRINGS[20], priority.getTextTrim());
				} else {
					priority = (Element) datadoc.selectSingleNode(STRINGS[101]);
					jsonBuilder.field(STRINGS[20], priority.getTextTrim());
				}

				Element language = (Element) document.selectSingleNode(STRINGS[6]);
				if (language != null) {
					jsonBuilder.field(STRINGS[135], language.getTextTrim());
				} else {
					language = (Element) datadoc.selectSingleNode(STRINGS[40]);
					jsonBuilder.field(STRINGS[135], language.getTextTrim());
				}

				Map<String, Object> customXMLPath = new HashMap<String, Object>();

				// custom fields
				List nodes = document.selectNodes(STRINGS[64]);
				if (!nodes.isEmpty()) {
					Iterator iter = nodes.iterator();
					while (iter.hasNext()) {
						Element element1 = (Element) iter.next();
						String variableName = element1.attributeValue(STRINGS[80]);
						if (variableName == null) {
							continue;
						}
						variableName = variableName.trim();
						String upperName = variableName.toUpperCase();
						// these names are skipped
						if (upperName.equals(STRINGS[58]) || upperName.equals(STRINGS[22]) || upperName.equals(STRINGS[116])) {
							continue;
						}
						String xpathValue = STRINGS[7] + variableName + STRINGS[96];
						List valueNodes = document.selectNodes(xpathValue);
						int valuecount = -1;
						Map<String, Object> values = new HashMap<String, Object>();
						Iterator iterValues = valueNodes.iterator();
						while (iterValues.hasNext()) {
							valuecount++;
							Element element2 = (Element) iterValues.next();
							String value = element2.getTextTrim();
							if (value == null) {
								continue;
							}
							value = value.trim();
							String valueType = element2.attributeValue(STRINGS[63]);
							valueType = (valueType == null) ? "" : valueType;
							if (valueType.equals(STRINGS[50])) {
								values.put(String.valueOf(valuecount), new Float(value));
							} else if (valueType.equals(STRINGS[35])) {
								values.put(String.valueOf(valuecount), new Date(value));
							} else {
								values.put(String.valueOf(valuecount), value);
							}
						}

						if (valuecount == 0) {
							// single value: store it directly
							jsonBuilder.field(variableName, values.get("0"));
						} else {
							jsonBuilder.field(variableName, values.toString());
						}
					}
				}

				Element indexel = (Element) document.selectSingleNode(STRINGS[27]);
				String indexval = (indexel == null) ? "" : indexel.getTextTrim();
				if (!indexval.trim().equals("")) {
					jsonBuilder.field(STRINGS[74], indexval);
				}

				Element flagel = (Element) document.selectSingleNode(STRINGS[94]);
				String flag = (flagel == null) ? "" : flagel.getTextTrim();
				if (flag.trim().equals(STRINGS[71])) {
					jsonBuilder.field(STRINGS[121], STRINGS[71]);
				} else {
					jsonBuilder.field(STRINGS[121], STRINGS[100]);
				}

				Element extrael = (Element) document.selectSingleNode(STRINGS[129]);
				String extra = (extrael == null) ? "" : extrael.getTextTrim();
				if (!extra.trim().equals("")) {
					jsonBuilder.field(STRINGS[97], extra);
				}

				Element descriptionel = (Element) document.selectSingleNode(STRINGS[49]);
				if (descriptionel != null) {
					jsonBuilder.field(STRINGS[123], descriptionel.getTextTrim());
				} else {
					descriptionel = (Element) datadoc.selectSingleNode(STRINGS[72]);
					if (collection.getName().equals(STRINGS[102]) && descriptionFound) {
						jsonBuilder.field(STRINGS[123], "");
					} else {
						jsonBuilder.field(STRINGS[123], descriptionel.getTextTrim());
					}
				}

				Element classel = (Element) document.selectSingleNode(STRINGS[59]);
				if (classel != null) {
					jsonBuilder.field(STRINGS[15], classel.getTextTrim());
				} else {
					classel = (Element) datadoc.selectSingleNode(STRINGS[16]);
					jsonBuilder.field(STRINGS[15], classel.getTextTrim());
				}

				int boost;
				try {
					String boostText = "";
					Element boostel = (Element) document.selectSingleNode(STRINGS[43]);
					if (boostel != null) {
						boostText = boostel.getTextTrim();
					}
					boostText = (boostText == null) ? "" : boostText;
					boost = Integer.parseInt(boostText);
				} catch (Exception e) {
					boost = 1;
				}
				jsonBuilder.field(STRINGS[31], boost);

				jsonBuilder.endObject();

				// index document
				collection.addDocument(jsonBuilder, urlmd5h, DigestUtils.md5Hex(urlmd5h));
				long inctimes = System.currentTimeMillis();
				// kill ref to doc
				datadoc.clearContent();
				jsonBuilder.close();
				status = Constants.CUSTOM_INDEX_SUCCESS;
			}
		} catch (Exception e) {
			logger.errorWithClassInfo("", e, false, CustomServlet.class);
			status = Constants.CUSTOM_INDEX_FAIL;
		}
		return status;
	}

	/*
	 * helper method: delete document
	 */
	private int deleteDocumentHashed(HttpServletRequest request, HttpServletResponse response, Collection collection, Document document) {
		int status = 0;

		try {
			// get document uid
			Element url = (Element) document.selectSingleNode(STRINGS[112]);

			if (url == null) {
				return status;
			}
			String docid = url.attributeValue(STRINGS[75]);
			if (collection.deleteDocumentByUID(DigestUtils.md5Hex(docid.toLowerCase()))) {
				status = Constants.CUSTOM_DELETE_SUCCESS;
			} else {
				status = Constants.CUSTOM_DELETE_FAIL;
			}
		} catch (Exception e) {
			status = Constants.CUSTOM_INVALID_REQUEST;
		}
		return status;
	}

	/*
	 * helper method: status on documents
	 */
	private Map getDocumentStatus(HttpServletRequest request, HttpServletResponse response, Collection collection, Document document) {
		Map map = null;

		try {
			// get document uid
			Element url = (Element) document.selectSingleNode(STRINGS[112]);

			if (url == null) {
				return map;
			}
			String urlh = url.attributeValue(STRINGS[75]);
			map = collection.getDocumentStatus(urlh.toLowerCase().trim());
			if (map == null) {
				map = collection.getDocumentStatus(DigestUtils.md5Hex(urlh.toString().toLowerCase().trim()));
			}
		} catch (Exception e) {
		}
		return map;
	}

	/*
	 * Method to send response
	 */
	private void writeStatusResponse(HttpServletResponse response, Map map) {
		try {
			// create xml doc
			Document xmldoc = DocumentHelper.createDocument();
			Element dcel = xmldoc.addElement(STRINGS[98]).addElement(STRINGS[54]);
			// add status element
			Iterator iter = map.keySet().iterator();
			while (iter.hasNext()) {
				String key = String.valueOf(iter.next());
				String value = String.valueOf(map.get(key));
				if (key.equals(STRINGS[57])) {
					continue;
				}
				if (key.equals(STRINGS[10])) {
					continue;
				}
				if (key.equals(STRINGS[115])) {
					continue;
				}
				if (key.equals(STRINGS[33])) {
					continue;
				}
				Element t;
				if (key.equals(STRINGS[88])) {
					t = dcel.addElement(STRINGS[123]);
				} else {
					t = dcel.addElement(key);
				}
				t.addText(value);
			}
			// output to client
			response.setContentType(STRINGS[62]);
			// send xml response
			OutputStream outstr = response.getOutputStream();
			OutputFormat opform = OutputFormat.createPrettyPrint();
			XMLWriter wrt = new XMLWriter(outstr, opform);
			wrt.write(xmldoc);
			wrt.close();
			outstr.flush();
			outstr.close();
		} catch (IOException e) {
			logger.errorWithClassInfo("", e, false, CustomServlet.class);
		} catch (Exception ex) {
			logger.errorWithClassInfo("", ex, false, CustomServlet.class);
		}
	}

	/*
	 * Method to send response
	 */
	private void writeErrorResponse(HttpServletResponse response, int status) {
		OutputStream outstr = null;
		XMLWriter wrt = null;
		try {

			String statusmsg = getStatusMessage(status);

			// create xml doc
			Document xmldoc = DocumentHelper.createDocument();
			Element dcel = xmldoc.addElement(STRINGS[98]);
			// add status element
			dcel.addElement(STRINGS[95]).addText("" + status);
			// add error message
			dcel.addElement(STRINGS[82]).addText(statusmsg);
			// output to client
			response.setContentType(STRINGS[62]);
			// send xml response
			outstr = response.getOutputStream();
			OutputFormat opform = OutputFormat.createPrettyPrint();
			wrt = new XMLWriter(outstr, opform);
			wrt.write(xmldoc);
			wrt.flush();
			outstr.flush();
		} catch (IOException e) {
			logger.errorWithClassInfo("", e, false, CustomServlet.class);
		} catch (Exception ex) {
			logger.errorWithClassInfo("", ex, false, CustomServlet.class);
		} finally {
			try {
				if (outstr != null) {
					outstr.close();
				}
				if (wrt != null) {
					wrt.close();
				}
			} catch (Exception ex) {
			}
		}
	}

	/*
	 * Returns code as string
	 */
	private String getStatusMessage(int code) {
		String msg = "";

		switch (code) {
			case Constants.CUSTOM_INDEX_SUCCESS:
				msg = STRINGS[70];
				break;
			case Constants.CUSTOM_INDEX_FAIL:
				msg = STRINGS[3];
				break;
			case Constants.CUSTOM_DELETE_SUCCESS:
				msg = STRINGS[26];
				break;
			case Constants.CUSTOM_DELETE_FAIL:
				msg = STRINGS[48];
				break;
			case Constants.CUSTOM_STATUS_FAIL:
				msg = STRINGS[34];
				break;
			case Constants.CUSTOM_CLEAR_SUCCESS:
				msg = STRINGS[29];
				break;
			case Constants.CUSTOM_CLEAR_FAIL:
				msg = STRINGS[107];
				break;
			case Constants.CUSTOM_INVALID_COLLECTION:
				msg = STRINGS[77];
				break;
			case Constants.CUSTOM_INVALID_REQUEST:
				msg = STRINGS[11];
				break;
			case Constants.CUSTOM_INVALID_DOCUMENT_URL:
				msg = STRINGS[85];
				break;
			case Constants.CUSTOM_INVALID_COLLECTION_TYPE:
				msg = STRINGS[81];
				break;
			case Constants.CUSTOM_INVALID_DOCUMENT_UID:
				msg = STRINGS[28];
				break;
			case Constants.CUSTOM_AUTHENTICATION_INVALID_APIKEY:
				msg = STRINGS[84];
				break;
			case Constants.CUSTOM_OPTIMIZE_SUCCESS:
				msg = STRINGS[68];
				break;
			case Constants.CUSTOM_OPTIMIZE_FAIL:
				msg = STRINGS[92];
				break;
			case Constants.CUSTOM_COLDELETE_SUCCESS:
				msg = STRINGS[93];
				break;
			case Constants.CUSTOM_COLADD_SUCCESS:
				msg = STRINGS[41];
				break;
			case Constants.CUSTOM_COLADD_FAIL:
				msg = STRINGS[45];
				break;
			case Constants.CUSTOM_DOCADD_SUCCESS:
				msg = STRINGS[38];
				break;
			case Constants.CUSTOM_DOCADD_FAIL:
				msg = STRINGS[104];
				break;
			case Constants.CUSTOM_DOCDELETE_SUCCESS:
				msg = STRINGS[73];
				break;
			case Constants.CUSTOM_DOCDELETE_FAIL:
				msg = STRINGS[18];
				break;
			default:
				msg = STRINGS[87] + code;
				break;
		}

		return msg;
	}

	/*
	 * checks for validity of api key
	 */
	private int checkApiKey(Document document) {
		int status = 0;

		String docid = "";
		Element url = (Element) document.selectSingleNode(STRINGS[65]);
		docid = (url != null) ? url.attributeValue(STRINGS[5]).trim() : docid;
		if (docid.equals(ConfigFile.getApiKey())) {
			status = Constants.CUSTOM_AUTHENTICATION_SUCCESS;
		} else {
			status = Constants.CUSTOM_AUTHENTICATION_INVALID_APIKEY;
		}
		return status;
	}

	/*
	 * Return collection name
	 */
	private String getCollectionName(Document document) {
		String name = "";

		Element url = (Element) document.selectSingleNode(STRINGS[112]);
		if (url == null) {
			return name;
		}
		name = url.attributeValue(STRINGS[36]);
		return name;
	}

	/*
	 * Return language code of the request document
	 */
	private String getLanguageCode(Document document) {
		String name = "";

		Element url = (Element) document.selectSingleNode(STRINGS[112]);
		if (url == null) {
			return name;
		}
		name = url.attributeValue(STRINGS[131]);
		return name;
	}

}
