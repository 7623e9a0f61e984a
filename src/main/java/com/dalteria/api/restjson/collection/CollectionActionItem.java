/*
 * Package-private bean that carries the apikey, colname and action of a collection action request.
 * Unlike its sibling items, it declares no Jackson annotations of its own.
 */
package com.dalteria.api.restjson.collection;

class CollectionActionItem {

    private String apiKey;
    private String colname;
    private String action;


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

    public String getAction () {
        return action;
    }

    public void setAction(String action){
        this.action=action;
    }
}
