/*
 * Splits a protocolInfo string into its four fields and keeps only the third, the content format.
 */
package com.evvera.upnp.utils.didl;

/**
 * A parsed res@protocolInfo: "protocol:network:contentFormat:additionalInfo", for example
 * "http-get:*:audio/mpeg:DLNA.ORG_PN=MP3".
 */
public class DIDLProtocolInfo {

    private final String contentFormat;

    public DIDLProtocolInfo(String protocolInfo) throws DIDLParseException {
        // the additional info is last, so a ':' inside it stays with it
        String[] fields = protocolInfo == null ? new String[0] : protocolInfo.split(":", 4);
        // A null string, or one with fewer than three colons, is refused, so
        // "http-get:*:audio/mpeg" throws. "http-get:*:audio/mpeg:" passes, because the limit keeps
        // the trailing empty field.
        if (fields.length != 4)
            throw new DIDLParseException("invalid protocolInfo: " + protocolInfo);
        contentFormat = fields[2];
    }

    /**
     * The MIME type part, for example "audio/mpeg".
     */
    public String getContentFormat() {
        return contentFormat;
    }
}
