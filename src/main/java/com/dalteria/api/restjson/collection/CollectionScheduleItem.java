/*
 * Body of an updateScheduler request. It names the collection and carries up to three FrequencyLog
 * entries, one each for the index, clear and refresh tasks. Any task the JSON leaves out stays
 * null and is dropped on write, so callers must check each one before use.
 */
package com.dalteria.api.restjson.collection;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class CollectionScheduleItem {

    private String apiKey;
    private String colname;
    /**
     *
     * "index" : { "frequency": "1", "timestamp": "&lt;start time&gt;" },
     * "clear" : { "frequency": "2", "timestamp": "&lt;start time&gt;" },
     * "refresh" : { "frequency": "2", "timestamp": "&lt;start time&gt;" }
     */
    private FrequencyLog index;
    /**
     * Bound to the JSON key "clear"; refresh is bound to "refresh".
     */
    private FrequencyLog clear;
    private FrequencyLog refresh;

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

    public FrequencyLog getIndex() {
        return index;
    }

    public void setIndex(FrequencyLog index) {
        this.index = index;
    }

    public FrequencyLog getClear() {
        return clear;
    }

    public void setClear(FrequencyLog clear) {
        this.clear = clear;
    }

    public FrequencyLog getRefresh() {
        return refresh;
    }

    public void setRefresh(FrequencyLog refresh) {
        this.refresh = refresh;
    }
}
