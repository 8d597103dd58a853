/*
 * Checks that XmlUtils.getNameSpaces collects the namespace bindings declared on any element of a
 * parsed document. It also checks that a prefix bound to two different URIs is refused.
 */
package com.tellenia.dv.gui.admin.backend.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class XmlUtilsTest {

    private static Document parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness makes the parser keep prefixes and namespace URIs on the nodes.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void collectsDefaultAndPrefixedNamespacesOfAllElements() throws Exception {
        Document doc = parse("<r xmlns='urn:d'><a:x xmlns:a='urn:a'/><y xmlns:a='urn:a'/></r>");
        // The default namespace is listed under the empty prefix. Prefix a, declared twice with
        // the same URI, is kept once and is not refused.
        assertEquals("{=urn:d, a=urn:a}", XmlUtils.getNameSpaces(doc).toString());
    }

    @Test
    void prefixBoundTwiceToOtherUrisIsRefused() throws Exception {
        Document doc = parse("<r><a:x xmlns:a='urn:a'/><a:y xmlns:a='urn:b'/></r>");
        assertThrows(NamespaceOverrideException.class, () -> XmlUtils.getNameSpaces(doc));
    }
}
