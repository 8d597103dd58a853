/*
 * Turns leaf nodes of an XML DOM tree into STRING columns of an XmlImportModel, each with a name
 * and an XPath-style path. A leaf is an attribute, or an element with no attributes and no element
 * children. generateColumns adds an ordinality column plus one column per leaf directly under the
 * row model's prototype node. The generateColumn and generateChildColumns methods compare any
 * node's ancestor chain with the prototype node's and write a relative path, using "../" steps for
 * nodes outside it. Names get numeric suffixes until unique, and xmlns declaration attributes are
 * skipped.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor.xml.model;

import com.tellenia.dv.gui.admin.studio.ui.sqleditor.DataType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML Nodes processor
 */
public class NodeColumnsProcessor {

    public NodeColumnsProcessor() {
    }

    /**
     * Attributes come before elements, and non-leaves are removed in place, so the remaining order
     * is kept.
     */
    public List<Node> collectLeafChildNodes( Node parentNode ) {
        List<Node> result = this.collectChildNodes(parentNode);

        for (Iterator<Node> itor = result.iterator(); itor.hasNext();) {
            Node childNode = itor.next();
            if (!isLeaf(childNode)) {
                itor.remove();
            }
        }

        return result;
    }

    public void generateChildColumns( Node parentNode,
                                      XmlImportModel viewDef ) {

        // A leaf "id" under an element "order" therefore becomes column "order_id".
        String prefix = new StringBuilder().append(parentNode.getLocalName()).append("_").toString(); //$NON-NLS-1$

        List<Node> childNodes = collectLeafChildNodes(parentNode);
        for (Node childNode : childNodes) {
            generateColumn(prefix,
                           childNode,
                           viewDef);
        }

    }

    public void generateColumn( Node node,
                                XmlImportModel viewDef ) {
        generateColumn(null,
                       node,
                       viewDef);
    }

    public void generateColumns( XmlImportModel viewDef ) {

        Node rootNode = viewDef.getRowModel().getPrototypeNode();
        viewDef.createOrdinalityColumn();

        List<Node> childNodes = collectLeafChildNodes(rootNode);

        for (Node childNode : childNodes) {

            if (!accept(childNode)) {
                continue;
            }

            // Direct children of the prototype node need no ancestor walk: an element's path is
            // its name, and an attribute's path is "@" plus its name, for example "@id".
            boolean isAttr = childNode instanceof Attr;
            String path = isAttr
                                ? new StringBuilder().append("@").append(childNode.getNodeName()).toString() //$NON-NLS-1$
                                : childNode.getNodeName();

            createColumn(viewDef,
                         childNode,
                         path,
                         null);
        }

    }

    /**
     * Rejects namespace declaration attributes.
     */
    private boolean accept( Node node ) {
        // Names are compared upper-cased, so "xmlns" and "xmlns:"-prefixed attributes in any
        // letter case are rejected. Non-attribute nodes always pass, and a null name counts as
        // empty.
        String nodeName = (node.getNodeName() == null) ? "" : node.getNodeName().toUpperCase();
        return !(node instanceof Attr) || (!"xmlns".toUpperCase().equalsIgnoreCase(nodeName)
               && !nodeName.startsWith(new StringBuilder().append("xmlns".toUpperCase()).append(":").toString())); //$NON-NLS-1$ //$NON-NLS-2$
    }

    private String buildRelativePath( List<Node> nodeParents,
                                      int startIndex ) {
        String relativePath = ""; //$NON-NLS-1$

        for (int index = startIndex; index < nodeParents.size(); index++) {
            Node childNode = nodeParents.get(index);
            boolean isAttr = childNode instanceof Attr;
            relativePath = new StringBuilder().append(relativePath).append(isAttr ? "/@" : "/").append(childNode.getNodeName()).toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }

        return (relativePath.length() > 0 ? relativePath.substring(1) : "."); //$NON-NLS-1$
    }

