/*
 * Body of an updateSettings request. It holds the apikey and colname, the text-valued options and
 * four optional nested blocks: HTML crawl settings, form auth, proxy login, basic auth and text
 * analytics. Hyphenated JSON keys are bound through @JsonProperty. Unknown keys are ignored, and
 * any nested block that is omitted stays null.
 */
package com.dalteria.api.restjson.collection;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class CollectionSettingsItem {

    private String apiKey;
    private String colname;
    /**
     * Starts as "1", so a request without boost keeps that value, and it is always written out.
     */
    private String boost= "1";
    @JsonProperty(value = "keyword-in-context")
    private String keywordInContext="";
    /**
     * logging, remove-duplicates, stemming and spelling are text values, such as "0" in
     * RestCollectionService's sample body, and are passed on unparsed.
     */
    private String logging;
    @JsonProperty(value = "remove-duplicates")
    private String removeDuplicates;
    private String stemming;
    private String spelling;
    /**
     * Bound to "html-settings" by this annotation; its accessors use the
     * CollectionHTMLSettingsItem name instead of htmlSettings.
     */
    @JsonProperty(value = "html-settings")
    private CollectionHTMLSettingsItem htmlSettings;
    @JsonProperty(value = "form-auth-settings")
    private WebForm formAuth;
    @JsonProperty(value = "proxy-settings")
    private ServerLogin proxy;

    /**
     * BasicAuthItem defaults its own fields to "", but this reference is still null when the block
     * is absent.
     */
    @JsonProperty(value = "basic-auth-settings")
    private BasicAuthItem basicAuth;

    @JsonProperty(value = "text-analytics")
    private AnalysisSettings textAnalytics;

    public AnalysisSettings getTextAnalytics() {
        return textAnalytics;
    }

    public void setTextAnalytics(AnalysisSettings textAnalytics) {
        this.textAnalytics = textAnalytics;
    }

    public String getApikey() {
        return apiKey;
    }

    public void setApikey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getColname() {
        return colname;
    }

    public void setColname(String colname) {
        this.colname = colname;
    }

    public String getBoost() {
        return boost;
    }

    public void setBoost(String boost) {
        this.boost = boost;
    }

    public String getKeywordInContext() {
        return keywordInContext;
    }

    public void setKeywordInContext(String keywordInContext) {
        this.keywordInContext = keywordInContext;
    }

    public String getLogging() {
        return logging;
    }

    public void setLogging(String logging) {
        this.logging = logging;
    }

    public String getRemoveDuplicates() {
        return removeDuplicates;
    }

    public void setRemoveDuplicates(String removeDuplicates) {
        this.removeDuplicates = removeDuplicates;
    }

    public String getStemming() {
        return stemming;
    }

    public void setStemming(String stemming) {
        this.stemming = stemming;
    }

    public String getSpelling() {
        return spelling;
    }

    public void setSpelling(String spelling) {
        this.spelling = spelling;
    }

    public CollectionHTMLSettingsItem getCollectionHTMLSettingsItem() {
        return htmlSettings;
    }

    public void setCollectionHTMLSettingsItem(CollectionHTMLSettingsItem htmlSettings) {
        this.htmlSettings = htmlSettings;
    }

    public WebForm getFormAuth() {
        return formAuth;
    }

    public void setFormAuth(WebForm formAuth) {
        this.formAuth = formAuth;
    }

    public ServerLogin getProxy() {
        return proxy;
    }

    public void setProxy (ServerLogin proxy) {
        this.proxy = proxy;
    }

    public BasicAuthItem getBasicAuth() {
        return basicAuth;
    }

    public void setBasicAuth(BasicAuthItem basicAuth) {
        this.basicAuth = basicAuth;
    }
}
