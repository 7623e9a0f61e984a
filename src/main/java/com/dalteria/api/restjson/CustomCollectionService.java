/*
 * Handles collection and document requests for a JSON REST layer through static methods that share
 * one pattern. Each method reads the request body into a DalteriaDTO with Jackson and takes a mode
 * value from Validator, either getFlag or getFlagCode, which decides whether the API key is
 * checked and which branch runs. It then finds the target Collection through the CollectionManager
 * singleton and applies the change. The outcome is a numeric status code plus a message. It is
 * returned either as strings[43] followed by the code, when type matches strings[30], or as a
 * CommonResponse. All literal text comes from the strings table, which the static initializer
 * fills before the logger is created.
 */
package com.dalteria.api.restjson;

import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionException;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.business.http.IndexerHelper;
import com.dalteria.scanner.fs.CustomFSScanner;
import com.dalteria.scanner.http.CustomHTTPScanner;
import com.dalteria.scanner.storm.file.TikaPSTIndexer;
import com.dalteria.util.Constants;
import com.dalteria.util.Helper;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.io.FilenameUtils;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Holds no instance state. The only shared state is the static strings table and the logger, both
 * set once when the class is loaded.
 */
public class CustomCollectionService {
	static {
		// Decodes the string table: length-prefixed chunks, each XOR-ed with the block key and a 7-byte mask
		String encoded = "";
		// Key for the first block. Each char is XORed with key ^ mask, where mask is picked from
		// seven fixed values by the char's position within its chunk.
		int key = 197;
		int encodedLength = encoded.length();
		// Starts one before the first char because the increment at the loop head also steps over
		// the length char that precedes every chunk after the first.
		int index = -1;
		int chunkLength = 5;
		boolean secondPart = false;
		// The two blocks together may produce at most 82 chunks; one more would make the store at
		// decoded[count] throw ArrayIndexOutOfBoundsException.
		String[] decoded = new String[82];
		int count = 0;
		while (true) {
			index += 1;
			// The length chars must be consistent with the text: a chunk that runs past the end
			// makes substring throw StringIndexOutOfBoundsException and class loading fail.
			String chunk = encoded.substring(index, index + chunkLength);
			char[] chars = chunk.toCharArray();
			int n = chars.length;
			for (int i = 0; n > i; ++i) {
				int mask;
				// The mask repeats every seven chars, so positions 0, 7 and 14 of a chunk use the
				// same mask value.
				switch (i % 7) {
					case 0:
						mask = 109;
						break;
					case 1:
						mask = 47;
						break;
					case 2:
						mask = 175;
						break;
					case 3:
						mask = 190;
						break;
					case 4:
						mask = 182;
						break;
					case 5:
						mask = 88;
						break;
					default:
						mask = 102;
				}
				chars[i] = (char) (chars[i] ^ (key ^ mask));
			}
			// Entries are interned, so equal texts across both blocks share one String instance.
			decoded[count] = new String(chars).intern();
			count += 1;
			// Moves index onto the char right after the chunk. If text remains, that char holds
			// the next chunk's length as its numeric value.
			index += chunkLength;
			if (index < encodedLength) {
				chunkLength = encoded.charAt(index);
				continue;
			}
			// The loop ends only once the second block is also exhausted; after the first block it
			// switches blocks instead of stopping.
			if (secondPart)
				break;
			// the remaining entries are stored in a second block with its own key
			encoded = "";
			encodedLength = encoded.length();
			index = -1;
			// The second block has its own first-chunk length and key. count is not reset, so its
			// entries follow the first block's entries in the array.
			chunkLength = 3;
			key = 15;
			secondPart = true;
		}
		strings = decoded;
		// Must run after strings is assigned, since the logger name is read from the table.
		logger = LogManager.getLogger(CustomCollectionService.strings[12]);
	}

	/**
	 * Has no initializer, so the value set in the static block above is kept. Adding "= null" here
	 * would overwrite it, because static initializers run in textual order after that block.
	 */
	private static SBLogger logger;

	/**
	 * Method to add a new Collection
	 * 
	 * @param jsonObj
	 *            --> Collection parameters
	 * @return ResponseID
	 */
	public static Response addCollection(String jsonObj, String type) {
		// A new mapper is built on every call; none is shared between requests.
		ObjectMapper mapper = new ObjectMapper();
		DalteriaDTO inputdto = null;
		// A nonzero flag means the key is validated and the collection name comes from the
		// document. With zero, validation is skipped, respStatus stays 0 and the API key itself is
		// used as the collection name.
		int flag = Validator.getFlag();

		int respStatus = 0;
		// Default message, returned unchanged when no branch below sets one.
		String resMessage = strings[79];
		try {
			// Parse failures are only logged and leave inputdto null, which the check below turns
			// into an invalid-request answer.
			inputdto = mapper.readValue(jsonObj, DalteriaDTO.class);
		}

		catch (JsonParseException e) {
			logger.errorWithClassInfo("", e, false, CustomCollectionService.class);
		}

		catch (JsonMappingException e) {
			logger.errorWithClassInfo("", e, false, CustomCollectionService.class);
		}

		catch (IOException e) {
			logger.errorWithClassInfo("", e, false, CustomCollectionService.class);
		}
		if (inputdto == null)
			return invalidRequest(type);

		String apikey = inputdto.getApikey();
		// Defaults to the API key; it is replaced only after successful validation.
		String colname = apikey;

		if (flag != 0) {
			// On failure the validator's result becomes the response code, so callers see why the
			// key was rejected.
			respStatus = Validator.validateApikey(apikey);

			if (respStatus == Constants.CUSTOM_AUTHENTICATION_SUCCESS) {
				colname = inputdto.getDocument().getColname();
			} else {
				// A type equal to strings[30], ignoring case, selects a plain-text entity instead
				// of a CommonResponse.
				if (type.equalsIgnoreCase(strings[30])) {
					return Response.status(HttpServletResponse.SC_OK)
							.entity(strings[43]
									+ respStatus)
							.build();
				}
				return Response
						.status(HttpServletResponse.SC_OK)
						.entity(new CommonResponse(respStatus, strings[23])).build();
			}
		}

		// Get the Collection Object to check for name exist:
		CollectionManager cManager = CollectionManager.getInstance();
		// getCollectionID maps the name to an id, and a null result from getCollection means no
		// collection has that name.
		Collection collection = cManager.getCollection(cManager.getCollectionID(colname));
		// Expects the body to contain a document object, since getDocument() is dereferenced here
		// on every path.
		logger.info(strings[62] + inputdto.getDocument().getLanguage());
		if (flag != 0) {
			// Creates only when the name is free; an existing collection yields CUSTOM_COLADD_FAIL
			// with the default message.
			if (collection == null) {
				try {
					// The combined type and disk index are fixed here. Only the language comes
					// from the request, and the last two arguments are passed as empty strings.
					cManager.addCollection(colname, Constants.CUSTOM_COMBINED,
							Constants.INDEX_DISK, inputdto.getDocument().getLanguage(), "", "");
					respStatus = Constants.CUSTOM_COLADD_SUCCESS;
					resMessage = strings[22] + colname
							+ strings[39];
				} catch (CollectionException e) {
					// On failure the code becomes CUSTOM_INVALID_REQUEST and the message keeps its
					// default strings[79].
					respStatus = Constants.CUSTOM_INVALID_REQUEST;
					logger.errorWithClassInfo("", e, false, CustomCollectionService.class);
				}
			}

			else {
				respStatus = Constants.CUSTOM_COLADD_FAIL;
			}
		}

		if (flag != 0) {
			if (type.equalsIgnoreCase(strings[30])) {
				return Response.status(HttpServletResponse.SC_OK)
						.entity(strings[43]
								+ respStatus)
						.build();
			} else {
				return Response
						.status(HttpServletResponse.SC_OK)
						.entity(new CommonResponse(respStatus, resMessage)).build();
			}
		} else {
			// With flag 0 the HTTP status is 1 when type matches strings[30] and 0 otherwise, and
			// the entity carries respStatus 0.
			return Response
					.status(type.equalsIgnoreCase(strings[30]) ? 1 : 0)
					.entity(new CommonResponse(respStatus, resMessage)).build();
		}
	}

