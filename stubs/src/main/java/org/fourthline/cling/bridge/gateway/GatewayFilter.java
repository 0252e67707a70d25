// Stands in for the Cling bridge module (org.fourthline.cling.bridge), which no registry serves: the
// filter on the bridge's REST context that hands requests for bridged devices to them. This
// stand-in bridges no devices, so every request goes on to the REST resources.
package org.fourthline.cling.bridge.gateway;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class GatewayFilter implements Filter {

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {
    }
}
