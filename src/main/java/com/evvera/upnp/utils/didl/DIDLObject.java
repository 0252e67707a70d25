package com.evvera.upnp.utils.didl;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A DIDL-Lite object (item or container), kept as its parsed element so that every property the
 * server sent is written back unchanged by DIDLLite.serialize.
 */
public class DIDLObject {

    public static final int UPNP_CLASS_OTHER = 0;
    // object.item.audioItem and its subclasses (musicTrack, audioBroadcast...)
    public static final int UPNP_CLASS_AUDIO_ITEM = 100;

    protected final Element element;

    DIDLObject(Element element) {
        this.element = element;
    }

    public String getId() {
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
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && DIDLLite.UPNP_NS.equals(n.getNamespaceURI())
                    && "class".equals(n.getLocalName())) {
                if (n.getTextContent().trim().startsWith("object.item.audioItem"))
                    return UPNP_CLASS_AUDIO_ITEM;
                break;
            }
        }
        return UPNP_CLASS_OTHER;
    }
}
