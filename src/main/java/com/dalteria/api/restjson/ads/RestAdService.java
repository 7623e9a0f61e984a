/*
 * Exposes four POST endpoints under ads (create, update, delete, activate), each passing the raw
 * JSON body to a RestAdImpl method and returning its Response unchanged.
 */
package com.dalteria.api.restjson.ads;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

/**
 * RESTful methods for the ads: each hands the POST body on to {@link RestAdImpl}.
 */
@Path("ads")
public class RestAdService {

    @POST
    @Path("create")
    @Consumes("application/json")
    @Produces("application/json")
    public Response createAds(String data) {
        return RestAdImpl.createAds(data);
    }

    @POST
    @Path("update")
    @Consumes("application/json")
    @Produces("application/json")
    public Response updateAds(String data) {
        return RestAdImpl.updateAds(data);
    }

    /**
     * Serves the delete path; which adverts go is left to RestAdImpl.deleteAd.
     */
    @POST
    @Path("delete")
    @Consumes("application/json")
    @Produces("application/json")
    public Response deleteAd(String data) {
        return RestAdImpl.deleteAd(data);
    }

    @POST
    @Path("activate")
    @Consumes("application/json")
    @Produces("application/json")
    public Response activate(String data) {
        return RestAdImpl.activate(data);
    }
}
