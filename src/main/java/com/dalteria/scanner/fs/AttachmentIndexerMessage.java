/*
 * Carries one e-mail attachment, saved to disk, as a mutable bean: the caller fills it through
 * setters, and the collection, attachment name, charset, debug flag and both loggers can be read
 * back. Each setter stores the value as given, null included, with no checks.
 */
package com.dalteria.scanner.fs;

import com.dalteria.index.Collection;
import com.dalteria.index.SBLogger;

import java.util.Date;

/**
 * An attachment of an e-mail, saved to disk, to be indexed.
 */
public class AttachmentIndexerMessage {
	private Collection collection;
	private String file;
	private String folder;
	private String messageid;
	/**
	 * A Date is mutable and the setter keeps the caller's object, so changes made to it later show
	 * here.
	 */
	private Date sentDate;
	private String attName;
	private String mime;
	private long size;
	private String charset;
	/**
	 * Off unless setDebug(true) is called.
	 */
	private boolean debug = false;
	/**
	 * Both loggers stay null until their setters are called, so readers must allow for null.
	 */
	private SBLogger iLogger = null;
	private SBLogger sLogger = null;

	public Collection getCollection() {
		return this.collection;
	}

	public void setCollection(Collection collection) {
		this.collection = collection;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	public void setMessageid(String messageid) {
		this.messageid = messageid;
	}

	public void setSentDate(Date sentDate) {
		this.sentDate = sentDate;
	}

	public String getAttName() {
		return this.attName;
	}

	public void setAttName(String attName) {
		this.attName = attName;
	}

	public void setMime(String mime) {
		this.mime = mime;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getCharset() {
		return this.charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public boolean isDebug() {
		return this.debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public SBLogger getiLogger() {
		return this.iLogger;
	}

	public void setiLogger(SBLogger iLogger) {
		this.iLogger = iLogger;
	}

	public SBLogger getsLogger() {
		return this.sLogger;
	}

	public void setsLogger(SBLogger sLogger) {
		this.sLogger = sLogger;
	}
}
