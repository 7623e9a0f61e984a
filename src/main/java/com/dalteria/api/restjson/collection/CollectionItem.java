/*
 * Body of a collection add request: apikey, colname, coltype and language. The JSON names come
 * from the lowercase accessor names, so the keys are "apikey" and "coltype", as in the add body
 * that RestCollectionService describes.
 */
package com.dalteria.api.restjson.collection;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class CollectionItem {

     private String apiKey;
     private String colname;
     /**
      * Bound as "coltype" through getColtype and setColtype.
      */
     private String colType;
     private String language;


    public String getApikey () {
        return apiKey;
    }

    public void setApikey(String apiKey){
        this.apiKey=apiKey;
    }

    public String getColname () {
        return colname;
    }

    public void setColname(String colname){
        this.colname=colname;
    }

    public String getColtype () {
        return colType;
    }

    public void setColtype(String colType){
        this.colType=colType;
    }

    public String getLanguage () {
        return language;
    }

    public void setLanguage(String language){
        this.language=language;
    }
}
