package com.dalteria.ads.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Proxy;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

public class SelfRequestTest {

	/** a request to https://search.example:8443/... as the container would hand it in */
	private static HttpServletRequest incoming() {
		return (HttpServletRequest) Proxy.newProxyInstance(SelfRequestTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getScheme":
						return "https";
					case "getServerName":
						return "search.example";
					case "getMethod":
						return "GET";
					default:
						return null;
					}
				});
	}

	@Test
	public void requestToItselfIsBuiltFromTheServedOne() throws Exception {
		final RequestWrapper[] built = new RequestWrapper[1];
		FilterChain chain = (request, response) -> {
			RequestWrapper wrapper = new RequestWrapper("POST", "/api/ads/create");
			wrapper.setContent("{\"uid\":7}".getBytes("UTF-8"));
			wrapper.setPathInfo("/ads/create");
			built[0] = wrapper;
		};
		new InvocationContextFilter().doFilter(incoming(), null, chain);

		RequestWrapper wrapper = built[0];
		assertEquals("POST", wrapper.getMethod());
		assertEquals("/api/ads/create", wrapper.getRequestURI());
		assertEquals("/ads/create", wrapper.getPathInfo());
		assertEquals("https", wrapper.getProtocol());
		assertEquals("search.example", wrapper.getRemoteHost());
		assertEquals(9, wrapper.getContentLength());
		assertEquals("{\"uid\":7}", IOUtils.toString(wrapper.getInputStream(), "UTF-8"));
		// once the request is served, the thread holds none
		assertNull(InvocationContextFilter.getInvocationContext());
	}
}
