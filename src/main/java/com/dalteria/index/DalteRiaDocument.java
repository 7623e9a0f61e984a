/*
 * Holds the fields of one indexed item as mutable properties with empty-string defaults and turns
 * them into a JSON object through the Elasticsearch XContent builder. A static table of ten
 * strings is built once when the class loads. The constructor takes the default language and the
 * logger name from that table, and getBuilder takes one fixed field name and seven excluded keys
 * from it. Callers fill the properties through the setters, then call getBuilder for the full
 * indexing object or toString for a shorter JSON text. Both outputs store the uid as a lowercase
 * MD5 hex digest of the trimmed uid.
 */
package com.dalteria.index;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;

public class DalteRiaDocument {

	private String title = "";
	private String uid = "";
	private String keywords = "";
	private String description = "";
	private String content = "";
	private String contentType = "";
	private String source = "";
	private String colname = "";
	private int col = 0;
	private int boost = 1;
	private String url = "";
	private String language;
	private String alpha = "";
	private String indexDate = "";
	private String createdAt = "";
	private String lastModified = "";
	private String sortDate = "";
	private String autocomplete = "";
	private Map<String,String> sourceMap = null;
	private SBLogger logger = null;
	/**
	 * Filled once by the static block below in decode order, so entry n is the n-th chunk decoded
	 * across both blocks; the rest of the class reads entries 0 to 9 by index.
	 */
	private static final String[] lookupStrings;
	static {
		// Each packed block holds length-prefixed chunks, XOR-decoded with the block key and a 7-step mask.
		String[] strings = new String[10];
		// Running write position in strings, shared across both blocks so the second block's
		// chunks follow the first block's.
		int n = 0;
		String[] packed = { "", "" };
		// The first chunk of each block has no length char in front of it, so its length is taken
		// from here instead.
		int[] firstLength = { 5, 6 };
		int[] keys = { 190, 124 };
		for (int part = 0; part < packed.length; part++) {
			String val = packed[part];
			int length = val.length();
			int chunk = firstLength[part];
			// Starts at -1 because every pass first increments x, which on later passes steps over
			// the length char just read.
			int x = -1;
			while (true) {
				x++;
				char[] charArray = val.substring(x, x + chunk).toCharArray();
				for (int s = 0; s < charArray.length; s++) {
					int mask;
					switch (s % 7) {
					case 0:
						mask = 184;
						break;
					case 1:
						mask = 63;
						break;
					case 2:
						mask = 194;
						break;
					case 3:
						mask = 213;
						break;
					case 4:
						mask = 38;
						break;
					case 5:
						mask = 136;
						break;
					default:
						mask = 31;
						break;
					}
					// Each char is XORed with the block key combined with the position mask; for
					// block 0 at position 0 that is 190 ^ 184 = 6.
					charArray[s] = (char) (charArray[s] ^ (keys[part] ^ mask));
				}
				strings[n++] = new String(charArray).intern();
				if ((x += chunk) >= length) {
					break;
				}
				// The char right after a chunk gives the next chunk's length, and the loop ends
				// once x reaches or passes the block's end.
				chunk = val.charAt(x);
			}
		}
		lookupStrings = strings;
	}

	/**
	 * Depends on the static block having already filled lookupStrings, since language and the
	 * logger name both come from it.
	 */
	public DalteRiaDocument() {
		language = lookupStrings[5];
		logger = LogManager.getLogger(lookupStrings[8]);
	}

	public void setCol(int c) {
		col = c;
	}

	public int getCol() {
		return col;
	}
	
	public String getAutocomplete() {
		return autocomplete;
	}

	public void setAutocomplete(String autocomplete) {
		this.autocomplete = autocomplete;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getKeywords() {
		return keywords;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
	public String getContentType() {
		return contentType;
	}
	
	public void setContentType(String type) {
		this.contentType = type;
	}
	
	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getColname() {
		return colname;
	}

	public void setColname(String colname) {
		this.colname = colname;
	}

	public int getBoost() {
		return boost;
	}

	public void setBoost(int boost) {
		this.boost = boost;
	}
	
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}
	
	public String getAlpha() {
		return alpha;
	}

	public void setAlpha(String alpha) {
		this.alpha = alpha;
	}
	
	public String getIndexDate() {
		return indexDate;
	}

	public void setIndexDate(String indexDate) {
		this.indexDate = indexDate;
	}
	
	public String getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}
	
	public String getLastModified() {
		return lastModified;
	}

