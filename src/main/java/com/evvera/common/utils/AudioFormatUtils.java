/*
 * Maps a MIME type, case-insensitively and without its parameters, to a short format name.
 * Lossless formats are then judged by that name, so every alias of a lossless type counts as
 * lossless.
 */
package com.evvera.common.utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Classifies audio content formats (MIME types, as in a DIDL-Lite protocolInfo).
 */
public class AudioFormatUtils {

    /**
     * Keys are stored lower-cased by add(), so "audio/L16" is found as "audio/l16".
     */
    private static final Map<String, String> formatNames = new HashMap<String, String>();
    private static final List<String> losslessFormats = Arrays.asList("FLAC", "WAV", "LPCM", "AIFF", "APE", "WV", "DSD");

    private static void add(String name, String... mimeTypes) {
        for (String mimeType : mimeTypes)
            formatNames.put(mimeType.toLowerCase(Locale.ROOT), name);
    }

    static {
        add("MP3", "audio/mpeg", "audio/mp3", "audio/mpeg3", "audio/x-mpeg", "audio/x-mp3");
        add("AAC", "audio/aac", "audio/x-aac", "audio/aacp");
        add("M4A", "audio/mp4", "audio/m4a", "audio/x-m4a", "audio/m4b");
        add("FLAC", "audio/flac", "audio/x-flac");
        add("WAV", "audio/wav", "audio/wave", "audio/x-wav");
        // Both PCM types map to "LPCM", which is in losslessFormats.
        add("LPCM", "audio/L16", "audio/L24");
        add("AIFF", "audio/aiff", "audio/x-aiff");
        add("OGG", "audio/ogg", "audio/x-ogg", "audio/vorbis");
        add("WMA", "audio/x-ms-wma", "audio/wma", "application/x-ms-wma", "application/wma");
        add("APE", "audio/ape", "audio/x-ape");
        add("WV", "audio/x-wavpack");
        add("MPC", "audio/x-musepack");
        add("DSD", "audio/dsd", "audio/x-dsd", "audio/dsf", "audio/x-dsf", "audio/x-dff");
    }

    /**
     * The short name of the format, for example "MP3" for "audio/mpeg"; parameters such as
     * ";rate=44100" are ignored. "Unknown" when the format is not an audio format known here.
     */
    public static String getFormatName(String contentFormat) {
        // For example, "audio/L24;rate=96000" becomes "audio/l24", which gives "LPCM". An empty
        // string gives "Unknown", and a null argument throws.
        String mimeType = contentFormat.split(";")[0].trim().toLowerCase(Locale.ROOT);
        String name = formatNames.get(mimeType);
        return name == null ? "Unknown" : name;
    }

    public static boolean isLossless(String contentFormat) {
        // "Unknown" is not in the list, so an unrecognised type is never lossless.
        return losslessFormats.contains(getFormatName(contentFormat));
    }
}
