/*
 * Follows the HTTP redirects of a URI one hop at a time, using the given HttpClient, until a
 * response is not a redirect, the scheme is no longer http or https, or ten hops are done. Each
 * hop sends a GET with the caller's headers and with client-side redirect handling off, so every
 * 3xx response comes back here for its Location. The request and response are released after every
 * hop, including on early return or error.
 */
package com.evvera.common.utils;

import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;

/**
 * Finds the URI a stream is finally served from, following its HTTP redirects, so that a proxy
 * that does not follow redirects can fetch it directly.
 */
public class UriSigner {
    private static final Logger logger = Logger.getLogger(UriSigner.class.getName());

    private static final int MAX_REDIRECTS = 10;
    private static final int TIMEOUT_MS = 10000;

    private final HttpClient httpClient;

    public UriSigner(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    /**
     * The target of the redirects (301, 302, 303, 307, 308) of an http(s) URI, each request sent
     * with headers and only its response headers read. The last URI reached is returned when a
     * request fails; other URIs are returned as they are.
     */
    public URI resolveRedirects(URI uri, Map<String, String> headers) {
        // After MAX_REDIRECTS hops, the tenth target is returned without being requested; a
        // redirect to a non-http scheme also ends the loop with that target.
        for (int i = 0; i < MAX_REDIRECTS && ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())); i++) {
            HttpGet request = null;
            HttpResponse response = null;
            try {
                request = HttpUtils.createGetRequest(uri.toString());
                HttpUtils.applyTimeout(request, TIMEOUT_MS);
                // With automatic redirect handling off, the client returns each 3xx response
                // instead of following it, which is how the Location header becomes visible.
                request.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, false);
                if (headers != null) {
                    for (Map.Entry<String, String> header : headers.entrySet())
                        request.addHeader(header.getKey(), header.getValue());
                }
                response = httpClient.execute(request);
                int status = response.getStatusLine().getStatusCode();
                Header location = response.getFirstHeader("Location");
                // Any other status, including errors such as 404, or a redirect with no Location,
                // means the current uri is the final one.
                if (location == null || (status != 301 && status != 302 && status != 303 && status != 307 && status != 308))
                    return uri;
                URI target = uri.resolve(location.getValue());
                logger.info(String.format("redirect %d: %s => %s", status, uri, target));
                uri = target;
            } catch (IOException | IllegalArgumentException e) {
                logger.warning(String.format("cannot resolve redirects of %s: %s", uri, e));
                return uri;
            } finally {
                HttpUtils.releaseConnection(request, response); // aborts: the body is not read
            }
        }
        return uri;
    }
}
