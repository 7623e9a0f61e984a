/*
 * Body of an updatePath request. It holds the target collection, and four string lists: the root
 * URLs, the allowed paths, the disallowed paths and the allowed formats.
 */
package com.dalteria.api.restjson.collection;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class CollectionPathItem {
    private String apiKey;
    private String colname;
    /**
     * All four lists start as null rather than empty, so an omitted list stays null. Callers must
     * check for null before iterating, and NON_NULL drops omitted lists on write.
     */
    private List<String> rootUrls = null;
    private List<String> allowPaths = null;
    private List<String> disallowPaths = null;
    private List<String> allowFormat = null;

    public String getApikey () {
        return apiKey;
    }

    public void setApikey (String apiKey) {
        this.apiKey = apiKey;
    }

    public String getColname () {
        return colname;
    }

    public void setColname(String colname){
        this.colname=colname;
    }

    /**
     * Read and written as the JSON key "rooturls"; the other lists likewise use all-lowercase
     * keys.
     */
    public List<String> getRooturls() {
        return rootUrls;
    }

    public void setRooturls(List<String> rootUrls) {
        this.rootUrls = rootUrls;
    }

    public List<String> getAllowpaths() {
        return allowPaths;
    }

    public void setAllowpaths(List<String> allowPaths) {
        this.allowPaths = allowPaths;
    }

    public List<String> getDisallowpaths() {
        return disallowPaths;
    }

    public void setDisallowpaths(List<String> disallowPaths) {
        this.disallowPaths = disallowPaths;
    }

    public List<String> getAllowformat() {
        return allowFormat;
    }

    public void setAllowformat(List<String> allowFormat) {
        this.allowFormat = allowFormat;
    }
}
