/*
 * Turns one file on disk into a dom4j document of indexable fields for a collection. The
 * constructor stores the collection and the per-format properties, then initialize sets up the
 * loggers, a list of format entries, the verbose flag and a codepage detector, so it must finish
 * before addFile or index is called. addFile works out the file's format key and chooses a
 * charset: detected for one format, the collection language's charset for three others, and a
 * fixed default for the rest. It then hands off to index, which picks a parser by format key and
 * sometimes by file extension. index writes path, URL, collection id, dates, size, title,
 * keywords, categories, content and description as child elements, and returns null on any
 * failure.
 */
package com.dalteria.scanner.fs;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LanguageManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.parser.DocumentParser;
import com.dalteria.parser.aperture.ApertureAutoParser;
import com.dalteria.parser.excel.ExcelDocumentParser;
import com.dalteria.parser.html.HTMLDocumentParser;
import com.dalteria.parser.html.HTMLDocumentParser2;
import com.dalteria.parser.pdf.PDFDocumentParser;
import com.dalteria.parser.ppt.PPTDocumentParser;
import com.dalteria.parser.rtf.RTFDocumentParser;
import com.dalteria.parser.text.TextDocumentProcessor;
import com.dalteria.parser.tika.AutoParser;
import com.dalteria.parser.word.WordDocumentParser;
import com.dalteria.scanner.akka.business.http.IndexerHelper;
import com.dalteria.util.Helper;

import info.monitorenter.cpdetector.io.ASCIIDetector;
import info.monitorenter.cpdetector.io.CodepageDetectorProxy;
import info.monitorenter.cpdetector.io.JChardetFacade;
import info.monitorenter.cpdetector.io.ParsingDetector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 
 * Custom File Indexer
 * 
 *
 */
public class CustomFSScanner {
	/**
	 * Counts addFile calls that get past format dispatch without throwing, including ones where no
	 * branch matched and null was returned.
	 */
	private int fileCount = 0;
	/**
	 * The collection whose settings, name, id and language code feed every document built here.
	 */
	private Collection collection;

	/**
	 * Maps a format key to its Properties; initialize reads its keys, and index passes the entry
	 * under STRINGS[110] to the HTML parser.
	 */
	private Hashtable propertiesByFormat = new Hashtable();
	/**
	 * Filled by initialize with one to four STRINGS entries per recognised key of
	 * propertiesByFormat; keys that match no branch add nothing.
	 */
	private ArrayList supportedFormats = new ArrayList();

	private Properties config = new Properties();
	/**
	 * logger gets progress and per-file messages and errorLogger gets failures; both are set in
	 * initialize.
	 */
	private SBLogger logger = null;
	private SBLogger errorLogger = null;
	/**
	 * Proxy fed three detectors in initialize; addFile uses it only for the STRINGS[110] format.
	 */
	private CodepageDetectorProxy codepageDetector = null;

	/**
	 * True only when the collection setting STRINGS[88] equals STRINGS[70]; index then logs each
	 * URL before parsing.
	 */
	private boolean verbose = false;

	/**
	 * Strings indexed throughout the class for logger names, format keys, element and attribute
	 * names, setting keys and log text; filled once by the static block.
	 */
	private static final String[] STRINGS;

