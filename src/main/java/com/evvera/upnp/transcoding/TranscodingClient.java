/*
 * Builds URLs for the server's own transcoding endpoint and probes which content type it will
 * produce. The constructor fixes the base URL once. getTranscodeUrl appends a key from the
 * bridge's URL cache, and getTranscodedContentType sends that URL a HEAD request through the
 * shared HttpClient and returns its Content-Type.
 */
package com.evvera.upnp.transcoding;

import com.evvera.bubbleupnpserver.server.Main;
import com.evvera.common.utils.HttpUtils;

import java.io.IOException;
import java.util.Collections;

import org.apache.http.client.HttpClient;

/**
 * The client side of this server's own Google Cast transcoding endpoint (/chromecast/transcode),
 * reached at the web server connector that a cast device can route to.
 */
public class TranscodingClient {

    private final HttpClient httpClient;
    private final String transcodeUrl;

    public TranscodingClient(HttpClient httpClient, String host, String webContextPath, int port) {
        this.httpClient = httpClient;
        this.transcodeUrl = String.format("http://%s:%d%s/chromecast/transcode", host, port, webContextPath.equals("/") ? "" : webContextPath);
    }

    // the endpoint's URL for the media at url: its key in the server's URL cache
    public String getTranscodeUrl(String url) {
        return transcodeUrl + "?key=" + Main.getInstance().getBridge().getUrlCache().encode(url);
    }

    // what the endpoint makes of that media (video/mp4 or audio/flac): its answer to HEAD, which probes it
    public String getTranscodedContentType(String transcodeUrl) throws IOException {
        String contentType = HttpUtils.fetchHeaders(httpClient, HttpUtils.HttpMethod.HEAD, transcodeUrl, null,
                Collections.singletonList("Content-Type"), 0).get("Content-Type");
        // A response without Content-Type becomes an IOException, so callers never get null.
        if (contentType == null)
            throw new IOException("no content type for " + transcodeUrl);
        return contentType;
    }
}