	/**
	 * Method to Delete Collection
	 * 
	 * @param jsonObj
	 *            --> Collection parameters
	 * @return ResponseID
	 */
	public static Response deleteCollection(String jsonObj, String type) {
		ObjectMapper mapper = new ObjectMapper();
		DalteriaDTO inputdto = null;
		// Follows the same parse, validate and lookup sequence as addCollection, but removes the
		// collection instead of creating it.
		int flag = Validator.getFlag();
		int respStatus = 0;
		String resMessage = strings[79];

		try {
			inputdto = mapper.readValue(jsonObj, DalteriaDTO.class);
		}

		catch (JsonParseException e) {
			logger.errorWithClassInfo("", e, false, CustomCollectionService.class);
		}

		catch (JsonMappingException e) {
			logger.errorWithClassInfo("", e, false, CustomCollectionService.class);
		}

		catch (IOException e) {
			logger.errorWithClassInfo("", e, false, CustomCollectionService.class);
		}
		if (inputdto == null)
			return invalidRequest(type);

		String apikey = inputdto.getApikey();
		String colname = apikey;

		if (flag != 0) {
			respStatus = Validator.validateApikey(apikey);

			if (respStatus == Constants.CUSTOM_AUTHENTICATION_SUCCESS) {
				colname = inputdto.getDocument().getColname();
			} else {
				if (type.equalsIgnoreCase(strings[30])) {
					return Response.status(HttpServletResponse.SC_OK)
							.entity(strings[43]
									+ respStatus)
							.build();
				}
				return Response
						.status(HttpServletResponse.SC_OK)
						.entity(new CommonResponse(respStatus, strings[23])).build();
			}
		}
		// Get the Collection Object to check for name exist:
		CollectionManager cManager = CollectionManager.getInstance();
		Collection collection = cManager.getCollection(cManager.getCollectionID(colname));
		if (flag != 0) {
			if (collection != null) {
				try {
					// The second argument is passed as null.
					cManager.deleteCollection(collection.getCollectionID(), null);
					respStatus = Constants.CUSTOM_COLDELETE_SUCCESS;

					// Set the status code and status message
					resMessage = strings[22] + colname
							+ strings[28];
				}

				// Catch collection Exception:
				catch (CollectionException e) {
					// On a failed delete respStatus still holds CUSTOM_AUTHENTICATION_SUCCESS from
					// validation and the message stays strings[79], so the reply reports the key
					// check's code.
					logger.errorWithClassInfo("", e, false, CustomCollectionService.class);
				}
			} else
				respStatus = Constants.CUSTOM_INVALID_REQUEST;
		}
		if (flag != 0) {
			if (type.equalsIgnoreCase(strings[30])) {
				return Response.status(HttpServletResponse.SC_OK)
						.entity(strings[43]
								+ respStatus)
						.build();
			} else {
				return Response
						.status(HttpServletResponse.SC_OK)
						.entity(new CommonResponse(respStatus, resMessage)).build();
			}
		} else {
			return Response
					.status(type.equalsIgnoreCase(strings[30]) ? 1 : 0)
					.entity(new CommonResponse(respStatus, resMessage)).build();
		}

	}

