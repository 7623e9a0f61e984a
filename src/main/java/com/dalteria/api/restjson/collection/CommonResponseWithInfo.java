/*
 * Extends CommonResponse with an info map for extra result data.
 */
package com.dalteria.api.restjson.collection;

import java.util.HashMap;
import java.util.Map;

public class CommonResponseWithInfo extends CommonResponse{

    /**
     * Starts as an empty HashMap for the no-arg constructor.
     */
    private Map<String,Object> info= new HashMap<>();

    public CommonResponseWithInfo(){
        super();
    }

    public CommonResponseWithInfo(int statusCode, String message,Map<String,Object> info){
        this.statusCode=statusCode;
        this.message=message;
        // The given map is stored as it is, so passing null leaves info null.
        this.info=info;
    }

    public Map<String, Object> getInfo() {
        return info;
    }

    public void setInfo(Map<String, Object> info) {
        this.info = info;
    }
}
