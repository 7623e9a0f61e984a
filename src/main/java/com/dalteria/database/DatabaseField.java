/*
 * Holds one string-to-string map, null until setFields stores the caller's map reference.
 */
package com.dalteria.database;

import java.util.Map;

public class DatabaseField {
	
	private Map<String, String> fields = null;

	public Map<String, String> getFields() {
		return fields;
	}

	public void setFields(Map<String, String> fields) {
		this.fields = fields;
	}

}
