/*
 * Holds one insertion-ordered table from MIME type to extension and answers both directions from
 * it. A type-to-extension lookup is an exact map hit, while an extension-to-type lookup scans in
 * insertion order, so the first-put type wins. Lookups are exact and case-sensitive: parameters or
 * upper case in a type make it unsupported.
 */
package com.evvera.common.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Audio MIME types and their extensions. Where several types share an extension, the first one
 * put is the type returned for that extension and the others are its aliases.
 */
public class AudioMimeTypes {
    /**
     * A LinkedHashMap so that iteration follows insertion order, which getMimeType and
     * getMimeAliases depend on.
     */
    static Map<String, String> extensions = new LinkedHashMap<String, String>();

    static {
        extensions.put("audio/mpeg", "mp3");
        extensions.put("audio/mp3", "mp3");
        extensions.put("audio/flac", "flac");
        extensions.put("audio/x-flac", "flac");
        extensions.put("audio/wav", "wav");
        extensions.put("audio/x-wav", "wav");
        extensions.put("audio/wave", "wav");
        extensions.put("audio/mp4", "m4a");
        extensions.put("audio/x-m4a", "m4a");
        extensions.put("audio/aac", "aac");
        extensions.put("audio/ogg", "ogg");
        extensions.put("audio/opus", "opus");
        extensions.put("audio/x-ms-wma", "wma");
        extensions.put("audio/aiff", "aiff");
        extensions.put("audio/x-aiff", "aiff");
        extensions.put("audio/x-ape", "ape");
        extensions.put("audio/x-wavpack", "wv");
        extensions.put("audio/x-dsf", "dsf");
        extensions.put("audio/x-dff", "dff");
    }

    public static String getExtension(String mimeType) {
        // For example, "audio/x-wav" gives "wav", while "audio/x-wav;rate=44100" gives null.
        return extensions.get(mimeType);
    }

    public static boolean isSupported(String mimeType) {
        // The null check comes first, so a null type is reported unsupported.
        return (mimeType != null && extensions.containsKey(mimeType));
    }

    public static String getDisplayExtension(String mimeType) {
        String ext = getExtension(mimeType);

        if (ext == null)
            return "Unknown";

        // For example, "audio/x-wavpack" gives "WV"; an unknown type gives "Unknown".
        return ext.toUpperCase(Locale.ROOT);
    }

    // no audio type here is a disc image
    public static boolean isImageType(String mimeType) {
        return false;
    }

    public static String getMimeType(String extension) {
        // The first match in insertion order is returned, so "mp3" gives "audio/mpeg", never
        // "audio/mp3". An extension with no type gives null.
        for (Map.Entry<String, String> entry : extensions.entrySet()) {
            if (entry.getValue().equals(extension))
                return entry.getKey();
        }
        return null;
    }

    // the type itself first, then the other types with the same extension; null when unsupported
    public static List<String> getMimeAliases(String mimeType) {
        if (!isSupported(mimeType)) {
            return null;
        }
        List<String> mimeTypes = new ArrayList<String>();

        mimeTypes.add(mimeType);

        for (Map.Entry<String, String> entry : extensions.entrySet()) {
            // For example, "audio/x-flac" gives ["audio/x-flac", "audio/flac"], and "audio/opus"
            // gives only ["audio/opus"].
            if (entry.getValue().equals(extensions.get(mimeType)) && !entry.getKey().equals(mimeType))
                mimeTypes.add(entry.getKey());
        }
        return mimeTypes;
    }
}
