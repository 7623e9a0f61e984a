package com.dalteria.scanner.fs;

import com.dalteria.index.Collection;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import info.monitorenter.cpdetector.io.ASCIIDetector;
import info.monitorenter.cpdetector.io.CodepageDetectorProxy;
import info.monitorenter.cpdetector.io.JChardetFacade;
import info.monitorenter.cpdetector.io.ParsingDetector;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

public class FSIndexerMessage {
	private File file;
	private Collection collection;
	private String currentRootURL;
	private String currentDomain;
	private Hashtable formatProperties = new Hashtable();
	private Properties scannerSettings = new Properties();
	private Hashtable currentIndex = new Hashtable();
	private SBLogger iLogger = null;
	private SBLogger sLogger = null;
	private boolean debug = false;
	private String charset;
	private ArrayList rootURLs;
	private ArrayList allowRootFilters;
	private ArrayList disallowRootFilters;
	private static String sharedString;
	private CodepageDetectorProxy detector = null;

	public void init() {
		this.iLogger = LogManager.getLogger(strings[3]);
		String shared = getSharedString();
		this.sLogger = LogManager.getLogger(strings[4]);
		if (shared != null) {
			if (this.allowRootFilters.size() == 0) {
				this.allowRootFilters.add(strings[5]);
			}
		}
		this.formatProperties.keys();
		Properties colProp = this.collection.getSettings();
		String locale = colProp.getProperty(strings[0]);
		if (shared != null) {
			if (locale == null) {
				locale = strings[1];
			}
		}
		boolean enableDebug = locale.equals(strings[2]);
		if (shared != null) {
			if (enableDebug) {
				this.debug = true;
			}
			this.detector = CodepageDetectorProxy.getInstance();
			this.detector.add(new ParsingDetector(false));
			this.detector.add(JChardetFacade.getInstance());
			this.detector.add(ASCIIDetector.getInstance());
		}
	}

	public boolean isDebug() {
		return this.debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public String getCurrentRootURL() {
		return this.currentRootURL;
	}

	public void setCurrentRootURL(String currentRootURL) {
		this.currentRootURL = currentRootURL;
	}

	public String getCurrentDomain() {
		return this.currentDomain;
	}

	public void setCurrentDomain(String currentDomain) {
		this.currentDomain = currentDomain;
	}

	public Hashtable getFormatProperties() {
		return this.formatProperties;
	}

	public void setFormatProperties(Hashtable formatProperties) {
		this.formatProperties = formatProperties;
	}

	public Properties getScannerSettings() {
		return this.scannerSettings;
	}

	public void setScannerSettings(Properties scannerSettings) {
		this.scannerSettings = scannerSettings;
	}

	public Hashtable getCurrentIndex() {
		return this.currentIndex;
	}

	public void setCurrentIndex(Hashtable currentIndex) {
		this.currentIndex = currentIndex;
	}

	public SBLogger getiLogger() {
		return this.iLogger;
	}

	public void setiLogger(SBLogger iLogger) {
		this.iLogger = iLogger;
	}

	public SBLogger getsLogger() {
		return this.sLogger;
	}

	public void setsLogger(SBLogger sLogger) {
		this.sLogger = sLogger;
	}

	public File getFile() {
		return this.file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public Collection getCollection() {
		return this.collection;
	}

	public void setCollection(Collection collection) {
		this.collection = collection;
	}

	public String getCharset() {
		return this.charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public void setRootURLs(ArrayList rootURLs) {
		this.rootURLs = rootURLs;
	}

	public ArrayList getRootURLs() {
		return this.rootURLs;
	}

	public ArrayList getAllowRootFilters() {
		return this.allowRootFilters;
	}

	public void setAllowRootFilters(ArrayList allowRootFilters) {
		this.allowRootFilters = allowRootFilters;
	}

	public ArrayList getDisallowRootFilters() {
		return this.disallowRootFilters;
	}

	public void setDisallowRootFilters(ArrayList disallowRootFilters) {
		this.disallowRootFilters = disallowRootFilters;
	}

	public CodepageDetectorProxy getDetector() {
		return this.detector;
	}

	public void setDetector(CodepageDetectorProxy detector) {
		this.detector = detector;
	}

	public static void setSharedString(String value) {
		sharedString = value;
	}

	public static String getSharedString() {
		return sharedString;
	}

	private static final String[] strings;

	// Decodes the obfuscated string table.
	static {
		String[] decoded = new String[6];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		setSharedString("");
		char partLength = '\u0007';
		int pos = -1;
		loop: while (true) {
			int key = 103;
			pos++;
			String part = encoded.substring(pos, pos + partLength);
			int stage = -1;
			while (true) {
				char[] chars = part.toCharArray();
				int charCount = chars.length;
				int index = 0;
				while (true) {
					if (charCount <= index) {
						String value = new String(chars).intern();
						switch (stage) {

						case 0:
							decoded[count++] = value;
							if ((pos += partLength) < encodedLength) {
								partLength = encoded.charAt(pos);
								break;
							}
							break loop;

						default:
							decoded[count++] = value;
							if ((pos += partLength) < encodedLength) {
								partLength = encoded.charAt(pos);
								continue loop;
							}
							encoded = "";
							encodedLength = "".length();
							partLength = '\u0006';
							pos = -1;
							break;
						}
						key = 203;
						pos++;
						part = encoded.substring(pos, pos + partLength);
						stage = 0;
						break;
					}
					int mask;
					switch (index % 7) {

					case 0:
						mask = 234;
						break;

					case 1:
						mask = 36;
						break;

					case 2:
						mask = 67;
						break;

					case 3:
						mask = 35;
						break;

					case 4:
						mask = 57;
						break;

					case 5:
						mask = 168;
						break;

					default:
						mask = 163;
						break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
					index++;
				}
			}
		}
		strings = decoded;
	}
}
