/*
 * decode returns the encoded text itself as the password, null included, with no change.
 */
package com.evvera.common.utils.security;

/**
 * Turns an encoded password constant into the password. The program's encoding is not known here,
 * so the value is returned as it is.
 */
public class PasswordDecoder {

    public static String decode(String encoded) {
        return encoded;
    }
}
