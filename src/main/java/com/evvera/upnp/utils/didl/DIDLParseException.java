/*
 * Checked exception raised by DIDLLite.parse and DIDLProtocolInfo; the two-argument form keeps the
 * underlying error as its cause.
 */
package com.evvera.upnp.utils.didl;

/**
 * Thrown when a DIDL-Lite document or one of its values cannot be parsed.
 */
public class DIDLParseException extends Exception {

    public DIDLParseException(String message) {
        super(message);
    }

    public DIDLParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