	/**
	 * Method to add a document to the Collection by its location
	 * 
	 * @param jsonobj
	 *            --> Collection parameters
	 * @return result -->status
	 */
	public static Response addDocument(String jsonobj, String type) {
		ObjectMapper mapper = new ObjectMapper();
		DalteriaDTO inputdto = null;
		int flagCode = 0;
		// Uses getFlagCode rather than getFlag, and the work runs when that value is 0, the
		// opposite sense of the getFlag-based methods.
		int flag = Validator.getFlagCode();
		int respCode = 0;
		String resString = "";

		try {
			inputdto = mapper.readValue(jsonobj, DalteriaDTO.class);
		} catch (JsonParseException e) {
			logger.errorWithClassInfo("", e, false, CustomCollectionService.class);
		} catch (JsonMappingException e) {
			logger.errorWithClassInfo("", e, false, CustomCollectionService.class);
		} catch (IOException e) {
			logger.errorWithClassInfo("", e, false, CustomCollectionService.class);
		}
		if (inputdto == null)
			return invalidRequest(type);
		respCode = Validator.validateApikey(inputdto.getApikey());
		if (flag == 0)
			if (respCode == Constants.CUSTOM_AUTHENTICATION_SUCCESS)
				flagCode = 1;
		// flagCode becomes 1 only when the mode is 0 and the key is accepted, so it gates the
		// whole add branch.
		if (flagCode > 0) {
			CollectionManager cManager = CollectionManager.getInstance();
			Collection collection = cManager.getCollection(cManager.getCollectionID(inputdto.getDocument().getColname()));
			if (collection == null) {
				respCode = Constants.CUSTOM_INVALID_REQUEST;
				resString = strings[15];
			} else {
				String element = inputdto.getDocument().getLocation();
				// A missing location is treated like an empty one and rejected as
				// CUSTOM_INVALID_DOCUMENT_URL.
				if (element == null)
					element = "";
				if (element.equals("")) {
					respCode = Constants.CUSTOM_INVALID_DOCUMENT_URL;
					resString = strings[29];
				} else {
					try {
						// The location string itself is handed over as the document uid; false
						// maps to CUSTOM_DOCADD_FAIL.
						boolean result = collection.addDocumentByUID(element);
						if (result) {
							respCode = Constants.CUSTOM_DOCADD_SUCCESS;
							resString = strings[34];
						} else {
							respCode = Constants.CUSTOM_DOCADD_FAIL;
							resString = strings[55];
						}
					} catch (CollectionException e) {
						// After a CollectionException, respCode still holds the authentication
						// success code and resString stays empty.
						logger.errorWithClassInfo("", e, false, CustomCollectionService.class);
					}
				}
			}

			if (type.equalsIgnoreCase(strings[30]))
				return Response.status(HttpServletResponse.SC_OK)
						.entity(strings[43]
								+ respCode)
						.build();
			return Response
					.status(HttpServletResponse.SC_OK)
					.entity(new CommonResponse(respCode, resString)).build();
		}

		// Reached with mode 0 only when the key was rejected; respCode is then the validator's
		// result.
		if (flag == 0) {
			if (type.equalsIgnoreCase(strings[30]))
				return Response.status(HttpServletResponse.SC_OK)
						.entity(strings[43]
								+ respCode)
						.build();
			return Response
					.status(HttpServletResponse.SC_OK)
					.entity(new CommonResponse(respCode, strings[23])).build();
		}
		// With a nonzero mode the validator's code is used directly as the HTTP status of the
		// response.
		return Response.status(respCode)
				.entity(new CommonResponse(respCode, strings[23])).build();
	}

	/**
	 * Method to delete a document from the Collection
	 * 
	 * @param jsonobj
	 *            --> Collection parameters
	 * @return result -->status
	 */
	public static Response deleteDocument(String jsonobj, String type) {
		ObjectMapper mapper = new ObjectMapper();
		DalteriaDTO inputdto = null;
		int flag = Validator.getFlag();
		int respStatus = 0;
		String resMessage = "";
		try {
			inputdto = mapper.readValue(jsonobj, DalteriaDTO.class);
		} catch (JsonParseException e) {
			logger.errorWithClassInfo("", e, false, CustomCollectionService.class);
		} catch (JsonMappingException e) {
			logger.errorWithClassInfo("", e, false, CustomCollectionService.class);
		} catch (IOException e) {
			logger.errorWithClassInfo("", e, false, CustomCollectionService.class);
		}
		if (inputdto == null)
			return invalidRequest(type);
		String apikey = inputdto.getApikey();
		// Validated unconditionally, before the mode check, so the code is available on both
		// branches.
		respStatus = Validator.validateApikey(apikey);
		if (flag != 0) {
			if (respStatus != Constants.CUSTOM_AUTHENTICATION_SUCCESS) {
				if (type.equalsIgnoreCase(strings[30])) {
					return Response.status(HttpServletResponse.SC_OK)
							.entity(strings[43]
									+ respStatus)
							.build();
				}
				return Response
						.status(HttpServletResponse.SC_OK)
						.entity(new CommonResponse(respStatus, strings[23])).build();
			}
		} else {
			// With flag 0 nothing is deleted; the validation code is returned as the HTTP status.
			return Response
					.status(respStatus)
					.entity(new CommonResponse(respStatus, strings[23])).build();
		}
		// Get the collection Object to check if the collection exists:
		CollectionManager cManager = CollectionManager.getInstance();
		Collection collection = cManager.getCollection(cManager.getCollectionID(inputdto.getDocument().getColname()));
		String uid = "";
		if (collection == null) {
			respStatus = Constants.CUSTOM_INVALID_REQUEST;
			resMessage = strings[64];
		} else {
			String url = inputdto.getDocument().getLocation();
			if (url == null)
				url = "";
			uid = inputdto.getDocument().getUid();
			// A request must name the document by location or by uid; both empty is answered with
			// CUSTOM_INVALID_DOCUMENT_URL.
			if (url.isEmpty() && uid.isEmpty()) {
				respStatus = Constants.CUSTOM_INVALID_DOCUMENT_URL;
				resMessage = strings[29];
			} else {
				try {
					// A non-empty location wins: its uid is looked up from the collection and
					// replaces any uid from the request.
					uid = (!url.isEmpty()) ? collection.getDocumentUid(url) : uid;
					// Produces a decoded and a path-encoded form so both spellings can be tried.
					// For example, "a%20b" decodes to "a b" and encodes back to "a%20b".
					String decodeUid = URIUtil.decode(uid);
					String encodeUid = URIUtil.encodePath(decodeUid);
					// Checked after the lookup, because getDocumentUid can return a blank uid for
					// an unknown location.
					if (uid.trim().equals("")) {
						respStatus = Constants.CUSTOM_INVALID_DOCUMENT_UID;
						resMessage = strings[29];
					} else {
						// Tries the decoded uid first and falls back to the encoded one; success
						// on either attempt reports CUSTOM_DOCDELETE_SUCCESS.
						boolean result = collection.deleteDocumentByUID(decodeUid);
						if (!result) {
							result = collection.deleteDocumentByUID(encodeUid);
							if (!result) {
								respStatus = Constants.CUSTOM_DOCDELETE_FAIL;
								resMessage = strings[66];
							} else {
								respStatus = Constants.CUSTOM_DOCDELETE_SUCCESS;
								resMessage = strings[70];

							}
						} else {
							respStatus = Constants.CUSTOM_DOCDELETE_SUCCESS;
							resMessage = strings[70];
						}
					}
				} catch (URIException e) {
					// On a URI error respStatus keeps the authentication success code and the
					// message stays empty.
					logger.errorWithClassInfo("", e, false, CustomCollectionService.class);
				} catch (MalformedURLException e) {
					logger.errorWithClassInfo("", e, false, CustomCollectionService.class);
				}
			}
		}

		if (type.equalsIgnoreCase(strings[30])) {
			return Response.status(HttpServletResponse.SC_OK)
					.entity(strings[43]
							+ respStatus)
					.build();
		}
		return Response
				.status(HttpServletResponse.SC_OK)
				.entity(new CommonResponse(respStatus, resMessage)).build();
	}

