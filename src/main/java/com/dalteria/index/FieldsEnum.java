package com.dalteria.index;

/**
 * The names of the fields of an indexed document.
 */
public enum FieldsEnum {
	URL, UID, OLD_UID, TITLE, KEYWORDS, KEYWORDS_PHRASE, DESCRIPTION, CONTENT, CONTENTTYPE, SOURCE, COLNAME, COL,
	LANGUAGE, ALPHA, INDEXDATE, LASTMODIFIED, SORTDATE, SIZE, FILENAME, FOLDER, PARENT, AUTHOR, SB_BOOST, MD5,
	FROM, TO, CC, BCC, SUBJECT, HEADERS, MESSAGEID, ATTACHMENTS;

	@Override
	public String toString() {
		// Field names in the index are lower case: OLD_UID is the field "old_uid".
		return name().toLowerCase();
	}
}
