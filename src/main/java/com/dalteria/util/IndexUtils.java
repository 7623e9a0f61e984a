package com.dalteria.util;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.DalteRiaDocument;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * Index helpers: the index document of a record, reading a file for the index and
 * clearing the temporary folder.
 */
public final class IndexUtils {

	/**
	 * Only static helpers; no instances.
	 */
	private IndexUtils() {
	}

	/**
	 * Builds the index document of one record (a database row): its fields become the
	 * document's own fields, their values its content.
	 */
	public static DalteRiaDocument getIndexDocument(Map<String, ?> fields, String id, String source,
			Collection collection, String contentType) {
		// Insertion order is kept, so the source map and the content follow the order the given
		// map iterates in.
		Map<String, String> sourceMap = new LinkedHashMap<String, String>();
		StringBuilder content = new StringBuilder();
		for (Map.Entry<String, ?> field : fields.entrySet()) {
			// A null value is stored as "" and adds nothing to the content.
			String value = field.getValue() == null ? "" : field.getValue().toString();
			sourceMap.put(field.getKey(), value);
			// Blank values are skipped and the rest joined by single spaces: {a=" x ", b=null,
			// c="y"} gives "x y".
			if (!value.trim().isEmpty()) {
				if (content.length() > 0) {
					content.append(' ');
				}
				content.append(value.trim());
			}
		}
		String text = content.toString();
		// One timestamp serves as index, modified and sort date, so the three always agree.
		String now = Helper.getCurrentDate();
		DalteRiaDocument document = new DalteRiaDocument();
		document.setUid(id);
		document.setUrl(id);
		document.setTitle(id);
		// id must not be null; it is lowercased here.
		document.setAlpha(id.toLowerCase());
		document.setContent(text);
		document.setDescription(Helper.getDescription(text));
		document.setSource(source);
		document.setContentType(contentType);
		document.setCol(collection.getCollectionID());
		document.setColname(collection.getName());
		document.setIndexDate(now);
		document.setLastModified(now);
		document.setSortDate(now);
		document.setSourceMap(sourceMap);
		return document;
	}

	/** Reads the whole file as UTF-8 text. */
	public static String readFile(String path) throws IOException {
		return FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);
	}

	/** Deletes the files and folders inside the application's temporary folder. */
	public static void deleteTempFiles() {
		File tempDir = new File(CollectionManager.getRealBasePath(), CollectionManager.TEMP_DIRECTORY);
		File[] files = tempDir.listFiles();
		// listFiles gives null when the folder is missing or not a folder; then there is nothing
		// to delete.
		if (files == null) {
			return;
		}
		for (File file : files) {
			// Folders go with their contents and failures are ignored; the temp folder itself
			// stays.
			FileUtils.deleteQuietly(file);
		}
	}
}
