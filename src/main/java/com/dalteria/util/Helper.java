package com.dalteria.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Helper holds the small shared rules of the application: file types, encodings,
 * passwords, dates and the text clean-up used by the scanners and servlets.
 */
public final class Helper {

	private Helper() {
	}

	/** Session attribute that holds the login state set by the login servlets. */
	private static final String LOGIN_ATTRIBUTE = "login";
	/** Value of the login attribute after a failed login. */
	private static final String LOGIN_FAILED = "invalid";
	private static final String BUILD_DATE_FORMAT = "yyyy-MM-dd";
	private static final String MODIFIED_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final int DESCRIPTION_LENGTH = 256;
	private static final String CATEGORY_SEPARATOR = "/";

	/** File extension (lower case) to document format. */
	private static final Map<String, String> FORMATS = new HashMap<String, String>();

	static {
		// Keys must be lower case, since getExt lower-cases. An extension listed twice keeps the
		// format of its last addFormat.
		addFormat("HTML", "html", "htm", "xhtml", "shtml");
		addFormat("PDF", "pdf");
		addFormat("WORD", "doc", "docx", "dotx", "docm", "dotm", "dot", "xps");
		addFormat("EXCEL", "xls", "xlsx", "xlsm", "xltx", "xltm", "xlsb", "xlam", "xlt", "xla");
		addFormat("PPT", "ppt", "pptx", "pps", "ppsx", "pptm", "potx", "potm", "ppam", "ppsm", "pot", "ppa");
		addFormat("RTF", "rtf");
		addFormat("TEXT", "txt", "csv");
		addFormat("XML", "xml");
		addFormat("PST", "pst", "ost");
		addFormat("ODF", "odt", "odp", "ods", "odg");
		addFormat("WP", "wpd", "wp");
		addFormat("DWG", "dwg");
		addFormat("PSD", "psd");
		addFormat("PSP", "psp");
		addFormat("VSD", "vsd", "vst");
		addFormat("MP3", "mp3");
		addFormat("WAV", "wav");
		addFormat("MID", "mid");
		addFormat("MIDI", "midi");
		addFormat("JPEG", "jpeg");
		addFormat("JPG", "jpg");
		addFormat("GIF", "gif");
		addFormat("TIFF", "tiff", "tif");
		addFormat("PNG", "png");
		addFormat("BMP", "bmp");
		addFormat("MPEG", "mpeg");
		addFormat("MPG", "mpg");
		addFormat("AVI", "avi");
		addFormat("MOV", "mov");
		addFormat("WMV", "wmv");
		addFormat("RM", "rm");
		addFormat("3GP", "3gp");
		addFormat("MP4", "mp4");
		addFormat("FLV", "flv");
		addFormat("MBOX", "mbox");
		addFormat("EMLX", "emlx");
		addFormat("EML", "eml");
		addFormat("MSG", "msg");
		addFormat("EPUB", "epub");
		addFormat("KEY", "key");
		addFormat("PAGES", "pages");
		addFormat("NUMBERS", "numbers");
		addFormat("SVG", "svg");
		addFormat("AIF", "aif");
		addFormat("AIFF", "aiff");
		addFormat("ZIP", "zip");
		addFormat("TAR", "tar");
		// These two-part keys only match because getExt returns "tar.gz" and "tar.bz2" whole.
		addFormat("TAR_BZ2", "tar.bz2", "tbz2");
		addFormat("TAR_GZ", "tar.gz", "tgz");
	}

	private static void addFormat(String format, String... extensions) {
		for (String ext : extensions) {
			FORMATS.put(ext, format);
		}
	}

	// file types

	/**
	 * Returns the extension of the file name in lower case ("tar.gz" and "tar.bz2"
	 * count as one), or "" when the name has none.
	 */
	public static String getExt(File file) {
		return getExt(file.getName());
	}

	static String getExt(String name) {
		String lower = name.toLowerCase(Locale.ENGLISH);
		if (lower.endsWith(".tar.gz") || lower.endsWith(".tar.bz2")) {
			// "Backup.TAR.GZ" gives "tar.gz", not "gz".
			return lower.substring(lower.indexOf(".tar.") + 1);
		}
		int dot = lower.lastIndexOf('.');
		// No dot, or a trailing dot as in "file.", gives "". A leading dot as in ".profile" gives
		// "profile".
		if (dot < 0 || dot == lower.length() - 1) {
			return "";
		}
		return lower.substring(dot + 1);
	}

	/**
	 * Returns the document format (HTML, PDF, WORD, EXCEL, PPT, ...) of the file
	 * from its extension, or "" when the extension is unknown.
	 */
	public static String getFormat(File file) {
		String format = FORMATS.get(getExt(file));
		return format == null ? "" : format;
	}

