package com.dalteria.parser.word;

import com.dalteria.parser.DocumentParser;
import com.dalteria.parser.POIFSListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

import org.apache.poi.poifs.eventfilesystem.POIFSReader;
import org.apache.poi.poifs.filesystem.DirectoryNode;
import org.apache.poi.poifs.filesystem.DocumentEntry;
import org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.util.IOUtils;
import org.apache.poi.util.LittleEndian;

public class WordDocumentParser implements DocumentParser {
	private URL url;
	private String charset;
	private boolean ready = true;
	private POIFSListener listener = null;

	private Properties properties = new Properties();
	private InputStream inputStream = null;
	private byte[] data = null;

	/**
	 * Creates a Word document parser.
	 * 
	 * @param url
	 *            the document URL
	 */
	public WordDocumentParser(URL url) {
		this.url = url;
		this.charset = Charset.defaultCharset().name();
		load();
	}

	/**
	 * Creates a Word document parser.
	 * 
	 * @param url
	 *            the document URL
	 * @param charset
	 *            the document charset
	 */
	public WordDocumentParser(URL url, String charset) {
		this.url = url;
		this.charset = charset;
		load();
	}

	public WordDocumentParser(InputStream is, String charset) {
		this.inputStream = is;
		this.charset = charset;
		load();
	}

	/**
	 * Creates a Word document parser.
	 * 
	 * @param url
	 *            the document URL
	 * @param charset
	 *            the document charset
	 * @param properties
	 *            the request properties sent when opening the URL
	 */
	public WordDocumentParser(URL url, String charset, Properties properties) {
		this.url = url;
		this.charset = charset;
		this.properties = properties;
		load();
	}

	@Override
	public void setProperty(Properties properties) {

	}

	/**
	 * Parses the Word document content, returning the document plain text.
	 * 
	 * @return the plain text
	 */
	@Override
	public String parseContent() throws IOException {
		String content = "";
		try {
			content = extractText(new ByteArrayInputStream(data));
		} catch (Exception e) {
		}
		return content;
	}

	@Override
	public ArrayList<String> parseRobotMetaTags() {
		return null;
	}

	@Override
	public String parseTitle() throws IOException {
		String title = listener.getTitle();
		return new String(title.getBytes(), charset);
	}

	@Override
	public String parseKeywords() throws IOException {
		String keywords = listener.getKeywords();
		return new String(keywords.getBytes(), charset);
	}

	@Override
	public String parseDescription() throws IOException {
		String description = listener.getDescription();
		return new String(description.getBytes(), charset);
	}

	@Override
	public ArrayList parseCategory() throws IOException {
		return new ArrayList();
	}

	@Override
	public HashMap parseMetaData() throws IOException {
		return null;
	}

	/**
	 * Close the word document parser. Does nothing.
	 */
	@Override
	public void close() {
	}

	private String extractText(InputStream inputStream) throws Exception {

		// create a POI FileSystem object
		POIFSFileSystem poiFileSystem = new POIFSFileSystem(inputStream);

		// get the Word document's text
		ArrayList pieces = new ArrayList();
		DirectoryNode root = poiFileSystem.getRoot();

		DocumentEntry headerProperties = (DocumentEntry) root.getEntry(stringTable[2]);
		DocumentInputStream din = poiFileSystem.createDocumentInputStream(stringTable[2]);
		byte[] header = new byte[headerProperties.getSize()];

		din.read(header);
		din.close();

		short clxFlags = LittleEndian.getShort(header, 10);
		boolean fComplexFile = ((clxFlags & 0x200) != 0);

		// get piece descriptor
		int clxOffset = LittleEndian.getInt(header, 418);

		String tableName = null;
		if (fComplexFile) {
			tableName = stringTable[7];
		} else {
			tableName = stringTable[6];
		}

		DocumentEntry tableProperties = (DocumentEntry) poiFileSystem.getRoot().getEntry(tableName);
		byte[] table = new byte[tableProperties.getSize()];

		din = poiFileSystem.createDocumentInputStream(tableName);
		din.read(table);
		din.close();
		din = null;
		headerProperties = null;
		tableProperties = null;
		tableName = null;
		poiFileSystem = null;
		root = null;

		int charSize = readPieceTable(table, clxOffset, pieces);

		StringBuffer sb = new StringBuffer();
		int size = pieces.size();
		for (int i = 0; i < size; i++) {
			WordTextPiece nextPiece = (WordTextPiece) pieces.get(i);
			int start = nextPiece.getStart();
			int length = nextPiece.getLength();
			boolean usesUnicode = nextPiece.usesUnicode();
			String text = null;

			if (usesUnicode) {
				text = new String(header, start, length * charSize, stringTable[5]);
			} else {
				text = new String(header, start, length, stringTable[0]);
			}
			sb.append(text).append(" ");
		}
		return sb.toString();
	}

