/*
 * Writes one INFO log entry per request, then passes it on unchanged. The entry is logged before
 * the chain runs, so it appears even when the request later fails.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import java.io.IOException;
import java.util.Enumeration;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Logs each request with its headers (debugging of stream requests, -enableStreamProxyRequestLog).
 */
public class RequestLogFilter implements Filter {
    private static final Logger logger = Logger.getLogger(RequestLogFilter.class.getName());

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        StringBuilder sb = new StringBuilder();
        // The first line holds the client address, method and path. The query string is appended
        // after a "?" when present.
        sb.append(String.format("request from %s: %s %s", request.getRemoteAddr(), httpRequest.getMethod(), httpRequest.getRequestURI()));
        if (httpRequest.getQueryString() != null)
            sb.append('?').append(httpRequest.getQueryString());
        // Each header value gets its own indented line, so a header sent twice appears twice. For
        // example, two Accept headers give two "  Accept: ..." lines.
        for (Enumeration<String> names = httpRequest.getHeaderNames(); names.hasMoreElements();) {
            String name = names.nextElement();
            for (Enumeration<String> values = httpRequest.getHeaders(name); values.hasMoreElements();)
                sb.append(String.format("\n  %s: %s", name, values.nextElement()));
        }
        logger.info(sb.toString());
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {
    }
}
