/*
 * Keeps one XML configuration document in static memory and answers typed questions about it. It
 * covers per-collection attributes, scanner, format, schedule, filter and root-URL settings, plus
 * global result, deploy, replication, user, template and API-key settings. Reads run XPath queries
 * built from entries of the string table and return strings, lists or Properties, with defaults
 * filled in for absent keys. Every setter edits the in-memory tree and then calls saveToFile,
 * which rewrites the file under the base path, records its modification time and upserts the file
 * text into an Elasticsearch document. load must run before any getter, because every query
 * dereferences the shared document.
 */
package com.dalteria.index;

import com.dalteria.scheduler.Schedule;
import com.dalteria.util.Helper;
import com.dalteria.util.IndexUtils;
import com.normenix.license.SignatureUtil;
import com.normenix.util.ByteHex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * All state is static, so every caller in the process shares one document, one file name and one
 * recorded timestamp; the instance constructor adds nothing.
 */
public class ConfigFileImportHelper {

	/**
	 * Hex text of the key bytes that generateApiKey signs with; it is taken from the string table
	 * once the table is built.
	 */
	private static final String signKeyHex;
	/**
	 * File name relative to CollectionManager's real base path; load sets it and every save,
	 * reload and timestamp check builds its path from it.
	 */
	static String configFileName;
	/**
	 * Modification time of the file as recorded at the last load, save or reload; isModified
	 * compares the current time on disk against it.
	 */
	private static long lastModified;
	/**
	 * The parsed tree that every getter queries and every setter edits; it stays null until load
	 * or reload parses a file successfully.
	 */
	static Document document;
	private static SBLogger logger;
	/**
	 * Table of literal texts addressed by index; every XPath, attribute name, default value and
	 * log prefix in this class is read from it.
	 */
	private static final String[] strings;
	
