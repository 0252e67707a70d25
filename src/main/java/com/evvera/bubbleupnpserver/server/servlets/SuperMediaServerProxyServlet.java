package com.evvera.bubbleupnpserver.server.servlets;

import com.evvera.bubbleupnpserver.server.Main;
import com.evvera.bubbleupnpserver.server.mediaserver.MediaServerDeviceHolder;
import com.evvera.common.SystemSleepManager;
import com.evvera.upnp.servlets.Config;
import com.evvera.upnp.servlets.ProxyServlet;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.m;
import javax.servlet.p;
import javax.servlet.v;
import javax.servlet.http.b_2;
import javax.servlet.http.d_2;

import org.eclipse.jetty.c.r;
import org.eclipse.jetty.server.t;
import org.fourthline.cling.c.g_2;
import org.fourthline.cling.c.h_2;

/**
 * SuperMediaServer proxy service.
 */
public class SuperMediaServerProxyServlet extends ProxyServlet {

    public SuperMediaServerProxyServlet(String path, SystemSleepManager systemSleepManager, org.apache.commons.c.b.b_2<org.eclipse.jetty.a.g> pausePlayService) {
        super(path, systemSleepManager, pausePlayService);
    }

    private static final Logger log = Logger.getLogger(SuperMediaServerProxyServlet.class.getName());
    
    @Override
    protected String getServletName() {
        return "SuperMediaServerProxyServlet";
    }    


    // see ProxyServlet::proxyHttpURI
    @Override
    protected r proxyHttpURI(b_2 request, String scheme, String host, int port, String path) throws MalformedURLException {

        String requestPath = Main.getInstance().getOptions().makeContextPath(path);
        
        // Set by service() before delegating, along with activeStreamer, so this method must only
        // run from that path.
        MediaServerDeviceHolder mediaServerDeviceHolder = (MediaServerDeviceHolder)request.a("server");
        
        try {
            g_2 namespace = Main.getInstance().getUpnpService().i().v();
            URI deviceDescURI;
            // The device description has its own URI. Every other path must lie under the device's
            // namespace prefix, or it is rejected.
            if (path.equals("/SuperMediaServer/DeviceDescription.xml"))
                deviceDescURI = namespace.b(mediaServerDeviceHolder.getDevice());
            else {
                if (!requestPath.startsWith(namespace.a(mediaServerDeviceHolder.getDevice()).toString())) {
                    String error = "invalid path: " + path;
                    log.warning(error);
                    throw new MalformedURLException(error);
                }
                deviceDescURI = new URI(requestPath);
            }
            h_2 activeStreamer = (h_2)request.a("activeStreamer");
            URI uri = org.e.b.e.a(activeStreamer.a(), activeStreamer.b(), deviceDescURI).toURI();
            log.info(String.format("proxy URL: %s => %s", path, uri));

            return new r(Config.INSTANCE.rewriteURL(uri.toString()));
        } catch (Exception e) {
        	throw new MalformedURLException(e.getMessage());
        }        
    }
    

    // see ProxyServlet::service
    @Override
    public void service(p request, v response) throws IOException, m {
	    org.e.a.c_2.a(((t)request).Q(), (b_2)request);

        MediaServerDeviceHolder mediaServerDeviceHolder = Main.getInstance().getBridge().getSuperMediaServer();
        
        // 404 when no Super Media Server exists; 412 when there is no active streamer to proxy to.
        if (mediaServerDeviceHolder == null) {
            String error = "Super Media Server is not runnning";
            log.warning(error);
	        ((d_2)response).a(404, error);
	        return;
	    }
	    
    	List<h_2> activeStreamers = Main.getInstance().getUpnpService().g().a((InetAddress) null);
        if (activeStreamers.size() == 0) {
            String error = "No active streamer";
            log.warning(error);
	        ((d_2)response).a(412, error);
	        return;
        }	    	        
	    
        request.a("server", mediaServerDeviceHolder);
        // Only the first active streamer is used when several exist.
        request.a("activeStreamer", activeStreamers.get(0));
        
        super.service(request, response);
    }    

    protected class XmlDescriptionExchange extends LogDefaultHttpExchange {

		public XmlDescriptionExchange(b_2 request,
                d_2 response,
                org.eclipse.jetty.b.a_2 continuation) {
			super(request, response, continuation);
	        response.a(-1);
	        response.a("Connection", "close");
		}

		@Override
		protected void onResponseHeaderComplete() throws IOException {
			super.onResponseHeaderComplete();
			
			response.a("Content-Type", "text/xml; charset=\"utf-8\"");

			continuation.a();
			cancel();			
		}
    }

	@Override
	protected org.eclipse.jetty.a.k createHttpExchange(b_2 request, d_2 response, org.eclipse.jetty.b.a_2 continuation) {

		// HEAD is turned into GET only for the device description; other HEAD requests go through
		// the normal exchange.
		if ("HEAD".equals(request.s()) && "/SuperMediaServer/DeviceDescription.xml".equals(request.y())) {
            log.info("proxy: simulating HEAD request using GET request");
			((t)request).k("GET");
			return new XmlDescriptionExchange(request, response, continuation);
		}

		return super.createHttpExchange(request, response, continuation);
	}
}
