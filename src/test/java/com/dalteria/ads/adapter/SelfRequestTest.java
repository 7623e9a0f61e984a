/*
 * Checks that a request wrapper created while a request is being served takes its protocol and
 * host from that served request, and that the per-thread context is cleared once serving ends. A
 * dynamic proxy gives the incoming request, and the filter chain creates the wrapper from inside
 * the filter call.
 */
package com.dalteria.ads.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Proxy;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class SelfRequestTest {

	/** a request to https://search.example:8443/... as the container would hand it in */
	private static HttpServletRequest incoming() {
		// Only getScheme and getServerName give values; every other call on the proxy returns
		// null.
		return (HttpServletRequest) Proxy.newProxyInstance(SelfRequestTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getScheme":
						return "https";
					case "getServerName":
						return "search.example";
					default:
						return null;
					}
				});
	}

	@Test
	public void requestToItselfIsBuiltFromTheServedOne() throws Exception {
		// A one-element array lets the lambda pass the wrapper it creates back out, because a
		// lambda cannot assign a local variable.
		final RequestWrapper[] built = new RequestWrapper[1];
		// The wrapper is created inside the chain, while the filter is still serving the request.
		FilterChain chain = (request, response) -> built[0] = new RequestWrapper("POST", "/api/ads/create");
		new InvocationContextFilter().doFilter(incoming(), null, chain);

		assertEquals("https", built[0].getProtocol());
		// The remote host of the wrapper is expected to be the server name of the served request.
		assertEquals("search.example", built[0].getRemoteHost());
		// once the request is served, the thread holds none
		assertNull(InvocationContextFilter.getInvocationContext());
	}
}
