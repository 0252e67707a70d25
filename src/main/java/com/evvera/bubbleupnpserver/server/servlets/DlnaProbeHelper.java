/*
 * Adds DLNA streaming headers to servlet responses and sends media URLs to a remote probe service
 * over HTTP POST. addContentFeaturesHeader sets the transfer mode header if absent, and only when
 * the client sends getcontentFeatures.dlna.org "1" does it derive a contentFeatures value from the
 * response Content-Type or a fallback MIME type. probeMediaUrl posts the URL as the request body.
 * A private-network host is first rewritten into a proxy URL on the WAN hostname, but only after
 * an external connectivity test whose outcome is cached in a static field. SeekableResponseHandler
 * returns the response body as text and records the StreamSeekable header for the ProbeResult.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import com.evvera.bubbleupnpserver.server.All;
import com.evvera.bubbleupnpserver.server.Main;
import com.evvera.bubbleupnpserver.server.Options;
import com.evvera.common.utils.NetUtils;
import com.evvera.common.utils.HttpUtils;
import com.evvera.upnp.probe.ProbeResult;
import com.evvera.upnp.probe.ProbeUtils;
import com.evvera.upnp.utils.UpnpProtocolInfo;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.URL;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class DlnaProbeHelper {
	
    private static final Logger log = Logger.getLogger(DlnaProbeHelper.class.getName());

    /**
     * Null until the first private-host probe, then fixed to true or false for the life of the
     * process, so after a failed test every later private-host probe fails without retesting.
     */
    private static Boolean externalConnectivity;

    /**
     * forceMimeTypeForGuessing is consulted only when the response has no Content-Type yet;
     * passing null disables that fallback.
     */
    public static void addContentFeaturesHeader(HttpServletRequest request, HttpServletResponse response, String forceMimeTypeForGuessing) {

    	// Runs before the request check, so responses get this header whether or not content
    	// features were asked for; a value already set is kept.
    	if (!response.containsHeader("transferMode.dlna.org"))
    		response.setHeader("transferMode.dlna.org", "Streaming");

        // Only the exact value "1" continues; an absent header or any other value stops here with
        // just the transfer mode header set.
        if (!"1".equals(request.getHeader("getcontentFeatures.dlna.org")))
            return;

        if (response.containsHeader("contentFeatures.dlna.org"))
            return;
        
        String contentType = response.getContentType();
        if (contentType == null)
            contentType = forceMimeTypeForGuessing;

        if (contentType == null) {
            log.warning("cannot set getcontentFeatures.dlna.org header: missing Content-Type header in response");
            return;
        }    	

        try {
            // valueOf throws IllegalArgumentException on a malformed type, caught below;
            // parameters are dropped before lookup, so "audio/mpeg; charset=x" is looked up as
            // "audio/mpeg".
            org.jupnp.util.MimeType mimeType = org.jupnp.util.MimeType.valueOf(contentType);
    		String contentFeatures = UpnpProtocolInfo.fromMimeType(mimeType.toStringNoParameters()).getAdditionalInfo();
            
            if ("*".equals(contentFeatures)) // no specific DLNA profile: use generic flags
                contentFeatures = "DLNA.ORG_OP=01;DLNA.ORG_CI=0";

            response.setHeader("contentFeatures.dlna.org", contentFeatures);
        }
        catch (IllegalArgumentException e) {
            log.warning(String.format("cannot set getcontentFeatures.dlna.org header: invalid mime-type: %s", contentType));
        }
    }
    
    /**
     * Overload with no fallback type, so a response lacking Content-Type gets only the transfer
     * mode header and a logged warning.
     */
    public static void addContentFeaturesHeader(HttpServletRequest request, HttpServletResponse response) {
    	addContentFeaturesHeader(request, response, null);
    }

	/**
	 * Throws IOException for a private host when connectivity failed; a non-2xx reply makes
	 * BasicResponseHandler throw an HttpResponseException.
	 */
	public static ProbeResult probeMediaUrl(String url, String userAgent, Map<String, String> httpHeadersMap, int timeout) throws IOException {
		String remoteBcUrl = String.format("%s/%s", "https://probe-service.example:58052", "ffprobe");

        URL parsedURL = new URL(url);
        String probedUrl = url;

        // the remote probe service cannot reach local hosts: route them through the WAN stream proxy
        if (NetUtils.isPrivateNetworkHost(parsedURL.getHost()))  {
            if (externalConnectivity == null) {
                // Only a result of exactly "200" counts as success; any other string, including
                // null, is logged and cached as failure.
                String externalConnectivityResult = All.doExternalConnectivityTest("http");
                if ("200".equals(externalConnectivityResult)) {
                    externalConnectivity = true;
                    log.info("external connectivity ok");
                }
                else {
                    externalConnectivity = false;
                    log.info("external connectivity ko: " + externalConnectivityResult);
                }
            }

            if (!externalConnectivity) {
                throw new IOException("no external connectivity");
            }

            Options options = Main.getInstance().getOptions();
            String hostname = options.getWANHostname();
            
            // Wraps the original url in a URL on the WAN hostname and HTTP port under the
            // context's /stream/proxy path, so the remote service fetches the media through this
            // server.
            String proxyUrl = Main.getInstance().getBridge().getProxyUrlBuilder().makeProxyUrl(hostname, options.getHttpPort(), 
                    String.format("%s/%s", options.makeContextPath("/stream"), "proxy"), 
                    url, null, false);
            
            log.info(String.format("ffprobe cloud substituting %s => %s", url, proxyUrl));
            probedUrl = proxyUrl;
        }

        // The map is serialised to JSON with Gson and sent encoded as the httpHeaders query
        // parameter; a null map sends no parameter.
        if (httpHeadersMap != null)
            remoteBcUrl = String.format("%s?%s=%s", remoteBcUrl, "httpHeaders", ProbeUtils.encodeParam(new Gson().toJson(httpHeadersMap)));
        org.apache.http.client.methods.HttpPost ffProbePost = new org.apache.http.client.methods.HttpPost(remoteBcUrl);
        HttpUtils.applyTimeout(ffProbePost, timeout);

        // The body is just the URL text in UTF-8, which is the proxy URL when substitution
        // happened.
        ffProbePost.setEntity(new org.apache.http.entity.StringEntity(probedUrl, "UTF-8"));

        SeekableResponseHandler handler = new SeekableResponseHandler();
        String out = Main.getInstance().getHttpClient().execute(ffProbePost, handler);

		// Reports the caller's original url rather than the proxy URL; seekable stays null when
		// the header was absent.
		return new ProbeResult(url, out, false, handler.getSeekable(), false);
	}
	
	/**
	 * A new instance is made per probe so the seekable flag never leaks between calls;
	 * Boolean.valueOf yields true only for "true" in any case, any other header value gives false.
	 */
	static class SeekableResponseHandler extends org.apache.http.impl.client.BasicResponseHandler {
	    Boolean seekable = null;

        public Boolean getSeekable() {
            return seekable;
        }	    

        @Override
        public String handleResponse(HttpResponse response) throws IOException {
            Header streamSeekableHeader = response.getFirstHeader("StreamSeekable");
            if (streamSeekableHeader != null)
                seekable = Boolean.valueOf(streamSeekableHeader.getValue());

            // The header is read before delegating, so seekable is recorded even when the base
            // handler throws on an error status.
            return super.handleResponse(response);
        }
	}
}