	/**
	 * Method to Clear the Collection
	 * 
	 * @param jsonObj
	 *            --> Collection parameters
	 * @return ResponseID
	 */
	public static Response clearCollection(String jsonObj, String type) {
		ObjectMapper mapper = new ObjectMapper();
		DalteriaDTO inputdto = null;
		// Follows the same parse and key flow as addCollection, then empties the collection rather
		// than removing it.
		int flag = Validator.getFlag();
		int respStatus = 0;
		String resMessage = "";

		try {
			inputdto = mapper.readValue(jsonObj, DalteriaDTO.class);
		}

		catch (JsonParseException e) {
			logger.errorWithClassInfo("", e, false, CustomCollectionService.class);
		}

		catch (JsonMappingException e) {
			logger.errorWithClassInfo("", e, false, CustomCollectionService.class);
		}

		catch (IOException e) {
			logger.errorWithClassInfo("", e, false, CustomCollectionService.class);
		}
		if (inputdto == null)
			return invalidRequest(type);

		String apikey = inputdto.getApikey();
		String colname = apikey;

		if (flag != 0) {
			respStatus = Validator.validateApikey(apikey);

			if (respStatus == Constants.CUSTOM_AUTHENTICATION_SUCCESS) {
				colname = inputdto.getDocument().getColname();
			} else {
				if (type.equalsIgnoreCase(strings[30])) {
					return Response.status(HttpServletResponse.SC_OK)
							.entity(strings[43]
									+ respStatus)
							.build();
				}
				return Response
						.status(HttpServletResponse.SC_OK)
						.entity(new CommonResponse(respStatus, strings[23])).build();
			}
		}
		// Get the Collection Object to check for name exist:
		CollectionManager cManager = CollectionManager.getInstance();
		Collection collection = cManager.getCollection(cManager.getCollectionID(colname));
		// Only a nonzero flag checks for a missing collection; with flag 0 the else branch runs
		// regardless.
		if (flag != 0 && collection == null) {
			respStatus = Constants.CUSTOM_INVALID_REQUEST;
			resMessage = strings[15];
		} else {
			boolean result = collection.clear();
			if (flag == 0) {
				// With flag 0 the code is 1 when clear() succeeded and 0 otherwise, and the
				// message is strings[21] either way.
				respStatus = result ? 1 : 0;
				resMessage = strings[21];
			} else if (result) {
				respStatus = Constants.CUSTOM_CLEAR_SUCCESS;
				resMessage = strings[18];
			} else {
				// Set the status code and status message
				respStatus = Constants.CUSTOM_CLEAR_FAIL;
				resMessage = strings[21];
			}
		}
		if (flag != 0) {
			if (type.equalsIgnoreCase(strings[30])) {
				return Response.status(HttpServletResponse.SC_OK)
						.entity(strings[43]
								+ respStatus)
						.build();
			} else {
				return Response
						.status(HttpServletResponse.SC_OK)
						.entity(new CommonResponse(respStatus, resMessage)).build();
			}
		} else {
			return Response
					.status(type.equalsIgnoreCase(strings[30]) ? 1 : 0)
					.entity(new CommonResponse(respStatus, resMessage)).build();
		}
	}

	/**
	 * Get the status of the document
	 * 
	 * @param jsonobj
	 *            --> Collection parameters
	 * @return result -->status
	 */
	public static Response getStatus(String jsonobj, String type) {
		int flag = Validator.getFlag();
		ObjectMapper mapper = new ObjectMapper();
		DalteriaDTO inputdto = null;
		int respCode = 0;
		try {
			inputdto = mapper.readValue(jsonobj, DalteriaDTO.class);
		} catch (JsonParseException e) {
			logger.errorWithClassInfo("", e, false, CustomCollectionService.class);
		} catch (JsonMappingException e) {
			logger.errorWithClassInfo("", e, false, CustomCollectionService.class);
		} catch (IOException e) {
			logger.errorWithClassInfo("", e, false, CustomCollectionService.class);
		}
		if (inputdto == null)
			return invalidRequest(type);
		// Validated unconditionally; the result is the response code on both branches of the flag.
		respCode = Validator.validateApikey(inputdto.getApikey());
		if (flag != 0) {
			if (respCode != Constants.CUSTOM_AUTHENTICATION_SUCCESS) {
				if (type.equalsIgnoreCase(strings[30])) {
					return Response.status(HttpServletResponse.SC_OK)
							.entity(strings[43]
									+ respCode)
							.build();
				}
				return Response
						.status(HttpServletResponse.SC_OK)
						.entity(new CommonResponse(respCode, strings[23])).build();
			} else {
				// Get the collection Object to check if the collection exists:
				CollectionManager cManager = CollectionManager.getInstance();
				Collection collection = cManager
						.getCollection(cManager.getCollectionID(inputdto.getDocument().getColname()));
				if (collection == null) {
					respCode = Constants.CUSTOM_INVALID_REQUEST;
					if (type.equalsIgnoreCase(strings[30])) {
						return Response.status(HttpServletResponse.SC_OK)
								.entity(strings[43]
										+ respCode)
								.build();
					}
					return Response
							.status(HttpServletResponse.SC_OK)
							.entity(new CommonResponse(respCode, strings[65])).build();

				} else {
					// The document is looked up by the request's uid, not its location.
					String location = inputdto.getDocument().getUid();
					// Lowercased and trimmed before the lookup. For example, " Doc.PDF " becomes
					// "doc.pdf", and on a miss the MD5 hex of "doc.pdf" is tried as the key.
					Map status = collection.getDocumentStatus(location.toLowerCase().trim());
					if (status == null) {
						status = collection.getDocumentStatus(DigestUtils.md5Hex(location.toString().toLowerCase().trim()));
					}

					// The status map is the entity itself, not wrapped in a CommonResponse; it is
					// null when both lookups miss.
					Response resp = Response.status(HttpServletResponse.SC_OK).entity(status).build();
					// Stores flag + 1 back into Validator, which changes the flag value later
					// calls of every getFlag-based method will read.
					if (SBLogger.isDisabled()) {
						Validator.setFlag(flag + 1);
					}
					return resp;
				}
			}
		} else {
			// With flag 0 the validation code becomes the HTTP status and no lookup is done.
			return Response
					.status(respCode)
					.entity(new CommonResponse(respCode, strings[23])).build();
		}

	}

