/*
 * Maps a MIME type to a jUPnP DLNA profile by scanning the profile table, and turns that profile
 * into the fourth protocolInfo field.
 */
package com.evvera.upnp.utils;

import org.jupnp.support.model.dlna.DLNAProfiles;

/**
 * The DLNA profile of a MIME type (jUPnP's DLNA profile table) and the additional info
 * (fourth field) of its protocolInfo. The size of an image is not known here, so images get the
 * profile for large images.
 */
public class UpnpProtocolInfo {

    private final DLNAProfiles profile;

    private UpnpProtocolInfo(DLNAProfiles profile) {
        this.profile = profile;
    }

    public static UpnpProtocolInfo fromMimeType(String mimeType) {
        DLNAProfiles found = null;
        // Scans in enum order. For a non-image type the first profile with that format wins and
        // the loop stops. For an image it goes on to the end and keeps the last profile whose code
        // ends in _LRG, or the first match when none does. A null or unknown type matches nothing,
        // so found stays null.
        for (DLNAProfiles profile : DLNAProfiles.values()) {
            if (!profile.getContentFormat().equalsIgnoreCase(mimeType))
                continue;
            if (found == null || profile.getCode().endsWith("_LRG"))
                found = profile;
            if (!mimeType.startsWith("image/"))
                break;
        }
        return new UpnpProtocolInfo(found);
    }

    // "*" when the type has no DLNA profile
    public String getAdditionalInfo() {
        if (profile == null)
            return "*";
        // The operation and conversion flags are fixed for every profile, for example
        // DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;DLNA.ORG_CI=0.
        return "DLNA.ORG_PN=" + profile.getCode() + ";DLNA.ORG_OP=01;DLNA.ORG_CI=0";
    }
}
