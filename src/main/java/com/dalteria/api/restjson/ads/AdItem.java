/*
 * Jackson-bound description of one ad: its owner's API key, its id, its display text, its URLs,
 * its keyword matching, its start and expiry dates, its expiry count, its priority and its target
 * collections. Unknown JSON properties are ignored. Null fields are omitted on write, but the
 * primitive uid, expiryCount and priority are always written. The fields are private and
 * unannotated, so JSON names come from the accessor names; for example, getApikey and
 * getKeywordstype give "apikey" and "keywordstype".
 */
package com.dalteria.api.restjson.ads;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class AdItem {

    private String apiKey;
    /**
     * Primitive, so it stays 0 when the JSON gives no uid.
     */
    private long uid;
    private String title;
    private String type;
    /**
     * Kept as text rather than a boolean, so any value the client sends is stored unchanged.
     */
    private String active;
    private String url;
    private String keywordsType;
    private String keywordsPhrase;
    private String keywords;
    private String keywordsUrl;
    private String startDate;
    private String expiryDate;
    /**
     * Holds -1 unless the JSON supplies a count; NON_NULL does not drop primitives, so -1 is still
     * written out.
     */
    private int expiryCount = -1;
    /**
     * Defaults to 1 when the JSON gives no priority.
     */
    private int priority = 1;
    private String description;
    private String imageUrl;
    private String collections;
    /**
     * Text like active, and stored as received.
     */
    private String useDates;

    public String getApikey() {
        return apiKey;
    }

    public void setApikey(String apiKey) {
        this.apiKey = apiKey;
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getActive() {
        return active;
    }

    public void setActive(String active) {
        this.active = active;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getKeywordstype() {
        return keywordsType;
    }

    public void setKeywordstype(String keywordsType) {
        this.keywordsType = keywordsType;
    }

    public String getKeywordsphrase() {
        return keywordsPhrase;
    }

    public void setKeywordsphrase(String keywordsPhrase) {
        this.keywordsPhrase = keywordsPhrase;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public String getKeywordsurl() {
        return keywordsUrl;
    }

    /**
     * The parameter is named url, but it sets keywordsUrl and leaves the url field untouched.
     */
    public void setKeywordsurl(String url) {
        this.keywordsUrl = url;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public int getExpiryCount() {
        return expiryCount;
    }

    public void setExpiryCount(int expiryCount) {
        this.expiryCount = expiryCount;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getCollections() {
        return collections;
    }

    public void setCollections(String collections) {
        this.collections = collections;
    }

    public String getUseDates() {
        return useDates;
    }

    public void setUseDates(String useDates) {
        this.useDates = useDates;
    }
}