	/**
	 * Reads the piece table at the given offset of the table stream and adds
	 * one text piece per piece descriptor to the given list.
	 *
	 * @return the character size, 1 if any piece is compressed, else 2
	 */

	private static int readPieceTable(byte[] datastream, int offset, ArrayList pieces) throws java.io.IOException {
		int charSize = 2;

		// if byte[i] is 1, then we've got a Prc structure, which should be
		// skipped
		while (datastream[offset] == 1) {
			offset++;
			int prcSize = LittleEndian.getUShort(datastream, offset);
			offset = offset + 2 + prcSize; // 2 bytes for the size field plus
											// the prc data
		}

		int plcfSize = 0;

		// Next should be a Pcl (piece descriptor)
		if (datastream[offset] == 2) {
			offset++; // skip the marker byte
			plcfSize = LittleEndian.getInt(datastream, offset);
			offset += 4;
		} else {
			throw new IOException(stringTable[1]);
		}

		// read the piece information
		// first get the number of pieces based on the size
		int numPieces = (plcfSize - 4) / 12;

		// next get the beginning and endpoint of the pieces
		for (int x = 0; x < numPieces; x++) {
			int multiplier = (numPieces + 1) * 4 + (x * 8) + 2; // skip the
																// numPieces + 1
																// positions, step
																// through the
																// 8-byte
																// descriptors,
																// +2 for skipping
																// their start
																// bytes
			int fc = LittleEndian.getInt(datastream, offset + multiplier);

			// check and see if we've got a compressed piece, if so adjust
			// accordingly
			boolean fCompressed = ((fc & 0x40000000) != 0);
			fc = fCompressed ? (fc & 0xbfffffff) / 2 : fc;
			boolean usesUnicode = !fCompressed;
			if (fCompressed) {
				charSize = 1;
			}

			int start = fc;
			int end = LittleEndian.getInt(datastream, offset + (x + 1) * 4);
			end = end - LittleEndian.getInt(datastream, offset + (x * 4));
			WordTextPiece nextPiece = new WordTextPiece(start, end, usesUnicode);
			pieces.add(nextPiece);
		}
		return charSize;
	}

	private static final String[] stringTable;

	private void load() {
		try {
			listener = new POIFSListener();
			POIFSReader reader = new POIFSReader();
			reader.registerListener(listener, stringTable[3]);
			data = IOUtils.toByteArray(openSource());
			reader.read(new ByteArrayInputStream(data));
		} catch (Exception e) {
		}
	}

	private InputStream openSource() throws IOException {
		if (inputStream != null) {
			return inputStream;
		}
		URLConnection connection = url.openConnection();
		Enumeration names = properties.propertyNames();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			connection.setRequestProperty(name, properties.getProperty(name));
		}
		return connection.getInputStream();
	}

	public static void main(String args[]) {
		try {
			new WordDocumentParser(new URL(stringTable[4]));
		} catch (Exception e) {
		}
	}

	@Override
	public String parseAuthor() throws IOException {
		String author = listener.getAuthor();
		return new String(author.getBytes(), charset);
	}

	@Override
	public String parseSubject() throws IOException {
		String description = listener.getDescription();
		return new String(description.getBytes(), charset);
	}

	@Override
	public String parseCanonicalTags() {
		return null;
	}

	private static int state;

	public static void setState(int s) {
		state = s;
	}

	public static int getState() {
		return state;
	}

	public static int getDefaultState() {
		return getState() == 0 ? 38 : 0;
	}

	// decodes the string table
	static {
		String[] decoded = new String[8];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\n';
		setState(0);
		int index = -1;
		outer: while (true) {
			int key = 201;
			index++;
			String chunk = encoded.substring(index, index + chunkLength);
			int mode = -1;
			while (true) {
				char[] chunkChars = chunk.toCharArray();
				for (int charIndex = 0; charIndex < chunkChars.length; charIndex++) {
					int mask;
					switch (charIndex % 7) {
					case 0:
						mask = 194;
						break;
					case 1:
						mask = 229;
						break;
					case 2:
						mask = 61;
						break;
					case 3:
						mask = 98;
						break;
					case 4:
						mask = 253;
						break;
					case 5:
						mask = 50;
						break;
					default:
						mask = 202;
						break;
					}
					chunkChars[charIndex] = (char) (chunkChars[charIndex] ^ (key ^ mask));
				}
				String value = new String(chunkChars).intern();
				switch (mode) {
				case 0:
					decoded[count++] = value;
					if ((index += chunkLength) < encodedLength) {
						chunkLength = encoded.charAt(index);
						break;
					}
					stringTable = decoded;
					break outer;
				default:
					decoded[count++] = value;
					if ((index += chunkLength) < encodedLength) {
						chunkLength = encoded.charAt(index);
						continue outer;
					}
					encoded = "";
					encodedLength = "".length();
					chunkLength = '\u0006';
					index = -1;
					break;
				}
				key = 51;
				index++;
				chunk = encoded.substring(index, index + chunkLength);
				mode = 0;
			}
		}
	}
}
