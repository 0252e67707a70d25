/*
 * Resolves the key and headers through JettyUtils and runs local ffprobe on that URL via
 * FFMpegUtils, with raw-PCM input flags when the Content-Type calls for them. It then checks
 * byte-range support separately before writing the text. Unlike getCachedFFProbeInfo, it caches
 * nothing and never uses the remote probe service.
 */
package com.evvera.upnp.servlets;

import com.evvera.bubbleupnpserver.server.Main;
import com.evvera.common.utils.HttpUtils;
import com.evvera.common.utils.UpnpContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Runs ffprobe on the stream that a key of the URL cache stands for: GET /ffprobe?key=..., with
 * the optional "httpHeaders" parameter (the HTTP headers to fetch the stream with). The answer is
 * what the cloud probe service answers: ffprobe's output ("-show_format -show_streams"), and a
 * StreamSeekable header when the source tells whether it takes byte ranges. An unknown key gives
 * 404.
 */
public class FFProbeServlet extends HttpServlet {
    private static final Logger logger = Logger.getLogger(FFProbeServlet.class.getName());

    private final UpnpContext upnpContext;

    public FFProbeServlet(UpnpContext upnpContext) {
        this.upnpContext = upnpContext;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map.Entry<String, Map<String, String>> stream = JettyUtils.getStreamParams(upnpContext, request, response);
        // Null means an error response has already been sent.
        if (stream == null)
            return;
        String url = stream.getKey();
        Map<String, String> headers = stream.getValue();

        // Copied into a mutable list; the input flags come first so they apply to the -i input.
        List<String> args = new ArrayList<>(FFMpegUtils.getFFmpegL16InputArgs(url, headers));
        args.addAll(Arrays.asList("-show_format", "-show_streams", "-i", url));
        String output;
        try {
            output = FFMpegUtils.getFFmpegTextOuput("ffprobe", args);
        } catch (IOException e) {
            // A failure, timeout or non-zero exit of ffprobe becomes a 500 carrying the exception
            // message.
            JettyUtils.sendInternalError(response, "ffprobe failed on " + url + ": " + e.getMessage());
            return;
        }

        // Only http(s) sources are range-checked; when the check fails the header is left out and
        // the probe output is still returned.
        if (url.startsWith("http")) {
            try {
                boolean seekable = HttpUtils.supportsRanges(Main.getInstance().getHttpClient(), url, headers, 1000 * Main.getInstance().getOptions().getFFProbeTimeoutSec());
                response.setHeader("StreamSeekable", String.valueOf(seekable));
            } catch (IOException e) {
                logger.warning(String.format("cannot tell if %s is seekable: %s", url, e));
            }
        }
        response.setContentType("text/plain; charset=utf-8");
        // The StreamSeekable header is set before the body is written, because headers can no
        // longer change once the response is committed.
        response.getWriter().write(output);
    }
}