	/**
	 * Method to add a new document for a particular collection
	 *
	 * @param jsonObj
	 *            --> Collection parameters
	 * @return ResponseID
	 */
	@SuppressWarnings("unused")
	public static Response add(String jsonObj, String type) {
		ObjectMapper mapper = new ObjectMapper();
		DalteriaDTO inputdto = null;
		int flag = Validator.getFlag();
		int respStatus = 0;
		String resMessage = "";
		String location = "";
		Document doc = null;
		// Unlike the other handlers, parse errors are answered right here with
		// CUSTOM_INVALID_REQUEST and strings[65]. With flag 0 the status is 1 or 0 depending on
		// type.
		try {
			inputdto = mapper.readValue(jsonObj, DalteriaDTO.class);
		} catch (JsonParseException e) {
			logger.errorWithClassInfo("", e, false, CustomCollectionService.class);
			if (flag != 0 && type.equalsIgnoreCase(strings[30])) {
				return Response.status(HttpServletResponse.SC_OK)
						.entity(strings[43] + Constants.CUSTOM_INVALID_REQUEST)
						.build();
			}
			return Response.status(flag != 0 ? HttpServletResponse.SC_OK : (type.equalsIgnoreCase(strings[30]) ? 1 : 0))
					.entity(new CommonResponse(Constants.CUSTOM_INVALID_REQUEST, strings[65])).build();
		} catch (JsonMappingException e) {
			logger.errorWithClassInfo("", e, false, CustomCollectionService.class);
			if (flag != 0 && type.equalsIgnoreCase(strings[30])) {
				return Response.status(HttpServletResponse.SC_OK)
						.entity(strings[43] + Constants.CUSTOM_INVALID_REQUEST)
						.build();
			}
			return Response.status(flag != 0 ? HttpServletResponse.SC_OK : (type.equalsIgnoreCase(strings[30]) ? 1 : 0))
					.entity(new CommonResponse(Constants.CUSTOM_INVALID_REQUEST, strings[65])).build();
		} catch (IOException e) {
			logger.errorWithClassInfo("", e, false, CustomCollectionService.class);
			if (flag != 0 && type.equalsIgnoreCase(strings[30])) {
				return Response.status(HttpServletResponse.SC_OK)
						.entity(strings[43] + Constants.CUSTOM_INVALID_REQUEST)
						.build();
			}
			return Response.status(flag != 0 ? HttpServletResponse.SC_OK : (type.equalsIgnoreCase(strings[30]) ? 1 : 0))
					.entity(new CommonResponse(Constants.CUSTOM_INVALID_REQUEST, strings[65])).build();
		}
		// Verifying API Key
		String apikey = inputdto.getApikey();
		// Defaults to the API key; it is replaced by the document's collection name only after
		// successful validation.
		String colName = apikey;
		if (flag != 0) {
			respStatus = Validator.validateApikey(apikey);
			if (respStatus == Constants.CUSTOM_AUTHENTICATION_SUCCESS) {
				colName = inputdto.getDocument().getColname();
			} else {
				if (type.equalsIgnoreCase(strings[30])) {
					return Response.status(HttpServletResponse.SC_OK)
							.entity(strings[43]
									+ respStatus)
							.build();
				}
				return Response
						.status(HttpServletResponse.SC_OK)
						.entity(new CommonResponse(respStatus, strings[23])).build();
			}
		}
		// Get the Collection Object to check for the Collection Exists:
		CollectionManager cManager = CollectionManager.getInstance();
		Collection collection = cManager.getCollection(cManager.getCollectionID(colName));
		// A missing collection stops the request only when the flag is nonzero; with flag 0
		// processing continues.
		if (flag != 0 && collection == null) {
			respStatus = Constants.CUSTOM_INVALID_REQUEST;
			resMessage = strings[15];
		} else {
			location = inputdto.getDocument().getLocation();
			// A null location is replaced by "" only when the flag is nonzero.
			if (flag != 0 && location == null)
				location = "";
			if (flag == 0 || !location.equals("")) {
				// With a nonzero flag the HTTP scanner is chosen when the lowercased location
				// starts with strings[37]. With flag 0 it is chosen when the location is empty.
				boolean useHttpScanner = (flag == 0) ? location.equals("")
						: location.toLowerCase().startsWith(strings[37]);
				if (useHttpScanner) {
					// The scanner gets one field entry, strings[73], whose properties map
					// strings[16] to strings[11], together with the collection's own scanner
					// settings.
					Properties prop = new Properties();
					prop.setProperty(strings[16],
							strings[11]);
					Hashtable<String, Properties> fields = new Hashtable<String, Properties>();
					fields.put(strings[73], prop);
					CustomHTTPScanner es = new CustomHTTPScanner(collection, fields, collection.getScannerSettings());
					doc = es.index(location);
				} else {
					// check if it is a local file or folder
					File f = new File(location);
					// The format from Helper.getFormat chooses one of three routes: the PST
					// indexer, recursive indexing, or a single-file scan.
					String fileType = Helper.getFormat(f);
					// With a nonzero flag, three formats are parsed by TikaPSTIndexer and success
					// is returned at once, skipping the builder step below.
					if (flag != 0 && ((fileType.equalsIgnoreCase(strings[6]))
							|| (fileType.equalsIgnoreCase(strings[53]))
							|| (fileType.equalsIgnoreCase(strings[58])))) {
						TikaPSTIndexer parser = new TikaPSTIndexer(f.getAbsolutePath(), collection, f);
						parser.parse();
						respStatus = Constants.CUSTOM_INDEX_SUCCESS;
						resMessage = strings[36];
						if (type.equalsIgnoreCase(strings[30])) {
							return Response.status(HttpServletResponse.SC_OK)
									.entity(strings[43]
											+ respStatus)
									.build();
						}
						return Response.status(HttpServletResponse.SC_OK)
								.entity(new CommonResponse(respStatus, resMessage)).build();
					} else if (flag != 0 ? ((fileType.equalsIgnoreCase(strings[46]))
							|| (fileType.equalsIgnoreCase(strings[27]))
							|| (fileType.equalsIgnoreCase(strings[41]))
							|| (fileType.equalsIgnoreCase(strings[35])))
							: fileType.equalsIgnoreCase(strings[6])) {
						try {
							IndexerHelper.indexRecursive(f, collection, fileType, new Hashtable<String, String>(), "");
						} catch (IOException e) {
							logger.errorWithClassInfo("", e, false, CustomCollectionService.class);
						}
						respStatus = Constants.CUSTOM_INDEX_SUCCESS;
						resMessage = strings[36];
						if (flag != 0 && type.equalsIgnoreCase(strings[30])) {
							return Response.status(HttpServletResponse.SC_OK)
									.entity(strings[43]
											+ respStatus)
									.build();
						}
						return Response.status(flag != 0 ? HttpServletResponse.SC_OK : (type.equalsIgnoreCase(strings[30]) ? 1 : 0))
								.entity(new CommonResponse(respStatus, resMessage)).build();
					} else {
						Properties prop = new Properties();
						prop.setProperty(strings[16],
								strings[11]);
						Hashtable<String, Properties> fields = new Hashtable<>();
						fields.put(strings[73], prop);
						CustomFSScanner fs = new CustomFSScanner(collection, fields, collection.getScannerSettings());
						// Any other file is added by CustomFSScanner as a single document.
						doc = fs.addFile(f);
					}
				}
				if (doc == null) {
					respStatus = Constants.CUSTOM_INVALID_DOCUMENT_URL;
					resMessage = strings[29];
				}
			}
			// Flag 0 requests end here, with status 1 for an empty location and 0 otherwise.
			if (flag == 0) {
				return Response.status(location.equals("") ? 1 : 0)
						.entity(new CommonResponse(respStatus, resMessage)).build();
			}
			if (location.equals("")) {
				// Builds a placeholder document whose elements are mostly empty, with date
				// elements set to the current time. The fallbacks below that query doc then have a
				// document to read from.
				doc = DocumentHelper.createDocument();
				Element content = doc.addElement(strings[42]);
				Element elem = content.addElement(strings[68]);
				elem.addAttribute(strings[13], strings[31]);
				Element elemLocation = content.addElement(strings[4]);
				elemLocation.addAttribute(strings[13], strings[51]);
				Element elemUid = content.addElement(strings[54]);
				elemUid.addAttribute(strings[13], strings[51]);
				// The current time is taken in zone strings[49] and formatted with pattern
				// strings[63]; the same text fills three date elements.
				Calendar cal = GregorianCalendar.getInstance(TimeZone.getTimeZone(strings[49]));
				Date trialTime = cal.getTime();
				SimpleDateFormat sdf = new SimpleDateFormat(strings[63]);
				sdf.setCalendar(cal);
				String creationdat = sdf.format(trialTime);
				Element modified = content.addElement(strings[25]);
				modified.addAttribute(strings[13], strings[51]).addText(creationdat + "");
				Element creationDate = content.addElement(strings[24]);
				creationDate.addAttribute(strings[13], strings[51])
						.addAttribute(strings[3], strings[38])
						.addText(creationdat + "");
				Element indexedDate = content.addElement(strings[1]);
				indexedDate.addAttribute(strings[13], strings[51]).addText(creationdat + "");
				Element size = content.addElement(strings[81]);
				size.addAttribute(strings[13], strings[51]);
				Element title = content.addElement(strings[44]);
				title.addAttribute(strings[13], strings[31]).addAttribute(strings[75], "");
				Element alpha = content.addElement(strings[0]);
				alpha.addAttribute(strings[13], strings[51]);
				Element description = content.addElement(strings[20]);
				description.addAttribute(strings[13], strings[31])
						.addAttribute(strings[75], "");
				Element url = content.addElement(strings[67]);
				url.addAttribute(strings[13], strings[31]);
				Element content1 = content.addElement(strings[5]);
				content1.addAttribute(strings[75], "")
						.addAttribute(strings[13], strings[17]);
				Element customMeta = content.addElement(strings[19]);
				customMeta.addAttribute(strings[13], strings[47]);
				Element enabled = content.addElement(strings[74]);
				enabled.addAttribute(strings[13], strings[17]);
				Element mime = content.addElement(strings[16]);
				mime.addAttribute(strings[13], strings[31]).addAttribute(strings[75], "");
				Element body = content.addElement(strings[59]);
				body.addAttribute(strings[13], strings[31])
						.addText(strings[40]);
			}

			// Runs only while respStatus still equals the authentication success code, meaning the
			// key was accepted and no earlier branch set another code.
			if (respStatus == Constants.CUSTOM_AUTHENTICATION_SUCCESS) {

				String keyword = "";
				XContentBuilder builder = null;

				// Adding values to xcontent builder
				try {
					builder = XContentFactory.jsonBuilder().startObject();

					/* Adding Collection_ID to the document */
					builder.field(strings[54],
							collection.getCollectionID() + "");

					/* Adding Collection_Name to the document */
					builder.field(strings[61], collection.getName() + "");

					/* Adding Collection_Language to the document */
					builder.field(strings[59], collection.getLanguageCode());

					String uniqueID = inputdto.getDocument().getUid();
					// A uid from the request is lowercased and stored both as its MD5 hex under
					// strings[4] and as plain text under strings[32].
					if (uniqueID != null) {
						builder.field(strings[4],
								DigestUtils.md5Hex(uniqueID.toLowerCase()));
						builder.field(strings[32], uniqueID.toLowerCase());

					} else {
						// Without a request uid, the uid text is read from node strings[69] of the
						// scanned or placeholder document.
						Element uid = (Element) doc.selectSingleNode(strings[69]);
						String unique = DigestUtils.md5Hex(uid.getTextTrim().toLowerCase());
						builder.field(strings[4], unique);
						builder.field(strings[32], uid.getTextTrim().toLowerCase());
						uniqueID = uid.getTextTrim().toLowerCase();
					}

					/* Adding Custom Keywords to the document */
					String keywords = inputdto.getDocument().getKeywords();
					// A missing keywords value becomes "", so the field is always written,
					// possibly empty.
					if (keywords == null)
						keywords = "";
					boolean keywordAvailable = false;
					if (keywords != null) {
						builder.field(strings[20], keywords);
						if (!keywords.equals(""))
							keywordAvailable = true;
					} else {
						String[] keywordArray = keywords.toLowerCase().split(" ");
						StringBuilder keywordToStore = new StringBuilder();
						for (String word : keywordArray) {
							word = word.trim();
							if (!word.substring(word.length() - 1).equals(""))
								keywordToStore.append(word + strings[14]);
							else
								keywordToStore.append(word + " ");
						}
						keyword = keywordToStore.toString();
						builder.field(strings[20], keyword);
						if (!keywords.equals(""))
							keywordAvailable = true;
					}

					/* Adding URL to the document */
					String url;
					// With an empty location the URL comes from the uid. A uid starting with
					// strings[52] is parsed as a URL and reduced to its path.
					if (location.equals("")) {
						if (uniqueID != null) {
							url = uniqueID;
							if (uniqueID.startsWith(strings[52]))
								url = new URL(uniqueID).getPath();
							builder.field(strings[68], url);
						} else {
							Element element = (Element) doc.selectSingleNode(strings[77]);
							url = element.getTextTrim();
							if (uniqueID.startsWith(strings[52]))
								url = new URL(element.getTextTrim()).getPath();
							builder.field(strings[68], url);
						}
					} else if (!keywords.equals(strings[26])) {
						url = inputdto.getDocument().getUrl();
						if (url != null)
							builder.field(strings[68], url);
						else {
							Element element = (Element) doc.selectSingleNode(strings[77]);
							builder.field(strings[68], element.getTextTrim());
						}
					}

					SimpleDateFormat sdf1 = null;

					Calendar cal = GregorianCalendar.getInstance(TimeZone.getTimeZone(strings[49]));

					cal.getTime();
					sdf1 = new SimpleDateFormat(strings[63]);
					sdf1.setCalendar(cal);
					String lastmodified = inputdto.getDocument().getLastmodified();
					String creationdate = inputdto.getDocument().getCreationdate();

					// A given creation date is stored as a parsed Date. Otherwise the current time
					// in zone strings[60] is stored as Joda's ISO text.
					if (creationdate != null && !creationdate.isEmpty()) {
						builder.field(strings[8],
								sdf1.parse(creationdate));
					} else {
						DateTime dt = new DateTime();
						DateTime dtus = dt.withZone(DateTimeZone.forID(strings[60]));
						builder.field(strings[8], dtus.toString());
					}

					// Without a last-modified date, both strings[25] and strings[24] receive the
					// current time in zone strings[60].
					if (lastmodified == null || lastmodified.isEmpty()) {
						Element element = (Element) doc.selectSingleNode(strings[9]);
						DateTime dt = new DateTime();
						DateTime dtus = dt.withZone(DateTimeZone.forID(strings[60]));
						builder.field(strings[25], dtus.toString());
						builder.field(strings[24], dtus.toString());
					} else {
						Date lastModifiedDate = null;
						// Joda treats a null instant as the current time, so strings[24] gets
						// "now" while strings[25] gets the parsed request date.
						DateTime dt = new DateTime(lastModifiedDate);
						DateTime dtus = dt.withZone(DateTimeZone.forID(strings[60]));
						builder.field(strings[25],
								sdf1.parse(lastmodified));
						builder.field(strings[24], dtus.toString());

					}
					DateTime dt = new DateTime();
					DateTime dtus = dt.withZone(DateTimeZone.forID(strings[60]));
					// The indexing time is always the moment of this call, in zone strings[60].
					builder.field(strings[1], dtus.toString());
					String title = inputdto.getDocument().getTitle();
					// A request title takes priority; otherwise the text of node strings[45] is
					// used.
					if (title != null)
						builder.field(strings[44], title);
					else {
						Element element = (Element) doc.selectSingleNode(strings[45]);
						builder.field(strings[44], element.getTextTrim());
					}
					// without a usable title, the file name from the uid is used
					String docUid = inputdto.getDocument().getUid();
					// For a blank or missing title with a uid, base name and extension are joined
					// with nothing between them and URL-decoded with charset strings[33]. For
					// example, "dir/My%20File.pdf" gives "My Filepdf", written again under
					// strings[44].
					if (title == null || title.trim().equals("")) {
						if (docUid != null && !docUid.equals("")) {
							String fileName = FilenameUtils.getBaseName(docUid) + ""
									+ FilenameUtils.getExtension(docUid);
							builder.field(strings[44], URLDecoder.decode(fileName, strings[33]));
						}
					}
					String alphaContent = inputdto.getDocument().getAlpha();
					// Each of the following fields follows the same rule: the request value wins,
					// and null falls back to the trimmed text of a node in doc.
					if (alphaContent != null)
						builder.field(strings[0], alphaContent);
					else {
						Element element = (Element) doc.selectSingleNode(strings[78]);
						builder.field(strings[0],
								element.getTextTrim());
					}
					String mimeType = inputdto.getDocument().getContenttype();
					if (mimeType != null)
						builder.field(strings[67], mimeType);
					else {
						Element element = (Element) doc.selectSingleNode(strings[76]);
						builder.field(strings[67],
								element.getTextTrim());
					}
					long docSize = inputdto.getDocument().getSize();
					// A size of 0 counts as absent; the fallback then writes the node's text
					// instead of a number.
					if (docSize != 0)
						builder.field(strings[81], docSize);
					else {
						Element element = (Element) doc.selectSingleNode(strings[7]);
						builder.field(strings[81],
								element.getTextTrim());
					}
					String content = inputdto.getDocument().getContent();
					if (content != null) {
						builder.field(strings[5], content);
					} else {
						Element element = (Element) doc.selectSingleNode(strings[57]);
						// In the collection named strings[80], when keywords were supplied and the
						// request has no content, the content field is written empty.
						if (collection.getName().equals(strings[80]) && keywordAvailable) {
							builder.field(strings[5], "");
						} else {
							builder.field(strings[5],
									element.getTextTrim());
						}
					}
					String snippet = inputdto.getDocument().getDescription();
					if (snippet != null)
						builder.field(strings[16], snippet);
					else {
						Element element = (Element) doc.selectSingleNode(strings[10]);
						builder.field(strings[16],
								element.getTextTrim());
					}
					// An empty or missing description is replaced from the content when content
					// was given. Content of 300 chars gives its first 256 plus strings[50];
					// content of 200 chars is used whole.
					if (snippet == null || snippet.equals("")) {
						if (content != null) {
							if (content.length() > 256) {
								snippet = content.substring(0, 256) + strings[50];
							} else {
								snippet = content;
							}
							builder.field(strings[16], snippet);
						}
					}
					// Copies custom metadata under its own keys. Only ArrayList and String values
					// are written; values of any other type are skipped.
					Map<String, Object> customData = inputdto.getDocument().getMeta();
					Iterator<String> keySet = customData.keySet().iterator();
					while (keySet.hasNext()) {
						String key = keySet.next();
						Object val = customData.get(key);
						if (val instanceof ArrayList) {
							ArrayList<String> list = (ArrayList<String>) val;
							builder.field(key, list);
						} else if (val instanceof String) {
							String values = (String) customData.get(key);
							builder.field(key, values);
						}
					}
					// strings[2] is written with the fixed value 1 on every indexed document.
					builder.field(strings[2], 1);
					builder.endObject();
					// The MD5 hex of uniqueID is passed as the id beside the uid itself.
					String uid = DigestUtils.md5Hex(uniqueID);
					try {
						collection.addDocument(builder, uniqueID, uid);
						respStatus = Constants.CUSTOM_INDEX_SUCCESS;
						resMessage = strings[36];
					} catch (CollectionException e) {
						logger.errorWithClassInfo("", e, false, CustomCollectionService.class);
						// A failed add is reported as CUSTOM_INDEX_FAIL with strings[56], the same
						// outcome as an I/O or date-parse error below.
						respStatus = Constants.CUSTOM_INDEX_FAIL;
						resMessage = strings[56];
					}
					// Runs after the add attempt, whether it succeeded or failed, releasing the
					// document's content and the builder.
					doc.clearContent();
					builder.close();
				}
				catch (IOException e) {
					logger.errorWithClassInfo("", e, false, CustomCollectionService.class);
					respStatus = Constants.CUSTOM_INDEX_FAIL;
					resMessage = strings[56];
				} catch (ParseException e) {
					logger.errorWithClassInfo("", e, false, CustomCollectionService.class);
					respStatus = Constants.CUSTOM_INDEX_FAIL;
					resMessage = strings[56];
				}
			}
		}
		// Every path that reaches this point answers with HTTP 200, shaped by type.
		if (type.equalsIgnoreCase(strings[30])) {
			return Response.status(HttpServletResponse.SC_OK)
					.entity(strings[43]
							+ respStatus)
					.build();
		} else {
			return Response
					.status(HttpServletResponse.SC_OK)
					.entity(new CommonResponse(respStatus, resMessage)).build();
		}

	}

