/*
 * Adds nothing to BufferedInputStream but its own type, which marks a stream as an image body
 * whose header a predicate may peek at.
 */
package com.evvera.common.utils;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * The body of an image response, handed to a predicate that inspects it. It is buffered, so the
 * predicate can mark, peek at the header and reset.
 */
public class ImageStream extends BufferedInputStream {

    public ImageStream(InputStream in) {
        super(in);
    }
}
