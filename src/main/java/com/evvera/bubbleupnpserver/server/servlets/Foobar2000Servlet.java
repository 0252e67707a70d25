/*
 * Logs a line for each request whose User-Agent names the configured client, and never blocks or
 * alters any request. The check is a case-insensitive substring match, so "Client/1.0" matches the
 * name "client".
 */
package com.evvera.bubbleupnpserver.server.servlets;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * A filter, despite its name, on the Media Server device paths: it recognises the requests of the
 * named client (its User-Agent contains the name, in any case) and logs them, then passes every
 * request on.
 */
public class Foobar2000Servlet implements Filter {
    private static final Logger logger = Logger.getLogger(Foobar2000Servlet.class.getName());

    private final String clientName;

    public Foobar2000Servlet(String clientName) {
        this.clientName = clientName;
    }

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        String userAgent = httpRequest.getHeader("User-Agent");
        // A request without a User-Agent is never logged. clientName must not be null once a
        // request with a User-Agent arrives, since it is lowercased here.
        if (userAgent != null && userAgent.toLowerCase().contains(clientName.toLowerCase()))
            logger.info(String.format("%s request: %s %s", clientName, httpRequest.getMethod(), httpRequest.getRequestURI()));
        // Every request goes on down the chain, matched or not.
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {
    }
}
