/*
 * Answers one request with every text subtitle stream at once. ffprobe lists the subtitle streams
 * as JSON, which Gson maps into Probe and Stream. Each text stream then adds a Subtitles entry and
 * a temp-file output to a single ffmpeg command. ffmpeg writes all the files in one pass over the
 * input, and each file is read back into its entry by position. The list is written out as JSON,
 * and the temp files are always deleted.
 */
package com.evvera.upnp.servlets;

import com.evvera.common.json.JsonUtils;
import com.evvera.common.utils.UpnpContext;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Extracts every text subtitle stream of the media that a key of the URL cache stands for, in one
 * ffmpeg run: GET /extractallsubs?key=...[&format=srt|webvtt], with the optional "httpHeaders"
 * parameter. The answer is a JSON array with, for each subtitle stream, its index in the media
 * (as /extractsub takes it), its language and title tags, and its subtitles (SubRip unless WebVTT
 * is asked for). Bitmap subtitles (DVD, DVB, Blu-ray) can't be made text and are left out.
 */
public class ExtractAllSubtitlesServlet extends HttpServlet {

    private static final List<String> BITMAP_CODECS = Arrays.asList("dvd_subtitle", "dvb_subtitle", "hdmv_pgs_subtitle", "xsub");

    // ffprobe's JSON ("-of json"), as far as read here
    static class Probe {
        /**
         * Field names match ffprobe's JSON keys, codec_name included, because Gson fills fields by
         * name.
         */
        List<Stream> streams;
    }

    static class Stream {
        int index;
        String codec_name;
        Map<String, String> tags;
    }

    /**
     * One element of the answer. language and title stay null when the stream has no such tags.
     */
    static class Subtitles {
        int index;
        String language;
        String title;
        String subtitles;
    }

    private final UpnpContext upnpContext;

    public ExtractAllSubtitlesServlet(UpnpContext upnpContext) {
        this.upnpContext = upnpContext;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map.Entry<String, Map<String, String>> stream = JettyUtils.getStreamParams(upnpContext, request, response);
        if (stream == null)
            return;
        // Defaults to srt. The allowed formats are the keys of ExtractSubtitleServlet.FORMATS, so
        // both servlets accept the same ones.
        String format = request.getParameter("format") == null ? "srt" : request.getParameter("format");
        if (!ExtractSubtitleServlet.FORMATS.containsKey(format)) {
            JettyUtils.sendBadRequest(response, "bad format: " + format);
            return;
        }
        // Shared by ffprobe and ffmpeg, so both open the source with the same headers.
        List<String> input = new ArrayList<>(FFMpegUtils.getHeadersParam(stream.getValue()));
        input.addAll(Arrays.asList("-i", stream.getKey()));

        // -y lets ffmpeg overwrite the temp files, which createTempFile has already created.
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-y"));
        cmd.addAll(input);
        List<Subtitles> result = new ArrayList<>();
        List<File> files = new ArrayList<>();
        try {
            // Lists only subtitle streams, and only the fields that Stream reads.
            List<String> probeArgs = new ArrayList<>(Arrays.asList("-select_streams", "s", "-show_entries", "stream=index,codec_name:stream_tags=language,title", "-of", "json"));
            probeArgs.addAll(input);
            Probe probe = new Gson().fromJson(FFMpegUtils.getFFmpegTextOuput("ffprobe", probeArgs), Probe.class);
            // A media with no subtitle streams may lack the streams key, which leaves the list
            // null.
            for (Stream s : probe.streams == null ? new ArrayList<Stream>() : probe.streams) {
                if (BITMAP_CODECS.contains(s.codec_name))
                    continue;
                Subtitles subtitles = new Subtitles();
                subtitles.index = s.index;
                if (s.tags != null) {
                    subtitles.language = s.tags.get("language");
                    subtitles.title = s.tags.get("title");
                }
                result.add(subtitles);
                // Files and result entries are added together, so position i in one list matches
                // position i in the other.
                File file = File.createTempFile("subs", "." + format);
                files.add(file);
                // Each stream gets its own output. Example: streams 2 (subrip), 3
                // (hdmv_pgs_subtitle) and 4 (ass) produce outputs for 2 and 4 only, and the answer
                // has two entries, with index 2 and 4.
                cmd.addAll(Arrays.asList("-map", "0:" + s.index, "-f", format, file.getPath()));
            }
            // With no text streams, ffmpeg is not run and the answer is an empty JSON array.
            if (!files.isEmpty())
                FFMpegUtils.runFFMPEG(cmd, OutputStream.nullOutputStream());
            for (int i = 0; i < files.size(); i++)
                result.get(i).subtitles = new String(Files.readAllBytes(files.get(i).toPath()), StandardCharsets.UTF_8);
        } catch (IOException | JsonParseException e) {
            JettyUtils.sendInternalError(response, "cannot extract subtitles: " + e.getMessage());
            return;
        } finally {
            for (File file : files)
                file.delete();
        }
        response.setContentType("application/json; charset=utf-8");
        response.getWriter().write(JsonUtils.toJson(result));
    }
}
