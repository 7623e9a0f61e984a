package com.dalteria.scanner.akka.business.filesystem;

import com.dalteria.index.Collection;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.parser.DocumentParser;
import com.dalteria.scanner.akka.to.filesystem.FileToIndex;
import com.dalteria.scanner.storm.ParserDetector;
import com.dalteria.scanner.storm.file.FastFileIndexer;
import com.dalteria.util.Helper;
import com.dalteria.util.RootURL;
import com.pff.PSTFile;

import info.monitorenter.cpdetector.io.ASCIIDetector;
import info.monitorenter.cpdetector.io.CodepageDetectorProxy;
import info.monitorenter.cpdetector.io.JChardetFacade;
import info.monitorenter.cpdetector.io.ParsingDetector;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.attribute.AclEntryFlag;
import java.util.Hashtable;
import java.util.Set;

import org.apache.xerces.util.XMLChar;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Indexes the files met by the file system scanner: archives with their
 * entries, PST mail files mail by mail, every other file with the parser of
 * its format. A file indexed before and not modified since is left as it is.
 */
public class FileSystemIndexer {

	private Collection collection;
	/** the documents indexed before: key (lower-case path) to index date */
	private Hashtable currentIndex;
	private PSTIndexer pstIndexer;
	private SBLogger logger;

	public FileSystemIndexer(Collection collection, Hashtable currentIndex) {
		this.collection = collection;
		// Null means nothing was indexed before: every file counts as modified.
		this.currentIndex = currentIndex == null ? new Hashtable() : currentIndex;
		this.logger = LogManager.getLogger(FileSystemIndexer.class.getName());
		CodepageDetectorProxy codepageDetector = CodepageDetectorProxy.getInstance();
		// The detectors are tried in the order added: parsing, JChardet, then ASCII.
		codepageDetector.add(new ParsingDetector(false));
		codepageDetector.add(JChardetFacade.getInstance());
		codepageDetector.add(ASCIIDetector.getInstance());
		// The PST indexer gets this same table of documents indexed before.
		this.pstIndexer = new PSTIndexer(collection, logger, logger, false, this.currentIndex, codepageDetector);
	}

	/**
	 * Indexes one file, when the collection's filters and formats let it in.
	 */
	public void index(FileToIndex fileToIndex) {
		File file = new File(fileToIndex.getPath());
		try {
			// Hidden, unreadable or filtered files are dropped before their format is looked at.
			if (!IndexerHelper.isURLIndexable(file, collection)) {
				return;
			}
			String format = Helper.getFormat(file);
			if (!IndexerHelper.isAllowedFormat(format, collection)) {
				return;
			}
			// PST and archive files skip the modification check; only other formats are compared
			// with their index date.
			if (format.equals("PST")) {
				PSTFile pstFile = new PSTFile(file.getAbsolutePath());
				try {
					pstIndexer.processPSTFolder(file.getAbsolutePath(), pstFile.getRootFolder(), "");
				} finally {
					// Closed also when a folder fails.
					pstFile.close();
				}
			} else if (format.equals("ZIP") || format.equals("TAR") || format.equals("TAR_GZ")
					|| format.equals("TAR_BZ2")) {
				new FastFileIndexer(null, file, collection).indexRecursive(file, collection, fileToIndex.getDomain());
			} else if (isModified(file)) {
				DocumentParser parser = new ParserDetector(file, collection.getFormatProperties()).getDocumentParser();
				if (parser != null) {
					try {
						new FastFileIndexer(parser, file, collection).index();
					} finally {
						// Closed also when indexing throws.
						parser.close();
					}
				}
			}
		} catch (Exception e) {
			// Any failure is logged and the scan goes on with the next file.
			logger.errorWithClassInfo("", e, false, FileSystemIndexer.class);
		}
	}

	/**
	 * Takes the file out of the documents indexed before (what is left of them
	 * when the scan ends is removed from the index).
	 *
	 * @return false when the file was indexed after its last modification
	 */
	private boolean isModified(File file) {
		// Keys are the trimmed, lower-case absolute path, so "C:\Docs\A.txt" and "c:\docs\a.txt"
		// are one entry. The entry is removed even for an unmodified file.
		Object indexDate = currentIndex.remove(file.getAbsolutePath().toLowerCase().trim());
		if (indexDate == null) {
			return true;
		}
		try {
			// The index date must be an ISO date-time with milliseconds and offset; a file
			// modified in the same millisecond counts as unmodified.
			return file.lastModified() > ISODateTimeFormat.dateTime().parseDateTime(indexDate.toString()).getMillis();
		} catch (IllegalArgumentException e) {
			// no index date known: the file is indexed again
			return true;
		}
	}

	/**
	 * The index is saved by the scanner when the scan ends.
	 */
	public void commit() {
	}

	/**
	 * @return the address of the file in the index: under the address its
	 *         root folder is mapped to, or else its file URL
	 */
	public static String getMappedUrl(File file, String domain, Collection collection) {
		// With no domain, the normalized file URI is the address.
		String url = file.toURI().normalize().toString();
		if (domain == null || domain.equals("")) {
			return url;
		}
		String path = file.getAbsolutePath().replace('\\', '/');
		for (String entry : collection.getMappedUrls()) {
			if (!RootURL.getMapping(entry).equals(domain)) {
				continue;
			}
			// A trailing "/" is dropped, so the roots "/data/docs/" and "/data/docs" match alike.
			String root = RootURL.getURL(entry).replace('\\', '/');
			if (root.endsWith("/")) {
				root = root.substring(0, root.length() - 1);
			}
			// The "/" keeps "/data/docs2/a.txt" from matching the root "/data/docs".
			if (path.equals(root) || path.startsWith(root + "/")) {
				String base = domain.endsWith("/") ? domain.substring(0, domain.length() - 1) : domain;
				try {
					return base + new URI(null, null, path.substring(root.length()), null).getRawPath();
				} catch (URISyntaxException e) {
					// When the path cannot be encoded, it is appended as it is.
					return base + path.substring(root.length());
				}
			}
		}
		return url;
	}

	/**
	 * @return true when the URL points at a file of this machine
	 */
	public static boolean isLocalFile(URL url) {
		return "file".equalsIgnoreCase(url.getProtocol());
	}

	/**
	 * Makes a valid XML name (a field name of the index) of a name such as an
	 * ACL principal ("BUILTIN\Administrators"): each character an XML name
	 * cannot hold becomes "_".
	 */
	public static String escapeXml(String name) {
		// One extra character for a possible leading "_".
		StringBuilder sb = new StringBuilder(name.length() + 1);
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			sb.append(XMLChar.isName(c) ? c : '_');
		}
		// "" becomes "_", "1abc" becomes "_1abc", "BUILTIN\Administrators" becomes
		// "BUILTIN_Administrators".
		if (sb.length() == 0 || !XMLChar.isNameStart(sb.charAt(0))) {
			sb.insert(0, '_');
		}
		return sb.toString();
	}

	/**
	 * @return the inheritance flags of an ACL entry, as text
	 */
	public static String displayEntryFlags(Set<AclEntryFlag> flags) {
		StringBuilder sb = new StringBuilder();
		// Flags follow the set's iteration order.
		for (AclEntryFlag flag : flags) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(flag.name());
		}
		return sb.toString();
	}
}
