/*
 * Checks each request against the WAN options before any servlet sees it. Options reads and the
 * remote-address check are repeated on every request, so option changes apply at once.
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
import javax.servlet.http.HttpServletResponse;

import com.evvera.bubbleupnpserver.server.Main;
import com.evvera.bubbleupnpserver.server.Options;

/**
 * Refuses requests from remote (WAN) addresses with 403 unless allowWANConnections is set and, on
 * the web configuration context (the one holding the configuration attribute), also
 * allowWANConfigurationUI. Local requests always pass.
 */
public class RemoteAccessFilter implements Filter {
    private static final Logger logger = Logger.getLogger(RemoteAccessFilter.class.getName());

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        Options options = Main.getInstance().getOptions();
        HttpServletRequest httpRequest = (HttpServletRequest) request;

        if (options.isRemoteIPAddress(request.getRemoteAddr())) {
            // A context counts as the configuration UI only if the bridge configuration attribute
            // is set on it. Every other context needs allowWANConnections alone.
            boolean configurationUI = request.getServletContext().getAttribute(org.fourthline.cling.bridge.Constants.ATTR_CONFIGURATION) != null;
            // For example, a remote request to the configuration UI with allowWANConnections true
            // and allowWANConfigurationUI false gets 403. The same request to another context
            // passes.
            if (!options.getAllowWANConnections() || (configurationUI && !options.getAllowWANConfigurationUI())) {
                logger.warning(String.format("refused remote access from %s to %s", request.getRemoteAddr(), httpRequest.getRequestURI()));
                ((HttpServletResponse) response).sendError(HttpServletResponse.SC_FORBIDDEN);
                // Returning without calling the chain keeps the request from every later filter
                // and servlet.
                return;
            }
        }
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {
    }
}
