package com.dalteria.api.restjson.collection;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

/**
 * This class implements RESTful methods for collection related actions.
 * <p/>
 *
 */
@Path("collection")
public class RestCollectionService {

    /** Add collection defined in the POST body json containing the created collection definition
     * {
     *   "apikey": "<api key>",
     *   "colname": "<col name>",
     *   "coltype": "<datasource type>",
     *   "language": "<language code>"
     * }
     * @return as {@link Response}.
     */
    @POST
    @Path("add")
    @Consumes("application/json")
    @Produces("application/json")
    public Response addCollection(String data) {
        return RestCollectionImpl.addCollection(data);
    }

    /**
     * Deletes the collection defined in a JSON packet.
     *
     * @return as {@link Response}.
     * @see //### POST Body
     * <pre>
     * {
     *   "apikey": "&lt;api key&gt;",
     *   "colname": "&lt;col name&gt;"
     * }
     * </pre>
     */
    @POST
    @Path("delete")
    @Consumes("application/json")
    @Produces("application/json")
    public Response deleteCollection(String data) {
        return RestCollectionImpl.deleteCollection(data);
    }


    /**
     * Updates Path settings for defined in a JSON packet.
     *
     * @return as {@link Response}.
     * @see //### POST Body
     * <pre>
     * {
     *   "apikey": "&lt;api key&gt;",
     *   "colname": "&lt;col name&gt;"
     *   "rooturls": [""],
     *   "allowpaths": [""],
     *   "disallowpaths": [""],
     *   "allowformat": [""]
     * }
     * </pre>
     */
    @POST
    @Path("updatePath")
    @Consumes("application/json")
    @Produces("application/json")
    public Response pathSettings(String data) {
        return RestCollectionPathImpl.pathSettings(data);
    }

    /**
     * Updates settings defined in a JSON packet.
     *
     * @return as {@link Response}.
     * @see //### POST Body
     * <pre>
     * {"apikey":"&lt;api key&gt;","colname":"sites_html","boost":"1","keyword-in-context":"","logging":"0","remove-duplicates":"0","spelling":"0",
     *   "html-settings":{
     *          "description": "Default Global Settings",
     *          "referer": "http://localhost/sample.html",
     *          "user-agent": "User Agent-Client",
     *          "max-doc-age": "30",
     *          "follow-sitemap": "false",
     *          "max-doc-size": "600",
     *          "spider-max-delay": "1000"}
     * }
     * </pre>
     */
    @POST
    @Path("updateSettings")
    @Consumes("application/json")
    @Produces("application/json")
    public Response updateSettings(String data) {
        return RestCollectionPathImpl.updateSettings(data);
    }

    /**
     * Updates scheduler defined in a JSON packet.
     *
     * @return as {@link Response}.
     * @see //### POST Body
     * <pre>
     * {
     *   "apikey": "&lt;api key&gt;",
     *   "colname": "&lt;col name&gt;",
     *   "index" : { "frequency": "1", "timestamp": "&lt;start time&gt;" },
     *   "clear": { "frequency": "1", "timestamp": "&lt;start time&gt;" }
     * }
     * </pre>
     */
    @POST
    @Path("updateScheduler")
    @Consumes("application/json")
    @Produces("application/json")
    public Response updateScheduler(String data) {
        return RestCollectionPathImpl.updateScheduler(data);
    }

    /**
     * Performs the action defined in a JSON packet.
     *
     * @return as {@link Response}.
     * @see //### POST Body
     * <pre>
     * {
     *   "apikey": "&lt;api key&gt;",
     *   "colname": "&lt;col name&gt;",
     *   "action": "&lt;action&gt;"
     * }
     * </pre>
     */
    @POST
    @Path("actions")
    @Consumes("application/json")
    @Produces("application/json")
    public Response actions(String data) {
        return RestCollectionPathImpl.actions(data);
    }

}
