/*
 * Wraps a DIDL-Lite element and reads or edits its id, its parentID, its upnp:class and its
 * albumArtURI children directly in the DOM, so every edit is seen by DIDLLite.serialize.
 */
package com.evvera.upnp.utils.didl;

import java.util.function.UnaryOperator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A DIDL-Lite object (item or container), kept as its parsed element so that every property the
 * server sent is written back unchanged by DIDLLite.serialize.
 */
public class DIDLObject {

    /**
     * These are the ids returned by getUpnpClassId; anything that is not an audio, video or image
     * item is UPNP_CLASS_OTHER.
     */
    public static final int UPNP_CLASS_OTHER = 0;
    // object.item.audioItem and its subclasses (musicTrack, audioBroadcast...)
    public static final int UPNP_CLASS_AUDIO_ITEM = 100;
    public static final int UPNP_CLASS_VIDEO_ITEM = 101;
    public static final int UPNP_CLASS_IMAGE_ITEM = 102;

    /**
     * Shared with DIDLItem and read by DIDLLite.serialize, which imports it.
     */
    protected final Element element;

    DIDLObject(Element element) {
        this.element = element;
    }

    public String getId() {
        // A DOM attribute that is absent reads as an empty string, never null; the same holds for
        // parentID.
        return element.getAttribute("id");
    }

    public void setId(String id) {
        element.setAttribute("id", id);
    }

    public String getParentId() {
        return element.getAttribute("parentID");
    }

    public void setParentId(String parentId) {
        element.setAttribute("parentID", parentId);
    }

    public int getUpnpClassId() {
        // Only the first upnp:class child is read, because the loop breaks on it even when it
        // matches no known class. The match is by prefix, so object.item.audioItem.musicTrack
        // gives UPNP_CLASS_AUDIO_ITEM.
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && DIDLLite.UPNP_NS.equals(n.getNamespaceURI())
                    && "class".equals(n.getLocalName())) {
                String upnpClass = n.getTextContent().trim();
                if (upnpClass.startsWith("object.item.audioItem"))
                    return UPNP_CLASS_AUDIO_ITEM;
                if (upnpClass.startsWith("object.item.videoItem"))
                    return UPNP_CLASS_VIDEO_ITEM;
                if (upnpClass.startsWith("object.item.imageItem"))
                    return UPNP_CLASS_IMAGE_ITEM;
                break;
            }
        }
        return UPNP_CLASS_OTHER;
    }

    /**
     * Replaces the text of each upnp:albumArtURI by what f makes of it.
     */
    public void mapAlbumArtURIs(UnaryOperator<String> f) {
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && DIDLLite.UPNP_NS.equals(n.getNamespaceURI())
                    && "albumArtURI".equals(n.getLocalName()))
                n.setTextContent(f.apply(n.getTextContent().trim()));
        }
    }
}
