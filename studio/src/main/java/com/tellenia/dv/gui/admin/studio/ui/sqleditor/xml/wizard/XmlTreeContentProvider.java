package com.tellenia.dv.gui.admin.studio.ui.sqleditor.xml.wizard;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Shows a DOM document as a tree: the root element at the top, and below each element its
 * attributes, then its child elements and its text that is not only whitespace, in document order.
 */
public class XmlTreeContentProvider implements ITreeContentProvider {

    @Override
    public Object[] getElements( Object inputElement ) {
        // A Document without a root element shows an empty tree, as does any input that is neither
        // a Document nor an Element.
        if (inputElement instanceof Document && ((Document)inputElement).getDocumentElement() != null) {
            return new Object[] { ((Document)inputElement).getDocumentElement() };
        }
        // an element given as the input (the row preview's) shows its children at the top
        return inputElement instanceof Element ? getChildren(inputElement) : new Object[0];
    }

    @Override
    public Object[] getChildren( Object parentElement ) {
        List<Node> children = new ArrayList<Node>();
        if (parentElement instanceof Node) {
            Node node = (Node)parentElement;
            // Non-element nodes return null here, so attributes are read only for elements.
            NamedNodeMap attrs = node.getAttributes();
            if (attrs != null) {
                for (int index = 0; index < attrs.getLength(); index++) {
                    children.add(attrs.item(index));
                }
            }
            NodeList childList = node.getChildNodes();
            for (int index = 0; index < childList.getLength(); index++) {
                Node child = childList.item(index);
                // Comments, processing instructions and CDATA sections are left out.
                // Whitespace-only text, such as indentation between elements, is also dropped.
                if (child.getNodeType() == Node.ELEMENT_NODE
                    || (child.getNodeType() == Node.TEXT_NODE && !child.getNodeValue().trim().isEmpty())) {
                    children.add(child);
                }
            }
        }
        return children.toArray();
    }

    /**
     * An attribute's parent is the element that owns it.
     */
    @Override
    public Object getParent( Object element ) {
        if (element instanceof Attr) {
            return ((Attr)element).getOwnerElement();
        }
        // For the root element this returns the Document, which is not itself shown as a tree
        // item.
        return element instanceof Node ? ((Node)element).getParentNode() : null;
    }

    @Override
    public boolean hasChildren( Object element ) {
        // This builds the whole child array on every call, so the cost grows with the number of
        // children.
        return getChildren(element).length > 0;
    }
}
