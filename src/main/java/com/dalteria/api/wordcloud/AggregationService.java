package com.dalteria.api.wordcloud;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

/**
 * RESTful methods for the word cloud and the sentiment count of a collection: each hands its query
 * parameters on to {@link AggregationManager} and answers its array as JSON.
 */
@Path("aggregation")
public class AggregationService {

    /**
     * Answers the word cloud of a collection field. Size and language are handed on as text and
     * are not parsed here.
     */
    @GET
    @Path("wordcloud")
    @Produces("application/json")
    public String getWordCloud(@QueryParam("collectionID") String collectionID, @QueryParam("field") String field,
            @QueryParam("size") String size, @QueryParam("language") String language) throws Exception {
        // Each parameter is passed on as given, and is null when the request leaves it out.
        return AggregationManager.getWordCloud(collectionID, field, size, language).toString();
    }

    @GET
    @Path("sentimentcount")
    @Produces("application/json")
    public String getSentimentCount(@QueryParam("collectionID") String collectionID, @QueryParam("field") String field)
            throws Exception {
        // Same as the word cloud: the manager's array is sent back as its JSON text.
        return AggregationManager.getSentimentCount(collectionID, field).toString();
    }
}
