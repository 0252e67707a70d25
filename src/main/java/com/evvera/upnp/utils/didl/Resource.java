/*
 * Wraps a res element and reads or writes its text URI and its protocolInfo and audio attributes
 * in place, so changes show in the document that holds the element.
 */
package com.evvera.upnp.utils.didl;

import org.w3c.dom.Element;

/**
 * A DIDL-Lite res element: the URI of the media and its attributes.
 */
public class Resource {

    private final Element element;

    Resource(Element element) {
        this.element = element;
    }

    public String getURI() {
        // Trimmed, because the URI is the element's whole text, whitespace around it included.
        return element.getTextContent().trim();
    }

    public void setURI(String uri) {
        // Replaces all of the element's content with the string as given, untrimmed.
        element.setTextContent(uri);
    }

    public String getProtocolInfo() {
        // hasAttribute tells a missing attribute, null here, from an empty one.
        return element.hasAttribute("protocolInfo") ? element.getAttribute("protocolInfo") : null;
    }

    public void setProtocolInfo(String protocolInfo) {
        element.setAttribute("protocolInfo", protocolInfo);
    }

    /**
     * In bytes per second, as DIDL-Lite gives it; null when absent or not a number.
     */
    public Long getBitrate() {
        try {
            // A missing attribute reads as an empty string, which fails to parse and so also gives
            // null; " 10000" gives 10000 after the trim.
            return Long.valueOf(element.getAttribute("bitrate").trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public void setBitrate(long bitrate) {
        // Each setter replaces any earlier value with the decimal form of the number, in whatever
        // unit the caller passes.
        element.setAttribute("bitrate", String.valueOf(bitrate));
    }

    public void setBitsPerSample(long bitsPerSample) {
        element.setAttribute("bitsPerSample", String.valueOf(bitsPerSample));
    }

    public void setNrAudioChannels(long nrAudioChannels) {
        element.setAttribute("nrAudioChannels", String.valueOf(nrAudioChannels));
    }

    public void setSampleFrequency(long sampleFrequency) {
        element.setAttribute("sampleFrequency", String.valueOf(sampleFrequency));
    }
}
