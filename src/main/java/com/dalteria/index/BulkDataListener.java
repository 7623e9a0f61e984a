/*
 * Receives Elasticsearch bulk-processor callbacks: before a bulk request runs, after it succeeds
 * and after it fails. All three bodies are empty, so no bulk outcome is acted on. The processor
 * given at construction is kept in a field.
 */
package com.dalteria.index;

import org.elasticsearch.action.bulk.BulkProcessor.Listener;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;

 class BulkDataListener implements Listener{
	 
	 final BulkDataProcessor processor;
	 
	 BulkDataListener(BulkDataProcessor processor){
		 this.processor = processor;			     	 
	 }
		
	@Override
	public void beforeBulk(long executionId, BulkRequest request) {
			
	}
	
	@Override
	public void afterBulk(long executionId, BulkRequest request, BulkResponse response) {
		
		}

	@Override
	public void afterBulk(long executionId, BulkRequest request, Throwable failure) {
		
	}
	
	
	
	
}
