/*
 * Classifies content types by their base MIME type, ignoring case and parameters.
 */
package com.evvera.common.utils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * MIME type helpers.
 */
public class MimeTypeUtils {

    private static final List<String> DSD_TYPES = Arrays.asList("audio/x-dsd", "audio/dsd", "audio/x-dsf", "audio/dsf", "audio/x-dff", "audio/dff");

    // DSD audio (DSF or DSDIFF files), parameters aside
    public static boolean isDsd(String contentType) {
        // For example, "Audio/X-DSF; rate=2822400" becomes "audio/x-dsf", which is DSD. A null
        // argument throws.
        String type = contentType.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        return DSD_TYPES.contains(type);
    }
}
