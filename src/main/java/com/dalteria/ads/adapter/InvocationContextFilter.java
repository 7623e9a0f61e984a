package com.dalteria.ads.adapter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Keeps the request that the current thread serves, so that code called from it (a
 * DalteriaRestRequest) can build its own requests to this server from it.
 */
public class InvocationContextFilter implements Filter {

    /**
     * One entry per thread, present only while doFilter runs.
     */
    private static final ThreadLocal<HttpServletRequest> context = new ThreadLocal<HttpServletRequest>();

    /** the request that the current thread serves, or null outside of one */
    public static HttpServletRequest getInvocationContext() {
        return context.get();
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // The outer request is kept so that a nested pass through this filter on the same thread
        // gets it back afterwards.
        HttpServletRequest outer = context.get();
        context.set((HttpServletRequest) request);
        try {
            chain.doFilter(request, response);
        } finally {
            // The outermost pass removes the entry rather than setting null, so a pooled thread
            // keeps nothing once the request ends.
            if (outer == null) {
                context.remove();
            } else {
                context.set(outer);
            }
        }
    }

    @Override
    public void init(FilterConfig config) {
    }

    @Override
    public void destroy() {
    }
}
