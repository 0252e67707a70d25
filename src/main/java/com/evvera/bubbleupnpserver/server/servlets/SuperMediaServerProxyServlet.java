/*
 * Jetty proxy servlet that forwards Super Media Server requests to the UPnP stream server hosting
 * that device. service runs per request: it answers 404 when no Super Media Server exists and 412
 * when the router reports no active stream servers. Otherwise it stores the device holder and the
 * first active streamer as the "server" and "activeStreamer" attributes before calling the base
 * service. proxyHttpURI reads those attributes to build the target URL, so it depends on this
 * ordering. A HEAD on the device description is sent upstream as a GET whose exchange stops once
 * headers arrive.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import com.evvera.bubbleupnpserver.server.Main;
import com.evvera.bubbleupnpserver.server.mediaserver.MediaServerDeviceHolder;
import com.evvera.common.SystemSleepManager;
import com.evvera.upnp.servlets.ProxyServlet;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpURI;
import org.eclipse.jetty.server.Request;
import org.jupnp.model.Namespace;
import org.jupnp.model.NetworkAddress;

/**
 * SuperMediaServer proxy service.
 */
public class SuperMediaServerProxyServlet extends ProxyServlet {

    public SuperMediaServerProxyServlet(String webContextPath, SystemSleepManager systemSleepManager, org.apache.commons.lang3.concurrent.AtomicSafeInitializer<org.eclipse.jetty.client.HttpClient> httpClientPool) {
        super(webContextPath, systemSleepManager, httpClientPool);
    }

    private static final Logger log = Logger.getLogger(SuperMediaServerProxyServlet.class.getName());
    
    @Override
    protected String getServletName() {
        return "SuperMediaServerProxyServlet";
    }    


    // see ProxyServlet::proxyHttpURI
    @Override
    protected HttpURI proxyHttpURI(HttpServletRequest request, String scheme, String host, int port, String path) throws MalformedURLException {

        // The context-prefixed path is both the prefix checked below and the target path sent
        // upstream.
        String requestPath = Main.getInstance().getOptions().makeContextPath(path);
        
        MediaServerDeviceHolder mediaServerDeviceHolder = (MediaServerDeviceHolder)request.getAttribute("server");
        
        try {
            Namespace namespace = Main.getInstance().getUpnpService().getConfiguration().getNamespace();
            URI deviceDescURI;
            // Compares the raw path, not requestPath, and maps it to the device's descriptor path
            // from the UPnP namespace.
            if (path.equals("/SuperMediaServer/DeviceDescription.xml"))
                deviceDescURI = namespace.getDescriptorPath(mediaServerDeviceHolder.getDevice());
            else {
                // Any other path must lie under the device's namespace path, else it is rejected
                // with a warning.
                if (!requestPath.startsWith(namespace.getPath(mediaServerDeviceHolder.getDevice()).toString())) {
                    String error = "invalid path: " + path;
                    log.warning(error);
                    throw new MalformedURLException(error);
                }
                deviceDescURI = new URI(requestPath);
            }
            NetworkAddress activeStreamer = (NetworkAddress)request.getAttribute("activeStreamer");
            URI uri = org.jupnp.util.URIUtil.createAbsoluteURL(activeStreamer.getAddress(), activeStreamer.getPort(), deviceDescURI).toURI();
            log.info(String.format("proxy URL: %s => %s", path, uri));

            return new HttpURI(Main.getInstance().getBridge().fixNatLoopbackUrl(uri.toString()));
        } catch (Exception e) {
        	// Every failure, including URISyntaxException and the invalid-path error, leaves as
        	// MalformedURLException carrying only the message.
        	throw new MalformedURLException(e.getMessage());
        }        
    }
    

    // see ProxyServlet::service
    @Override
    public void service(ServletRequest request, ServletResponse response) throws IOException, ServletException {
	    // Casts assume a Jetty Request; headers are logged with the request timestamp.
	    org.jupnp.http.RequestInfo.dumpRequestHeaders(((Request)request).getTimeStamp(), (HttpServletRequest)request);

        MediaServerDeviceHolder mediaServerDeviceHolder = Main.getInstance().getBridge().getSuperMediaServer();
        
        if (mediaServerDeviceHolder == null) {
            String error = "Super Media Server is not runnning";
            log.warning(error);
	        ((HttpServletResponse)response).sendError(HttpServletResponse.SC_NOT_FOUND, error);
	        return;
	    }
	    
    	List<NetworkAddress> activeStreamers;
    	try {
    		// A router failure aborts the request as a ServletException.
    		activeStreamers = Main.getInstance().getUpnpService().getRouter().getActiveStreamServers((InetAddress) null);
    	} catch (org.jupnp.transport.RouterException e) {
    		throw new ServletException(e);
    	}
        if (activeStreamers.size() == 0) {
            String error = "No active streamer";
            log.warning(error);
	        ((HttpServletResponse)response).sendError(HttpServletResponse.SC_PRECONDITION_FAILED, error);
	        return;
        }	    	        
	    
        request.setAttribute("server", mediaServerDeviceHolder);
        // Only the first streamer in the router's list is used.
        request.setAttribute("activeStreamer", activeStreamers.get(0));
        
        super.service(request, response);
    }    

    /**
     * Used for a HEAD turned into GET: the client response gets content length -1 and Connection
     * close at construction, and after upstream headers arrive the content type is forced to XML
     * and the exchange ends without forwarding a body.
     */
    protected class XmlDescriptionExchange extends LogDefaultHttpExchange {

		public XmlDescriptionExchange(HttpServletRequest request,
                HttpServletResponse response,
                org.eclipse.jetty.continuation.Continuation continuation) {
			super(request, response, continuation);
	        response.setContentLength(-1);
	        response.setHeader("Connection", "close");
		}

		@Override
		protected void onResponseHeaderComplete() throws IOException {
			super.onResponseHeaderComplete();
			
			response.setHeader("Content-Type", "text/xml; charset=\"utf-8\"");

			// Completing the continuation finishes the client response first; cancelling the
			// upstream exchange afterwards stops the body from being read.
			continuation.complete();
			cancel();			
		}
    }

	@Override
	protected org.eclipse.jetty.client.HttpExchange createHttpExchange(HttpServletRequest request, HttpServletResponse response, org.eclipse.jetty.continuation.Continuation continuation) {

		// Matches only the exact request URI, and switches the method on the Jetty request before
		// building the exchange so upstream receives GET.
		if ("HEAD".equals(request.getMethod()) && "/SuperMediaServer/DeviceDescription.xml".equals(request.getRequestURI())) {
            log.info("proxy: simulating HEAD request using GET request");
			((Request)request).setMethod("GET");
			return new XmlDescriptionExchange(request, response, continuation);
		}

		return super.createHttpExchange(request, response, continuation);
	}
}
