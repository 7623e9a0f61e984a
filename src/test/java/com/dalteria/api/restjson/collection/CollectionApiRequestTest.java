/*
 * Checks that adding a collection whose name is blank returns the error code 50002 in the response
 * body.
 */
package com.dalteria.api.restjson.collection;

import static org.junit.Assert.assertEquals;

import javax.ws.rs.core.Response;

import org.junit.Test;

public class CollectionApiRequestTest {

	/**
	 * Asserts HTTP 200 and returns the status code of the CommonResponse entity, where the outcome
	 * is reported.
	 */
	private static int status(Response response) {
		assertEquals(200, response.getStatus());
		return ((CommonResponse) response.getEntity()).getStatusCode();
	}

	@Test
	public void aPacketThatNamesNoCollectionIsAnInvalidRequest() {
		assertEquals(50002, status(new RestCollectionService().addCollection("{\"apikey\":\"k\",\"colname\":\" \"}")));
	}
}
