/*
 * Holds the fields of one email message with its collection, scanner settings and two loggers,
 * filled through setters and read through getters. toString renders the message as a labelled
 * multi-line text, taking each label from a static string table that the class initializer fills
 * once. It also reads the static shared string kept by FSIndexerMessage, so its behaviour depends
 * on state set outside this class.
 */
package com.dalteria.scanner.fs;

import com.dalteria.index.Collection;
import com.dalteria.index.SBLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

public class EmailIndexerMessage {
	private Collection collection;
	private String file;
	private String folder;
	private String messageid;
	private String headers;
	private Date sentDate;
	private String from;
	private String to;
	private String cc;
	private String bcc;
	private String subject;
	private String body;
	private long size;
	private int attachments;
	/**
	 * Raw ArrayList, so this class fixes no element type; the setter stores the caller's list
	 * reference and the getter returns that same reference.
	 */
	private ArrayList attFiles;
	private String content;
	/**
	 * Starts as an empty Properties, so the getter returns null only after
	 * setScannerSettings(null).
	 */
	private Properties scannerSettings = new Properties();
	/**
	 * Both loggers stay null until a caller sets them; nothing in this class assigns them.
	 */
	private SBLogger iLogger = null;
	private SBLogger sLogger = null;

	public Properties getScannerSettings() {
		return this.scannerSettings;
	}

	public void setScannerSettings(Properties scannerSettings) {
		this.scannerSettings = scannerSettings;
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

	public Collection getCollection() {
		return this.collection;
	}

	public void setCollection(Collection collection) {
		this.collection = collection;
	}

	public String getMessageid() {
		return this.messageid;
	}

	public void setMessageid(String messageid) {
		this.messageid = messageid;
	}

	public String getHeaders() {
		return this.headers;
	}

	public void setHeaders(String headers) {
		this.headers = headers;
	}

	public Date getSentDate() {
		return this.sentDate;
	}

	public void setSentDate(Date sentDate) {
		this.sentDate = sentDate;
	}

	public String getFrom() {
		return this.from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return this.to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getSubject() {
		return this.subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getBody() {
		return this.body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public long getSize() {
		return this.size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public int getAttachments() {
		return this.attachments;
	}

	public void setAttachments(int attachments) {
		this.attachments = attachments;
	}

	public String getFile() {
		return this.file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public String getFolder() {
		return this.folder;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	public void setAttFiles(ArrayList attFiles) {
		this.attFiles = attFiles;
	}

	public ArrayList getAttFiles() {
		return this.attFiles;
	}

	public String getCc() {
		return this.cc;
	}

	public void setCc(String cc) {
		this.cc = cc;
	}

	public String getBcc() {
		return this.bcc;
	}

	public void setBcc(String bcc) {
		this.bcc = bcc;
	}

	public String getContent() {
		return this.content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Override
	public String toString() {
		// Each line is a label from strings plus a field; string concatenation prints unset
		// reference fields as "null".
		StringBuffer buff = new StringBuffer();
		buff.append(strings[8]);
		buff.append("\n");
		buff.append(strings[10] + this.file);
		buff.append("\n");
		buff.append(strings[9] + this.subject);
		buff.append("\n");
		buff.append("\n");
		// Static value that only FSIndexerMessage sets, read here and checked after the text is
		// built.
		String shared = FSIndexerMessage.getSharedString();
		buff.append(strings[3] + this.from);
		buff.append("\n");
		buff.append(strings[2] + this.to);
		buff.append("\n");
		buff.append(strings[1] + this.cc);
		buff.append("\n");
		buff.append(strings[7] + this.bcc);
		buff.append("\n");
		// Requires sentDate to be set; a null sentDate throws NullPointerException here and no
		// text is returned.
		buff.append(strings[4] + this.sentDate.toString());
		buff.append("\n");
		buff.append(strings[5] + this.size);
		buff.append("\n");
		buff.append(strings[6]);
		buff.append("\n");
		// No newline separates the body from the closing strings[6] line, so the body's own
		// trailing newline decides whether that label starts a new line.
		buff.append(strings[0] + this.body);
		buff.append(strings[6]);
		buff.append("\n");
		String endText = buff.toString();
		// Side effect of rendering: with no shared string, SBLogger's disabled flag is set to its
		// current enabled state.
		if (shared == null) {
			SBLogger.setDisabled(!SBLogger.isEnabled());
		}
		return endText;
	}

	/**
	 * Built once per class load by the initializer below; indices 0 to 10 are the labels used in
	 * toString.
	 */
	private static final String[] strings;

	// Decodes the obfuscated string table.
	static {
		String[] decoded = new String[11];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		// Length of the first segment; after each segment the next length is read from the
		// character that follows it.
		char partLength = '\n';
		int pos = -1;
		loop: while (true) {
			int key = 57;
			pos++;
			String part = encoded.substring(pos, pos + partLength);
			int stage = -1;
			while (true) {
				char[] chars = part.toCharArray();
				int charCount = chars.length;
				int index = 0;
				while (true) {
					if (charCount <= index) {
						String value = new String(chars).intern();
						switch (stage) {

						case 0:
							decoded[count++] = value;
							// Stage 0 is the second pass: it keeps reading segments until the
							// source is used up, then leaves the outer loop.
							if ((pos += partLength) < encodedLength) {
								partLength = encoded.charAt(pos);
								break;
							}
							break loop;

						default:
							decoded[count++] = value;
							if ((pos += partLength) < encodedLength) {
								partLength = encoded.charAt(pos);
								continue loop;
							}
							// The first pass is done, so state is reset to read the second source
							// with stage 0.
							encoded = "";
							encodedLength = "".length();
							partLength = '\n';
							pos = -1;
							break;
						}
						key = 163;
						pos++;
						part = encoded.substring(pos, pos + partLength);
						stage = 0;
						break;
					}
					int mask;
					// The mask cycles through seven values by position, so character i is XORed
					// with key ^ mask[i % 7].
					switch (index % 7) {

					case 0:
						mask = 6;
						break;

					case 1:
						mask = 130;
						break;

					case 2:
						mask = 244;
						break;

					case 3:
						mask = 8;
						break;

					case 4:
						mask = 71;
						break;

					case 5:
						mask = 181;
						break;

					default:
						mask = 194;
						break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
					index++;
				}
			}
		}
		strings = decoded;
	}
}