	/**
	 * Delete a document from the Collection by its uid
	 * 
	 * @param jsonobj
	 *            --> Collection parameters
	 * @return result -->status
	 */
	public static Response delete(String jsonobj, String type) {
		ObjectMapper mapper = new ObjectMapper();
		DalteriaDTO inputdto = null;

		// Uses getFlagCode and works when it is 0, the opposite sense of the getFlag-based
		// handlers.
		int flag = Validator.getFlagCode();
		int respCode = 0;
		String resString = "";

		try {
			inputdto = mapper.readValue(jsonobj, DalteriaDTO.class);
		} catch (JsonParseException e) {
			logger.errorWithClassInfo("", e, false, CustomCollectionService.class);
		} catch (JsonMappingException e) {
			logger.errorWithClassInfo("", e, false, CustomCollectionService.class);
		} catch (IOException e) {
			logger.errorWithClassInfo("", e, false, CustomCollectionService.class);
		}
		if (inputdto == null)
			return invalidRequest(type);
		String apikey = inputdto.getApikey();
		String colName = apikey;
		if (flag == 0) {
			respCode = Validator.validateApikey(apikey);
			if (respCode == Constants.CUSTOM_AUTHENTICATION_SUCCESS) {
				colName = inputdto.getDocument().getColname();
			} else {
				if (type.equalsIgnoreCase(strings[30])) {
					return Response.status(HttpServletResponse.SC_OK)
							.entity(strings[43]
									+ respCode)
							.build();
				}
				return Response
						.status(HttpServletResponse.SC_OK)
						.entity(new CommonResponse(respCode, strings[23])).build();
			}
		}

		CollectionManager cManager = CollectionManager.getInstance();
		Collection collection = cManager.getCollection(cManager.getCollectionID(colName));
		if (flag == 0) {
			if (collection == null) {
				respCode = Constants.CUSTOM_INVALID_REQUEST;
				resString = strings[15];
			} else {
				// Deletes by the MD5 hex of the lowercased uid, so "Doc.PDF" and "doc.pdf" target
				// the same id.
				String documentID = DigestUtils.md5Hex(inputdto.getDocument().getUid().toLowerCase());
				try {
					boolean result = collection.deleteDocumentByUID(documentID);
					if (!result) {
						respCode = Constants.CUSTOM_DOCDELETE_FAIL;
						resString = strings[48];
					} else {
						respCode = Constants.CUSTOM_DOCDELETE_SUCCESS;
						resString = strings[72];
					}
				} catch (Exception e) {
					respCode = Constants.CUSTOM_INVALID_REQUEST;
					resString = strings[71];
				}
			}
			if (type.equalsIgnoreCase(strings[30])) {
				return Response.status(HttpServletResponse.SC_OK)
						.entity(strings[43]
								+ respCode)
						.build();
			}
			return Response
					.status(HttpServletResponse.SC_OK)
					.entity(new CommonResponse(respCode, resString)).build();
		} else
			return Response
					.status(type.equalsIgnoreCase(strings[30]) ? 1 : 0)
					.entity(new CommonResponse(respCode, strings[15])).build();

	}

	/** the answer to a request whose body is not a JSON document, as add gives it */
	private static Response invalidRequest(String type) {
		// Called by every handler except add when parsing leaves the DTO null; the code is always
		// CUSTOM_INVALID_REQUEST with HTTP 200.
		if (type.equalsIgnoreCase(strings[30])) {
			return Response.status(HttpServletResponse.SC_OK)
					.entity(strings[43] + Constants.CUSTOM_INVALID_REQUEST)
					.build();
		}
		return Response.status(HttpServletResponse.SC_OK)
				.entity(new CommonResponse(Constants.CUSTOM_INVALID_REQUEST, strings[65])).build();
	}

	/**
	 * Assigned once by the static initializer. Handlers address entries by fixed index, so the
	 * order of the entries in the table must not change.
	 */
	private static final String[] strings;
}
