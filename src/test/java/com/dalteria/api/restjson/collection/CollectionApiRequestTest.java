package com.dalteria.api.restjson.collection;

import static org.junit.Assert.assertEquals;

import javax.ws.rs.core.Response;

import org.junit.Test;

public class CollectionApiRequestTest {

	private static int status(Response response) {
		assertEquals(200, response.getStatus());
		return ((CommonResponse) response.getEntity()).getStatusCode();
	}

	@Test
	public void packetsThatNameNoCollectionAreInvalidRequests() {
		RestCollectionService service = new RestCollectionService();
		assertEquals(50002, status(service.addCollection("not json")));
		assertEquals(50002, status(service.addCollection("{\"apikey\":\"k\",\"colname\":\" \"}")));
		assertEquals(50002, status(service.deleteCollection("{\"apikey\":\"k\"}")));
		assertEquals(50002, status(service.pathSettings("[]")));
		assertEquals(50002, status(service.updateSettings("{\"boost\":\"2\"}")));
		assertEquals(50002, status(service.updateScheduler("")));
		assertEquals(50002, status(service.actions("{\"colname\":\"web\"}")));
	}
}
