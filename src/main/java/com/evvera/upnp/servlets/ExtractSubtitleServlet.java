/*
 * Runs one ffmpeg command that maps a single subtitle stream to a text muxer on stdout. It buffers
 * the whole output before answering with it. FORMATS also serves as the list of formats that
 * ExtractAllSubtitlesServlet accepts.
 */
package com.evvera.upnp.servlets;

import com.evvera.common.utils.StrUtils;
import com.evvera.common.utils.UpnpContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Extracts one subtitle stream, as text, from the media that a key of the URL cache stands for:
 * GET /extractsub?key=...[&index=n][&format=srt|webvtt]. index is the stream's index in the media,
 * as ffprobe numbers them ("-map 0:n"); without it, the first subtitle stream. The subtitles are
 * SubRip unless WebVTT is asked for. The optional "httpHeaders" parameter holds the HTTP headers to
 * fetch the media with. An unknown key gives 404, a bad index or format 400, a stream ffmpeg can't
 * turn into text subtitles 500.
 */
public class ExtractSubtitleServlet extends HttpServlet {

    // ffmpeg's muxer name => Content-Type
    static final Map<String, String> FORMATS = new HashMap<>();
    static {
        // Keys are passed to ffmpeg's -f unchanged and are also the values checked against the
        // format parameter.
        FORMATS.put("srt", "application/x-subrip; charset=utf-8");
        FORMATS.put("webvtt", "text/vtt; charset=utf-8");
    }

    private final UpnpContext upnpContext;

    public ExtractSubtitleServlet(UpnpContext upnpContext) {
        this.upnpContext = upnpContext;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map.Entry<String, Map<String, String>> stream = JettyUtils.getStreamParams(upnpContext, request, response);
        if (stream == null)
            return;
        String format = request.getParameter("format") == null ? "srt" : request.getParameter("format");
        String index = request.getParameter("index");
        // index must parse as an integer: "3" maps stream 0:3, while "x" gives 400. format must be
        // a key of FORMATS.
        if (!FORMATS.containsKey(format) || (index != null && StrUtils.parseInteger(index) == null)) {
            JettyUtils.sendBadRequest(response, String.format("bad format or index: %s, %s", format, index));
            return;
        }

        List<String> cmd = new ArrayList<>();
        cmd.add("ffmpeg");
        cmd.addAll(FFMpegUtils.getHeadersParam(stream.getValue()));
        // Without index, 0:s:0 selects the first subtitle stream.
        cmd.addAll(Arrays.asList("-i", stream.getKey(), "-map", index == null ? "0:s:0" : "0:" + index, "-f", format, "-"));

        // Buffered in memory, so a failure can still be answered with 500 and the Content-Length
        // is known before anything is written.
        ByteArrayOutputStream subtitles = new ByteArrayOutputStream();
        try {
            FFMpegUtils.runFFMPEG(cmd, subtitles);
        } catch (IOException e) {
            JettyUtils.sendInternalError(response, "cannot extract subtitles: " + e.getMessage());
            return;
        }
        response.setContentType(FORMATS.get(format));
        response.setContentLength(subtitles.size());
        subtitles.writeTo(response.getOutputStream());
    }
}
