package com.dalteria.scanner.archive;

import com.dalteria.index.Collection;
import com.dalteria.scanner.akka.business.filesystem.IndexerHelper;
import com.dalteria.scanner.akka.to.filesystem.FileToIndex;
import com.dalteria.util.Helper;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Indexes the mail archives (PST and OST files) met by the archive scanner:
 * each archive with its mails and their attachments.
 */
public class ArchiveIndexer {

	private Collection collection;
	/** the documents indexed before, by key */
	private Hashtable currentIndex;

	public ArchiveIndexer(Collection collection, Hashtable currentIndex) {
		this.collection = collection;
		this.currentIndex = currentIndex == null ? new Hashtable() : currentIndex;
	}

	public void index(FileToIndex fileToIndex) {
		File file = new File(fileToIndex.getPath());
		// Only files whose format is PST and that pass the collection's filters go further; all
		// others are ignored without a trace.
		if (!Helper.getFormat(file).equals("PST") || !IndexerHelper.isURLIndexable(file, collection)) {
			return;
		}
		// Done before parsing, so the archive's earlier documents stay even if parsing throws.
		keep(file.getAbsolutePath());
		new ArchivePSTIndexer(file.getAbsolutePath(), collection, file).parse();
	}

	/**
	 * Takes the documents that came from the archive (their keys hold its
	 * path) out of those indexed before, which are removed from the index when
	 * the scan ends.
	 */
	private void keep(String path) {
		String lowerPath = path.toLowerCase(Locale.ENGLISH);
		// Iterates over a copy of the keys so entries can be removed along the way.
		for (Object key : new ArrayList(currentIndex.keySet())) {
			// Case-insensitive substring test on the whole key.
			if (key.toString().toLowerCase(Locale.ENGLISH).contains(lowerPath)) {
				currentIndex.remove(key);
			}
		}
	}

	/**
	 * The index is saved by the scanner when the scan ends.
	 */
	public void commit() {
	}
}