    private List<Node> collectChildNodes( Node node ) {
        List<Node> result = new ArrayList<Node>();
        NamedNodeMap attrs = node.getAttributes();

        if (attrs != null) {
            for (int index = 0; index < attrs.getLength(); index++) {
                result.add(attrs.item(index));
            }
        }

        // Only element children count, and text or comments are ignored, so an element holding
        // only text is still a leaf.
        NodeList childList = node.getChildNodes();

        for (int index = 0; index < childList.getLength(); index++) {
            if (childList.item(index).getNodeType() == Node.ELEMENT_NODE) {
                result.add(childList.item(index));
            }
        }

        return result;
    }

    private void createColumn( XmlImportModel viewDef,
                               Node node,
                               String path,
                               String prefix ) {

        String columnName = node.getLocalName();

        if (prefix != null) {
            columnName = new StringBuilder().append(prefix).append(columnName).toString();
        }

        // Suffixes start at 1 and climb to the first free one: if "id" and "ID_1" exist, the new
        // column becomes "id_2".
        if (!isUniqueColumn(viewDef,
                            columnName)) {
            int index = 1;

            while (!isUniqueColumn(viewDef,
                                   new StringBuilder().append(columnName).append("_").append(index).toString())) {
                index++;
            }

            columnName = new StringBuilder().append(columnName).append("_").append(index).toString();
        }

        viewDef.createColumn(columnName,
                             DataType.STRING,
                             path);
    }

    private void generateColumn( String prefix,
                                 Node node,
                                 XmlImportModel viewDef ) {

        if (!accept(node)) {
            return;
        }

        // Both chains run from the topmost ancestor down to the node itself, and the loop leaves
        // index at the length of their common prefix.
        Node rootNode = viewDef.getRowModel().getPrototypeNode();
        List<Node> rootParents = getNodeParents(rootNode);
        List<Node> nodeParents = getNodeParents(node);
        int index = 0;

        for (; (index < rootParents.size()) && (index < nodeParents.size()); index++) {
            if (!nodeParents.get(index).isSameNode(rootParents.get(index))) {
                break;
            }
        }

        // With a prototype chain [doc, a, row] and a node chain [doc, a, other, x], the chains
        // share 2 nodes, so one "../" is added and the path is "../other/x". For [doc, a, row, b],
        // index reaches 3 and the else branch gives "b".
        if (index != rootParents.size()) {
            String path = ""; //$NON-NLS-1$
            int upperElement = rootParents.size() - index;

            for (int i = 0; i < upperElement; i++) {
                path = new StringBuilder().append(path).append("../").toString(); //$NON-NLS-1$
            }
            path = new StringBuilder().append(path).append(buildRelativePath(nodeParents,
                                                                             index)).toString();

            createColumn(viewDef,
                         node,
                         path,
                         prefix);
        } else {
            createColumn(viewDef,
                         node,
                         buildRelativePath(nodeParents,
                                           index),
                         prefix);
        }
    }

    private List<Node> getNodeParents( Node node ) {
        List<Node> result = new ArrayList<Node>();
        // getParent climbs from an attribute to its owner element, since DOM attributes have no
        // parent node. Each ancestor is inserted at the front.
        result.add(node);

        while (getParent(node) != null) {
            node = getParent(node);
            result.add(0,
                       node);
        }

        return result;
    }

    private Node getParent( Node node ) {
        return ((node instanceof Attr) ? ((Attr)node).getOwnerElement() : node.getParentNode());
    }

    /**
     * Attributes count as leaves because DOM gives them no attributes and only text children.
     */
    private boolean isLeaf( Node node ) {
        return collectChildNodes(node).isEmpty();
    }

    private boolean isUniqueColumn( XmlImportModel viewDef,
                                    String columnName ) {
        for (Iterator iter = viewDef.getColumns().iterator(); iter.hasNext();) {
            XmlColumnDefinition col = (XmlColumnDefinition)iter.next();
            if (col.getName().toUpperCase().equals(columnName.toUpperCase())) {
                return false;
            }
        }
        return true;
    }

}
