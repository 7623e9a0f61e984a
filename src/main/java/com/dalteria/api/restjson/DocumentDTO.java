package com.dalteria.api.restjson;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/** This class defines the DTO of each document block in restjson domain API calls, used for serialization/deserialization
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class DocumentDTO
{
    /**
     * colname      : Name of the collection
     * <p/>
     * location     : Location of the document
     * <p/>
     * url          : Url of the document
     * <p/>
     * uid          : Unique identifier of the document
     * <p/>
     * size         : Size of the document
     * <p/>
     * alpha        : First alphabet of document url
     * <p/>
     * lastmodified : Last modified date of document
     * <p/>
     * content_type : Standard content type for the document
     * <p/>
     * categories   : Category results for document processed for categorization
     * <p/>
     * meta         : This object contains key-value data representing all meta tags of the document in key value pairs
     * <p/>
     * title        : Document title text
     * <p/>
     * keywords     : Document keywords listed as content
     * <p/>
     * content      : Document textual content
     * <p/>
     * description  : Document description listed as content
     */
    private String colname;
    private String location;
    private String url;
    private String uid;
    private long size;
    private String alpha;
    private String lastModified;
    private String creationDate;
    private String contentType;
    private List<String> categories;
    private String title;
    private String keywords;
    private String content;
    private String description;
    private Map meta;
    private String language;

    /**
     * Returns the name of the collection.
     * @return the name of the collection.
     */
    public String getColname () {
        return colname;
    }

    /**
     * Sets the name of the collection
     * @param colname the name of the collection
     */
    public void setColname (String colname) {
        this.colname = colname;
    }

    /**
     * Returns the document location.
     * @return the document location.
     */
    public String getLocation () {
        return location;
    }

    /**
     * Sets the document location
     * @param location the document location
     */
    public void setLocation (String location) {
        this.location = location;
    }

    /**
     * Returns the document URL.
     * @return the document URL.
     */
    public String getUrl () {
        return url;
    }

    /**
     * Sets the document URL
     * @param url the document URL
     */
    public void setUrl (String url) {
        this.url = url;
    }

    /**
     * Returns document unique identifier.
     * @return the document unique identifier
     */
    public String getUid () {
        return uid;
    }

    /**
     * Sets the document unique identifier
     * @param uid the document unique identifier
     */
    public void setUid (String uid) {
        this.uid = uid;
    }

    /**
     * Returns size of the document.
     * @return the size of the document
     */
    public long getSize() {
        return size;
    }

    /**
     * Sets the document size
     * @param size the document size
     */
    public void setSize (long size) {
        this.size = size;
    }

    /**
     * Returns first alphabet of document url.
     * @return the first alphabet of document url
     */
    public String getAlpha () {
        return alpha;
    }

    /**
     * Sets the first alphabet of document url
     * @param alpha the first alphabet of document url
     */
    public void setAlpha (String alpha) {
        this.alpha = alpha;
    }

    /**
     * Returns document last modified date.
     * @return the document last modified date
     */
    public String getLastmodified () {
        return lastModified;
    }

    /**
     * Sets the document last modified date
     * @param lastModified the document last modified date
     */
    public void setLastmodified (String lastModified) {
        this.lastModified = lastModified;
    }

    /**
     * Returns document content type.
     * @return the document content type
     */
    public String getContenttype () {
        return contentType;
    }

    /**
     * Sets the document content type
     * @param contentType the document content type
     */
    public void setContenttype (String contentType) {
        this.contentType = contentType;
    }

    /**
     * Returns list of categories defined on document.
     * @return the list of categories defined on document.
     */
    public List<String> getCategories () {
        return categories;
    }

    /**
     * Sets the list of categories that has to be defined for the document
     * @param categories the list of categories that has to be defined for the document
     */
    public void setCategories (List<String> categories) {
        this.categories = categories;
    }

    /**
     * Returns meta information from document.
     * @return the meta information from document.
     */
    public Map getMeta () {
        return meta;
    }

    /**
     * Sets the meta information that has to be defined for the document
     * @param meta the meta information that has to be defined for the document
     */
    public void setMeta (Map meta) {
        this.meta = meta;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCreationdate() {
        return creationDate;
    }

    public void setCreationdate(String creationDate) {
        this.creationDate = creationDate;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
