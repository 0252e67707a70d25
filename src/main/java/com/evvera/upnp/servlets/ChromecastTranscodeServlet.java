/*
 * Serves a transcoded stream for a cached media key by building and running a single ffmpeg
 * command. doGet checks the options, resolves the key and reads the probe info. It then takes the
 * video branch (H.264 plus AAC in fragmented MP4) or the audio-only branch (FLAC). The
 * Content-Type is set before ffmpeg starts, so a HEAD request gets it without any transcoding.
 * getVideoEncoder picks the H.264 encoder by test-encoding one frame per GPU encoder and keeps the
 * outcome in a static map shared by all instances. getGPUInputArgs and getVideoEncoderArgs supply
 * the per-encoder arguments to both that trial and the real command.
 */
package com.evvera.upnp.servlets;

import com.evvera.bubbleupnpserver.server.Main;
import com.evvera.bubbleupnpserver.server.Options;
import com.evvera.common.utils.UpnpContext;
import com.evvera.upnp.ffprobe.AudioStreamInfo;
import com.evvera.upnp.ffprobe.FFProbeInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Transcodes the media that a key of the URL cache stands for into what a Google Cast device
 * plays: GET /chromecast/transcode?key=..., with the optional "httpHeaders" parameter. Video (a
 * video stream other than cover art) becomes H.264 (libx264 at the -x264preset, or the GPU encoder
 * that getVideoEncoder finds) with stereo AAC, in fragmented MP4; audio alone becomes FLAC, at
 * 96 kHz at most (the highest rate Cast devices play). 412 when audio/video transcoding or Google
 * Cast transcoding support is disabled, 404 for an unknown key.
 */
public class ChromecastTranscodeServlet extends HttpServlet {
    private static final Logger logger = Logger.getLogger(ChromecastTranscodeServlet.class.getName());

    private static final int MAX_SAMPLERATE = 96000;

    // the -GPUTranscodingMethod values and the GPU H.264 encoders they name, in the order they are tried
    private static final Map<String, String> GPU_ENCODERS = new LinkedHashMap<>();
    static {
        GPU_ENCODERS.put("nvidia", "h264_nvenc");
        GPU_ENCODERS.put("intel_qsv", "h264_qsv");
        GPU_ENCODERS.put("vaapi", "h264_vaapi");
    }
    // the encoder each method gave ("": unset)
    private static final Map<String, String> gpuEncoders = new ConcurrentHashMap<>();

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

        // The probe result picks the branch below. The cloud probe is allowed unless the option
        // disables it.
        FFProbeInfo info = FFMpegUtils.getCachedFFProbeInfo(url, "", headers, !options.getDisableCloudFfprobe());
        AudioStreamInfo audio = info.getAudioStream();
        List<String> cmd = new ArrayList<>();
        cmd.add("ffmpeg");
        cmd.addAll(FFMpegUtils.getFFmpegL16InputArgs(url, headers));
        // Only video needs an encoder. Audio-only keeps "", so getGPUInputArgs adds nothing and no
        // GPU trial runs.
        String videoEncoder = info.hasVideoStream() ? getVideoEncoder(options) : "";
        // Device arguments go before -i, in the same place as in the trial command of encodes, so
        // the real run matches what was tested.
        cmd.addAll(getGPUInputArgs(videoEncoder));
        cmd.addAll(Arrays.asList("-i", url));
        if (info.hasVideoStream()) {
            String aacEncoder = options.getAACEncoder() == null ? "aac" : options.getAACEncoder();
            // 0:V:0 picks the first video stream that is not an attached picture. The trailing ?
            // on 0:a:0 lets a video with no audio still transcode instead of failing on a missing
            // stream.
            cmd.addAll(Arrays.asList("-map", "0:V:0", "-map", "0:a:0?"));
            cmd.addAll(getVideoEncoderArgs(videoEncoder, options.getX264Preset()));
            // The output goes to stdout, which can't be seeked. So the MP4 is fragmented at
            // keyframes with an empty moov up front, instead of a moov written at the end.
            cmd.addAll(Arrays.asList("-c:a", aacEncoder, "-ac", "2", "-f", "mp4", "-movflags", "frag_keyframe+empty_moov", "-"));
            response.setContentType("video/mp4");
        } else if (audio != null) {
            cmd.addAll(Arrays.asList("-vn", "-c:a", "flac"));
            // Only rates above the cap are changed. A 192000 Hz source gets -ar 96000, while a
            // 44100 Hz source keeps its rate.
            if (audio.samplerate > MAX_SAMPLERATE)
                cmd.addAll(Arrays.asList("-ar", String.valueOf(MAX_SAMPLERATE)));
            cmd.addAll(Arrays.asList("-f", "flac", "-"));
            response.setContentType("audio/flac");
        } else {
            JettyUtils.sendInternalError(response, "no audio or video stream found in " + url);
            return;
        }

