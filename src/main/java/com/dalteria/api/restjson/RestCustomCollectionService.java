/*
 * Exposes eight POST endpoints under customcollection, each taking a JSON body and a type query
 * parameter and returning, unchanged, the Response that the same-named CustomCollectionService
 * method builds from them. Nothing is parsed or checked here; all of that belongs to the called
 * method.
 */
package com.dalteria.api.restjson;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

/**
 * RESTful methods for custom collections and their documents: each hands the POST body and the
 * type query parameter (the form of the answer) on to {@link CustomCollectionService}.
 */
@Path("customcollection")
public class RestCustomCollectionService {

    /**
     * The body arrives as raw text, and a request without the type parameter passes null for it.
     */
    @POST
    @Path("addCollection")
    @Consumes("application/json")
    @Produces("application/json")
    public Response addCollection(String data, @QueryParam("type") String type) {
        return CustomCollectionService.addCollection(data, type);
    }

    @POST
    @Path("deleteCollection")
    @Consumes("application/json")
    @Produces("application/json")
    public Response deleteCollection(String data, @QueryParam("type") String type) {
        return CustomCollectionService.deleteCollection(data, type);
    }

    @POST
    @Path("addDocument")
    @Consumes("application/json")
    @Produces("application/json")
    public Response addDocument(String data, @QueryParam("type") String type) {
        return CustomCollectionService.addDocument(data, type);
    }

    @POST
    @Path("deleteDocument")
    @Consumes("application/json")
    @Produces("application/json")
    public Response deleteDocument(String data, @QueryParam("type") String type) {
        return CustomCollectionService.deleteDocument(data, type);
    }

    @POST
    @Path("clearCollection")
    @Consumes("application/json")
    @Produces("application/json")
    public Response clearCollection(String data, @QueryParam("type") String type) {
        return CustomCollectionService.clearCollection(data, type);
    }

    @POST
    @Path("getStatus")
    @Consumes("application/json")
    @Produces("application/json")
    public Response getStatus(String data, @QueryParam("type") String type) {
        return CustomCollectionService.getStatus(data, type);
    }

    /**
     * add and delete are separate paths from addDocument and deleteDocument, each handed to its
     * own CustomCollectionService method.
     */
    @POST
    @Path("add")
    @Consumes("application/json")
    @Produces("application/json")
    public Response add(String data, @QueryParam("type") String type) {
        return CustomCollectionService.add(data, type);
    }

    @POST
    @Path("delete")
    @Consumes("application/json")
    @Produces("application/json")
    public Response delete(String data, @QueryParam("type") String type) {
        return CustomCollectionService.delete(data, type);
    }
}