	// Decodes the string table used by this class.
	static {
		// Reads chunk after chunk from a source string. Each character is XORed with seed^mask,
		// where mask depends on its position within the chunk modulo 7, and the result is interned
		// and stored in the next slot. Once the first source is used up, a second one is read with
		// its own seed and starting length, and the loop ends when that one is used up too.
		String[] decoded = new String[134];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		int chunkLength = 3;
		int pos = -1;
		int seed = 191;
		boolean second = false;
		while (true) {
			pos++;
			// pos starts at -1 and is advanced before reading, so with a length of 3 the first
			// chunk is characters 0 to 2, character 3 holds the next length, and the next chunk
			// starts at 4.
			char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
			for (int k = 0; k < chars.length; k++) {
				int mask;
				switch (k % 7) {
				case 0:
					mask = 17;
					break;
				case 1:
					mask = 59;
					break;
				case 2:
					mask = 102;
					break;
				case 3:
					mask = 231;
					break;
				case 4:
					mask = 133;
					break;
				case 5:
					mask = 58;
					break;
				default:
					mask = 191;
					break;
				}
				chars[k] = (char) (chars[k] ^ (seed ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			pos += chunkLength;
			if (pos < dataLength) {
				// The character just after a chunk is read as a number giving the next chunk's
				// length.
				chunkLength = data.charAt(pos);
				continue;
			}
			if (second) {
				break;
			}
			data = "";
			dataLength = data.length();
			chunkLength = 4;
			pos = -1;
			seed = 157;
			second = true;
		}
		STRINGS = decoded;
	}

	/**
	 * Looks the collection up by id through the CollectionManager singleton; the map and config
	 * are kept as the same references the caller passed.
	 */
	public CustomFSScanner(int id, Hashtable propertiesByFormat, Properties config) {
		collection = CollectionManager.getInstance().getCollection(id);
		this.propertiesByFormat = propertiesByFormat;
		this.config = config;
		initialize();
	}

	/**
	 * Same as the id constructor, but takes the collection directly.
	 */
	public CustomFSScanner(Collection collection, Hashtable propertiesByFormat, Properties config) {

		this.collection = collection;
		this.propertiesByFormat = propertiesByFormat;
		this.config = config;
		initialize();
	}

	/**
	 * Must run before any file is added, since addFile and index use the loggers, the detector and
	 * the verbose flag set here.
	 */
	private void initialize() {
		logger = LogManager.getLogger(STRINGS[41]);
		errorLogger = LogManager.getLogger(STRINGS[71]);
		// Hashtable key order is unspecified, so the order of entries in supportedFormats follows
		// it.
		Enumeration formats = propertiesByFormat.keys();
		while (formats.hasMoreElements()) {
			String format = (String) formats.nextElement();
			if (format.equals(STRINGS[110])) {
				supportedFormats.add(STRINGS[64]);
				supportedFormats.add(STRINGS[28]);
			}else if(format.equals(STRINGS[114]))
			{
				supportedFormats.add(STRINGS[102]);
			}
			else if(format.equals(STRINGS[109]))
			{
				supportedFormats.add(STRINGS[62]);
				supportedFormats.add(STRINGS[126]);
			}
			else if(format.equals(STRINGS[60]))
			{
				supportedFormats.add(STRINGS[32]);
				supportedFormats.add(STRINGS[25]);
			}
			else if(format.equals(STRINGS[103]))
			{
				supportedFormats.add(STRINGS[116]);
				supportedFormats.add(STRINGS[118]);
				supportedFormats.add(STRINGS[67]);
			}
			else if(format.equals(STRINGS[83]))
			{
				supportedFormats.add(STRINGS[85]);
			}
			else if(format.equals(STRINGS[76]))
			{
				supportedFormats.add(STRINGS[11]);
			}
			else if(format.equals(STRINGS[75]))
			{
				supportedFormats.add(STRINGS[122]);
			}
			else if(format.equals(STRINGS[36]))
			{
				supportedFormats.add(STRINGS[101]);
				supportedFormats.add(STRINGS[129]);
				supportedFormats.add(STRINGS[38]);
				supportedFormats.add(STRINGS[54]);
			}
		}
		// Reads the setting that turns on verbose logging.
		String logValue = collection.getSettings().getProperty(STRINGS[88]);
		// A missing setting falls back to STRINGS[65], so verbose is on only when the setting, or
		// that default, equals STRINGS[70].
		if (logValue == null) {
			logValue = STRINGS[65];
		}
		if (logValue.equals(STRINGS[70])) {
			verbose = true;
		}
		// The detectors are added in this order and the proxy consults them in turn, so the
		// parsing detector is tried before JChardet and the ASCII detector.
		codepageDetector = CodepageDetectorProxy.getInstance();
		codepageDetector.add(new ParsingDetector(false));
		codepageDetector.add(JChardetFacade.getInstance());
		codepageDetector.add(ASCIIDetector.getInstance());
	}

	/**
	 * Adds a file to index.
	 * 
	 * 
	 * @param file
	 *            - file to index.
	 * @return org.dom4j.Document added for indexing, or null.
	 */
	public Document addFile(File file) { 
		// Stays null when no branch matches the format key or when an exception is caught below.
		Document document = null;
		// Default charset for every format except STRINGS[110], whose detected charset may replace
		// it, and the three formats that use the collection language's charset.
		String charset = STRINGS[125];
		try {
			String fileName = file.getAbsolutePath();
			
			// The format key comes from Helper.getFormat, and from the file name's extension only
			// when that yields null or ""; if both give null, the equals call below throws and the
			// catch returns null.
			String extension = Helper.getFormat(file);
			if (extension == null||extension.equals("")) {
				extension = IndexerHelper.getFormatFromFileExtenstion(file.getName());
			}
			if (extension.equals(STRINGS[110])) {
				// Detects the codepage used to encode the file contents.
				Charset detected = codepageDetector.detectCodepage(file.toURL());
				// A null detection keeps the default charset rather than failing.
				if (detected != null) {
					charset = detected.name();
				}
				logger.debug(collection.getName() + STRINGS[115] + fileName.toString() + STRINGS[34] + charset + "");

				// Only indexes the file when its charset fits the collection
				// language.
				if (LanguageManager.getInstance().isCollectionLanguage(collection.getLanguageCode(), charset)) {
					// A file whose detected charset does not match the collection language is
					// logged and skipped, leaving document null.
					document = index(file, charset, extension);
				} else {
					logger.info(
							collection.getName() + STRINGS[69] + fileName.toString() + STRINGS[2] + charset + STRINGS[82]);
				}

			} else if (extension.equals(STRINGS[109])) {
				// These three formats are read with the charset tied to the collection's language
				// code, not the default.
				document = index(file, LanguageManager.getInstance().getCharset(collection.getLanguageCode()),
						extension);
			} else if (extension.equals(STRINGS[103])) {
				document = index(file, LanguageManager.getInstance().getCharset(collection.getLanguageCode()),
						extension);
			} else if (extension.equals(STRINGS[60])) {
				document = index(file, LanguageManager.getInstance().getCharset(collection.getLanguageCode()),
						extension);
			} else if (extension.equals(STRINGS[114])) {
				// The remaining formats pass the default charset; the ones index sends to
				// AutoParser or ApertureAutoParser get only the URL, so the charset matters only
				// to parsers that take one.
				document = index(file, charset, extension);
			} else if (extension.equals(STRINGS[83])) {
				document = index(file, charset, extension);
			} else if (extension.equals(STRINGS[76])) {
				document = index(file, charset, extension);
			} else if (extension.equals(STRINGS[36])) {
				document = index(file, charset, extension);
			} else if (extension.equals(STRINGS[4])) {
				document = index(file, charset, extension);
			} else if (extension.equals(STRINGS[45])) {
				document = index(file, charset, extension);
			} else if (extension.equals(STRINGS[80])) {
				document = index(file, charset, extension);
			} else if (extension.equals(STRINGS[44])) {
				document = index(file, charset, extension);
			} else if (extension.equals(STRINGS[39])) {
				document = index(file, charset, extension);
			} else if (extension.equals(STRINGS[1])) {
				document = index(file, charset, extension);
			} else if (extension.equals(STRINGS[95])) {
				document = index(file, charset, extension);
			} else if (extension.equals(STRINGS[24])) {
				document = index(file, charset, extension);
			} else if (extension.equals(STRINGS[112])) {
				document = index(file, charset, extension);
			} else if (extension.equals(STRINGS[9])) {
				document = index(file, charset, extension);
			} else if (extension.equals(STRINGS[48])) {
				document = index(file, charset, extension);
			} else if (extension.equals(STRINGS[10])) {
				document = index(file, charset, extension);
			} else if (extension.equals(STRINGS[107])) {
				document = index(file, charset, extension);
			} else if (extension.equals(STRINGS[77])) {
				document = index(file, charset, extension);
			} else if (extension.equals(STRINGS[21])) {
				document = index(file, charset, extension);
			} else if (extension.equals(STRINGS[17])) {
				document = index(file, charset, extension);
			} else if (extension.equals(STRINGS[127])) {
				document = index(file, charset, extension);
			} else if (extension.equals(STRINGS[42])) {
				document = index(file, charset, extension);
			} else if (extension.equals(STRINGS[0])) {
				document = index(file, charset, extension);
			} else if (extension.equals(STRINGS[93])) {
				document = index(file, charset, extension);
			} else if (extension.equals(STRINGS[18])) {
				document = index(file, charset, extension);
			} else if (extension.equals(STRINGS[105])) {
				document = index(file, charset, extension);
			} else if (extension.equals(STRINGS[56])) {
				document = index(file, charset, extension);
			} else if (extension.equals(STRINGS[14])) {
				document = index(file, charset, extension);
			} else if (extension.equals(STRINGS[97])) {
				document = index(file, charset, extension);
			} else if (extension.equals(STRINGS[12])) {
				document = index(file, charset, extension);
			}
			// Counted even when no branch matched, but not when an exception was thrown above.
			fileCount++;
		} catch (Exception e) {

			// Any exception here, including one from codepage detection, is logged and turned into
			// a null return.
			errorLogger.errorWithClassInfo(STRINGS[33], e, false, CustomFSScanner.class);
		}
		return document;
	}

	/**
	 * Index a file.
	 * 
	 * @param file
	 *            - File to index
	 * @param charset
	 *            - Charset
	 * @param type
	 *            - Parser type
	 * @return the document built for the file, or null when no parser fits
	 *         the type or the file cannot be parsed
	 * 
	 */
	public Document index(File file, String charset, String type) {
		// Closed in the finally block once it has been created.
		DocumentParser parser = null;
		String fileName = file.getName();
		Properties details = collection.getSettings();
		// Built before parsing; every catch replaces it with null, so callers never get a
		// half-filled tree.
		Document document = DocumentHelper.createDocument();
		URL url = null;
		// Start of the timing in the final log line, which covers parsing and tree building but
		// not the close that follows.
		long startTime = System.currentTimeMillis();
		try {
			url = file.toURL();
			if (verbose) {
				logger.info(collection.getName() + STRINGS[19] + url.toString() + STRINGS[132]);
			}
			// The STRINGS[110] format is read fully into memory with the given charset; readLine
			// drops line ends and each line gets "\n" back, so "\r\n" endings become "\n".
			if (type.equals(STRINGS[110])) {
				StringWriter writer = new StringWriter();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(new FileInputStream(file), charset));
				String line = "";
				while ((line = reader.readLine()) != null) {
					writer.write(line + "\n");
				}
				reader.close();

				// If HTMLDocumentParser2 or its setProperty throws, HTMLDocumentParser is built on
				// the same text with the same properties.
				try {
					parser = new HTMLDocumentParser2(writer.toString(), charset);
					parser.setProperty((Properties) propertiesByFormat.get(STRINGS[110]));
				} catch (Exception e) {
					parser = new HTMLDocumentParser(writer.toString(), charset);
					parser.setProperty((Properties) propertiesByFormat.get(STRINGS[110]));
				}

			} else if (type.equals(STRINGS[114])) {
				parser = new PDFDocumentParser(url, charset);
			} else if (type.equals(STRINGS[109])) {

				// For these three formats the file extension decides: a match on any listed suffix
				// sends the file to the tika AutoParser, and anything else goes to the
				// format-specific parser. Example: type STRINGS[109] with an extension ending in
				// STRINGS[126] gets AutoParser.
				if (Helper.getExt(file).endsWith(STRINGS[126]) || Helper.getExt(file).endsWith(STRINGS[15])
						|| Helper.getExt(file).endsWith(STRINGS[52]) || Helper.getExt(file).endsWith(STRINGS[30])
						|| Helper.getExt(file).endsWith(STRINGS[31]) || Helper.getExt(file).endsWith(STRINGS[5])) {
					parser = new AutoParser(url);
				} else {
					parser = new WordDocumentParser(url, charset);
				}
			} else if (type.equals(STRINGS[60])) {
				if (Helper.getExt(file).endsWith(STRINGS[25]) || Helper.getExt(file).endsWith(STRINGS[13])
						|| Helper.getExt(file).endsWith(STRINGS[119]) || Helper.getExt(file).endsWith(STRINGS[94])
						|| Helper.getExt(file).endsWith(STRINGS[16]) || Helper.getExt(file).endsWith(STRINGS[79])
						|| Helper.getExt(file).endsWith(STRINGS[133]) || Helper.getExt(file).endsWith(STRINGS[61])
						|| Helper.getExt(file).endsWith(STRINGS[124]) || Helper.getExt(file).endsWith(STRINGS[50])) {
					parser = new AutoParser(url);
				} else {

					parser = new ExcelDocumentParser(url, charset);
				}
			} else if (type.equals(STRINGS[103])) {
				if (Helper.getExt(file).endsWith(STRINGS[118]) || Helper.getExt(file).endsWith(STRINGS[117])
						|| Helper.getExt(file).endsWith(STRINGS[43]) || Helper.getExt(file).endsWith(STRINGS[55])
						|| Helper.getExt(file).endsWith(STRINGS[123]) || Helper.getExt(file).endsWith(STRINGS[47])
						|| Helper.getExt(file).endsWith(STRINGS[113]) || Helper.getExt(file).endsWith(STRINGS[3])
						|| Helper.getExt(file).endsWith(STRINGS[20])) {
					parser = new AutoParser(url);
				} else {
					parser = new PPTDocumentParser(url, charset);
				}
			} else if (type.equals(STRINGS[83])) {
				parser = new RTFDocumentParser(url, charset);
			} else if (type.equals(STRINGS[76])) {
				parser = new TextDocumentProcessor(url, charset);
			} else if (type.equals(STRINGS[36])) {
				parser = new AutoParser(url);

			} else if (type.equals(STRINGS[4])) {
				// Two keys, STRINGS[4] and STRINGS[21], use the Aperture parser; the other
				// catch-all keys use the tika AutoParser.
				parser = new ApertureAutoParser(url);

			} else if (type.equals(STRINGS[45])) {
				parser = new AutoParser(url);

			} else if (type.equals(STRINGS[80])) {
				parser = new AutoParser(url);

			} else if (type.equals(STRINGS[44])) {

				parser = new AutoParser(url);
			} else if (type.equals(STRINGS[1])) {

				parser = new AutoParser(url);
			} else if (type.equals(STRINGS[39])) {

				parser = new AutoParser(url);
			} else if (type.equals(STRINGS[95])) {

				parser = new AutoParser(url);
			} else if (type.equals(STRINGS[24])) {

				parser = new AutoParser(url);
			} else if (type.equals(STRINGS[112])) {

				parser = new AutoParser(url);
			} else if (type.equals(STRINGS[9])) {

				parser = new AutoParser(url);
			} else if (type.equals(STRINGS[48])) {

				parser = new AutoParser(url);
			} else if (type.equals(STRINGS[10])) {

				parser = new AutoParser(url);
			} else if (type.equals(STRINGS[107])) {

				parser = new AutoParser(url);
			} else if (type.equals(STRINGS[77])) {

				parser = new AutoParser(url);
			} else if (type.equals(STRINGS[21])) {

				parser = new ApertureAutoParser(url);
			} else if (type.equals(STRINGS[17])) {

				parser = new AutoParser(url);
			} else if (type.equals(STRINGS[127])) {

				parser = new AutoParser(url);
			} else if (type.equals(STRINGS[42])) {

				parser = new AutoParser(url);
			} else if (type.equals(STRINGS[0])) {

				parser = new AutoParser(url);
			} else if (type.equals(STRINGS[93])) {

				parser = new AutoParser(url);
			} else if (type.equals(STRINGS[18])) {

				parser = new AutoParser(url);
			} else if (type.equals(STRINGS[105])) {

				parser = new AutoParser(url);
			} else if (type.equals(STRINGS[56])) {

				parser = new AutoParser(url);
			} else if (type.equals(STRINGS[14])) {

				parser = new AutoParser(url);
			} else if (type.equals(STRINGS[97])) {

				parser = new AutoParser(url);
			} else if (type.equals(STRINGS[111])) {

				parser = new AutoParser(url);

			}

			// A type with no branch above leaves parser null, so index returns null without
			// writing any element.
			if (parser == null) {
				return null;
			}

			String path = "";

			// Creates the document element
			Element doc = document.addElement(STRINGS[96]);

			// Adds the absolute file path
			String fName = file.getAbsolutePath();
			// Every field element carries attribute STRINGS[53], whose value is one of
			// STRINGS[131], STRINGS[78], STRINGS[74] or STRINGS[98], depending on the field.
			Element eachNode = doc.addElement(STRINGS[104]);
			eachNode.addAttribute(STRINGS[53], STRINGS[131]);
			eachNode.addText(fName);
			// Adds the lower-cased URL
			String urlasstring = url.toString().toLowerCase().trim();
			// The URL is lower-cased and trimmed before it is stored, so paths that differ only in
			// case give the same text.
			eachNode = doc.addElement(STRINGS[72]);
			eachNode.addAttribute(STRINGS[53], STRINGS[78]);
			eachNode.addText(urlasstring);

			// Adds the collection id
			eachNode = doc.addElement(STRINGS[40]);
			eachNode.addAttribute(STRINGS[53], STRINGS[78]);
			eachNode.addText("" + collection.getCollectionID());

			// Adds the file name without path
			eachNode = doc.addElement(STRINGS[63]);
			eachNode.addAttribute(STRINGS[53], STRINGS[78]);
			eachNode.addText(fileName);

			// Dates are formatted with a calendar in time zone STRINGS[99], so the output does not
			// depend on the JVM default zone.
			TimeZone timeZone = TimeZone.getTimeZone(STRINGS[99]);
			Calendar c = GregorianCalendar.getInstance(timeZone);
			c.getTime();
			long timeInMilliSeconds = 0;
			// File.lastModified gives 0 for a file that is missing or cannot be read, which
			// formats as the epoch.
			timeInMilliSeconds = file.lastModified();
			Date date = new Date(timeInMilliSeconds);
			SimpleDateFormat sdf = new SimpleDateFormat(STRINGS[128], Locale.US);
			sdf.setCalendar(c);
			String tempMDate = sdf.format(date);

			// Adds the last modified date
			eachNode = doc.addElement(STRINGS[8]);
			eachNode.addAttribute(STRINGS[53], STRINGS[78]);
			eachNode.addText("" + tempMDate);

			// The same last-modified text is written again under a second element that adds
			// attribute STRINGS[121].
			eachNode = doc.addElement(STRINGS[27]);
			eachNode.addAttribute(STRINGS[53], STRINGS[78]);
			eachNode.addAttribute(STRINGS[121], STRINGS[58]);
			eachNode.addText("" + tempMDate);

			// Adds the current date
			String tempDate = sdf.format((GregorianCalendar.getInstance(timeZone)).getTime());
			// The current time comes from a fresh calendar in the same zone and is formatted with
			// the same pattern.
			eachNode = doc.addElement(STRINGS[7]);
			eachNode.addAttribute(STRINGS[53], STRINGS[78]);
			eachNode.addText("" + tempDate);

			// Adds the file length
			long cLength = 0;
			cLength = file.length();
			eachNode = doc.addElement(STRINGS[66]);
			eachNode.addAttribute(STRINGS[53], STRINGS[78]);
			eachNode.addText("" + cLength);

			// Adds the title, falling back to the file name
			String parsedTitle = parser.parseTitle();

			// A blank or whitespace-only title falls back to the file name; a non-blank one is
			// kept trimmed.
			String titles = parsedTitle.trim();
			if (titles.equals("")) {
				titles = fileName;

			}
			parsedTitle = titles;

			eachNode = doc.addElement(STRINGS[90]);
			eachNode.addAttribute(STRINGS[53], STRINGS[131]);
			// When setting STRINGS[26] is absent, "" + null stores the text "null" as the
			// attribute value; the same holds for the other settings read this way below.
			eachNode.addAttribute(STRINGS[84], "" + details.getProperty(STRINGS[26]));
			eachNode.addText(parsedTitle);

			String titleDisplay = new String();

			// Titles over 35 characters are cut: a 50-character title keeps characters 0 to 34 and
			// drops the other 15.
			if (parsedTitle.length() > 35) {
				titleDisplay = parsedTitle.substring(0, 35);
			} else {
				titleDisplay = parsedTitle;
			}

			// Adds the title cut to at most 35 characters
			eachNode = doc.addElement(STRINGS[29]);
			eachNode.addAttribute(STRINGS[53], STRINGS[78]);
			eachNode.addText("" + titleDisplay);

			// Adds the keywords
			eachNode = doc.addElement(STRINGS[86]);
			eachNode.addAttribute(STRINGS[53], STRINGS[131]);
			eachNode.addAttribute(STRINGS[84], "" + details.getProperty(STRINGS[120]));
			// Keywords are stored as the parser returns them, with no trimming or encoding.
			eachNode.addText(parser.parseKeywords());

			// Adds the parser type
			eachNode = doc.addElement(STRINGS[59]);
			eachNode.addAttribute(STRINGS[53], STRINGS[131]);
			eachNode.addText(type);

			// Categories are read only for the STRINGS[110] format.
			if (type.equals(STRINGS[110])) {
				path = "";
				ArrayList categories = parser.parseCategory();

				for (int loop = 0; loop < categories.size(); loop++) {
					// Helper.getCategories splits each category string into levels; a split with
					// no levels adds nothing.
					ArrayList categoryHierachy = Helper.getCategories(((String) categories.get(loop)));
					if (categoryHierachy.size() > 0) {
						// The top level is written to three elements: STRINGS[23] holds the level
						// itself, while STRINGS[100] and STRINGS[57] hold the path built so far.
						path = (String) categoryHierachy.get(0);
						eachNode = doc.addElement(STRINGS[23]);
						eachNode.addAttribute(STRINGS[53], STRINGS[131]);
						eachNode.addText(path);

						eachNode = doc.addElement(STRINGS[100]);
						eachNode.addAttribute(STRINGS[53], STRINGS[131]);
						eachNode.addText(path);

						eachNode = doc.addElement(STRINGS[57]);
						eachNode.addAttribute(STRINGS[53], STRINGS[78]);
						eachNode.addText(path);

						// Each further level is appended to the path so far
						for (int loop1 = 1; loop1 < categoryHierachy.size(); loop1++) {

							eachNode = doc.addElement(STRINGS[23]);
							eachNode.addAttribute(STRINGS[53], STRINGS[131]);
							eachNode.addText(((String) categoryHierachy.get(loop1)));

							// Levels are joined with no separator added here, so levels "a", "b"
							// and "c" give paths "a", "ab" and "abc", while STRINGS[23] gets "a",
							// "b" and "c".
							path += (categoryHierachy.get(loop1));

							eachNode = doc.addElement(STRINGS[100]);
							eachNode.addAttribute(STRINGS[53], STRINGS[131]);
							eachNode.addText(path);

							eachNode = doc.addElement(STRINGS[57]);
							eachNode.addAttribute(STRINGS[53], STRINGS[78]);
							eachNode.addText(path);

						}
					}

				}

			}// parsed content

			path = "";
			// From here path holds the parsed content, not a category path.
			path = parser.parseContent();

			boolean out = false;
			// Non-blank content is passed through Helper.validateText only for a collection whose
			// language code equals STRINGS[51].
			if (!path.trim().equals("")) {
				if (collection.getLanguageCode().equals(STRINGS[51])) {
					out = true;
				}
			}
			if (out == true) {
				path = Helper.validateText(path);
			}
			out = false;
			// When the title fell back to the file name, this branch writes the title and then the
			// content, so the name is not repeated; otherwise the title, file name and content are
			// joined with spaces.
			if (parsedTitle.equals(fileName)) {
				out = true;
			}
			if (out == true) {
				eachNode = doc.addElement(STRINGS[91]);
				eachNode.addAttribute(STRINGS[84], "" + details.getProperty(STRINGS[106]));
				eachNode.addAttribute(STRINGS[53], STRINGS[74]);
				// Matches of the regex STRINGS[73] in the content become spaces, and encodeHTML
				// then blanks non-ASCII and markup characters in the whole text.
				String temp = parsedTitle + " " + path.replaceAll(STRINGS[73], " ");

				eachNode.addText(encodeHTML(temp));
			} else {
				eachNode = doc.addElement(STRINGS[91]);
				eachNode.addAttribute(STRINGS[84], "" + details.getProperty(STRINGS[106]));
				eachNode.addAttribute(STRINGS[53], STRINGS[74]);
				String temp = parsedTitle + " " + fileName + " " + path.replaceAll(STRINGS[73], " ");

				eachNode.addText(encodeHTML(temp));
			}

			// The verbatim setting defaults to STRINGS[87]; only a value equal to STRINGS[70] adds
			// STRINGS[35], holding the content as it is, without encodeHTML.
			String verbatim = details.getProperty(STRINGS[81]);
			if (verbatim == null) {
				verbatim = STRINGS[87];
			}
			if (verbatim.equals(STRINGS[70])) {
				eachNode = doc.addElement(STRINGS[35]);
				eachNode.addAttribute(STRINGS[53], STRINGS[98]);
				eachNode.addText(path);
			}

			// The content is copied once more only when both settings are on
			String contentCopySetting = details.getProperty(STRINGS[89]);
			if (contentCopySetting == null) {
				contentCopySetting = STRINGS[87];
			}
			// The second setting defaults to STRINGS[70], so when it is absent the decision rests
			// on STRINGS[89] alone.
			String contentCopyOverride = details.getProperty(STRINGS[22]);
			if (contentCopyOverride == null) {
				contentCopyOverride = STRINGS[70];
			}
			if (contentCopySetting.equals(STRINGS[70]) && contentCopyOverride.equals(STRINGS[70])) {
				eachNode = doc.addElement(STRINGS[49]);
				eachNode.addAttribute(STRINGS[53], STRINGS[74]);
				eachNode.addText(path);
			}

			// Adds the description, falling back to the start of the content
			String description = parser.parseDescription();
			// Only non-blank descriptions are cleaned; a whitespace-only one skips cleaning and,
			// not being "", is stored as it is.
			if (!description.trim().equals("")) {
				description = Helper.validateText(description);
			}
			if (description.equals("")) {
				// An empty description takes the content instead: 1000 characters become the first
				// 256 plus STRINGS[108], while 200 characters are used whole.
				if (path.length() > 256) {
					description = path.substring(0, 256) + STRINGS[108];
				} else {
					description = path;
				}
			}
			eachNode = doc.addElement(STRINGS[92]);
			eachNode.addAttribute(STRINGS[53], STRINGS[131]);
			eachNode.addAttribute(STRINGS[84], "" + details.getProperty(STRINGS[46]));
			eachNode.addText(description);

			// Adds the collection language code
			eachNode = doc.addElement(STRINGS[6]);
			eachNode.addAttribute(STRINGS[53], STRINGS[131]);
			eachNode.addText(collection.getLanguageCode());

			long endTime = System.currentTimeMillis();
			parser.close();
			logger.info(
					collection.getName() + STRINGS[37] + url.toString() + STRINGS[130] + (endTime - startTime) + STRINGS[68]);

		} catch (IOException e) {
			// Each failure path logs to both loggers and sets document to null; Throwable is
			// caught too, so errors such as OutOfMemoryError also end in a null return instead of
			// escaping.
			errorLogger.error(collection.getName() + STRINGS[115] + url.toString(), e);
			logger.error(collection.getName() + STRINGS[115] + url.toString(), e);
			errorLogger.errorWithClassInfo("", e, false, CustomFSScanner.class);
			document = null;
		} catch (Exception e) {
			errorLogger.errorWithClassInfo("", e, false, CustomFSScanner.class);
			errorLogger.error(collection.getName() + STRINGS[115] + url.toString(), e);
			logger.error(collection.getName() + STRINGS[115] + url.toString(), e);
			document = null;
		} catch (Throwable e) {
			errorLogger.error(collection.getName() + STRINGS[115] + url.toString(), e);
			logger.error(collection.getName() + STRINGS[115] + url.toString(), e);
			errorLogger.errorWithClassInfo("", e, false, CustomFSScanner.class);
			document = null;
		} finally {
			// Closes the parser on every exit once one was created, including after any of the
			// catches.
			if (parser != null) {
				parser.close();
			}
		}
		return document;

	}

	/**
	 * Replaces characters unsafe for HTML output with spaces.
	 * 
	 * 
	 * @param str
	 *            String to encode to HTML
	 * @return String with non-ASCII characters and " < > & / replaced by spaces
	 */
	public String encodeHTML(String str) {
		// Builds output of the same length as the input, one character for each character; a null
		// str throws NullPointerException.
		StringBuffer strBuff = new StringBuffer();
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			// Example: "a<b>é" becomes "a b  ", with each of the three replaced characters turned
			// into its own space.
			if (c > 127 || c == 34 || c == 60 || c == 62 || c == 38 || c == 47) {
			 	strBuff.append(" ");
			}else
			{
			 	strBuff.append(c);
			}

		}
		return strBuff.toString();

	}

}
