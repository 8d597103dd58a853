/*
 * Walks a DOM tree depth first and gathers every xmlns declaration into one prefix-to-URI map.
 * getNameSpaces starts the walk with an empty insertion-ordered map, and collectNameSpaces fills
 * it recursively, checking each new binding against the one already stored under the same prefix.
 */
package com.tellenia.dv.gui.admin.backend.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.XMLConstants;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlUtils {

    /**
     * Collects the namespace declarations of the whole document as prefix to URI, with "" for
     * the default namespace, in document order. A prefix declared again with another URI throws
     * NamespaceOverrideException.
     */
    public static Map<String, String> getNameSpaces(Node doc) throws NamespaceOverrideException {
        // Insertion order is what makes the result follow the walk; a later put on the same key
        // keeps that key's first position.
        Map<String, String> namespaces = new LinkedHashMap<String, String>();
        collectNameSpaces(doc, namespaces);
        return namespaces;
    }

    private static void collectNameSpaces(Node node, Map<String, String> namespaces) throws NamespaceOverrideException {
        // Only elements carry attributes, but the child walk below still runs for the document
        // node and for every other node.
        if (node instanceof Element) {
            NamedNodeMap attributes = node.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                Attr attr = (Attr) attributes.item(i);
                String name = attr.getName();
                String prefix;
                if (name.equals(XMLConstants.XMLNS_ATTRIBUTE)) {
                    prefix = "";
                } else if (name.startsWith(XMLConstants.XMLNS_ATTRIBUTE + ":")) {
                    // For "xmlns:ds" this skips the five letters of xmlns plus the colon and
                    // leaves "ds".
                    prefix = name.substring(XMLConstants.XMLNS_ATTRIBUTE.length() + 1);
                } else {
                    continue;
                }
                String previous = namespaces.put(prefix, attr.getValue());
                if (previous != null && !previous.equals(attr.getValue())) {
                    throw new NamespaceOverrideException(String.format("Namespace prefix '%s' is bound to '%s' and '%s'.", prefix, previous, attr.getValue()));
                }
            }
        }
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            collectNameSpaces(children.item(i), namespaces);
        }
    }
}
