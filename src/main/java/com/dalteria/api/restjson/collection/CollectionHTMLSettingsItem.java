/*
 * Crawler settings nested under "html-settings". The description, the document age and size
 * limits, the spider depth and delay, the user agent and the referer are held as strings. Four
 * switches cover robots rules, sitemaps, redirects and canonical links. Each field is bound by its
 * @JsonProperty name, and description is bound by its own name. Unknown properties are ignored on
 * read, and every null field is dropped on write.
 */
package com.dalteria.api.restjson.collection;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class CollectionHTMLSettingsItem {

    /**
     *
     *   "description": "Default Global Settings",
     "referer": "http://localhost/sample.html",
     "user-agent": "User Agent-Client",
     "max-doc-age": "30",
     "follow-sitemap": "false",
     "max-doc-size": "600",
     "spider-max-delay": "1000"
     "spider-max-depth": 1
     */
    private String description;
    /**
     * Kept as a string, so a value such as "30" reaches callers unparsed; any range check must
     * happen where it is used.
     */
    @JsonProperty(value = "max-doc-age")
    private String maxDocAge;
    @JsonProperty(value = "max-doc-size")
    private String maxDocSize;
    @JsonProperty(value = "spider-max-depth")
    private String spiderMaxDepth;
    /**
     * Named spiderDelay in Java but bound to the JSON key "spider-max-delay".
     */
    @JsonProperty(value = "spider-max-delay")
    private String spiderDelay;
    @JsonProperty(value = "user-agent")
    private String userAgent;
    @JsonProperty(value = "referer")
    private String referer;
    /**
     * These Boolean wrappers stay null when their key is absent. That lets callers tell "not sent"
     * from false, and NON_NULL leaves them out on write.
     */
    @JsonProperty(value = "ignore-robots")
    private Boolean ignoreRobots;
    /**
     * The JSON key is singular, "follow-sitemap", while the Java name is followSitemaps.
     */
    @JsonProperty(value = "follow-sitemap")
    private Boolean followSitemaps;
    @JsonProperty(value = "follow-redirect")
    private Boolean followRedirects;
    @JsonProperty(value = "ignore-canonical")
    private Boolean ignoreCanonical;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMaxDocAge() {
        return maxDocAge;
    }

    public void setMaxDocAge(String maxDocAge) {
        this.maxDocAge = maxDocAge;
    }

    public String getMaxDocSize() {
        return maxDocSize;
    }

    public void setMaxDocSize(String maxDocSize) {
        this.maxDocSize = maxDocSize;
    }

    public String getSpiderMaxDepth() {
        return spiderMaxDepth;
    }

    public void setSpiderMaxDepth(String spiderMaxDepth) {
        this.spiderMaxDepth = spiderMaxDepth;
    }

    public String getSpiderDelay() {
        return spiderDelay;
    }

    public void setSpiderDelay(String spiderDelay) {
        this.spiderDelay = spiderDelay;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getReferer() {
        return referer;
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    public Boolean getIgnoreRobots() {
        return ignoreRobots;
    }

    public void setIgnoreRobots(Boolean ignoreRobots) {
        this.ignoreRobots = ignoreRobots;
    }

    public Boolean getFollowSitemaps() {
        return followSitemaps;
    }

    public void setFollowSitemaps(Boolean followSitemaps) {
        this.followSitemaps = followSitemaps;
    }

    public Boolean getFollowRedirects() {
        return followRedirects;
    }

    public void setFollowRedirects(Boolean followRedirects) {
        this.followRedirects = followRedirects;
    }

    public Boolean getIgnoreCanonical() {
        return ignoreCanonical;
    }

    public void setIgnoreCanonical(Boolean ignoreCanonical) {
        this.ignoreCanonical = ignoreCanonical;
    }
}
