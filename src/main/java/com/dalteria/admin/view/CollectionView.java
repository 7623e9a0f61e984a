/*
 * Holds one collection's settings and counters as a mutable bean: identity, type codes, language,
 * document and query counts, last update time, status, processing switches (sentiment, entity,
 * deep learning, text analytics, OCR) with their field names, and role and group. Each setter
 * stores its argument as given and each getter returns the stored value, with no validation or
 * link between fields. Instances sort by collection name through compareTo. A static logger array
 * is shared by all instances and reached through static accessors.
 */
package com.dalteria.admin.view;

import com.dalteria.index.SBLogger;

import java.util.Date;

public class CollectionView implements Comparable{
	private int collectionID;
    private String collectionName;
    /**
     * Numeric code read and written as is; no values are interpreted in this class.
     */
    private int collectionType;
    private int indexType;
    private String language;
    private int documents;
    /**
     * Date is mutable and is stored and returned by reference, so changing the passed or returned
     * object also changes this view.
     */
    private Date lastUpdate;
    private int status;
    private int queries;
    /**
     * Set independently of sentimentField; nothing here keeps the switch and the field name
     * consistent.
     */
    private boolean sentiment;
    private String sentimentField;
    private String entityLibrary;
    private boolean deeplearning;
    private String deeplearningField;
    private String deeplearningModel;

    private boolean textAnalytics;
    private boolean entity;
    private String entityField;
	private boolean trained;
	private boolean ocr;
	private String role;
	private String group;
	
               
	public boolean isOcr() {
    	return ocr;
    }



    public void setOcr(boolean ocr) {
    	this.ocr = ocr;
    }



	public boolean isTrained() {
        return trained;
    }



    public void setTrained(boolean trained) {
        this.trained = trained;
    }



	public String getSentimentField() {
        return sentimentField;
    }



    public void setSentimentField(String sentimentField) {
        this.sentimentField = sentimentField;
    }



	public boolean isSentiment() {
        return sentiment;
    }



    public void setSentiment(boolean sentiment) {
        this.sentiment = sentiment;
    }



	public String getLanguage() {
        return language;
    }



    public void setLanguage(String language) {
        this.language = language;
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




    public int getDocuments() {
        return documents;
    }




    public void setDocuments(int documents) {
        this.documents = documents;
    }




    public Date getLastUpdate() {
        return lastUpdate;
    }




    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }




    public int getStatus() {
        return status;
    }




    public void setStatus(int status) {
        this.status = status;
    }




    public int getCollectionType() {
        return collectionType;
    }




    public void setCollectionType(int collectionType) {
        this.collectionType = collectionType;
    }

    public int getIndexType() {
        return indexType;
    }




    public void setIndexType(int indexType) {
        this.indexType = indexType;
    }




    public int getQueries() {
        return queries;
    }




    public void setQueries(int queries) {
        this.queries = queries;
    }




    public boolean isEntity() {
        return entity;
    }




    public void setEntity(boolean entity) {
        this.entity = entity;
    }




    public String getEntityField() {
        return entityField;
    }




    public void setEntityField(String entityField) {
        this.entityField = entityField;
    }




    public boolean isTextAnalytics() {
        return textAnalytics;
    }




    public void setTextAnalytics(boolean textAnalytics) {
        this.textAnalytics = textAnalytics;
    }




    public String getEntityLibrary() {
        return entityLibrary;
    }




    public void setEntityLibrary(String entityLibrary) {
        this.entityLibrary = entityLibrary;
    }




    /**
     * Orders by collectionName with String.compareTo, so the order is case-sensitive: "Zeta" sorts
     * before "alpha" because 'Z' (90) is below 'a' (97). The argument must be a CollectionView or
     * the cast throws ClassCastException, and both names must be non-null.
     */
    @Override
    public int compareTo(Object o) {
        CollectionView c = (CollectionView)o;
        // Views with equal names compare as 0 even when other fields differ, so a sorted set keeps
        // only one of them.
        return collectionName.compareTo(c.getCollectionName());
    }




    public boolean isDeeplearning() {
        return deeplearning;
    }




    public void setDeeplearning(boolean deeplearning) {
        this.deeplearning = deeplearning;
    }




    public String getDeeplearningField() {
        return deeplearningField;
    }




    public void setDeeplearningField(String deeplearningField) {
        this.deeplearningField = deeplearningField;
    }




    public String getDeeplearningModel() {
        return deeplearningModel;
    }




    public void setDeeplearningModel(String deeplearningModel) {
        this.deeplearningModel = deeplearningModel;
    }




	public String getRole() {
		return role;
	}



	public void setRole(String role) {
		this.role = role;
	}



	public String getGroup() {
		return group;
	}



	public void setGroup(String group) {
		this.group = group;
	}



	/**
	 * Replaces the array for every instance at once, storing the given reference.
	 */
	public static void setLoggers(SBLogger[] loggers) {
		CollectionView.loggers = loggers;
	}



	public static SBLogger[] getLoggers() {
		return loggers;
	}
	
	/**
	 * Starts null because it has no initializer.
	 */
	private static SBLogger loggers[];

	static {
		// Runs once at class initialisation and swaps in a one-element array only if loggers is
		// already non-null at that point.
		if (CollectionView.getLoggers() != null) {
			CollectionView.setLoggers(new SBLogger[1]);
		}
	} 
	

}
