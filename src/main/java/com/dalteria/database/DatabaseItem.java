/*
 * A serializable holder for one record: an id, the owning collection's ID and name, a database
 * name and type, and a string-to-string map.
 */
package com.dalteria.database;

import java.io.Serializable;
import java.util.Map;

public class DatabaseItem implements  Serializable{
	
	private String id = null;
	
	/**
	 * Defaults to 0 until set, while every other field starts null.
	 */
	private int collectionID =0;
	
	private String collectionName = null;
	
	private Map<String, String> fields = null;
	
	private String dbName = null;
	
	private String dbType = null;

	public String getDbType() {
		return dbType;
	}

	public void setDbType(String dbType) {
		this.dbType = dbType;
	}

	public String getDbName() {
		return dbName;
	}

	public void setDbName(String dbName) {
		this.dbName = dbName;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Map<String, String> getFields() {
		return fields;
	}

	/**
	 * Stores the caller's map reference itself, so later changes to that map show through
	 * getFields.
	 */
	public void setFields(Map<String, String> fields) {
		this.fields = fields;
	}

	public int getCollectionID() {
		return collectionID;
	}

	public void setCollectionID(int collectionID) {
		this.collectionID = collectionID;
	}

	public String getCollectionName() {
		return collectionName;
	}

	public void setCollectionName(String collectionName) {
		this.collectionName = collectionName;
	}

	}
