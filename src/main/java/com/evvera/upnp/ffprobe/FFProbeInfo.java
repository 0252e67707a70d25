/*
 * Parses ffprobe's text output once, in the constructor, and keeps the results for later queries.
 * Stream sections are kept as raw key/value maps in streams, while the format section is copied
 * into Format when its closing tag is read. Only after every line is read is the first audio
 * stream turned into an AudioStreamInfo. That order lets its duration fall back on the format's
 * duration, even though ffprobe prints [FORMAT] after the streams. The Shoutcast flag and the
 * seekable flag come from the caller.
 */
package com.evvera.upnp.ffprobe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * What ffprobe tells of a media URL, parsed from its default output ("-show_format -show_streams":
 * [STREAM] and [FORMAT] sections of key=value lines).
 */
public class FFProbeInfo {
    private static final Logger logger = Logger.getLogger(FFProbeInfo.class.getName());

    private final boolean isShoutcast;
    private final Boolean isSeekable;
    private final List<Map<String, String>> streams = new ArrayList<>();
    private final Format format = new Format();
    private AudioStreamInfo audioStream;

    public static class Format {
        // containers that hold plain PCM a renderer plays as it is
        private static final List<String> PCM_CONTAINERS = Arrays.asList("wav", "aiff", "w64", "s16be", "s24be", "s16le", "s24le");

        public String name;
        double duration = -1;
        boolean hasIcyTags;

        public boolean requiresDecode() {
            // A missing name counts as needing a decode. The name must match exactly, so a list
            // such as "mov,mp4,m4a" also needs one.
            return name == null || !PCM_CONTAINERS.contains(name);
        }
    }

    /**
     * isShoutcast: known from the HTTP response (ICY); isSeekable: null when unknown; logOutput:
     * log the ffprobe output.
     */
    public FFProbeInfo(String url, String ffprobeOutput, boolean isShoutcast, Boolean isSeekable, boolean logOutput) {
        this.isShoutcast = isShoutcast;
        this.isSeekable = isSeekable;
        if (logOutput)
            logger.info(String.format("ffprobe %s:\n%s", url, ffprobeOutput));
        // Null output is parsed as empty text, which leaves no streams, no audio stream and a null
        // format name.
        parse(ffprobeOutput == null ? "" : ffprobeOutput);
    }

    private void parse(String output) {
        Map<String, String> section = null;
        // The optional \r also splits output with Windows line endings.
        for (String line : output.split("\r?\n")) {
            line = line.trim();
            if (line.equals("[STREAM]")) {
                section = new HashMap<>();
                // The section is added to the list when it opens, so the key/value lines that
                // follow fill it in place.
                streams.add(section);
            } else if (line.equals("[FORMAT]")) {
                // The format map is not kept until [/FORMAT], which hands it to readFormat.
                section = new HashMap<>();
            } else if (line.equals("[/FORMAT]")) {
                readFormat(section);
                section = null;
            } else if (line.startsWith("[/")) {
                // Any closing tag, including one of a nested section, stops collection until the
                // next opening tag; lines outside a section are ignored.
                section = null;
            } else if (section != null && line.indexOf('=') > 0) {
                // The split is at the first '=', so a value may contain '=': "TAG:title=a=b" gives
                // the key "TAG:title" and the value "a=b". A line starting with '=' is skipped.
                section.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
            }
        }
        for (Map<String, String> stream : streams) {
            if ("audio".equals(stream.get("codec_type"))) {
                audioStream = readAudioStream(stream);
                break;
            }
        }
    }

    private void readFormat(Map<String, String> section) {
        if (section == null)
            return;
        format.name = section.get("format_name");
        format.duration = parseDouble(section.get("duration"), -1);
        for (String key : section.keySet())
            format.hasIcyTags |= key.toLowerCase().startsWith("tag:icy-");
    }

    private AudioStreamInfo readAudioStream(Map<String, String> stream) {
        AudioStreamInfo info = new AudioStreamInfo();
        // Each value is parsed as a double and then cast, so "2" and "2.0" both give 2, and a
        // missing value gives 0.
        info.index = (int) parseDouble(stream.get("index"), 0);
        info.codec = stream.get("codec_name");
        info.samplerate = (int) parseDouble(stream.get("sample_rate"), 0);
        info.channels = (int) parseDouble(stream.get("channels"), 0);
        // A missing or "N/A" stream duration falls back on the format's duration, which is -1 when
        // that is also unknown.
        info.duration = parseDouble(stream.get("duration"), format.duration);
        int bits = (int) parseDouble(stream.get("bits_per_raw_sample"), 0);
        // bits_per_raw_sample=24 wins; when it is 0, missing or "N/A", bits_per_sample is used,
        // and 0 remains when both are missing.
        info.bitsPerSample = bits > 0 ? bits : (int) parseDouble(stream.get("bits_per_sample"), 0);
        for (String key : stream.keySet())
            info.replayGain |= key.toUpperCase().startsWith("TAG:REPLAYGAIN_");
        return info;
    }

    // dflt for a missing value or "N/A"
    private static double parseDouble(String s, double dflt) {
        try {
            return s == null ? dflt : Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    // the first audio stream; null when there is none
    public AudioStreamInfo getAudioStream() {
        return audioStream;
    }

    public Format getFormat() {
        return format;
    }

    // raw PCM samples: a pcm_* codec, or L16/L24 served as such
    public boolean isPcmStream() {
        return audioStream != null && audioStream.codec != null
                && (audioStream.codec.startsWith("pcm_") || audioStream.codec.equals("L16") || audioStream.codec.equals("L24"));
    }

    public Boolean isSeekable() {
        return isSeekable;
    }

    // an ICY (Shoutcast) stream, known from the HTTP response or from ffprobe's icy-* tags
    public boolean isShoutcast() {
        return isShoutcast || format.hasIcyTags;
    }

    // a video stream other than cover art (an attached picture)
    public boolean hasVideoStream() {
        for (Map<String, String> stream : streams)
            if ("video".equals(stream.get("codec_type")) && !"1".equals(stream.get("DISPOSITION:attached_pic")))
                return true;
        return false;
    }
}
