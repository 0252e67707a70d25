/*
 * Answers GET with a JSON object of capability flags built from the live Options. Every value is
 * read at request time, so a changed option shows on the next call.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.evvera.bubbleupnpserver.server.Main;
import com.evvera.bubbleupnpserver.server.Options;
import com.evvera.common.json.JsonUtils;

/**
 * Tells a client, as JSON, the server's version and which of its APIs it can use now: audio and
 * video transcoding (found in the local ffmpeg), image transcoding and Google Cast support (unless
 * disabled by configuration).
 */
@SuppressWarnings("serial")
public class ApiAvailabilityServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        Options options = Main.getInstance().getOptions();
        // A LinkedHashMap keeps the JSON keys in insertion order: version, audioTranscoding,
        // videoTranscoding, imageTranscoding, googleCast.
        Map<String, Object> apis = new LinkedHashMap<String, Object>();
        apis.put("version", options.getVersion());
        apis.put("audioTranscoding", options.isAudioTranscodingAvailable());
        apis.put("videoTranscoding", options.isVideoTranscodingAvailable());
        // This is true only when image transcoding is not disabled and ImageCacheServlet reports
        // support. Either condition alone makes it false.
        apis.put("imageTranscoding", !options.getDisableImageTranscoding() && ImageCacheServlet.isSupported());
        // Depends on the option alone, with no runtime check.
        apis.put("googleCast", !options.getDisableChromecastSupport());

        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(JsonUtils.toJson(apis));
    }
}
