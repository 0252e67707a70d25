package com.evvera.common.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * String helpers.
 */
public class StrUtils {

    // every character but letters, digits, '.', '-' and '_' becomes '_'
    public static String toFileName(String s) {
        return s.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    // hex MD5 of the text: a short key of fixed length; null for null
    public static String toCacheKey(String s) {
        if (s == null)
            return null;
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // null when s is null or not a decimal integer
    public static Integer parseInteger(String s) {
        try {
            return Integer.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // URL-decodes (UTF-8) a value that was URL-encoded once more than the request itself
    public static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }
}