	public void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	}
	
	public String getSortDate() {
		return sortDate;
	}

	public void setSortDate(String sortDate) {
		this.sortDate = sortDate;
	}
	
	public Map<String,String> getSourceMap() {
		return sourceMap;
	}

	/**
	 * Keeps the caller's map reference as given, so later changes to that map show up in the next
	 * getBuilder call.
	 */
	public void setSourceMap(Map<String,String> sourceMap) {
		this.sourceMap = sourceMap;
	}
	
	/**
	 * Writes every standard field, the raw uid under the old-uid key, a constant field, and then
	 * the extra source-map entries. On IOException the error is logged and whatever builder exists
	 * is returned, which is null if jsonBuilder itself failed.
	 */
	public XContentBuilder getBuilder() {
		XContentBuilder builder = null;
		try {
			builder = XContentFactory.jsonBuilder().startObject();
	        builder.field(FieldsEnum.TITLE.toString(), getTitle());
	        // Trimming first means " abc " and "abc" produce the same digest, while OLD_UID on the
	        // next line keeps the untrimmed value.
	        builder.field(FieldsEnum.UID.toString(), DigestUtils.md5Hex(getUid().trim()).toLowerCase()); 
	        builder.field(FieldsEnum.OLD_UID.toString(), getUid());
	        builder.field(FieldsEnum.KEYWORDS.toString(), getKeywords());
	        builder.field(FieldsEnum.DESCRIPTION.toString(), getDescription());
	        builder.field(FieldsEnum.CONTENT.toString(), getContent());
	        builder.field(FieldsEnum.CONTENTTYPE.toString(), getContentType());
	        builder.field(FieldsEnum.SOURCE.toString(), getSource());
	        builder.field(FieldsEnum.COLNAME.toString(), getColname());
	        builder.field(FieldsEnum.COL.toString(), getCol());
	        builder.field(FieldsEnum.URL.toString(), getUrl());
	        builder.field(FieldsEnum.LANGUAGE.toString(), getLanguage());
	        builder.field(FieldsEnum.ALPHA.toString(), getAlpha());
	        builder.field(FieldsEnum.INDEXDATE.toString(), getIndexDate());
	        // This field name comes from the lookup table, and its value is the literal 1 on every
	        // document.
	        builder.field(lookupStrings[7], 1); 
	        builder.field(FieldsEnum.LASTMODIFIED.toString(), getLastModified());
	        builder.field(FieldsEnum.SORTDATE.toString(), getSortDate());
	        Map<String,String> tmpSourceMap = getSourceMap();
	        // A null or empty map adds no extra fields, so the object ends after the sort date.
	        if(tmpSourceMap != null && tmpSourceMap.size()>0) {
		        Set<String> keys = tmpSourceMap.keySet();
		        for(String key:keys) {
		        	// a key matching any one of these names is left out
		        	if(key.equalsIgnoreCase(lookupStrings[2])
		        			|| key.equalsIgnoreCase(lookupStrings[4])
		        			|| key.equalsIgnoreCase(lookupStrings[3])
		        			|| key.equalsIgnoreCase(lookupStrings[0])
		        			|| key.equalsIgnoreCase(lookupStrings[1])
		        			|| key.equalsIgnoreCase(lookupStrings[6])
		        			|| key.equalsIgnoreCase(lookupStrings[9])) {
		        		continue;
		        	}
		        	String value = "";
		        	// A key whose value is null is still written, with an empty string as its
		        	// value.
		        	if(tmpSourceMap.get(key)!=null) {
		        		value = tmpSourceMap.get(key);
		        	}
		        	builder.field(key, value);
		        }
	        }
	        builder.endObject();
			builder.close();
		} catch (IOException e) {
			// The empty message and the false flag are passed as-is to the project logger together
			// with the exception and this class.
			logger.errorWithClassInfo("", e, false, DalteRiaDocument.class);
		}
		return builder;
	}
	
	/**
	 * Builds the same JSON as getBuilder, minus the old uid, the constant field and all source-map
	 * entries. If an IOException occurs it returns an empty string instead.
	 */
	@Override
	public String toString() {
		XContentBuilder builder = null;
		String jsonString = "";
		try {
			builder = XContentFactory.jsonBuilder().startObject();
	        builder.field(FieldsEnum.TITLE.toString(), getTitle());
	        builder.field(FieldsEnum.UID.toString(), DigestUtils.md5Hex(getUid().trim()).toLowerCase()); 
	        builder.field(FieldsEnum.KEYWORDS.toString(), getKeywords());
	        builder.field(FieldsEnum.DESCRIPTION.toString(), getDescription());
	        builder.field(FieldsEnum.CONTENT.toString(), getContent());
	        builder.field(FieldsEnum.CONTENTTYPE.toString(), getContentType());
	        builder.field(FieldsEnum.SOURCE.toString(), getSource());
	        builder.field(FieldsEnum.COLNAME.toString(), getColname());
	        builder.field(FieldsEnum.COL.toString(), getCol());
	        builder.field(FieldsEnum.URL.toString(), getUrl());
	        builder.field(FieldsEnum.LANGUAGE.toString(), getLanguage());
	        builder.field(FieldsEnum.ALPHA.toString(), getAlpha());
	        builder.field(FieldsEnum.INDEXDATE.toString(), getIndexDate());
	        builder.field(FieldsEnum.LASTMODIFIED.toString(), getLastModified());
	        builder.field(FieldsEnum.SORTDATE.toString(), getSortDate());
	        builder.endObject();
			builder.close();
			// The text is read only after endObject and close, so the returned string is the
			// finished JSON object.
			jsonString = builder.string();
		} catch (IOException e) {
			logger.errorWithClassInfo("", e, false, DalteRiaDocument.class);
		}
		return jsonString;
	}
}