	/** Returns the file name of the URL's path, decoded; "" for a directory URL. */
	public static String getFilename(URL url) {
		String path = url.getPath();
		// Everything after the last slash; a path ending in / gives "".
		String name = path.substring(path.lastIndexOf('/') + 1);
		try {
			// URLDecoder also turns + into a space. A malformed escape such as %zz leaves the name
			// undecoded.
			return URLDecoder.decode(name, "UTF-8");
		} catch (Exception e) {
			return name;
		}
	}

	// encodings

	/** Decodes Base64 text (line breaks allowed) to bytes. */
	public static byte[] decode(String value) {
		if (value == null) {
			return null;
		}
		// The MIME decoder skips line breaks and other characters outside the Base64 alphabet.
		return Base64.getMimeDecoder().decode(value);
	}

	/** Encodes bytes as one line of Base64 text. */
	public static String encode(byte[] value) {
		if (value == null) {
			return null;
		}
		return Base64.getEncoder().encodeToString(value);
	}

	/**
	 * Replaces characters unsafe for HTML output (non-ASCII and " < > & /) with spaces.
	 */
	public static String encodeHTML(String str) {
		StringBuilder sb = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			// Characters are replaced, not escaped, so the output is as long as the input; é
			// becomes one space.
			if (c > 127 || c == '"' || c == '<' || c == '>' || c == '&' || c == '/') {
				sb.append(' ');
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Reads a compressed HTTP body (gzip, or zlib/raw deflate) and returns it as text
	 * in the given charset.
	 */
	public static String deflateContent(InputStream in, String charset) throws IOException {
		// Two bytes of pushback let the header be peeked and put back, so the decompressor still
		// reads it.
		PushbackInputStream pin = new PushbackInputStream(in, 2);
		byte[] head = new byte[2];
		int n = pin.read(head);
		// An empty body gives "".
		if (n <= 0) {
			return "";
		}
		pin.unread(head, 0, n);
		InputStream zin;
		// 1F 8B starts a gzip stream.
		if (n == 2 && (head[0] & 0xff) == 0x1f && (head[1] & 0xff) == 0x8b) {
			zin = new GZIPInputStream(pin);
		} else if (n == 2 && (head[0] & 0x0f) == 8 && (((head[0] & 0xff) << 8) | (head[1] & 0xff)) % 31 == 0) {
			zin = new InflaterInputStream(pin);
		} else {
			// Anything else is read as raw deflate without a header.
			zin = new InflaterInputStream(pin, new java.util.zip.Inflater(true));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		try {
			while ((read = zin.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			// Closing zin also closes the pushback stream and the caller's stream.
			zin.close();
		}
		// The charset is applied only to the whole inflated body, so multi-byte characters split
		// across reads stay whole.
		return new String(out.toByteArray(), charset);
	}

	// text

	/**
	 * Cleans parsed text for the index: drops control characters and characters
	 * not allowed in XML, and folds runs of white space into one space.
	 */
	public static String validateText(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		boolean space = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Keeps tab, LF, CR and the XML character ranges. Surrogate halves are kept so
			// characters above FFFF survive.
			boolean valid = c == '\t' || c == '\n' || c == '\r' || (c >= 0x20 && c <= 0xD7FF)
					|| (c >= 0xE000 && c <= 0xFFFD) || Character.isSurrogate(c);
			if (!valid) {
				continue;
			}
			// White space, including the no-break space that isWhitespace does not count, only
			// sets a flag. One space is written before the next visible character, so leading and
			// trailing runs vanish.
			if (Character.isWhitespace(c) || c == '\u00a0') {
				space = true;
				continue;
			}
			if (space && sb.length() > 0) {
				sb.append(' ');
			}
			space = false;
			sb.append(c);
		}
		return sb.toString();
	}

	/** Removes HTML/XML tags from the text. */
	public static String stripTags(String text) {
		if (text == null) {
			return null;
		}
		// Removes everything from a < up to the next >, then trims.
		return text.replaceAll("<[^>]*>", "").trim();
	}

	/** Returns the start of the content as description: at most 256 characters, then "...". */
	public static String getDescription(String content) {
		// White space is folded before counting, so a cut description is 256 characters plus
		// "...", 259 in all.
		String text = content.replaceAll("\\s+", " ").trim();
		if (text.length() > DESCRIPTION_LENGTH) {
			return text.substring(0, DESCRIPTION_LENGTH) + "...";
		}
		return text;
	}

	/**
	 * Splits a category path such as "a/b/c" into its levels: the first level alone,
	 * each further level with its leading separator ("a", "/b", "/c"), so that the
	 * levels joined give the path of each level.
	 */
	public static ArrayList getCategories(String category) {
		ArrayList<String> levels = new ArrayList<String>();
		// Empty levels from leading, doubled or trailing slashes are dropped: "/a//b/" gives "a",
		// "/b".
		for (String part : category.split(CATEGORY_SEPARATOR)) {
			part = part.trim();
			if (part.isEmpty()) {
				continue;
			}
			levels.add(levels.isEmpty() ? part : CATEGORY_SEPARATOR + part);
		}
		return levels;
	}

	// passwords

	/** One-way encryption of a password (SHA-256 of its UTF-8 bytes). */
	public static byte[] encrypt(String password) {
		try {
			// The same password always gives the same 32 bytes, which is what comparePassword
			// compares.
			return MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** True when both encrypted passwords are given and equal. */
	public static boolean comparePassword(byte[] entered, byte[] stored) {
		// An empty stored value never matches, whatever was entered.
		if (entered == null || stored == null || stored.length == 0) {
			return false;
		}
		// MessageDigest.isEqual takes no longer or shorter depending on where the bytes differ.
		return MessageDigest.isEqual(entered, stored);
	}

	/** True when the request's session belongs to a logged-in user. */
	public static boolean validateUser(HttpServletRequest request) throws IOException {
		HttpSession session = request.getSession(false);
		if (session == null) {
			return false;
		}
		Object login = session.getAttribute(LOGIN_ATTRIBUTE);
		// Logged in means a non-empty login attribute that is not the failed-login marker.
		return login != null && !login.toString().isEmpty() && !LOGIN_FAILED.equals(login);
	}

	// dates

	/** The file's last-modified time. */
	public static Date getModifiedDate(File file) {
		return new Date(file.lastModified());
	}

	/** The file's last-modified time for messages, e.g. 2016-03-01 12:00:00. */
	public static String getModifiedDateString(File file) {
		// A new SimpleDateFormat per call, since one instance must not be shared between threads.
		return new SimpleDateFormat(MODIFIED_DATE_FORMAT, Locale.US).format(getModifiedDate(file));
	}

	/** The file's last-modified time as the index stores it: ISO 8601 in UTC. */
	public static String getDateStringToIndex(File file) {
		// Joda's toString gives ISO 8601 with milliseconds, in UTC after withZone.
		return new DateTime(file.lastModified()).withZone(DateTimeZone.UTC).toString();
	}

	/** The current time as the index stores it: ISO 8601 in UTC. */
	public static String getCurrentDate() {
		return new DateTime().withZone(DateTimeZone.UTC).toString();
	}

	// installation

	/** The version of this build, e.g. 8.6.7. */
	public static String getVersion() {
		return Constants.Version + "." + Constants.Revision;
	}

	/**
	 * The date of this build. When the build carries no readable date it is taken
	 * as built today.
	 */
	public static Date getBuildDate() {
		try {
			return new SimpleDateFormat(BUILD_DATE_FORMAT, Locale.US).parse(Constants.Build_Date);
		} catch (ParseException e) {
			return new Date();
		}
	}

	/** True when the web application's folder cannot be written to. */
	public static boolean isReadOnly(ServletContext context) {
		// getRealPath is null when the application has no folder on disk; that counts as
		// read-only.
		String path = context.getRealPath("/");
		return path == null || !new File(path).canWrite();
	}

	/** The kind of Java VM this runs on: Constants.JVM_IBM or Constants.JVM_SUN. */
	public static int getJVM() {
		String vendor = System.getProperty("java.vendor", "");
		// Any vendor whose name does not contain IBM counts as Sun.
		return vendor.toUpperCase(Locale.ENGLISH).contains("IBM") ? Constants.JVM_IBM : Constants.JVM_SUN;
	}

	/**
	 * Registers the https protocol of the HTTP client with the SSL socket factory
	 * that fits this Java VM (each one is built on its VM's own SSL classes, so it
	 * is loaded by name).
	 */
	public static void setHTTPSProtocol() {
		String factoryClass = getJVM() == Constants.JVM_IBM
				? "com.dalteria.scanner.http.ibm.EasySSLProtocolSocketFactory"
				: "com.dalteria.scanner.http.sun.EasySSLProtocolSocketFactory";
		try {
			SecureProtocolSocketFactory factory = (SecureProtocolSocketFactory) Class.forName(factoryClass)
					.getDeclaredConstructor().newInstance();
			// The registration is global for the HTTP client; 443 is the default https port.
			Protocol.registerProtocol("https", new Protocol("https", factory, 443));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