        // doHead routes here. By now the Content-Type is already set, so HEAD gets the headers and
        // ffmpeg never runs.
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

    /**
     * The H.264 encoder: with -allowGPUTranscoding, the GPU encoder of -GPUTranscodingMethod (unset:
     * the first of them that works) when ffmpeg has it and it encodes here, else libx264. What a
     * method gives is found once, by encoding one frame.
     */
    private static String getVideoEncoder(Options options) {
        if (!options.getAllowGPUTranscoding())
            return "libx264";
        // A null option becomes "" because ConcurrentHashMap does not accept null keys.
        String method = options.getGPUTranscodingMethod() == null ? "" : options.getGPUTranscodingMethod();
        // computeIfAbsent runs the trial at most once per method key, and concurrent requests for
        // that key wait for its result. With "", every entry is tried in map order: nvidia, then
        // intel_qsv, then vaapi. A named method tests only its own entry. A name that is not in
        // GPU_ENCODERS matches nothing and gives libx264.
        return gpuEncoders.computeIfAbsent(method, m -> {
            for (Map.Entry<String, String> gpu : GPU_ENCODERS.entrySet())
                if ((m.isEmpty() || m.equals(gpu.getKey())) && encodes(gpu.getValue()))
                    return gpu.getValue();
            return "libx264";
        });
    }

    /**
     * Reports whether encoder can turn one frame of a generated 256x256 colour source into output
     * for the null muxer. Any IOException from that run counts as unusable.
     */
    private static boolean encodes(String encoder) {
        List<String> args = new ArrayList<>(Arrays.asList("-hide_banner"));
        args.addAll(getGPUInputArgs(encoder));
        args.addAll(Arrays.asList("-f", "lavfi", "-i", "color=size=256x256:duration=0.1"));
        args.addAll(getVideoEncoderArgs(encoder, null));
        args.addAll(Arrays.asList("-frames:v", "1", "-f", "null", "-"));
        try {
            FFMpegUtils.getFFmpegTextOuput("ffmpeg", args);
            logger.info("GPU transcoding with " + encoder);
            return true;
        } catch (IOException e) {
            logger.info(String.format("GPU encoder %s not usable: %s", encoder, e));
            return false;
        }
    }

    // VA-API encodes frames uploaded to its device
    private static List<String> getGPUInputArgs(String encoder) {
        return encoder.equals("h264_vaapi") ? Arrays.asList("-vaapi_device", "/dev/dri/renderD128") : Collections.<String>emptyList();
    }

    /**
     * Each GPU encoder needs its own pixel format: nvenc takes yuv420p, qsv takes nv12, and vaapi
     * needs a filter that converts frames to nv12 and uploads them to the device. Any other name,
     * libx264 included, falls to the default with the configured preset.
     */
    private static List<String> getVideoEncoderArgs(String encoder, String x264Preset) {
        switch (encoder) {
        case "h264_nvenc":
            return Arrays.asList("-c:v", encoder, "-pix_fmt", "yuv420p");
        case "h264_qsv":
            return Arrays.asList("-c:v", encoder, "-pix_fmt", "nv12");
        case "h264_vaapi":
            return Arrays.asList("-vf", "format=nv12,hwupload", "-c:v", encoder);
        default:
            return Arrays.asList("-c:v", "libx264", "-preset", x264Preset, "-pix_fmt", "yuv420p");
        }
    }

    @Override
    protected void doHead(HttpServletRequest request, HttpServletResponse response) throws IOException {
        doGet(request, response);
    }
}
