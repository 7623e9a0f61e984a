package com.dalteria.api.restjson.collection;

/**
 * The answer of the REST API calls: a status code and a message, sent as JSON.
 */
public class CommonResponse {

    protected int statusCode;
    protected String message;

    /**
     * JSON mappers need this constructor and the setters; until set, statusCode is 0 and message
     * null.
     */
    public CommonResponse() {
    }

    public CommonResponse(int statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
