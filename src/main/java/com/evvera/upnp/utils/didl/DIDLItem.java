/*
 * Wraps an item element and gives access to its res children as Resource objects that edit the
 * element in place.
 */
package com.evvera.upnp.utils.didl;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A DIDL-Lite item, such as a track.
 */
public class DIDLItem extends DIDLObject {

    /**
     * Package-private, because items are made by DIDLLite.parse.
     */
    DIDLItem(Element element) {
        super(element);
    }

    /**
     * The item's res elements, in document order. Changes made through them are kept in the item.
     */
    public List<Resource> getResources() {
        List<Resource> resources = new ArrayList<Resource>();
        // Only direct children are scanned. res elements outside the DIDL-Lite namespace are left
        // out, and an item without any gives an empty list.
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && DIDLLite.DIDL_NS.equals(n.getNamespaceURI())
                    && "res".equals(n.getLocalName()))
                resources.add(new Resource((Element) n));
        }
        return resources;
    }
}
