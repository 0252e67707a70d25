/*
 * Parses a DIDL-Lite string into a flat list of DIDLObject and DIDLItem wrappers around the parsed
 * DOM elements, and writes such a list back out as a new DIDL-Lite document. Objects from several
 * parses can be merged with addAll before serialize. serialize imports each element into a fresh
 * document under a root that declares the DIDL-Lite, dc, upnp and dlna namespaces. Because the
 * wrappers point at live elements, changes made through them show up in the serialized output.
 */
package com.evvera.upnp.utils.didl;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * A DIDL-Lite document: the items and containers of a ContentDirectory Browse or Search result.
 */
public class DIDLLite {

    /**
     * These URIs are compared with element namespaces, not prefixes, so parse accepts whatever
     * prefixes a document uses.
     */
    static final String DIDL_NS = "urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/";
    static final String DC_NS = "http://purl.org/dc/elements/1.1/";
    static final String UPNP_NS = "urn:schemas-upnp-org:metadata-1-0/upnp/";
    static final String DLNA_NS = "urn:schemas-dlna-org:metadata-1-0/";

    private final List<DIDLObject> objects = new ArrayList<DIDLObject>();

    /**
     * Reads the items and containers at the top level of a DIDL-Lite document.
     */
    public static DIDLLite parse(String xml) throws DIDLParseException {
        Document doc;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Without namespace awareness, getNamespaceURI and getLocalName give null, and the
            // root check below would always fail.
            factory.setNamespaceAware(true);
            doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            throw new DIDLParseException("invalid DIDL-Lite: " + e, e);
        }

        Element root = doc.getDocumentElement();
        // Only the namespace and local name count, so a root with any prefix passes; any other
        // root is refused before objects are read.
        if (!DIDL_NS.equals(root.getNamespaceURI()) || !"DIDL-Lite".equals(root.getLocalName()))
            throw new DIDLParseException("not a DIDL-Lite document: " + root.getTagName());

        DIDLLite didl = new DIDLLite();
        // Only top-level children are read. Text, comments, elements of other namespaces and
        // unknown DIDL elements are skipped, and anything nested stays inside its parent's
        // element.
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE || !DIDL_NS.equals(n.getNamespaceURI()))
                continue;
            if ("item".equals(n.getLocalName()))
                didl.objects.add(new DIDLItem((Element) n));
            else if ("container".equals(n.getLocalName()))
                didl.objects.add(new DIDLObject((Element) n));
        }
        return didl;
    }

    public List<DIDLObject> getObjects() {
        // This is the live list, not a copy, so changing it changes what serialize writes.
        return objects;
    }

    public void addAll(List<DIDLObject> objects) {
        // The added objects may belong to other documents, which works because serialize imports
        // every element.
        this.objects.addAll(objects);
    }

    public int getCount() {
        return objects.size();
    }

    /**
     * Writes the objects as a DIDL-Lite document, without an XML declaration. outputProperties,
     * when not null, are given to the XML transformer on top of that (see OutputKeys).
     */
    public String serialize(Properties outputProperties) throws TransformerException {
        Document doc;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            doc = factory.newDocumentBuilder().newDocument();
        } catch (Exception e) {
            // Builder failures are wrapped so that callers deal with one exception type.
            throw new TransformerException(e);
        }

        Element root = doc.createElementNS(DIDL_NS, "DIDL-Lite");
        root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns", DIDL_NS);
        // The dc, upnp and dlna prefixes are declared on the root whatever the objects hold.
        root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:dc", DC_NS);
        root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:upnp", UPNP_NS);
        root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:dlna", DLNA_NS);
        doc.appendChild(root);
        for (DIDLObject object : objects)
            root.appendChild(doc.importNode(object.element, true));

        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // Set before the caller's properties, so a caller can turn the declaration back on by
        // passing OMIT_XML_DECLARATION as no.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        if (outputProperties != null)
            for (String name : outputProperties.stringPropertyNames())
                transformer.setOutputProperty(name, outputProperties.getProperty(name));
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(doc), new StreamResult(writer));
        return writer.toString();
    }
}
