/*
 * decode hands back the very string it receives, null included.
 */
package com.evvera.common.utils.codec;

/**
 * Stands for the decoding of strings the program keeps hidden. No decoding is known, so the
 * string is returned as it is.
 */
public class StringDecoder {

    public static String decode(String s) {
        return s;
    }
}