	static {
		// the string table is stored as two blocks of length-prefixed, XOR-masked segments
		String[] decoded = new String[195];
		// Index of the next free slot in decoded; each finished segment fills one slot in order.
		int count = 0;
		String block = "";
		int blockLength = "".length();
		// Length of the first segment of the first block; after that, each segment's length is
		// read from the character that precedes it.
		char segmentLength = '\u0016';
		// Starts at -1 so the increment at the top of the loop lands on 0 for the first segment
		// and, later, steps past each length character.
		int offset = -1;
		// Per-block key; every character of a segment is XORed with this key combined with a
		// position-dependent mask.
		int key = 114;
		boolean lastBlock = false;
		while (true) {
			offset++;
			// Takes segmentLength characters starting at offset; a length character that points
			// past the end of the block would throw StringIndexOutOfBoundsException.
			char[] chars = block.substring(offset, offset + segmentLength).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int mask;
				// The mask is chosen by the character's position within its segment modulo 7, so
				// positions 0 and 7 share a mask, and so do positions 1 and 8.
				switch (i % 7) {
				case 0:
					mask = 205;
					break;
				case 1:
					mask = 111;
					break;
				case 2:
					mask = 86;
					break;
				case 3:
					mask = 34;
					break;
				case 4:
					mask = 33;
					break;
				case 5:
					mask = 43;
					break;
				default:
					mask = 89;
					break;
				}
				chars[i] = (char) (chars[i] ^ (key ^ mask));
			}
			// Interning lets equal table entries share one String instance.
			decoded[count++] = new String(chars).intern();
			// Moves offset onto the character after the segment, which holds the next segment's
			// length when the block continues.
			offset += segmentLength;
			// More of the current block remains, so its next character becomes the length of the
			// next segment and the loop repeats.
			if (offset < blockLength) {
				segmentLength = block.charAt(offset);
				continue;
			}
			// The second block has been consumed, so the table is complete.
			if (lastBlock)
				break;
			// Switches to the second block, which has its own first segment length and key, and
			// marks it as the last one.
			block = "";
			blockLength = "".length();
			segmentLength = '\u0010';
			offset = -1;
			key = 40;
			lastBlock = true;
		}
		// The logger and the sign key must be set after the table exists, because both take their
		// values from it.
		strings = decoded;
		signKeyHex = strings[20];
		logger = LogManager.getLogger(strings[194]);
	}
	
	public ConfigFileImportHelper() {

	}

	// util functions

	private static SAXReader createReader() {
		// Builds a dom4j reader that does not fetch external entities or external DTDs; load and
		// reload both parse through it.
		SAXReader reader = new SAXReader();
		try {
			// If the parser rejects one of these features, the SAXException is logged and the
			// reader is still returned with the resolver set below.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException ex) {
			logger.errorWithClassInfo("", ex, false, ConfigFileImportHelper.class);
		}
		// Any external entity the parser still asks for resolves to an empty stream instead of
		// being fetched.
		reader.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		return reader;
	}

	/**
	 * Parses the configuration from the given stream or, when the stream is null, from the file
	 * named by fileName, then ensures an API key exists. Parse and I/O failures are only logged,
	 * so document keeps its previous value, which is null on a first failed call.
	 */
	public static void load(String fileName, InputStream input)
			throws MalformedURLException {
		configFileName = fileName;
		SAXReader reader = createReader();
		try {
			// The stream is closed here only after a successful read; on a parse failure the catch
			// blocks do not close it.
			if (input != null) {
				document = reader.read(input);
				input.close();
			} else
				document = reader.read(new File(configFileName));
			// getApiKey may generate a key and save the file, and that requires document to be set
			// already.
			getApiKey();
			// The timestamp is taken after the possible save done by getApiKey, so the class's own
			// write does not make isModified report a change.
			lastModified = getFileLastModified();
		} catch (IOException ex) {
			logger.errorWithClassInfo("", ex, false, ConfigFileImportHelper.class);
			
		} catch (DocumentException ex) {
			logger.errorWithClassInfo("", ex, false, ConfigFileImportHelper.class);
		}
	}

	/**
	 * Writes the current tree as pretty-printed XML to base path plus fileName, refreshes
	 * lastModified, then pushes the written file to Elasticsearch. I/O failures are logged, and
	 * the in-memory tree keeps the unsaved edits.
	 */
	static void saveToFile(String fileName) {
		try {
			// Every caller in this class passes configFileName, so the save lands on the same path
			// that getFileLastModified and reload use.
			String filePath = CollectionManager.getRealBasePath()
					+ File.separator + fileName;
			FileOutputStream fileOutputStream = new FileOutputStream(filePath);
			OutputFormat outputFormat = OutputFormat.createPrettyPrint();
			outputFormat.setEncoding(strings[155]);
			// The output encoding comes from strings[155], the same charset name the deploy and
			// replication settings use when converting passwords.
			XMLWriter xmlWriter = new XMLWriter(fileOutputStream, outputFormat);
			xmlWriter.write(document);
			xmlWriter.flush();
			// Closing the writer flushes and closes the file stream it wraps, so the file on disk
			// is complete before its timestamp is read.
			xmlWriter.close();
			// Recording the new timestamp right after our own write keeps isModified from treating
			// that write as an outside change.
			lastModified = getFileLastModified();
			updateConfigES(filePath);
		} catch (IOException ex) {
			logger.errorWithClassInfo("", ex, false, ConfigFileImportHelper.class);
		}
	}

	/**
	 * Reloads ConfigFile, then upserts one document holding the file's modification time and its
	 * full text. Interrupted, failed or I/O-broken updates are logged and not retried.
	 */
	public static void updateConfigES(String configfile) {
		try {
			// ConfigFile is reloaded before the index update, so it picks up the file just written
			// even when the Elasticsearch call later fails.
			ConfigFile.reload();
			File file = new File(configfile);
			// File.lastModified returns 0 for a missing file, which would produce an epoch date
			// here.
			DateTime modifiedDate = new DateTime(file.lastModified());
			// The date is shifted into the zone named by strings[131] before it is rendered as
			// text.
			modifiedDate = modifiedDate.withZone(DateTimeZone
					.forID(strings[131] ));
			XContentBuilder jsonBuilder = XContentFactory.jsonBuilder()
					.startObject();
			// Build the document for ES.
			jsonBuilder.field(strings[150], modifiedDate.toString());
			// The whole file content goes into the document as one field, next to the date field.
			jsonBuilder.field(strings[174], IndexUtils.readFile(configfile));
			jsonBuilder.endObject();

			// setDocAsUpsert makes the update create the document when it does not exist yet;
			// get() blocks until Elasticsearch answers, so saving waits for the index.
			CollectionManager
					.getInstance()
					.getClient()
					.prepareUpdate(strings[180], strings[120],
							strings[3])
					.setDocAsUpsert(true).setDoc(jsonBuilder).execute().get();
		} catch (IOException ex) {
			logger.errorWithClassInfo("", ex, false, ConfigFileImportHelper.class);
		} catch (InterruptedException ex) {
			logger.errorWithClassInfo("", ex, false, ConfigFileImportHelper.class);
		} catch (ExecutionException ex) {
			logger.errorWithClassInfo("", ex, false, ConfigFileImportHelper.class);
		}
	}

	/**
	 * Builds the path from the base path and configFileName on each call; a missing file yields 0,
	 * as File.lastModified specifies.
	 */
	private static long getFileLastModified() {
		String filePath = CollectionManager.getRealBasePath() + File.separator
				+ configFileName;
		File configfile = new File(filePath);
		return configfile.lastModified();
	}

	/**
	 * True only when the file on disk is newer than the time recorded at the last load, save or
	 * reload. A missing file reads as 0 and therefore reports no change.
	 */
	public static boolean isModified() {
		return (getFileLastModified() > lastModified) ? true : false;
	}

	/**
	 * Re-parses the file at base path plus configFileName, replacing the in-memory tree and its
	 * timestamp; on a parse error both stay unchanged and unsaved edits in memory are kept.
	 */
	public static void reload() {
		SAXReader reader = createReader();
		String filePath = CollectionManager.getRealBasePath() + File.separator
				+ configFileName;
		try {
			document = reader.read(new File(filePath));
			// Updated only after a successful read, so a failed reload leaves isModified comparing
			// against the older time.
			lastModified = getFileLastModified();
		} catch (DocumentException ex) {
			logger.errorWithClassInfo("", ex, false, ConfigFileImportHelper.class);
		}
	}

	// Collection related functions

	public static ArrayList getCollections() {
		// Returns one list entry per matching element, holding null where the attribute is absent;
		// with no matches the list is empty.
		return getAttributeValues(strings[46], strings[68]);
	}

	/**
	 * strings[137] followed by the id forms the XPath of one collection; the per-collection
	 * getters below read single attributes of that element. getAttributeValue returns a trimmed
	 * value, or "" when the element or attribute is missing.
	 */
	public static String getCollectionName(int id) {
		return getAttributeValue(strings[137] + id + "", strings[125]);
	}

	public static String getCollectionCreationDate(int id) {
		return getAttributeValue(strings[137] + id + "", strings[90]);
	}

	public static String getCollectionEncoding(int id) {
		return getAttributeValue(strings[137] + id + "", strings[34]);
	}

	public static String getCollectionLanguage(int id) {
		return getAttributeValue(strings[137] + id + "", strings[160]);
	}

	public static String getCollectionRole(int id) {
		return getAttributeValue(strings[137] + id + "", strings[179]);
	}

	public static String getCollectionGroup(int id) {
		return getAttributeValue(strings[137] + id + "", strings[35]);
	}

	public static String getCollectionIndexType(int id) {
		return getAttributeValue(strings[137] + id + "", strings[37]);
	}

	/**
	 * Reads from a child path under the collection (strings[59]) instead of from the collection
	 * element itself.
	 */
	public static String getScannerType(int id) {
		return getAttributeValue(strings[137] + id + strings[59],
				strings[51]);
	}

	/**
	 * Loads the name/value pairs stored under the collection's settings path (strings[22]) and
	 * fills defaults for two keys that are absent; keys present with an empty value are kept as
	 * they are.
	 */
	public static Properties getFSScannerSettings(int id) {
		Properties properties = new Properties();
		properties = loadProperties(strings[137] + id
				+ strings[22]);
		String property = properties.getProperty(strings[168]);
		if (property == null) {
			properties.setProperty(strings[168], strings[161]);
		}
		property = properties.getProperty(strings[178]);
		if (property == null) {
			properties.setProperty(strings[178], strings[1]);
		}
		return properties;
	}

	/**
	 * Same as getFSScannerSettings plus a default for strings[49].
	 */
	public static Properties getFFSScannerSettings(int id) {
		Properties properties = new Properties();
		properties = loadProperties(strings[137] + id
				+ strings[22]);
		String property = properties.getProperty(strings[168]);
		if (property == null) {
			properties.setProperty(strings[168], strings[161]);
		}
		property = properties.getProperty(strings[178]);
		if (property == null) {
			properties.setProperty(strings[178], strings[1]);
		}
		property = properties.getProperty(strings[49]);
		if (property == null) {
			properties.setProperty(strings[49], strings[159]);
		}
		return properties;
	}

	/**
	 * Loads the collection's settings and fills defaults for every key that is absent. Six keys
	 * hold encoded secrets (strings[139], [25], [4], [114], [146], [89]); present ones are
	 * replaced by their decoded text so callers get plain values, absent ones become "". The
	 * result is not meant to be written back unchanged, because the secrets are no longer encoded.
	 */
	public static Properties getFastWebScannerSettings(int id) {
		Properties properties = new Properties();
		properties = loadProperties(strings[137] + id
				+ strings[22]);
		String property = properties.getProperty(strings[168]);
		if (property == null) {
			properties.setProperty(strings[168], strings[161]);
		}
		property = properties.getProperty(strings[142]);
		if (property == null) {
			properties.setProperty(strings[142], "");
		}
		property = properties.getProperty(strings[178]);
		if (property == null) {
			properties.setProperty(strings[178], strings[1]);
		}
		property = properties.getProperty(strings[42]);
		if (property == null) {
			properties.setProperty(strings[42], "");
		}
		property = properties.getProperty(strings[148]);
		if (property == null) {
			properties.setProperty(strings[148], strings[151]);
		}
		property = properties.getProperty(strings[76]);
		if (property == null) {
			properties.setProperty(strings[76], strings[56]);
		}
		property = properties.getProperty(strings[117]);
		if (property == null) {
			properties.setProperty(strings[117], strings[151]);
		}
		property = properties.getProperty(strings[97]);
		if (property == null) {
			properties.setProperty(strings[97], strings[56]);
		}
		property = properties.getProperty(strings[13]);
		if (property == null) {
			properties.setProperty(strings[13], strings[66]);
		}
		property = properties.getProperty(strings[70]);
		if (property == null) {
			properties.setProperty(strings[70], "");
		}
		property = properties.getProperty(strings[133]);
		if (property == null) {
			properties.setProperty(strings[133], "");
		}
		property = properties.getProperty(strings[139]);
		if (property == null) {
			properties.setProperty(strings[139], "");
		} else {
			// new String(bytes) uses the platform default charset, unlike the deploy settings,
			// which decode with strings[155].
			byte[] passwordBytes = Helper.decode(property);
			properties.setProperty(strings[139], new String(
					passwordBytes));
		}

		property = properties.getProperty(strings[5]);
		if (property == null) {
			properties.setProperty(strings[5], "");
		}
		property = properties.getProperty(strings[167]);
		if (property == null) {
			properties.setProperty(strings[167], "");
		}
		property = properties.getProperty(strings[25]);
		if (property == null) {
			properties.setProperty(strings[25], "");
		} else {
			byte[] passwordBytes = Helper.decode(property);
			properties.setProperty(strings[25], new String(
					passwordBytes));
		}
		property = properties.getProperty(strings[44]);
		if (property == null) {
			properties.setProperty(strings[44], "");
		}
		property = properties.getProperty(strings[109]);
		if (property == null) {
			properties.setProperty(strings[109], "");
		}
		property = properties.getProperty(strings[4]);
		if (property == null) {
			properties.setProperty(strings[4], "");
		} else {
			byte[] passwordBytes = Helper.decode(property);
			properties.setProperty(strings[4], new String(
					passwordBytes));
		}
		property = properties.getProperty(strings[62]);
		if (property == null) {
			properties.setProperty(strings[62], "");
		}
		property = properties.getProperty(strings[114]);
		if (property == null) {
			properties.setProperty(strings[114], "");
		} else {
			byte[] passwordBytes = Helper.decode(property);
			properties.setProperty(strings[114], new String(
					passwordBytes));
		}

		property = properties.getProperty(strings[136]);
		if (property == null) {
			properties.setProperty(strings[136], "");
		}
		property = properties.getProperty(strings[146]);
		if (property == null) {
			properties.setProperty(strings[146], "");
		} else {
			byte[] passwordBytes = Helper.decode(property);
			properties.setProperty(strings[146], new String(
					passwordBytes));
		}
		property = properties.getProperty(strings[53]);
		if (property == null) {
			properties.setProperty(strings[53], "");
		}
		property = properties.getProperty(strings[89]);
		if (property == null) {
			properties.setProperty(strings[89], "");
		} else {
			byte[] passwordBytes = Helper.decode(property);
			properties.setProperty(strings[89], new String(
					passwordBytes));
		}
		// Unlike the other keys here, this one also gets its default when it is present but empty.
		property = properties.getProperty(strings[98]);
		if (property == null || property.equals("")) {
			properties.setProperty(strings[98], strings[119]);
		}
		property = properties.getProperty(strings[49]);
		if (property == null) {
			properties.setProperty(strings[49], strings[159]);
		}
		return properties;
	}

	/**
	 * Loads the collection's settings and sets each absent key to "", except strings[164] and
	 * strings[55], which get fixed defaults; present keys, even empty ones, are left alone.
	 */
	public static Properties getDBScannerSettings(int id) {
		Properties properties = new Properties();
		properties = loadProperties(strings[137] + id
				+ strings[22]);
		String property = properties.getProperty(strings[80]);
		if (property == null) {
			properties.setProperty(strings[80], "");
		}
		property = properties.getProperty(strings[116]);
		if (property == null) {
			properties.setProperty(strings[116], "");
		}
		property = properties.getProperty(strings[58]);
		if (property == null) {
			properties.setProperty(strings[58], "");
		}
		property = properties.getProperty(strings[23]);
		if (property == null) {
			properties.setProperty(strings[23], "");
		}
		property = properties.getProperty(strings[57]);
		if (property == null) {
			properties.setProperty(strings[57], "");
		}
		property = properties.getProperty(strings[156]);
		if (property == null) {
			properties.setProperty(strings[156], "");
		}
		property = properties.getProperty(strings[185]);
		if (property == null) {
			properties.setProperty(strings[185], "");
		}

		property = properties.getProperty(strings[164]);
		if (property == null) {
			properties.setProperty(strings[164], strings[38]);
		}

		property = properties.getProperty(strings[55]);
		if (property == null) {
			properties.setProperty(strings[55], strings[87]);
		}
	
		property = properties.getProperty(strings[86]);
		if (property == null) {
			properties.setProperty(strings[86], "");
		}
		
		return properties;
	}

	/**
	 * Loads the collection's settings; strings[118] and strings[192] get fixed defaults when
	 * absent, and the other keys default to "".
	 */
	public static Properties getMongoDBScannerSettings(int id) {
		Properties properties = new Properties();
		properties = loadProperties(strings[137] + id
				+ strings[22]);
		String property = properties.getProperty(strings[118]);
		if (property == null) {
			properties.setProperty(strings[118], strings[145]);
		}
		property = properties.getProperty(strings[192]);
		if (property == null) {
			properties.setProperty(strings[192], strings[52]);
		}
		
		property = properties.getProperty(strings[177]);
		if (property == null) {
			properties.setProperty(strings[177], "");
		}
		property = properties.getProperty(strings[140]);
		if (property == null) {
			properties.setProperty(strings[140], "");
		}
		property = properties.getProperty(strings[96]);
		if (property == null) {
			properties.setProperty(strings[96], "");
		}
		property = properties.getProperty(strings[47]);
		if (property == null) {
			properties.setProperty(strings[47], "");
		}
	
		property = properties.getProperty(strings[65]);
		if (property == null) {
			properties.setProperty(strings[65], "");
		}
		property = properties.getProperty(strings[14]);
		if (property == null) {
			properties.setProperty(strings[14], "");
		}
		return properties;
	}
	
	/**
	 * Loads the collection's settings and sets each listed key to "" when it is absent.
	 */
	public static Properties getDropBoxScannerSettings(int id) {
		Properties properties = new Properties();
		properties = loadProperties(strings[137] + id
				+ strings[22]);
		String property = properties.getProperty(strings[134]);
		if (property == null) {
			properties.setProperty(strings[134], "");
		}
		property = properties.getProperty(strings[74]);
		if (property == null) {
			properties.setProperty(strings[74], "");
		}
		property = properties.getProperty(strings[101]);
		if (property == null) {
			properties.setProperty(strings[101], "");
		}
		property = properties.getProperty(strings[104]);
		if (property == null) {
			properties.setProperty(strings[104], "");
		}

		property = properties.getProperty(strings[8]);
		if (property == null) {
			properties.setProperty(strings[8], "");
		}

		property = properties.getProperty(strings[187]);
		if (property == null) {
			properties.setProperty(strings[187], "");
		}
		property = properties.getProperty(strings[132]);
		if (property == null) {
			properties.setProperty(strings[132], "");
		}
		return properties;
	}

	/**
	 * Loads the collection's settings; absent keys become "", except strings[166] and strings[0],
	 * which get fixed defaults.
	 */
	public static Properties getTwitterScannerSettings(int id) {
		Properties properties = new Properties();
		properties = loadProperties(strings[137] + id
				+ strings[22]);
		String property = properties.getProperty(strings[141]);
		if (property == null) {
			properties.setProperty(strings[141], "");
		}
		property = properties.getProperty(strings[99]);
		if (property == null) {
			properties.setProperty(strings[99], "");
		}
		property = properties.getProperty(strings[40]);
		if (property == null) {
			properties.setProperty(strings[40], "");
		}
		property = properties.getProperty(strings[171]);
		if (property == null) {
			properties.setProperty(strings[171], "");
		}
		property = properties.getProperty(strings[166]);
		if (property == null) {
			properties.setProperty(strings[166], strings[92]);
		}
		property = properties.getProperty(strings[9]);
		if (property == null) {
			properties.setProperty(strings[9], "");
		}
		property = properties.getProperty(strings[33]);
		if (property == null) {
			properties.setProperty(strings[33], "");
		}
		property = properties.getProperty(strings[60]);
		if (property == null) {
			properties.setProperty(strings[60], "");
		}

		property = properties.getProperty(strings[0]);
		if (property == null) {
			properties.setProperty(strings[0], strings[151]);
		}

		property = properties.getProperty(strings[73]);
		if (property == null) {
			properties.setProperty(strings[73], "");
		}
		return properties;
	}

	/**
	 * Loads the collection's settings, fills defaults, then makes sure numbered entries 1..n
	 * exist, where n is read from strings[12].
	 */
	public static Properties getCSVScannerSettings(int id) {
		Properties properties = new Properties();
		properties = loadProperties(strings[137] + id
				+ strings[22]);
		String property = properties.getProperty(strings[162]);
		if (property == null) {
			properties.setProperty(strings[162], "");
		}
		property = properties.getProperty(strings[143]);
		if (property == null) {
			properties.setProperty(strings[143], strings[176]);
		}
		property = properties.getProperty(strings[32]);
		if (property == null) {
			properties.setProperty(strings[32], strings[28]);
		}
		property = properties.getProperty(strings[158]);
		if (property == null) {
			properties.setProperty(strings[158], "");
		}
		property = properties.getProperty(strings[16]);
		if (property == null) {
			properties.setProperty(strings[16], "");
		}
		property = properties.getProperty(strings[15]);
		if (property == null) {
			properties.setProperty(strings[15], "");
		}

		// A value made only of blanks counts as missing here and gets the default.
		property = properties.getProperty(strings[138]);
		if (property == null || property.trim().equals("")) {
			properties.setProperty(strings[138], strings[56]);
		}
		property = properties.getProperty(strings[193]);
		if (property == null) {
			properties.setProperty(strings[193], strings[68]);
		}
		property = properties.getProperty(strings[18]);
		if (property == null || property.trim().equals("")) {
			properties.setProperty(strings[18], "");
		}
		// The count must be blank or a decimal integer, because Integer.parseInt throws
		// NumberFormatException on anything else; a zero or negative count makes the loop below
		// run no times.
		property = properties.getProperty(strings[12]);
		if (property == null || property.trim().equals("")) {
			property = "";
			properties.setProperty(strings[12], "");
		}
		// an empty count means there are no numbered entries
		int count = property.equals("") ? 0 : Integer.parseInt(property.trim());

		// Example: with count 3 and entry 2 missing, entries 1 and 3 keep their values and entry 2
		// becomes strings[183] followed by "2".
		for (int i = 1; i <= count; i++) {
			property = properties.getProperty(strings[75] + i + "");
			if (property == null || property.trim().equals("")) {
				// Existing non-blank entries are kept untrimmed; only missing or blank ones are
				// replaced.
				property = strings[183] + i + "";
			}
			properties.setProperty(strings[75] + i + "", property);
		}
		return properties;
	}

	/**
	 * Loads the collection's settings and sets each listed key to "" when it is absent.
	 */
	public static Properties getAMAZONS3ScannerSettings(int id) {
		Properties properties = new Properties();
		properties = loadProperties(strings[137] + id
				+ strings[22]);
		String property = properties.getProperty(strings[169]);
		if (property == null) {
			properties.setProperty(strings[169], "");
		}
		property = properties.getProperty(strings[85]);
		if (property == null) {
			properties.setProperty(strings[85], "");
		}
		property = properties.getProperty(strings[43]);
		if (property == null) {
			properties.setProperty(strings[43], "");
		}
		property = properties.getProperty(strings[69]);
		if (property == null) {
			properties.setProperty(strings[69], "");
		}
		property = properties.getProperty(strings[100]);
		if (property == null) {
			properties.setProperty(strings[100], "");
		}
		property = properties.getProperty(strings[63]);
		if (property == null) {
			properties.setProperty(strings[63], "");
		}

		property = properties.getProperty(strings[17]);
		if (property == null) {
			properties.setProperty(strings[17], "");
		}

		property = properties.getProperty(strings[121]);
		if (property == null) {
			properties.setProperty(strings[121], "");
		}

		property = properties.getProperty(strings[11]);
		if (property == null) {
			properties.setProperty(strings[11], "");
		}

		return properties;
	}

	/**
	 * Loads the collection's settings and sets each listed key to "" when it is absent.
	 */
	public static Properties getGOOGLEDRIVEScannerSettings(int id) {
		Properties properties = new Properties();
		properties = loadProperties(strings[137] + id
				+ strings[22]);
		String property = properties.getProperty(strings[190]);
		if (property == null) {
			properties.setProperty(strings[190], "");
		}
		property = properties.getProperty(strings[95]);
		if (property == null) {
			properties.setProperty(strings[95], "");
		}
		property = properties.getProperty(strings[77]);
		if (property == null) {
			properties.setProperty(strings[77], "");
		}
		property = properties.getProperty(strings[67]);
		if (property == null) {
			properties.setProperty(strings[67], "");
		}
		property = properties.getProperty(strings[149]);
		if (property == null) {
			properties.setProperty(strings[149], "");
		}
		property = properties.getProperty(strings[112]);
		if (property == null) {
			properties.setProperty(strings[112], "");
		}

		property = properties.getProperty(strings[93]);
		if (property == null) {
			properties.setProperty(strings[93], "");
		}
		property = properties.getProperty(strings[19]);
		if (property == null) {
			properties.setProperty(strings[19], "");
		}

		property = properties.getProperty(strings[128]);
		if (property == null) {
			properties.setProperty(strings[128], "");
		}

		return properties;
	}
	/**
	 * The same defaults and secret decoding as getFastWebScannerSettings, without the final
	 * strings[49] default.
	 */
	public static Properties getHTTPScannerSettings(int id) {
		Properties properties = new Properties();

		properties = loadProperties(strings[137] + id
				+ strings[22]);
		String property = properties.getProperty(strings[168]);
		if (property == null) {
			properties.setProperty(strings[168], strings[161]);
		}
		property = properties.getProperty(strings[142]);
		if (property == null) {
			properties.setProperty(strings[142], "");
		}
		property = properties.getProperty(strings[178]);
		if (property == null) {
			properties.setProperty(strings[178], strings[1]);
		}
		property = properties.getProperty(strings[42]);
		if (property == null) {
			properties.setProperty(strings[42], "");
		}
		property = properties.getProperty(strings[148]);
		if (property == null) {
			properties.setProperty(strings[148], strings[151]);
		}
		property = properties.getProperty(strings[76]);
		if (property == null) {
			properties.setProperty(strings[76], strings[56]);
		}
		property = properties.getProperty(strings[117]);
		if (property == null) {
			properties.setProperty(strings[117], strings[151]);
		}
		property = properties.getProperty(strings[97]);
		if (property == null) {
			properties.setProperty(strings[97], strings[56]);
		}
		property = properties.getProperty(strings[13]);
		if (property == null) {
			properties.setProperty(strings[13], strings[66]);
		}
		property = properties.getProperty(strings[70]);
		if (property == null) {
			properties.setProperty(strings[70], "");
		}
		property = properties.getProperty(strings[133]);
		if (property == null) {
			properties.setProperty(strings[133], "");
		}
		property = properties.getProperty(strings[139]);
		if (property == null) {
			properties.setProperty(strings[139], "");
		} else {
			byte[] passwordBytes = Helper.decode(property);
			properties.setProperty(strings[139], new String(
					passwordBytes));
		}

		property = properties.getProperty(strings[5]);
		if (property == null) {
			properties.setProperty(strings[5], "");
		}
		property = properties.getProperty(strings[167]);
		if (property == null) {
			properties.setProperty(strings[167], "");
		}
		property = properties.getProperty(strings[25]);
		if (property == null) {
			properties.setProperty(strings[25], "");
		} else {
			byte[] passwordBytes = Helper.decode(property);
			properties.setProperty(strings[25], new String(
					passwordBytes));
		}
		property = properties.getProperty(strings[44]);
		if (property == null) {
			properties.setProperty(strings[44], "");
		}
		property = properties.getProperty(strings[109]);
		if (property == null) {
			properties.setProperty(strings[109], "");
		}
		property = properties.getProperty(strings[4]);
		if (property == null) {
			properties.setProperty(strings[4], "");
		} else {
			byte[] passwordBytes = Helper.decode(property);
			properties.setProperty(strings[4], new String(
					passwordBytes));
		}
		property = properties.getProperty(strings[62]);
		if (property == null) {
			properties.setProperty(strings[62], "");
		}
		property = properties.getProperty(strings[114]);
		if (property == null) {
			properties.setProperty(strings[114], "");
		} else {
			byte[] passwordBytes = Helper.decode(property);
			properties.setProperty(strings[114], new String(
					passwordBytes));
		}

		property = properties.getProperty(strings[136]);
		if (property == null) {
			properties.setProperty(strings[136], "");
		}
		property = properties.getProperty(strings[146]);
		if (property == null) {
			properties.setProperty(strings[146], "");
		} else {
			byte[] passwordBytes = Helper.decode(property);
			properties.setProperty(strings[146], new String(
					passwordBytes));
		}
		property = properties.getProperty(strings[53]);
		if (property == null) {
			properties.setProperty(strings[53], "");
		}
		property = properties.getProperty(strings[89]);
		if (property == null) {
			properties.setProperty(strings[89], "");
		} else {
			byte[] passwordBytes = Helper.decode(property);
			properties.setProperty(strings[89], new String(
					passwordBytes));
		}
		property = properties.getProperty(strings[98]);
		if (property == null || property.equals("")) {
			properties.setProperty(strings[98], strings[119]);
		}
		return properties;
	}

	// formats related functions

	public static Hashtable getFormats(int id) {
		// Maps each format type listed under the collection to the properties stored for that
		// format. Each type attribute must be present, because Hashtable rejects null keys.
		Hashtable formats = new Hashtable();
		String xpath = strings[137] + id
				+ strings[106];
		ArrayList format = getAttributeValues(
				xpath, strings[51]);
		for (int i = 0; i < format.size(); i++) {
			String currentFormat = (String) format.get(i);
			// The per-format XPath puts the type between strings[39] and strings[83], so each
			// format's name/value pairs are loaded separately.
			Properties properties = loadProperties(strings[137]
					+ id + strings[39] + currentFormat
					+ strings[83]);
			formats.put(currentFormat, properties);
		}
		return formats;
	}

	// schedule related functions

	public static Hashtable getSchedules(int id) {
		// Collects exactly four schedules keyed by their type name; a type with no element in the
		// file still gets an entry, built with the default frequency.
		Hashtable schedules = new Hashtable();
		String scheduleName = strings[37];
		Schedule schedule = loadSchedule(id, scheduleName);
		schedules.put(scheduleName, schedule);

		scheduleName = strings[157];
		schedule = loadSchedule(id, scheduleName);
		schedules.put(scheduleName, schedule);

		scheduleName = strings[111];
		schedule = loadSchedule(id, scheduleName);
		schedules.put(scheduleName, schedule);

		scheduleName = strings[152];
		schedule = loadSchedule(id, scheduleName);
		schedules.put(scheduleName, schedule);
		return schedules;
	}

	/**
	 * Reads one schedule element of the given type under the collection. A missing element yields
	 * a Schedule with frequency strings[105] and an empty timestamp; a missing frequency attribute
	 * stays null, while a missing timestamp becomes "".
	 */
	private static Schedule loadSchedule(int id, String type) {
		String xpath = strings[137] + id
				+ strings[108] + type + strings[91];
		if(logger.isDebugEnabled()) logger.debug(strings[82] + xpath);
		Element scheduleElement = (Element) document.selectSingleNode(xpath);
		if (scheduleElement == null) {
			return new Schedule(type,strings[105], "");
		}
		String frequency = scheduleElement.attributeValue(strings[189]);
		String timestamp = scheduleElement.attributeValue(strings[181]);
		if (timestamp == null)
			timestamp = "";
		return new Schedule(type, frequency, timestamp);
	}

	/**
	 * Returns the collection's general name/value pairs with no defaults; absent keys stay absent.
	 */
	public static Properties getCollectionSettings(int id) {
		String xpath = strings[137] + id + strings[191];
		if(logger.isDebugEnabled()) logger.debug(strings[175] + xpath);
		return loadProperties(xpath);
	}

	// filters related functions

	public static ArrayList getAllowedFilters(int id) {
		// One list entry per filter element, with null where the element lacks the attribute.
		return getAttributeValues(
				strings[137] + id + strings[184],
				strings[88]);
	}

	public static ArrayList getDisallowedFilters(int id) {
		return getAttributeValues(
				strings[137] + id + strings[130],
				strings[88]);
	}

	// root urls related functions

	public static ArrayList getRootURLs(int id) {
		// Appends each root URL's type to the URL, joined by strings[2], when that type is
		// non-empty. URLs and types come from the same node set in document order, so index i
		// pairs them.
		String query = strings[137] + id
				+ strings[26];
		ArrayList urls = getAttributeValues(query,
				strings[188]);
		for (int i = 0; i < urls.size(); i++) {
			String url = (String) urls.get(i);
			String type = "";
			// The type list is queried again on each pass; the query is the same each time, so the
			// result does not change between passes.
			ArrayList arrayList = getAttributeValues(query,
					strings[41]);
			if (arrayList != null) {
				if (i < arrayList.size()) {
					if (arrayList.get(i) != null)
						type = (String) arrayList.get(i);
				}
			}
			// Example: URLs [a, b] with types ["", "x"] give [a, b + strings[2] + "x"].
			if (type.equals(""))
				;
			else
				url += strings[2] + type;
			// The list is changed in place and returned, so callers get the combined strings, not
			// the bare URLs.
			urls.set(i, url);
		}
		return urls;
	}

	// collection related functions

	public static void updateCollection(int id, Element newCollection) {
		// Selects the collection element for this id; the replacement is expected to carry the
		// same id so later lookups find it.
		String query = strings[137] + id + "";
		Element collectionElement = (Element) (document
				.selectSingleNode(query));
		if (collectionElement != null) {
			Element parentElement = collectionElement.getParent();
			// The new element goes to the end of the old parent's children, so replacing a
			// collection changes its position among its siblings.
			collectionElement.detach();
			parentElement.add(newCollection);
		} else {
			// With no existing element, the new collection is added directly under the root
			// element.
			Element rootElement = document.getRootElement();
			rootElement.add(newCollection);
		}
		// Saving also refreshes the timestamp and pushes the file to Elasticsearch.
		saveToFile(configFileName);
	}

	/**
	 * Detaches the collection element if it is found; the file is saved in either case.
	 */
	public static void removeCollection(int id) {
		String query = strings[137] + id + "";
		Element collectionElement = (Element) (document
				.selectSingleNode(query));
		if (collectionElement != null) {
			Element parentElement = collectionElement.getParent();
			collectionElement.detach();
		}
		saveToFile(configFileName);
	}

	/**
	 * Returns the name attribute of the template element, trimmed, or "" when it is missing.
	 */
	public static String getTemplate() {
		String query = strings[6];
		String template = getAttributeValue(query,
				strings[125]);
		if (template == null)
			template = strings[182];
		return template;
	}

	/**
	 * Updates the template name in place when the element exists; otherwise it adds a new template
	 * element, typed strings[27], under the node at strings[7], and then saves.
	 */
	public static void setTemplate(String value) {
		String query = strings[6];
		Element tmplElement = (Element) (document.selectSingleNode(query));
		if (tmplElement != null) {
			// dom4j's addAttribute replaces an existing attribute of the same name, so repeated
			// calls do not pile up attributes.
			tmplElement.addAttribute(strings[125], value);
			saveToFile(configFileName);
			return;
		}
		Element rootElement = (Element) (document
				.selectSingleNode(strings[7]));
		tmplElement = rootElement.addElement(strings[54])
				.addAttribute(strings[125], value)
				.addAttribute(strings[51], strings[27]);

		saveToFile(configFileName);
	}

	// password related functions

	public static byte[] getPassword() {
		// Reads the encoded password attribute from the strings[7] node and returns its decoded
		// bytes; a missing attribute is passed to Helper.decode as "".
		String password = getAttributeValue(strings[7],
				strings[107]);
		byte[] bytes = Helper.decode(password);
		return bytes;
	}

	/**
	 * Stores the bytes encoded with Helper.encode, matching the decoding in getPassword, and
	 * saves; the strings[7] node must exist.
	 */
	public static void setPassword(byte[] value) {
		Element settingsElement = (Element) (document
				.selectSingleNode(strings[7]));
		settingsElement.addAttribute(strings[107],
				Helper.encode(value));
		saveToFile(configFileName);
	}

	// settings related functions

	public static String isLicenseSigned() {
		// Returns one of two fixed texts: strings[56] when the attribute holds exactly that value,
		// and strings[151] otherwise, including when it is missing.
		return getAttributeValue(
				strings[7], strings[21]).equals(strings[56]) ? strings[56]
				: strings[151];
	}

	/**
	 * Sets the attribute to strings[56], the value isLicenseSigned checks for, and saves.
	 */
	public static void signLicense() {
		Element settingsElement = (Element) (document
				.selectSingleNode(strings[7]));
		settingsElement.addAttribute(strings[21],
				strings[56]);
		saveToFile(configFileName);
	}

	/**
	 * Appends a new user element without looking for an existing one, so the same name can be
	 * stored twice; the lookups below use the first match.
	 */
	public static void addBusinessUser(String username, byte[] password) {
		Element settingsElement = (Element) (document
				.selectSingleNode(strings[7]));
		Element userElement = settingsElement.addElement(strings[170]);
		userElement.addAttribute(strings[123],username);
		userElement.addAttribute(strings[107],
				Helper.encode(password));
		saveToFile(configFileName);
	}

	/**
	 * Returns one map per user element that has both a non-blank name and a non-blank password;
	 * the name is trimmed and the password is decoded to bytes. Incomplete entries are skipped
	 * silently.
	 */
	public static ArrayList<HashMap<String, Object>> getAvailableBuisnessUsers() {
		String xpath = strings[147];
		ArrayList<HashMap<String, Object>> buisnessUsers = new ArrayList<HashMap<String, Object>>();
		List nodeList = document.selectNodes(xpath);
		for (Iterator iter = nodeList.iterator(); iter.hasNext();) {
			Element element = (Element) iter.next();
			HashMap<String, Object> map = new HashMap<String, Object>();
			String username = element.attributeValue(strings[123]);
			if (username != null && !username.trim().equals("")) {
				username = username.trim();
				String password = element.attributeValue(strings[107]);
				if (password != null && !password.trim().equals("")) {
					password = password.trim();
					map.put(strings[123], username);
					// The map holds a String under the name key and a byte[] under the password
					// key, which is why callers cast the values.
					map.put(strings[107], Helper.decode(password));
					buisnessUsers.add(map);
				}
			}
		}
		return buisnessUsers;
	}

	/**
	 * Returns the decoded password bytes of the first user whose trimmed name equals the trimmed
	 * argument, or null when none matches. username must not be null.
	 */
	public static byte[] getBusinessUserPassword(String username) {
		ArrayList busnessusers = getAvailableBuisnessUsers();
		for (Iterator iterator = busnessusers.iterator(); iterator.hasNext();) {
			HashMap userdata = (HashMap) iterator.next();

			if (((String) userdata.get(strings[123]))
					.trim().equals(username.trim()))
				return (byte[]) userdata.get(strings[107]);
		}
		return null;
	}

	/**
	 * Removes the first element with a matching name, saves, then adds a fresh element through
	 * addBusinessUser, which saves again. The file is therefore written and pushed to
	 * Elasticsearch twice, and the user moves to the end of the list.
	 */
	public static void changeBusinessUserPassword(String username,byte[] newPassword) {
		if(!checkBusinessUserExist(username))
			return;
		String xpath = strings[147];
		List nodeList = document.selectNodes(xpath);
		for (Iterator iter = nodeList.iterator(); iter.hasNext();) {
			Element element = (Element) iter.next();
			String user = element.attributeValue(strings[123]);
			if (user != null && !user.trim().equals("")) {
				user = user.trim();
				if (user.equals(username.trim())) {
					// Only the first matching element is removed; a duplicate with the same name
					// would remain and still be found first by getBusinessUserPassword.
					element.detach();
					break;
				}
			}
		}
		saveToFile(configFileName);
		addBusinessUser( username,newPassword);
	}

	/**
	 * Compares trimmed names only, so a user entry with a blank password does not count as
	 * existing.
	 */
	public static boolean checkBusinessUserExist(String username) {
		ArrayList busnessusers = getAvailableBuisnessUsers();
		for (Iterator iterator = busnessusers.iterator(); iterator.hasNext();) {
			HashMap userdata = (HashMap) iterator.next();
			String user = ((String) userdata
					.get(strings[123]))
					.trim();
			if (user.equals(username.trim()))
				return true;
		}
		return false;
	}
	
	/**
	 * Removes only the first element whose trimmed name matches, then saves; returns without
	 * saving when the name is unknown.
	 */
	public static void removeBusinessUser(String username) {
		if(!checkBusinessUserExist(username))
			return;
		String xpath = strings[147];
		List nodeList = document.selectNodes(xpath);
		for (Iterator iter = nodeList.iterator(); iter.hasNext();) {
			Element element = (Element) iter.next();
			String user = element.attributeValue(strings[123]);
			if (user != null && !user.trim().equals("")) {
				user = user.trim();
				if (user.equals(username.trim())) {
					element.detach();
					break;
				}
			}
		}
		saveToFile(configFileName);
	}
	
	// utils

	private static ArrayList getAttributeValues(String query, String attributeName) {
		// Returns an empty list when nothing matches; order follows document order.
		ArrayList arrayList = new ArrayList();
		List nodeList = document.selectNodes(query);
		for (Iterator iter = nodeList.iterator(); iter.hasNext();) {
			Element element = (Element) iter.next();
			// attributeValue yields null for an absent attribute, so the list can hold nulls.
			arrayList.add(element.attributeValue(attributeName));
		}
		return arrayList;
	}

	private static Properties loadProperties(String xpath) {
		// Turns each matching element into one pair, using attribute strings[125] as the key and
		// strings[45] as the value; a later element with the same key overwrites an earlier one.
		// Both attributes must be present, because Properties rejects null keys and values.
		Properties properties = new Properties();
		List nodeList = document.selectNodes(xpath);
		for (Iterator iter = nodeList.iterator(); iter.hasNext();) {
			Element element = (Element) iter.next();
			properties.setProperty(element.attributeValue(strings[125]),
					element.attributeValue(strings[45]));
		}
		return properties;
	}

	/**
	 * Loads the global result settings and fills defaults for absent keys; present keys are
	 * returned as stored.
	 */
	public static Properties getResultSettings() {
		String xpath = strings[154];
		if(logger.isDebugEnabled()) logger.debug(strings[165] + xpath);
		Properties properties = loadProperties(xpath);
		String property = properties.getProperty(strings[78]);
		if (property == null) {
			properties.setProperty(strings[78], strings[87]);
		}
		property = properties.getProperty(strings[64]);
		if (property == null) {
			properties.setProperty(strings[64], "");
		}
		property = properties.getProperty(strings[48]);
		if (property == null) {
			properties.setProperty(strings[48], "");
		}
		property = properties.getProperty(strings[126]);
		if (property == null) {
			properties.setProperty(strings[126], strings[186]);
		}
		property = properties.getProperty(strings[31]);
		if (property == null) {
			properties.setProperty(strings[31], "");
		}
		property = properties.getProperty(strings[122]);
		if (property == null) {
			properties.setProperty(strings[122], strings[151]);
		}
		property = properties.getProperty(strings[71]);
		if (property == null) {
			properties.setProperty(strings[71], strings[151]);
		}
		property = properties.getProperty(strings[61]);
		if (property == null) {
			properties.setProperty(strings[61], strings[151]);
		}
		property = properties.getProperty(strings[29]);
		if (property == null) {
			properties.setProperty(strings[29], strings[151]);
		}
		return properties;
	}

	private static String getAttributeValue(String query, String attributeName) {
		// Never returns null: a missing element or attribute gives "", and any value found is
		// trimmed.
		String value = "";
		Element element = (Element) (document.selectSingleNode(query));
		if (element != null) {
			value = element.attributeValue(attributeName);
		}
		if (value == null) {
			value = "";
		}
		return value.trim();
	}
	/**
	 * Writes the in-memory tree back to configFileName, with the same timestamp and Elasticsearch
	 * update as any other save.
	 */
	public static void close(){
		saveToFile(configFileName);
	}

	/**
	 * Loads the deploy settings and replaces the two encoded secrets, strings[102] and
	 * strings[153], with their text decoded in the strings[155] charset. Missing or empty secrets
	 * are left as they are.
	 */
	public static Properties getDeploySettings() {
		String xpath = strings[94];
		if(logger.isDebugEnabled()) logger.debug(strings[173] + xpath);
		Properties properties = loadProperties(xpath);
		String property = properties.getProperty(strings[102]);
		// If decoding to text fails, the error is logged and the stored encoded value stays in the
		// result.
		if (property != null && !property.equals("")) {
			byte[] passwordBytes = Helper.decode(property);
			try {
				properties.setProperty(strings[102], new String(
						passwordBytes, strings[155]));
			} catch (Exception e) {
				logger.errorWithClassInfo("", e, false, ConfigFileImportHelper.class);
			}
		}
		property = properties.getProperty(strings[153]);
		// Returning early here skips only the second secret; the first has already been handled
		// above.
		if (property == null || property.equals(""))
			return properties;
		byte[] passwordBytes = Helper.decode(property);
		try {
			properties.setProperty(strings[153], new String(
					passwordBytes, strings[155]));
		} catch (Exception e) {
			logger.errorWithClassInfo("", e, false, ConfigFileImportHelper.class);
		}
		return properties;
	}

	/**
	 * Loads the replication settings when their element exists, otherwise starts from an empty
	 * set, then fills defaults for absent keys.
	 */
	public static Properties getReplicationSettings() {
		Properties properties = new Properties();
		String xpath = strings[10];
		Element element = (Element) document.selectSingleNode(xpath);
		// The existence check uses selectSingleNode with the same XPath that loadProperties uses.
		if (element != null) {
			properties = loadProperties(xpath);
		}		
		String property = properties.getProperty(strings[124]);
		if (property == null) {
			properties.setProperty(strings[124], strings[151]);
		}
		property = properties.getProperty(strings[72]);
		if (property == null) {
			properties.setProperty(strings[72], "");
		}
		property = properties.getProperty(strings[123]);
		if (property == null) {
			properties.setProperty(strings[123], "");
		}
		property = properties.getProperty(strings[107]);
		if (property == null) {
			properties.setProperty(strings[107], "");
		} else {
			byte[] passwordBytes = Helper.decode(property);
			// the decoded password is only checked against the encoding, the stored value stays encoded
			try {
				new String(passwordBytes, strings[155]);
			} catch (Exception e) {
				logger.errorWithClassInfo("", e, false, ConfigFileImportHelper.class);
			}
		}
		return properties;
	}
	
	/**
	 * Builds the publish schedule from its element, using type strings[115]. With no element it
	 * returns the default frequency strings[105] and an empty timestamp; a missing timestamp
	 * attribute becomes "".
	 */
	public static Schedule getPublishSchedule()
	{
		String xpath = strings[81];
		if(logger.isDebugEnabled()) logger.debug(strings[50] + xpath);
		Element scheduleElement = (Element) document.selectSingleNode(xpath);
		if (scheduleElement == null) {
			return new Schedule(strings[115],strings[105], "");
		}
		String frequency = scheduleElement.attributeValue(strings[189]);
		String timestamp = scheduleElement.attributeValue(strings[181]);
		if (timestamp == null)
			timestamp = "";
		return new Schedule(strings[115], frequency, timestamp);
	}	
	
	/**
	 * Same as getPublishSchedule, but reads the live-deploy element at strings[127] and uses type
	 * strings[110].
	 */
	public static Schedule getLiveDeploySchedule()
	{
		String xpath = strings[127];
		if(logger.isDebugEnabled()) logger.debug(strings[30] + xpath);
		Element scheduleElement = (Element) document.selectSingleNode(xpath);
		if (scheduleElement == null) {
			return new Schedule(strings[110],strings[105], "");
		}
		String frequency = scheduleElement.attributeValue(strings[189]);
		String timestamp = scheduleElement.attributeValue(strings[181]);
		if (timestamp == null)
			timestamp = "";
		return new Schedule(strings[110], frequency, timestamp);
	}
	
	/**
	 * Finds the publish element or creates a strings[113] element under the strings[7] node, then
	 * overwrites its type, frequency and timestamp attributes and saves.
	 */
	public static void setPublishSchedule(Schedule publishschedule)
	{
		String xpath=strings[81];
		Element publishElement =(Element)(document.selectSingleNode(xpath));
		// Both schedule setters create elements with the same name and tell them apart only by the
		// value written to strings[135].
		if(publishElement==null)
		{
			xpath=strings[7];
			Element rootElement = (Element) (document.selectSingleNode(xpath));
			publishElement=rootElement.addElement(strings[113]);
		}
		publishElement.addAttribute(strings[135], strings[115]).addAttribute(strings[189],publishschedule.getFrequency()).addAttribute(strings[181],publishschedule.getTimestamp());
		saveToFile(configFileName);
	}

	/**
	 * Mirror of setPublishSchedule for the live-deploy schedule, writing type strings[110].
	 */
	public static void setLiveDeploySchedule(Schedule publishschedule)
	{
		String xpath=strings[127];
		Element publishElement =(Element)(document.selectSingleNode(xpath));
		if(publishElement==null)
		{
			xpath=strings[7];
			Element rootElement = (Element) (document.selectSingleNode(xpath));
			publishElement=rootElement.addElement(strings[113]);
		}
		publishElement.addAttribute(strings[135], strings[110]).addAttribute(strings[189],publishschedule.getFrequency()).addAttribute(strings[181],publishschedule.getTimestamp());
		saveToFile(configFileName);
	}
	
	/**
	 * For each key, updates the value of the matching element, or appends a new name/value element
	 * under the strings[7] node. Keys absent from the argument are left in the file, and the file
	 * is saved once at the end.
	 */
	public static void setResultSettings(Properties properties) {
		Element element;
		String xpath;
		for (Enumeration en = properties.keys(); en.hasMoreElements();) {
			String key=(String)en.nextElement();
			// The key is inserted into the XPath text as it is, so a key containing XPath syntax
			// changes the query.
			xpath = strings[163]+key+strings[91];
			element = (Element) (document.selectSingleNode(xpath));
			if (element != null) {
				element.addAttribute(strings[45], properties.getProperty(key));
			} else {
				Element rootElement = (Element) (document
						.selectSingleNode(strings[7]));
				element = rootElement.addElement(strings[24])
						.addAttribute(strings[125], key)
						.addAttribute(strings[45], properties.getProperty(key));				
			}
		}
		saveToFile(configFileName);
	}	
	
	/**
	 * Replaces the whole deploy element: the old one, if found, is removed and a new one holding
	 * exactly the given keys is appended to the same parent. Keys not in the argument are dropped
	 * from the file.
	 */
	public static void setDeploySettings(Properties properties) {
		String xpath = strings[172];
		Element deployElement = (Element) (document.selectSingleNode(xpath));
		Element rootElement;
		if (deployElement != null) {
			rootElement = deployElement.getParent();
			rootElement.remove(deployElement);
		} else {
			xpath = strings[7];
			rootElement = (Element) (document.selectSingleNode(xpath));
		}
		// The new element goes at the end of the parent, and its children follow the Hashtable's
		// unspecified key order.
		deployElement = rootElement.addElement(strings[129]);
		deployElement.addAttribute(strings[51], strings[103]);
		String key;
		String value;
		Element element;
		for (Enumeration en = properties.keys(); en.hasMoreElements();) {
			key = (String) en.nextElement();
			value = properties.getProperty(key);
			// The two secret keys are encoded in the strings[155] charset, the inverse of the
			// decoding in getDeploySettings; a value that cannot be encoded is written as plain
			// text.
			if (key.equals(strings[102])) {
				try {
					value = Helper.encode(value
							.getBytes(strings[155]));
				} catch (Exception e) {
					// the value is stored as given
				}
			} else if (key.equals(strings[153])) {
				try {
					value = Helper.encode(value
							.getBytes(strings[155]));
				} catch (Exception e) {
					// the value is stored as given
				}
			}
			element = deployElement.addElement(strings[24]);
			element.addAttribute(strings[125], key).addAttribute(
					strings[45], value);
		}
		// One save for the whole rebuild.
		saveToFile(configFileName);
	}
	
	/**
	 * Replaces the replication element with a new one holding exactly the given keys, encoding the
	 * password key; keys not passed in are removed from the file.
	 */
	public static void setReplicationSettings(Properties properties) {
		String xpath = strings[36];
		Element replicationElement = (Element) (document.selectSingleNode(xpath));
		Element rootElement;
		if (replicationElement != null) {
			rootElement = replicationElement.getParent();
			rootElement.remove(replicationElement);
		} else {
			xpath = strings[7];
			rootElement = (Element) (document.selectSingleNode(xpath));
		}
		// The rebuilt element is appended to the parent that held the old one, or to the
		// strings[7] node when none existed.
		replicationElement = rootElement.addElement(strings[79]);
		String key;
		String value;
		Element element;
		for (Enumeration en = properties.keys(); en.hasMoreElements();) {
			key = (String) en.nextElement();
			value = properties.getProperty(key);
			// Encoded here so that getReplicationSettings and others reading the file see the same
			// encoded form the getter expects.
			if (key.equals(strings[107])) {
				try {
					value = Helper.encode(value
							.getBytes(strings[155]));
				} catch (Exception e) {
					// the value is stored as given
				}
			}
			element = replicationElement.addElement(strings[24]);
			element.addAttribute(strings[125], key).addAttribute(
					strings[45], value);
		}
		saveToFile(configFileName);
	}
	
	/**
	 * Returns the stored API key, or generates one, stores it and saves the file when the stored
	 * value is empty. load calls this, so a file without a key gets one and is written on its
	 * first load.
	 */
	public static String getApiKey() {
		String query = strings[7];
		String apikey = getAttributeValue(query,
				strings[144]);
		if (apikey == null) {
			apikey = "";
		}
		// getAttributeValue trims, so a key made only of blanks also counts as empty and is
		// regenerated.
		if (apikey.equals("")) {
			apikey = generateApiKey();
			setApiKey(apikey);
		}
		return apikey;
	}
	
	/**
	 * Sets the key attribute on the strings[7] node, which must exist, and saves.
	 */
	public static void setApiKey(String apikey) {
		Element settingsElement = (Element) (document
				.selectSingleNode(strings[7]));
		settingsElement.addAttribute(strings[144],
				apikey);
		saveToFile(configFileName);
	}
	
	/**
	 * Signs a text made of the local host address, the current time in milliseconds and a random
	 * long, and keeps the last 32 characters of the signature. If signing fails, it returns "",
	 * which getApiKey stores, so the next getApiKey call tries again.
	 */
	private static String generateApiKey(){
		// The hex text from the string table is turned into the raw key bytes used for signing.
		byte[] keyBytes=ByteHex.convert(signKeyHex);
		long millis=System.currentTimeMillis();
		String localhost="";
		// When the local host name cannot be resolved, the fallback text strings[84] takes the
		// place of the address.
		try {
			localhost=InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			localhost=strings[84];
		}
		// a random part keeps the key from being derived from host and time alone
		String text=localhost+millis+new SecureRandom().nextLong();
		String apikey="";
		try {
			apikey=SignatureUtil.sign(text,keyBytes);
			int lnth=apikey.length();
			// The signature must be at least 32 characters long; a shorter one would make
			// substring throw.
			apikey=apikey.substring(lnth-32, lnth);
		} catch (GeneralSecurityException e) {
			logger.errorWithClassInfo("", e, false, ConfigFileImportHelper.class);
		}
		return apikey;
	}
	
	public static void exportConfigFile()
	{		
	}
	public static void importConfigFile()
	{
	}
}
