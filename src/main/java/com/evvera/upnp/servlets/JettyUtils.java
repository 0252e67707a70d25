/*
 * Shared by FFProbeServlet and ProxyServlet. It turns the key and httpHeaders query parameters
 * into a stream URL with headers, and sends error statuses, only logging when the response can no
 * longer take them. A null result from getStreamParams means the error response is already out.
 */
package com.evvera.upnp.servlets;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.util.AbstractMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.evvera.common.utils.UpnpContext;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

/**
 * Request and response helpers for the servlets.
 */
public class JettyUtils {
    private static final Logger logger = Logger.getLogger(JettyUtils.class.getName());

    /**
     * Captures the generic type so Gson builds a Map of String to String rather than untyped
     * objects.
     */
    private static final Type HEADERS_TYPE = new TypeToken<Map<String, String>>() {}.getType();

    public static void sendInternalError(HttpServletResponse response, String message) {
        sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message);
    }

    public static void sendBadRequest(HttpServletResponse response, String message) {
        sendError(response, HttpServletResponse.SC_BAD_REQUEST, message);
    }

    public static void sendNotFoundError(HttpServletResponse response, String message) {
        sendError(response, HttpServletResponse.SC_NOT_FOUND, message);
    }

    // the message is logged; a response already committed or closed only gets logged
    private static void sendError(HttpServletResponse response, int code, String message) {
        // Logged before sending, so the failure is recorded even when sendError cannot run.
        logger.warning(String.format("%d: %s", code, message));
        try {
            response.sendError(code, message);
        } catch (IOException | IllegalStateException e) {
            logger.warning("cannot send error: " + e);
        }
    }

    /**
     * The HTTP headers to send when fetching the stream: the "httpHeaders" parameter, a JSON
     * object of names and values. Null without the parameter; MalformedURLException when it is
     * not such an object.
     */
    public static Map<String, String> getHttpHeadersParam(HttpServletRequest request) throws MalformedURLException {
        String param = request.getParameter("httpHeaders");
        if (param == null)
            return null;
        try {
            // Example: httpHeaders={"Cookie":"a=1"} gives a one-entry map; a JSON array or broken
            // text throws a JsonParseException subtype, caught below.
            return new Gson().fromJson(param, HEADERS_TYPE);
        } catch (JsonParseException e) {
            // A checked MalformedURLException lets getStreamParams answer 400, and lets
            // ProxyServlet log the problem and carry on.
            throw new MalformedURLException("bad httpHeaders parameter: " + param);
        }
    }

    /**
     * The URL that the "key" parameter stands for in the URL cache, with the headers of the
     * "httpHeaders" parameter (see getHttpHeadersParam); null once 404 (unknown key) or 400 (bad
     * headers) is sent.
     */
    public static Map.Entry<String, Map<String, String>> getStreamParams(UpnpContext upnpContext, HttpServletRequest request, HttpServletResponse response) {
        // A missing key parameter reaches decode as null; a null result from decode gives 404.
        UpnpContext.ResolvedStream stream = upnpContext.decode(request.getParameter("key"), true);
        if (stream == null) {
            sendNotFoundError(response, "unknown stream key: " + request.getParameter("key"));
            return null;
        }
        try {
            // Immutable pair of URL and headers; the headers value is null when no httpHeaders
            // parameter was sent.
            return new AbstractMap.SimpleImmutableEntry<>(stream.getUrl(), getHttpHeadersParam(request));
        } catch (MalformedURLException e) {
            sendBadRequest(response, e.getMessage());
            return null;
        }
    }

    // "true" or "1" (any case) is true, any other value false, no parameter dflt
    public static boolean getBooleanRequestParameter(HttpServletRequest request, String name, boolean dflt) {
        String value = request.getParameter(name);
        if (value == null)
            return dflt;
        // Examples: "TRUE" and "1" give true, "yes" and "0" give false, and an empty value gives
        // false rather than dflt.
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }
}
