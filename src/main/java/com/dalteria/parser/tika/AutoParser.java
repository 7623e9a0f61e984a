package com.dalteria.parser.tika;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.parser.DocumentParser;
import com.dalteria.scanner.akka.business.filesystem.FileSystemIndexer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.sax.BodyContentHandler;
import org.xml.sax.ContentHandler;

public class AutoParser implements DocumentParser {
	private URL sourceUrl;
	private Metadata metadata;
	private ContentHandler contentHandler;
	private Parser tikaParser;
	private static SBLogger logger;
	private static final String[] metadataKeys;

	public AutoParser(URL url) {
		this.metadata = null;
		this.contentHandler = null;
		this.sourceUrl = url;
		this.metadata = new Metadata();
		InputStream stream = null;
		try {
			// First try to use uri to resolve file name
			try {
				String filename = URLDecoder.decode(sourceUrl.getFile(), metadataKeys[10]);
				if ((sourceUrl.toString().startsWith(metadataKeys[9]))) {
					File f = null;
					String modifier = sourceUrl.getRef();
					if (modifier == null) {
						f = new File(filename);
					} else {
						f = new File(filename + "" + modifier);
					}
					stream = new BufferedInputStream(new FileInputStream(f));
				} else {
					stream = sourceUrl.openStream();
				}


			} catch (Exception e) {
				logger.errorWithClassInfo("",e, false,AutoParser.class);
			}

			this.tikaParser = new AutoDetectParser();
			this.contentHandler = new BodyContentHandler(-1);
			ParseContext pcontext = new ParseContext();
			pcontext.set(Parser.class, this.tikaParser);
			this.tikaParser.parse(stream, this.contentHandler, this.metadata, pcontext);

		} catch (Exception e) {
			logger.errorWithClassInfo("",e, false,AutoParser.class);
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException ex) {
				logger.error(ex.getMessage(), ex);
			}
		}
	}

	public AutoParser(InputStream stream) {
		this.metadata = null;
		this.contentHandler = null;
		try {
			this.metadata = new Metadata();
			this.tikaParser = new AutoDetectParser();
			this.contentHandler = new BodyContentHandler(-1);
			ParseContext pcontext = new ParseContext();
			pcontext.set(Parser.class, this.tikaParser);
			this.tikaParser.parse(stream, this.contentHandler, this.metadata, pcontext);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException ex) {
				logger.error(ex.getMessage(), ex);
			}
		}
	}

	@Override
	public String parseContent() throws IOException {
		InputStream stream = null;
		try {
			if (FileSystemIndexer.isLocalFile(sourceUrl)) {
				File f;
				try {
					f = new File(sourceUrl.toURI());
				} catch (URISyntaxException e) {
					f = new File(sourceUrl.getPath());
				} catch (IllegalArgumentException e) {
					f = new File(sourceUrl.getPath() + "" + sourceUrl.getRef());
				}
				stream = new BufferedInputStream(new FileInputStream(f));
			} else {
				stream = sourceUrl.openStream();
			}

			this.tikaParser = new AutoDetectParser();
			this.contentHandler = new BodyContentHandler(-1);
			ParseContext pcontext = new ParseContext();
			pcontext.set(Parser.class, this.tikaParser);
			this.tikaParser.parse(stream, this.contentHandler, this.metadata, pcontext);
		} catch (Exception e) {
			logger.error(e.toString(),e);
		} finally {
			if (stream != null) {
				stream.close();
			}
		}
		return (this.contentHandler != null) ? this.contentHandler.toString().intern() : "";
	}

	@Override
	public String parseTitle() throws IOException {
		String cNameLowerCase = "";
		String cName = "";

		for (int i = 0; i < this.metadata.names().length; i++) {
			cName = this.metadata.names()[i];
			cNameLowerCase = cName.toLowerCase().trim();
			if (cNameLowerCase.equals(metadataKeys[7])) {
				return this.metadata.get(cName);
			}
		}
		return "";
	}

	@Override
	public String parseKeywords() throws IOException {
		String cNameLowerCase = "";
		String cName = "";

		for (int i = 0; i < this.metadata.names().length; i++) {
			cName = this.metadata.names()[i];
			cNameLowerCase = cName.toLowerCase().trim();
			if (cNameLowerCase.equals(metadataKeys[3])) {
				return this.metadata.get(cName);
			}
		}
		return "";
	}

	@Override
	public String parseDescription() throws IOException {
		String cNameLowerCase = "";
		String cName = "";

		for (int i = 0; i < this.metadata.names().length; i++) {
			cName = this.metadata.names()[i];
			cNameLowerCase = cName.toLowerCase().trim();
			if (cNameLowerCase.equals(metadataKeys[13])) {
				return this.metadata.get(cName);
			}
		}
		return "";
	}

	@Override
	public ArrayList parseCategory() throws IOException {
		return new ArrayList();
	}

	@Override
	public HashMap parseMetaData() throws IOException {
		HashMap data = new HashMap();
		String cName = "";

		for (int i = 0; i < this.metadata.names().length; i++) {
			cName = this.metadata.names()[i];
		}

		return null;
	}

	@Override
	public void setProperty(Properties prop) {
	}

	@Override
	public void close() {
		this.metadata = null;
		this.tikaParser = null;
	}

	public static void main(String[] args) {
		try {
			long startTime = System.currentTimeMillis();

			getStats();

			URL url = new URL(metadataKeys[4]);
			AutoParser filedetector = new AutoParser(url);
			filedetector.parseContent();

			long endTime = System.currentTimeMillis();

			getStats();
		} catch (Exception e) {
		}
	}

	@Override
	public String parseAuthor() throws IOException {
		String cNameLowerCase = "";
		String cName = "";

		for (int i = 0; i < this.metadata.names().length; i++) {
			cName = this.metadata.names()[i];
			cNameLowerCase = cName.toLowerCase().trim();
			if (cNameLowerCase.equals(metadataKeys[11])) {
				return this.metadata.get(cName);
			}
		}
		return "";
	}

	@Override
	public String parseSubject() throws IOException {
		String cNameLowerCase = "";
		String cName = "";

		for (int i = 0; i < this.metadata.names().length; i++) {
			cName = this.metadata.names()[i];
			cNameLowerCase = cName.toLowerCase().trim();
			if (cNameLowerCase.equals(metadataKeys[0])) {
				return this.metadata.get(cName);
			}
		}
		return "";
	}

	public static void getStats() {
		int mb = 1048576;
		Runtime runtime = Runtime.getRuntime();
		logger.info(metadataKeys[12]);
		logger.info(metadataKeys[1]
          + ((runtime.totalMemory() - runtime.freeMemory()) / mb));
		logger.info(metadataKeys[6] + (runtime.freeMemory() / mb));
		logger.info(metadataKeys[8] + (runtime.totalMemory() / mb));
		logger.info(metadataKeys[5] + (runtime.maxMemory() / mb));
	}

	@Override
	public String parseCanonicalTags() {
		return null;
	}

	@Override
	public ArrayList<String> parseRobotMetaTags() {
		return null;
	}

	static {
		// The string table is packed into two blocks; each part is preceded by its length
		// and XOR-encoded with a per-block key.
		String[] keys = new String[14];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		char partLength = '\u0007';
		int pos = -1;
		int blockKey = 148;
		boolean secondBlock = false;
		while (true) {
			pos++;
			keys[count++] = decodeString(packed.substring(pos, pos + partLength), blockKey);
			if ((pos += partLength) < packedLength) {
				partLength = packed.charAt(pos);
				continue;
			}
			if (secondBlock) {
				break;
			}
			packed = "";
			packedLength = packed.length();
			partLength = ',';
			pos = -1;
			blockKey = 245;
			secondBlock = true;
		}
		metadataKeys = keys;
		logger = LogManager.getLogger(metadataKeys[2]);
	}

	private static String decodeString(String part, int blockKey) {
		char[] chars = part.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 7) {
				case 0:
					mask = 73;
					break;
				case 1:
					mask = 209;
					break;
				case 2:
					mask = 42;
					break;
				case 3:
					mask = 32;
					break;
				case 4:
					mask = 95;
					break;
				case 5:
					mask = 72;
					break;
				default:
					mask = 252;
					break;
			}
			chars[i] = (char) (chars[i] ^ (blockKey ^ mask));
		}
		return new String(chars).intern();
	}
}
