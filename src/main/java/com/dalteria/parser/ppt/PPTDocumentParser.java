/*
 * Reads a PowerPoint file once into a byte array, hands it to a POIFS event reader whose listener
 * supplies title, author, keywords and description, and keeps the bytes so parseContent can reopen
 * them as a POIFS file system. Text comes from one named document stream through a byte-at-a-time
 * state machine in extractText that splits each record into an 8-byte header and a payload. After
 * each container header, updateState decides whether payload bytes are kept. appendByte buffers a
 * record's kept bytes and decodes them at its last byte. All parse state lives in instance fields
 * shared across these calls.
 */
package com.dalteria.parser.ppt;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.parser.DocumentParser;
import com.dalteria.parser.POIFSListener;
import com.dalteria.util.PPTUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

import org.apache.poi.poifs.eventfilesystem.POIFSReader;
import org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.util.HexDump;
import org.apache.poi.util.IOUtils;

/**
 * Extracts text and summary properties from PowerPoint documents. The text
 * is read by walking the record headers of a POIFS document stream byte by
 * byte and collecting the payload of text records.
 */
public class PPTDocumentParser implements DocumentParser
{
	/**
	 * Capacity of byteBuffer; once bufferPos reaches it, appendByte stores no more bytes, so a
	 * payload longer than 8192 bytes is cut short.
	 */
	private static final int BUFFER_SIZE = 8192;

	/**
	 * When true, extractText, updateState and appendByte log each header field and decoded string.
	 */
	static boolean verbose;

	private char[] charBuffer = new char[128];

	private byte[] byteBuffer = new byte[BUFFER_SIZE];

	/**
	 * Next write index into byteBuffer; it is reset to 0 when appendByte sees the first payload
	 * byte of a record.
	 */
	private int bufferPos = 0;

	/**
	 * Set by updateState: 1 lets appendByte keep payload bytes, 0 makes it ignore them.
	 */
	private int pendingFlag = 0;

	/**
	 * Stays 0 until the first code 1006, then becomes 1, so every later 1006 adds a line break but
	 * the first does not.
	 */
	private int lineCount = 0;

	/**
	 * Code from the previous updateState call, read when code 13 arrives.
	 */
	private int lastCode = 0;

	/**
	 * Recreated at the start of each extractText, so text from an earlier call is not carried
	 * over.
	 */
	private StringBuffer textBuffer = new StringBuffer();

	private URL url;

	private String encoding;

	private boolean active = true;

	private POIFSListener listener = null;

	private Properties requestProperties = new Properties();

	private InputStream inputStream;

	/**
	 * Whole input as read by loadDocument; if loading failed it stays null and parseContent
	 * returns an empty string.
	 */
	private byte[] data;

	private static SBLogger logger;

	private static String stateMarker;

	private static final String[] strings;

