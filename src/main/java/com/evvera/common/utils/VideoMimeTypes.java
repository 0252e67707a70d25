/*
 * Holds a fixed table from video MIME types to file extensions and answers lookups in both
 * directions. Insertion order matters because the reverse lookup and the alias list scan the
 * entries in order. Every method reads the one static map filled in the static block.
 */
package com.evvera.common.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Video MIME types and their extensions. Where several types share an extension, the first one
 * put is the type returned for that extension and the others are its aliases.
 */
public class VideoMimeTypes {
    /**
     * LinkedHashMap keeps the put order, which decides the type getMimeType returns for an
     * extension shared by several types.
     */
    static Map<String, String> extensions = new LinkedHashMap<String, String>();

    static {
        extensions.put("video/mp4", "mp4");
        extensions.put("video/x-m4v", "m4v");
        extensions.put("video/x-matroska", "mkv");
        extensions.put("video/webm", "webm");
        extensions.put("video/x-msvideo", "avi");
        // This second entry for "avi" makes getMimeType("avi") return "video/x-msvideo", and makes
        // "video/avi" an alias of it.
        extensions.put("video/avi", "avi");
        extensions.put("video/quicktime", "mov");
        extensions.put("video/mpeg", "mpg");
        extensions.put("video/mp2t", "ts");
        extensions.put("video/x-ms-wmv", "wmv");
        extensions.put("video/x-flv", "flv");
        extensions.put("video/3gpp", "3gp");
        extensions.put("application/x-iso9660-image", "iso");
    }

    public static String getExtension(String mimeType) {
        return extensions.get(mimeType);
    }

    public static boolean isSupported(String mimeType) {
        return (mimeType != null && extensions.containsKey(mimeType));
    }

    public static String getDisplayExtension(String mimeType) {
        String ext = getExtension(mimeType);

        if (ext == null)
            return "Unknown";

        // For example, "video/x-matroska" gives "MKV". Locale.ROOT keeps the case mapping fixed,
        // so "avi" becomes "AVI" under every default locale, Turkish included.
        return ext.toUpperCase(Locale.ROOT);
    }

    // a disc image (a DVD or Blu-ray ISO), not a picture
    public static boolean isImageType(String mimeType) {
        return "application/x-iso9660-image".equals(mimeType);
    }

    public static String getMimeType(String extension) {
        for (Map.Entry<String, String> entry : extensions.entrySet()) {
            // The scan runs in put order and the first match wins. Extensions are compared by
            // case, so "MP4" gives null.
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
            // For example, "video/avi" gives [video/avi, video/x-msvideo], while "video/mp4" gives
            // only [video/mp4].
            if (entry.getValue().equals(extensions.get(mimeType)) && !entry.getKey().equals(mimeType))
                mimeTypes.add(entry.getKey());
        }
        return mimeTypes;
    }
}
