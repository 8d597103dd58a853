/*
 * Builds the tree labels for DOM nodes in a JFace viewer. An attribute shows as "@name=value", a
 * text node as its node name followed by its content, and any other node by its name. The
 * prototype node of the model's row model is drawn bold.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor.xml.wizard;

import com.tellenia.dv.gui.admin.studio.ui.sqleditor.xml.model.XmlImportModel;

import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.w3c.dom.Attr;
import org.w3c.dom.Node;

public class XmlLabelProvider extends ColumnLabelProvider {

    private XmlImportModel model;

    FontRegistry registry = new FontRegistry();

    public XmlLabelProvider( XmlImportModel model ) {
        this.model = model;
    }

    @Override
    public Image getImage( Object element ) {

        return null;
    }

    @Override
    public org.eclipse.swt.graphics.Font getFont( Object element ) {
        if (element instanceof Node) {
            Node node = (Node)element;
            org.w3c.dom.Node prototypeNode = model.getRowModel().getPrototypeNode();
            if (prototypeNode != null) {
                if (node.isSameNode( prototypeNode )) {
                    // Bold variant of the name of the first system font entry, taken from this
                    // provider's own registry.
                    return registry.getBold( Display.getCurrent().getSystemFont().getFontData()[0].getName() );
                }
            }
        }
        return super.getFont( element );
    }

    @Override
    public String getText( Object element ) {
        if (element instanceof Attr) {
            return "@" + ((Attr)element).getNodeName() + "=" + ((Attr)element).getValue();
        }
        else if (((Node)element).getNodeType() == Node.TEXT_NODE) {
            // DOM names every text node "#text", so the label reads "#text" followed by the text
            // content.
            return ((Node)element).getNodeName() + ((Node)element).getNodeValue();
        }
        return ((Node)element).getNodeName();
    }

    public XmlImportModel getModel() {
        return model;
    }

}
