/*
 * Combines the audio, video and image MIME tables into one lookup. Each method asks the tables in
 * that order and returns the first non-null answer, then falls back to a fixed SRT case or a
 * default. normalizeMimeTypes uses getMimeTypeAliases to expand a list with every alias.
 */
package com.evvera.common.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class MimeTypes {

    public static String getExtensionForMime(String mime) {
        String ext = AudioMimeTypes.getExtension(mime);
        if (ext != null)
            return ext;

        ext = VideoMimeTypes.getExtension(mime);
        if (ext != null)
            return ext;

        ext = ImageMimeTypes.getExtension(mime);
        if (ext != null)
            return ext;

        // Reached only when no table knows the type; mime must not be null here, because equals is
        // called on it.
        if (mime.equals("text/srt"))
            return "srt";

        return null;
    }

    public static String getDisplayExtension(String mime) {
        if (AudioMimeTypes.isSupported(mime))
            return AudioMimeTypes.getDisplayExtension(mime);

        if (VideoMimeTypes.isSupported(mime))
            return VideoMimeTypes.getDisplayExtension(mime);

        if (ImageMimeTypes.isSupported(mime))
            return ImageMimeTypes.getExtensionUpperCase(mime);

        return "Unknown";
    }

    /**
     * Only the audio and video tables are consulted, so a type known only to the image table
     * yields false.
     */
    public static boolean isImageType(String mime) {
        if (AudioMimeTypes.isSupported(mime))
            return AudioMimeTypes.isImageType(mime);

        if (VideoMimeTypes.isSupported(mime))
            return VideoMimeTypes.isImageType(mime);

        return false;
    }


    public static String getMimeTypeForExtension(String extension) {
        if (extension == null)
            return null;

        // The extension is lower-cased first, so "JPG" and "jpg" give the same result.
        extension = extension.toLowerCase(Locale.ROOT);

        String ret = AudioMimeTypes.getMimeType(extension);
        if (ret != null)
            return ret;

        ret = VideoMimeTypes.getMimeType(extension);
        if (ret != null)
            return ret;

        ret = ImageMimeTypes.getMimeType(extension);
        if (ret != null)
            return ret;

        if ("srt".equals(extension))
            return "text/srt";

        return null;
    }


    public static List<String> getMimeTypeAliases(String mimeType) {
        List<String> mimeTypes;

        mimeTypes = AudioMimeTypes.getMimeAliases(mimeType);
        if (mimeTypes != null)
            return mimeTypes;

        mimeTypes = VideoMimeTypes.getMimeAliases(mimeType);
        if (mimeTypes != null)
            return mimeTypes;

        mimeTypes = ImageMimeTypes.getMimeAliases(mimeType);
        if (mimeTypes != null)
            return mimeTypes;

        // An unknown type comes back as a one-element list of itself, so normalizeMimeTypes still
        // keeps it.
        return Collections.singletonList(mimeType);
    }

    public static String getMimeTypeForUrl(String url) {
        String ext = NetUtils.getFileExtension(url);
        return getMimeTypeForExtension(ext);
    }

    /**
     * Builds an order-preserving union of all aliases and drops duplicates with a linear contains
     * check. For example, if image/jpg expands to image/jpg and image/jpeg, the list [image/jpg,
     * image/jpeg] stays at two entries, not four.
     */
    public static List<String> normalizeMimeTypes(List<String> mimeTypes) {
        List<String> normMimeTypes = new ArrayList<>();

        for (String mimeType : mimeTypes) {
            for (String alias : MimeTypes.getMimeTypeAliases(mimeType)) {
                if (!normMimeTypes.contains(alias))
                    normMimeTypes.add(alias);
            }
        }
        return normMimeTypes;
    }
}
