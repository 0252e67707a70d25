package com.evvera.upnp.servlets;

import com.evvera.bubbleupnpserver.server.Main;
import com.evvera.bubbleupnpserver.server.Options;
import com.evvera.common.utils.UpnpContext;
import com.evvera.upnp.ffprobe.AudioStreamInfo;
import com.evvera.upnp.ffprobe.FFProbeInfo;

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
 * Transcodes the media that a key of the URL cache stands for into what a Google Cast device
 * plays: GET /chromecast/transcode?key=..., with the optional "httpHeaders" parameter. Video (a
 * video stream other than cover art) becomes H.264 (libx264 at the -x264preset) with stereo AAC,
 * in fragmented MP4; audio alone becomes FLAC, at 96 kHz at most (the highest rate Cast devices
 * play). 412 when audio/video transcoding or Google Cast transcoding support is disabled, 404 for
 * an unknown key.
 */
public class ChromecastTranscodeServlet extends HttpServlet {
    private static final Logger logger = Logger.getLogger(ChromecastTranscodeServlet.class.getName());

    private static final int MAX_SAMPLERATE = 96000;

    private final UpnpContext upnpContext;

    public ChromecastTranscodeServlet(UpnpContext upnpContext) {
        this.upnpContext = upnpContext;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Options options = Main.getInstance().getOptions();
        if (options.getDisableAudioVideoTranscoding() || options.getDisableChromecastSupport()) {
            String errMsg = "Transcoding disabled by server";
            logger.warning(errMsg);
            response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, errMsg);
            return;
        }
        Map.Entry<String, Map<String, String>> stream = JettyUtils.getStreamParams(upnpContext, request, response);
        if (stream == null)
            return;
        String url = stream.getKey();
        Map<String, String> headers = stream.getValue();

        FFProbeInfo info = FFMpegUtils.getCachedFFProbeInfo(url, "", headers, !options.getDisableCloudFfprobe());
        AudioStreamInfo audio = info.getAudioStream();
        List<String> cmd = new ArrayList<>();
        cmd.add("ffmpeg");
        cmd.addAll(FFMpegUtils.getFFmpegL16InputArgs(url, headers));
        cmd.addAll(Arrays.asList("-i", url));
        if (info.hasVideoStream()) {
            String aacEncoder = options.getAACEncoder() == null ? "aac" : options.getAACEncoder();
            cmd.addAll(Arrays.asList("-map", "0:V:0", "-map", "0:a:0?", "-c:v", "libx264", "-preset", options.getX264Preset(), "-pix_fmt", "yuv420p",
                    "-c:a", aacEncoder, "-ac", "2", "-f", "mp4", "-movflags", "frag_keyframe+empty_moov", "-"));
            response.setContentType("video/mp4");
        } else if (audio != null) {
            cmd.addAll(Arrays.asList("-vn", "-c:a", "flac"));
            if (audio.samplerate > MAX_SAMPLERATE)
                cmd.addAll(Arrays.asList("-ar", String.valueOf(MAX_SAMPLERATE)));
            cmd.addAll(Arrays.asList("-f", "flac", "-"));
            response.setContentType("audio/flac");
        } else {
            JettyUtils.sendInternalError(response, "no audio or video stream found in " + url);
            return;
        }

        if ("HEAD".equals(request.getMethod()))
            return;
        logger.info(String.format("begin transcoding for Google Cast... (%s)", url));
        try {
            FFMpegUtils.runFFMPEG(cmd, response.getOutputStream());
        } catch (FFMpegUtils.FfmpegExecRetCodeException e) {
            JettyUtils.sendInternalError(response, "transcoding failed: " + e.getMessage());
        } catch (IOException e) {
            logger.info("transcoding ended: " + e);
        }
    }

    @Override
    protected void doHead(HttpServletRequest request, HttpServletResponse response) throws IOException {
        doGet(request, response);
    }
}
