package com.dalteria.index;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * What every collection has: its id, name and the name of its search index
 * ("idx" followed by the id), and the reading of the JSON sources that the
 * index hands back.
 */
public abstract class BaseCollection {

	public static final String INDEX_PREFIX = "idx";

	protected int collectionID;
	protected String name = "";

	public int getCollectionID() {
		return collectionID;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the name of the collection's search index
	 */
	public String getFileName() {
		// Id 7 gives the index name "idx7".
		return INDEX_PREFIX + collectionID;
	}

	/**
	 * Reads a JSON object, as the index stores a document, into a map.
	 */
	@SuppressWarnings("unchecked")
	protected HashMap<String, Object> readSource(String json) throws IOException {
		HashMap map = new ObjectMapper().readValue(json, new HashMapTypeReference(this));
		// A JSON null reads as null, so an empty map is returned instead.
		return map == null ? new HashMap<String, Object>() : (HashMap<String, Object>) map;
	}

	protected static String asString(Map<String, Object> source, FieldsEnum field) {
		Object value = source == null ? null : source.get(field.toString());
		// A missing source, field or value gives "" rather than null.
		return value == null ? "" : value.toString();
	}
}
