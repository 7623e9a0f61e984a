/*
 * Builds an Elasticsearch BulkProcessor and exposes it through a getter. The client comes from the
 * CollectionManager singleton, and a BulkDataListener is tied to this instance so it can receive
 * the bulk callbacks.
 */
package com.dalteria.index;

import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.unit.TimeValue;

public class BulkDataProcessor {
    private BulkProcessor bulkProcessor = null;
    private Client client = null;
    private final static int FLUSH_SECONDS = 5;
    private final static int BULK_ACTIONS = 100;

    public BulkDataProcessor () {

        Client client = CollectionManager.getInstance().getClient();
        TimeValue flush = TimeValue.timeValueSeconds(FLUSH_SECONDS);

        // A batch is sent once 100 actions have queued or every 5 seconds, whichever comes first,
        // and only one bulk request may be in flight while new actions keep queuing.
        bulkProcessor =  BulkProcessor.builder(client, new BulkDataListener(this))
                .setFlushInterval(flush)
                .setBulkActions(BULK_ACTIONS)
                .setConcurrentRequests(1)
                .build();
    }


    public BulkProcessor getBulkProcessor() {
        return bulkProcessor;
    }
}