	// Decodes the packed, length-prefixed string table; each block uses its own key.
	static
	{
		String[] decoded = new String[20];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		char segmentLength = '\u0013';
		setStateMarker("");
		int pos = -1;
		int key = 158;
		boolean secondBlock = false;
		// substring(++pos, pos + segmentLength) increments pos before both bounds are computed, so
		// pos starts at -1 and the first length of each block is set in code. Every char is XORed
		// with the block key combined with one of seven masks chosen by index mod 7.
		while (true)
		{
			String segment = packed.substring(++pos, pos + segmentLength);
			char[] chars = segment.toCharArray();
			for (int n = 0; n < chars.length; n++)
			{
				int mask;
				switch (n % 7)
				{
					case 0:
						mask = 62;
						break;
					case 1:
						mask = 189;
						break;
					case 2:
						mask = 214;
						break;
					case 3:
						mask = 163;
						break;
					case 4:
						mask = 142;
						break;
					case 5:
						mask = 139;
						break;
					default:
						mask = 192;
						break;
				}
				chars[n] = (char) (chars[n] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			// After a segment, pos points at the char holding the next segment's length; at the
			// end of a block the first time switches to the second block and the second time ends
			// the loop.
			if ((pos += segmentLength) < packedLength)
			{
				segmentLength = packed.charAt(pos);
				continue;
			}
			if (secondBlock)
			{
				break;
			}
			packed = "";
			packedLength = packed.length();
			segmentLength = '\u001f';
			pos = -1;
			key = 180;
			secondBlock = true;
		}
		strings = decoded;
		verbose = false;
		// The logger is created only after the table is filled, since its name comes from it.
		logger = LogManager.getLogger(strings[6]);
	}

	public static void setStateMarker(String marker)
	{
		stateMarker = marker;
	}

	public static String getStateMarker()
	{
		return stateMarker;
	}

	public PPTDocumentParser(URL url)
	{
		// Any exception during loading is swallowed, so a bad source still yields an instance
		// rather than a constructor error.
		try
		{
			this.url = url;
			// The platform default charset is used to re-decode title, keywords and description.
			encoding = Charset.defaultCharset().name();
			loadDocument();
		}
		catch (Exception ex)
		{
		}
	}

	public PPTDocumentParser(URL url, String encoding)
	{
		try
		{
			this.url = url;
			this.encoding = encoding;
			loadDocument();
		}
		catch (Exception ex)
		{
		}
	}

	public PPTDocumentParser(InputStream inputStream, String encoding)
	{
		try
		{
			this.inputStream = inputStream;
			this.encoding = encoding;
			loadDocument();
		}
		catch (Exception ex)
		{
		}
	}

	public PPTDocumentParser(URL url, String encoding, Properties props)
	{
		try
		{
			this.url = url;
			this.encoding = encoding;
			requestProperties = props;
			loadDocument();
		}
		catch (Exception ex)
		{
		}
	}

	@Override
	public String parseContent() throws IOException
	{
		String s = "";
		try
		{
			// data is reparsed as a fresh POIFS file system on each call, so parseContent can run
			// more than once; any failure yields an empty string.
			s = extractText(new ByteArrayInputStream(data));
		}
		catch (Exception e)
		{
		}
		return s.trim();
	}

	@Override
	public String parseTitle() throws IOException
	{
		byte[] bytes;
		// The title is turned back into bytes with the platform default charset, then decoded with
		// the chosen encoding.
		bytes = listener.getTitle().getBytes();
		return new String(bytes, encoding);
	}

	@Override
	public String parseKeywords() throws IOException
	{
		byte[] bytes = listener.getKeywords().getBytes();
		return new String(bytes, encoding);
	}

	@Override
	public String parseDescription() throws IOException
	{
		byte[] bytes = listener.getDescription().getBytes();
		return new String(bytes, encoding);
	}

	@Override
	public ArrayList parseCategory() throws IOException
	{
		return new ArrayList();
	}

	@Override
	public HashMap parseMetaData() throws IOException
	{
		return null;
	}

	@Override
	public String parseAuthor() throws IOException
	{
		return listener.getAuthor();
	}

	@Override
	public String parseSubject() throws IOException
	{
		// Subject is served from the description property.
		return listener.getDescription();
	}

	@Override
	public void setProperty(Properties properties)
	{}

	@Override
	public void close(){}

	private String extractText(InputStream in) throws Exception
	{
		int version = 0;
		int value = 0;
		int type = 0;
		int length = 0;
		int recordLength = 0;
		int position = 0;
		byte[] data = new byte[16];
		textBuffer = new StringBuffer();
		// Only the document stream named by strings[16] is walked; each pass reads one byte, and
		// position says which header or payload byte it is.
		DocumentInputStream is = new POIFSFileSystem(in).createDocumentInputStream(strings[16]);
		while (is.read(data, 0, 1) > 0)
		{
			if (verbose && position == 0)
			{
				logger.info(strings[17]);
				logger.info(strings[3] + position);
			}
			// States 0-7 read the 8 byte record header, higher states the record data.
			switch (position)
			{
				case 0:
					value = PPTUtils.getU8(data, 0);
					type = 0;
					length = 0;
					// Positions 1 to 6 stay below recordLength + 7 with this value, and case 7
					// replaces it before any payload byte is read.
					recordLength = 80;
					if (verbose)
					{
						logger.info(strings[19] + HexDump.toHex(value));
					}
					break;
				case 1:
					// Header bytes are little-endian: the second byte fills bits 8 to 15, the low
					// four bits then become version and the rest stays in value.
					value = value | (data[0] << 8);
					if (verbose)
					{
						logger.info(strings[19] + HexDump.toHex(value));
					}
					version = value & 0xf;
					if (verbose)
					{
						logger.info(strings[11] + HexDump.toHex(version));
					}
					value = value >> 4;
					if (verbose)
					{
						logger.info(strings[19] + HexDump.toHex(value));
					}
					break;
				case 2:
					type = PPTUtils.getU8(data, 0);
					if (verbose)
					{
						logger.info(strings[10] + HexDump.toHex(type));
					}
					break;
				case 3:
					// Only bits 8 to 11 of the shifted byte are kept, so type is at most 0xfff;
					// bytes 0xE8 0x03 give 0x3E8, which is 1000.
					type = (int) (type | (0xfffL & (data[0] << 8)));
					if (verbose)
					{
						logger.info(strings[10] + HexDump.toHex(type));
					}
					break;
				case 4:
					length = PPTUtils.getU8(data, 0);
					if (verbose)
					{
						logger.info(strings[14] + HexDump.toHex(length));
					}
					break;
				case 5:
					length = length | (data[0] << 8);
					if (verbose)
					{
						logger.info(strings[14] + HexDump.toHex(length));
					}
					break;
				case 6:
					length = length | (data[0] << 16);
					if (verbose)
					{
						logger.info(strings[14] + HexDump.toHex(length));
					}
					break;
				case 7:
					length = length | (data[0] << 24);
					// Bytes 4 to 7 give the payload length; for example, 0x10 0x00 0x00 0x00 is
					// 16, so the payload fills positions 8 to 23.
					recordLength = length;
					if (verbose)
					{
						logger.info(strings[14] + HexDump.toHex(length));
					}
					if (verbose)
					{
						logger.info(strings[15] + HexDump.toHex(recordLength));
					}
					// A container record: its children follow directly, so read the next header.
					if (version == 15)
					{
						if (verbose)
						{
							logger.info(strings[13]);
						}
						type &= ~0;
						// Only containers reach updateState, so the flag set by the last container
						// header governs the payload records after it.
						updateState(type);
						// The increment below turns -1 into 0, so the next byte starts a child
						// header.
						position = -1;
					}
					break;
				default:
					break;
			}
			if (position > 7)
			{
				// Index runs from 0 to recordLength - 1; a space is added for every payload byte,
				// kept or not, and trim in parseContent removes only those at the ends.
				appendByte(type, position - 8, recordLength - 1, data[0]);
				textBuffer.append(" ");
			}
			// A zero-length record resets right after its header, because position 7 equals 0 + 7.
			if (position == recordLength + 7)
			{
				position = 0;
			}
			else
			{
				position++;
			}
		}
		is.close();
		return this.textBuffer.toString();
	}

	private void loadDocument()
	{
		try
		{
			listener = new POIFSListener();
			POIFSReader reader = new POIFSReader();
			// The listener is registered before read so the reader reports the document named by
			// strings[0] to it.
			reader.registerListener(listener, strings[0]);
			// The stream is buffered whole so it can be read twice: here for properties and later
			// by extractText for text.
			data = IOUtils.toByteArray(openStream());
			reader.read(new ByteArrayInputStream(data));
		}
		catch (Exception e)
		{
		}
	}

	void updateState(int code)
	{
		if (verbose)
		{
			logger.info(strings[18]);
			logger.info(strings[5] + HexDump.toHex(code));
		}
		if (code == 1006)
		{
			if (lineCount > 0)
			{
				textBuffer.append("\n");
			}
			else
			{
				lineCount = 1;
			}
		}
		switch (code)
		{
			case 13:
				// Code 17 followed by 13 gives 0, while 1006 followed by 13 gives 1.
				pendingFlag = (lastCode == 17) ? 0 : 1;
				break;
			case 4080:
				pendingFlag = 1;
				break;
			default:
				pendingFlag = 0;
				break;
		}
		lastCode = code;
	}

	void appendByte(int code, int index, int lastIndex, byte value)
	{
		// This check runs before the index-0 reset below.
		if (bufferPos >= BUFFER_SIZE)
		{
			return;
		}
		if (pendingFlag == 0)
		{
			return;
		}
		// A new record starts: clear the buffer.
		if (index == 0)
		{
			for (int i = 0; i < byteBuffer.length; i++)
			{
				byteBuffer[i] = 0;
			}
			this.bufferPos = 0;
		}
		switch (code)
		{
			// Records of types 4000 and 4026 are collected whole, then decoded by
			// appendDecodedText at their last byte.
			case 4000:
			case 4026:
				byteBuffer[this.bufferPos++] = value;
				if (index == lastIndex)
				{
					appendDecodedText(byteBuffer, bufferPos);
				}
				return;
			// Type 4008 bytes are decoded with strings[8] and appended after a line break,
			// followed by strings[4].
			case 4008:
				byteBuffer[this.bufferPos++] = value;
				if (index != lastIndex)
				{
					return;
				}
				try
				{
					String compressedString = new String(byteBuffer, 0,
							bufferPos, strings[8]);
					if (compressedString.length() > 0)
					{
						textBuffer.append("\n");
						textBuffer.append(compressedString);
						textBuffer.append(strings[4]);
						if (verbose)
						{
							logger.info(strings[12] + compressedString);
						}
					}
				}
				catch (UnsupportedEncodingException uee)
				{
					logger.errorWithClassInfo(
							"", uee,
							false, PPTDocumentParser.class);
				}
				return;
			default:
				return;
		}
	}

	// Decodes the collected bytes and appends the text on its own line.
	void appendDecodedText(byte[] data, int dataLength)
	{
		String decodedString = null;
		// Each character is two bytes; dataLength already counts bytes.
		try
		{
			// Keeps the decode within the array even if dataLength exceeds it.
			int length = Math.min(dataLength, data.length);
			decodedString = new String(data, 0, length, strings[7]);
		}
		catch (UnsupportedEncodingException uee)
		{
		}
		if (verbose)
		{
			logger.info(strings[12] + decodedString);
		}
		// Blank text adds nothing; other text is framed by line breaks.
		if( decodedString.trim().length() > 0 )
			{
		        textBuffer.append("\n");
			    textBuffer.append(decodedString);
			    textBuffer.append("\n");
			}

        if (!SBLogger.isEnabled()) {
            // When SBLogger reports it is disabled, the state marker is set to strings[9].
            setStateMarker(strings[9]);
        }
	}

	private InputStream openStream() throws IOException
	{
		if (inputStream != null)
		{
			// A stream given to the constructor, or one opened earlier from the URL, is returned
			// as is.
			return inputStream;
		}
		else if (inputStream == null)
		{
			URLConnection connection = url.openConnection();
			// Each request property becomes a request header before the input stream is opened.
			Enumeration enumeration = requestProperties.propertyNames();
			while (enumeration.hasMoreElements())
			{
				String str = (String) enumeration.nextElement();
				connection.setRequestProperty(str, requestProperties
						.getProperty(str));
			}
			inputStream = connection.getInputStream();
		}
		return this.inputStream;
	}

	/**
	 * Loads the URL in strings[1] with encoding strings[2] and logs its title, description and
	 * content, turning on verbose only after construction.
	 */
	public static void main(String[] args)
	{
		try
		{
			PPTDocumentParser parser;
			URL url = new URL(strings[1]);
			parser = new PPTDocumentParser(url, strings[2]);
			PPTDocumentParser.verbose = true;
			logger.info(parser.parseTitle());
			logger.info(parser.parseDescription());
			logger.info(parser.parseContent());
		}
		catch (Exception ex)
		{
			logger.errorWithClassInfo("", ex, false,
					PPTDocumentParser.class);
		}
	}

	@Override
	public String parseCanonicalTags()
	{
		// No canonical tags are extracted.
		return null;
	}

	@Override
	public ArrayList<String> parseRobotMetaTags()
	{
		// No robot meta tags are extracted.
		return null;
	}
}
