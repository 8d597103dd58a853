/*
 * Tracks the prototype node that defines one row of the XML table, the sample document it came
 * from, and the namespaces read from that document. From these it builds the row XQuery and the
 * namespace declaration used by the import model's SQL. Its setters fire property events, and the
 * import model listens for prototype node changes to rebuild its columns. Validation fails when no
 * prototype node is set, or when the sample document had namespace overrides.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor.xml.model;

import com.tellenia.dv.gui.admin.backend.utils.NamespaceOverrideException;
import com.tellenia.dv.gui.admin.backend.utils.XmlUtils;
import com.google.common.base.Joiner;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Column row model, as related to prototype/template node.
 *
 */
public class XmlRowModel extends DomainModel {
    
    public static final String PROTOTYPE_NODE_PROPERTY = "prototypeNode";
    public static final String SAMPLE_DOC_PROPERTY = "sampleDoc";
    public static final String IGNORE_PATH_PROPERTY = "ignorePath";
    
    private Node prototypeNode;
    private boolean ignorePath;
    private Document sampleDoc;    
    
    /**
     * Builds the absolute path from the document root down to the given node,
     * e.g. /root/parent/node
     *  
     * @param node
     * @return
     */
    public static String getPath(Node node) {
        // Walks up the parent links, adding each ancestor's name in front and stopping at the
        // Document node, whose name would otherwise be added too. For item inside list inside
        // root, the path grows as item, then list/item, then root/list/item, and /root/list/item
        // is returned.
        String path = node.getNodeName();
        node = node.getParentNode();
        if (node instanceof Document) { node = null; }
        while (node != null) {
          path = node.getNodeName() + '/' + path;
          node = node.getParentNode();
          if (node instanceof Document) { node = null; }
        }
        return "/" + path;
    }
    
    /**
     * Maps each prefix to its namespace URI; the empty key stands for the default namespace.
     */
    private Map<String, String> namepaces = Collections.emptyMap();
    private boolean namespaceOverridesError = false;

    public XmlRowModel() {
        // Validates once at construction, before any prototype node has been chosen.
        validate();
    }
    
    public String getIgnorePathXQuery() {
        // //name matches elements with that name at any depth, unlike the absolute path from
        // getRespectPathXQuery.
        return prototypeNode == null ? "" : "//" + prototypeNode.getNodeName();
    }
    
    public String getNamespaceDeclaration() {
        if (namepaces.isEmpty()) {
            return "";
        }
        List<String> nsMappings = new ArrayList<String>();
        for (Map.Entry<String, String> entry: namepaces.entrySet()) {
            // For entries "" to u1 and p to u2, this yields DEFAULT 'u1' and 'u2' as "p", in the
            // map's iteration order.
            if (entry.getKey().isEmpty()) {
                nsMappings.add(String.format("DEFAULT '%s'", entry.getValue()));
            } else {
                nsMappings.add(String.format("'%s' as \"%s\"", entry.getValue(), entry.getKey()));
            }
        }
        // The trailing comma separates the declaration from the row XQuery inside XMLTABLE.
        return String.format("XMLNAMESPACES( %s ),",  Joiner.on(',').join(nsMappings));
    }
    
    public Map<String, String> getNamespaces() {
        return namepaces;
    }

    public Node getPrototypeNode() {
        return prototypeNode;
    }
    
    public String getRespectPathXQuery() {
        return prototypeNode == null ? "": getPath(prototypeNode);
    }

    public String getRowXQuery() {
        return ignorePath ? getIgnorePathXQuery() : getRespectPathXQuery();
    }
    
    public Document getSampleDoc() {
        return sampleDoc;
    }
    
    public boolean isIgnorePath() {
        return ignorePath;
    }
    
    public void setIgnorePath( boolean ignorePath) {
        Boolean oldIgnorePath = this.ignorePath;
        this.ignorePath = ignorePath;
        firePropertyChange(new PropertyChangeEvent(this, IGNORE_PATH_PROPERTY, oldIgnorePath, ignorePath));
    }
    
    public void setPrototypeNode(Node prototypeNode) {
        Node oldPrototypeNode = this.prototypeNode;
        this.prototypeNode = prototypeNode;
        firePropertyChange(new PropertyChangeEvent(this, PROTOTYPE_NODE_PROPERTY, oldPrototypeNode, prototypeNode));
    }

    /**
     * Sets the sample document and reads its namespaces; a document with namespace
     * overrides is rejected and marks the model invalid.
     */
    public void setSampleDoc(Document sampleDoc) {
    	// The flag is reset on every call, so a later document without overrides clears an earlier
    	// override error.
    	namespaceOverridesError = false;
        if (sampleDoc != null) {
            try {
                namepaces = XmlUtils.getNameSpaces(sampleDoc);
            } catch( NamespaceOverrideException e ) {
                namespaceOverridesError = true;
                // A rejected document is stored as null, and validateInternal then reports the
                // override error.
                sampleDoc = null;
            }
        } else {
            namepaces = Collections.emptyMap();
        }
        Document oldSampleDoc = this.sampleDoc;
        this.sampleDoc = sampleDoc;
        firePropertyChange(new PropertyChangeEvent(this, SAMPLE_DOC_PROPERTY, oldSampleDoc, sampleDoc));
    }

    @Override
    protected boolean validateInternal() {
        boolean valid = true;
        if(namespaceOverridesError) {
            addValidationError("Selected XML Document contains namespace overrides, that are not supported by the Wizard.");
            valid = false;
        }
        if (prototypeNode == null) {
            addValidationError("Select a prototype node via context menu or double click in the tree below. \r\n Wizard will try to filter all the similar node, each one will be the dedicated row in the generated table.");
            valid = false;
        }
        return valid;
    }
}
