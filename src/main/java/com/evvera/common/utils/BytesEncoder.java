/*
 * The basic encoder, with no line wrapping, is what keeps the output on one line.
 */
package com.evvera.common.utils;

import java.util.Base64;

/**
 * Encodes bytes as text that holds no line break (Base64), so that several values can go in one
 * body, one a line.
 */
public class BytesEncoder {

    public static String encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
