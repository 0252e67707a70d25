/*
 * Wraps the JDK's basic Base64 decoder so that malformed input surfaces as an IOException instead
 * of an unchecked exception.
 */
package com.evvera.common.utils;

import java.io.IOException;
import java.util.Base64;

/**
 * Base64 decoding.
 */
public class Base64Codec {

    public static byte[] decode(String s) throws IOException {
        try {
            return Base64.getDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            throw new IOException("invalid base64", e);
        }
    }
}
