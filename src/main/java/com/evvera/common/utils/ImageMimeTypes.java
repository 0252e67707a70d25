/*
 * Maps image MIME types to file extensions and back, and treats image/jpg and image/jpeg as one
 * type. Every lookup is an exact, case-sensitive string match.
 */
package com.evvera.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ImageMimeTypes {
    /**
     * Both image/jpg and image/jpeg map to "jpg", so either spelling gives the same extension.
     */
    static Map<String, String> extensions = new HashMap<String, String>();

    static {
        extensions.put("image/gif", "gif");
        extensions.put("image/png", "png");
        extensions.put("image/bmp", "bmp");
        extensions.put("image/jpg", "jpg");
        extensions.put("image/jpeg", "jpg");
        extensions.put("image/mpo", "mpo");
        extensions.put("image/webp", "webp");
    }

    public static String getExtension(String mimeType) {
        return extensions.get(mimeType);
    }

    public static boolean isSupported(String mimeType) {
        return (mimeType != null && extensions.containsKey(mimeType));
    }

    public static String getExtensionUpperCase(String mimeType) {
        String ext = getExtension(mimeType);

        // An unknown or null type gives the literal "Unknown", never null.
        if (ext == null)
            return "Unknown";

        return ext.toUpperCase(Locale.ROOT);
    }


    /**
     * Inverse of the map; "jpg" and "jpeg" both give image/jpeg, so image/jpg is never returned.
     */
    public static String getMimeType(String extension) {
        if (extension == null)
            return null;

        if (extension.equals("png"))
            return "image/png";

        if (extension.equals("jpg") || extension.equals("jpeg"))
            return "image/jpeg";

        if (extension.equals("bmp"))
            return "image/bmp";

        if (extension.equals("gif"))
            return "image/gif";

        if (extension.equals("mpo"))
            return "image/mpo";

        if (extension.equals("webp"))
            return "image/webp";

        return null;
    }
    /**
     * Returns null for unsupported or null types, so callers can fall through to another table;
     * each jpg spelling lists the other after itself.
     */
    public static List<String> getMimeAliases(String mimeType) {
        if (!isSupported(mimeType)) {
            return null;
        }
        List<String> mimeTypes = new ArrayList<String>();

        mimeTypes.add(mimeType);

        if (mimeType.equals("image/jpg")) {
            mimeTypes.add("image/jpeg");
        }
        if (mimeType.equals("image/jpeg")) {
            mimeTypes.add("image/jpg");
        }

        return mimeTypes;
    }
}
