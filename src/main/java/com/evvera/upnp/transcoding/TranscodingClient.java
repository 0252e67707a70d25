package com.evvera.upnp.transcoding;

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
}
