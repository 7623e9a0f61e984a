/*
 * Adds and deletes collections from JSON packets and holds the helpers that RestCollectionPathImpl
 * shares. Each call parses the packet, checks its required fields and then the API key, and only
 * then asks CollectionManager for the change. Every outcome, failures included, goes back as HTTP
 * 200 with a CommonResponse whose statusCode tells the client what happened.
 */
package com.dalteria.api.restjson.collection;

import com.dalteria.api.restjson.Validator;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionException;
import com.dalteria.index.CollectionManager;
import com.dalteria.util.Constants;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Adds and deletes collections for the REST API; every call carries the API key.
 */
public class RestCollectionImpl {

    /**
     * No instances; only the static methods are used.
     */
    private RestCollectionImpl() {
    }

    public static Response addCollection(String data) {
        CollectionItem item = parse(data, CollectionItem.class);
        // The name is checked before the key, so a packet without a name gets Invalid request even
        // when its key is wrong.
        if (item == null || item.getColname() == null || item.getColname().trim().isEmpty()) {
            return respond(Constants.INVALID_REQUEST, "Invalid request");
        }
        if (!validKey(item.getApikey())) {
            return invalidKey();
        }
        int type;
        try {
            // A missing coltype throws a NullPointerException on trim and is caught like
            // non-numeric text: " 2 " gives 2, while "abc" or null gives the invalid type answer.
            type = Integer.parseInt(item.getColtype().trim());
        } catch (RuntimeException e) {
            return respond(Constants.INVALID_REQUEST, "Invalid collection type: " + item.getColtype());
        }
        String name = item.getColname().trim();
        try {
            // The collection is created on disk under the trimmed name, and a missing language
            // becomes the empty string.
            CollectionManager.getInstance().addCollection(name, type, Constants.INDEX_DISK,
                    item.getLanguage() == null ? "" : item.getLanguage(), "", "");
        } catch (CollectionException e) {
            return respond(Constants.COLADD_FAIL, "Collection " + name + " not added: " + e.getMessage());
        }
        return respond(Constants.COLADD_SUCCESS, "Collection " + name + " added");
    }

    public static Response deleteCollection(String data) {
        CollectionItem item = parse(data, CollectionItem.class);
        // A blank name is not rejected here; the trimmed name is looked up, while the messages
        // repeat the name as sent.
        if (item == null || item.getColname() == null) {
            return respond(Constants.INVALID_REQUEST, "Invalid request");
        }
        if (!validKey(item.getApikey())) {
            return invalidKey();
        }
        Collection collection = findCollection(item.getColname().trim());
        if (collection == null) {
            return respond(Constants.COLDEL_FAIL, "Collection " + item.getColname() + " not found");
        }
        try {
            CollectionManager.getInstance().deleteCollection(collection.getCollectionID(), null);
        } catch (CollectionException e) {
            return respond(Constants.COLDEL_FAIL, "Collection " + item.getColname() + " not deleted: " + e.getMessage());
        }
        return respond(Constants.COLDEL_SUCCESS, "Collection " + item.getColname() + " deleted");
    }

    /** the JSON packet read as the given item; null when it is not one */
    static <T> T parse(String data, Class<T> type) {
        // Malformed JSON or a packet that does not fit the item class gives null instead of an
        // exception, and every caller answers null as an invalid request.
        try {
            return new ObjectMapper().readValue(data, type);
        } catch (IOException e) {
            return null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static boolean validKey(String apiKey) {
        return Validator.validateApikey(apiKey) == Constants.CUSTOM_AUTHENTICATION_SUCCESS;
    }

    static Response invalidKey() {
        return respond(Constants.CUSTOM_AUTHENTICATION_INVALID_APIKEY, "Invalid API key");
    }

    static Collection findCollection(String name) {
        CollectionManager manager = CollectionManager.getInstance();
        return manager.getCollection(manager.getCollectionID(name));
    }

    /**
     * Always HTTP 200, so the outcome is only in the statusCode of the body.
     */
    static Response respond(int statusCode, String message) {
        return Response.status(HttpServletResponse.SC_OK).entity(new CommonResponse(statusCode, message)).build();
    }
}
