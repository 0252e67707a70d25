/*
 * Percent-encodes a query string value as UTF-8. Java always supports UTF-8, so the checked
 * encoding exception is turned into an unchecked one.
 */
package com.evvera.upnp.probe;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Helpers for the probe service requests.
 */
public class ProbeUtils {

    // URL-encoded (UTF-8), to go in a query string
    public static String encodeParam(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
