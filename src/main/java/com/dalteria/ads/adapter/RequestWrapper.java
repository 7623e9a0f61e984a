package com.dalteria.ads.adapter;

import javax.servlet.http.HttpServletRequestWrapper;

/**
 * A request of this server to itself, made from the request that the current thread serves
 * (see InvocationContextFilter): its own method, URI, path info and body; its protocol is the
 * scheme and its remote host the host name under which this server was called.
 */
public class RequestWrapper extends HttpServletRequestWrapper {

    private final String method;
    private final String requestURI;
    private String pathInfo;
    private String characterEncoding;
    private byte[] content = new byte[0];

    public RequestWrapper(String method, String requestURI) {
        // Wraps the request the current thread serves; outside of a request the context is null,
        // which the wrapper constructor rejects.
        super(InvocationContextFilter.getInvocationContext());
        this.method = method;
        this.requestURI = requestURI;
    }

    /**
     * The array is kept as given, not copied.
     */
    public void setContent(byte[] content) {
        this.content = content;
    }

    public void setPathInfo(String pathInfo) {
        this.pathInfo = pathInfo;
    }

    @Override
    public void setCharacterEncoding(String encoding) {
        this.characterEncoding = encoding;
    }

    @Override
    public String getProtocol() {
        // Gives the scheme (for instance http or https), not the HTTP version, as the protocol.
        return super.getScheme();
    }

    @Override
    public String getRemoteHost() {
        return super.getServerName();
    }
}
