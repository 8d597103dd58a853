/*
 * Shows a sample XML document as a tree and lets the user turn its nodes into column definitions
 * of the import model. A listener on the row model loads the sample document into the tree. A
 * viewer filter hides every repeated row element except the prototype. A listener on the model
 * calls refreshTree, which evaluates each column's XPath against the sample and records the
 * matched nodes in colMapping. The inner label provider reads colMapping to mark matched nodes,
 * and updateControls reads it to stop a second column being created for an already matched node.
 * Columns are created through NodeColumnsProcessor from the context menu, the side button or a
 * double-click.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor.xml.wizard;

import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.xml.model.NodeColumnsProcessor;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.xml.model.XmlColumnDefinition;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.xml.model.XmlImportModel;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.xml.model.XmlRowModel;
import com.google.common.base.Joiner;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.w3c.dom.Attr;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlNodeColumnsForm extends Composite {

    /**
     * The namespace context resolves this prefix to the default namespace URI. XPath 1.0 matches
     * unprefixed element steps only against elements without a namespace, so default-namespace
     * steps need some prefix.
     */
    private static final String DEF_NS_FAKE_PREFIX = "DEFAULTNAMESPACEPREFIX";

    private TreeViewer sampleTreeViewer;

    private XmlColumnLabelProvider xmlColLabelProvider;

    private XmlImportModel model;

    /**
     * Generates one column per selected node. Every selected element is cast to Node. The button
     * and double-click paths run this only while updateControls has it enabled.
     */
    private Action createColumnForNode = new Action( "" ) {

        @Override
        public void run() {
            List<Node> nodes = ((IStructuredSelection)sampleTreeViewer.getSelection()).toList();
            for (Node node : nodes) {
                nodeColumnsProcessor.generateColumn( node, model );
            }
        }

    };

    /**
     * Uses only the first selected element. updateControls disables this action whenever more than
     * one node is selected.
     */
    private Action createColumnForNodeChild = new Action( "" ) {

        @Override
        public void run() {
            Object selection = ((IStructuredSelection)sampleTreeViewer.getSelection()).getFirstElement();
            if (selection instanceof Node) {
                Node node = (Node)selection;
                nodeColumnsProcessor.generateChildColumns( node, model );
            }
        }

    };

    public XmlNodeColumnsForm( Composite parent,
                               int style,
                               XmlImportModel model ) {
        super( parent, style );
        this.model = model;
        this.nodeColumnsProcessor = new NodeColumnsProcessor();
        // Two grid columns: the group holding the tree on the left, and the narrow button panel on
        // its right.
        setLayout( UiTools.createZeroMarginGridLayout( 2 ) );
        Group group = new Group( this, SWT.NONE );
        group.setText( "Prototype XML fragment" );
        group.setLayout( new GridLayout() );
        GridData layoutData = new GridData( SWT.FILL, SWT.FILL, true, true, 1, 1 );
        group.setLayoutData( layoutData );

        Composite leftButtonPanel = new Composite (this, SWT.NONE);
        leftButtonPanel.setLayout (new GridLayout ());
        GridData layoutData2 = new GridData( SWT.LEFT, SWT.FILL, false, true, 1, 1 );
        leftButtonPanel.setLayoutData (layoutData2);
        this.createColumnsBtn = new Button ( leftButtonPanel, SWT.PUSH);
        GridData layoutData3 = new GridData( SWT.CENTER, SWT.CENTER, false, true, 1, 1 );
        createColumnsBtn.setLayoutData(layoutData3);
        createColumnsBtn.setImage (UiTools.getPNGImage ("new-column"));
        // Starts disabled. updateControls turns it on once a selection allows a new column.
        createColumnsBtn.setEnabled (false);
        createColumnsBtn.addSelectionListener( new SelectionAdapter() {

            @Override
            public void widgetSelected( SelectionEvent e ) {
                if(createColumnForNode.isEnabled ()) {
                    createColumnForNode.run();
                }
            }

        });

        this.sampleTreeViewer = new TreeViewer( group, SWT.BORDER | SWT.MULTI );
        sampleTreeViewer.getTree().setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true, 1, 1 ) );
        sampleTreeViewer.setContentProvider( new XmlTreeContentProvider() );
        this.xmlColLabelProvider = new XmlColumnLabelProvider( model );
        sampleTreeViewer.setLabelProvider( xmlColLabelProvider );
        // An element is shown only if it is a Node and a prototype node is set. A node is also
        // hidden if it has the prototype's path but is not the prototype itself.
        sampleTreeViewer.addFilter( new ViewerFilter() {

            @Override
            public boolean select( Viewer viewer,
                                   Object parentElement,
                                   Object element ) {
                if (element instanceof Node) {
                    Node node = (Node)element;
                    String path = XmlRowModel.getPath( node );
                    Node prototypeNode = XmlNodeColumnsForm.this.model.getRowModel().getPrototypeNode();
                    if (prototypeNode != null) {
                        String prototypePath = XmlRowModel.getPath( prototypeNode );
                        // Example: with rows at /root/item and the first item as prototype, every
                        // other item is hidden, and so are their subtrees, since the tree never
                        // visits children of a hidden node. Nodes on other paths stay visible.
                        if (path.equals( prototypePath )) {
                            if (!prototypeNode.isSameNode( node )) {
                                return false;
                            }
                        }
                        return true;
                    }
                }
                // Non-Node elements, and every element while no prototype is set, are hidden.
                return false;
            }

        } );
        sampleTreeViewer.addSelectionChangedListener( new ISelectionChangedListener() {

            @Override
            public void selectionChanged( SelectionChangedEvent event ) {
                // Keeps action texts and enablement in step with the current selection.
                updateControls();
            }

        } );
        sampleTreeViewer.addDoubleClickListener( new IDoubleClickListener() {

            @Override
            public void doubleClick( DoubleClickEvent event ) {
                // A double-click does the same as the side button.
                if(createColumnForNode.isEnabled ()) {
                    createColumnForNode.run();
                }
            }

        } );
        model.getRowModel().addPropertyChangeListener( new PropertyChangeListener() {

            @Override
            public void propertyChange( PropertyChangeEvent evt ) {
                // Any row-model property change resets the input once a sample document exists.
                // The tree keeps its old input while the document is null.
                if (model.getRowModel().getSampleDoc() != null) {
                    sampleTreeViewer.setInput( model.getRowModel().getSampleDoc() );
                    Node prototypeNode = model.getRowModel().getPrototypeNode();
                    if (prototypeNode != null) {
                        // Makes the prototype node visible and opens one level beneath it.
                        sampleTreeViewer.expandToLevel( prototypeNode, 1 );
                    }
                }
            }

        } );

        // Must run after the viewer exists, because the menu is attached to its control.
        createTreeContextMenu();

        model.addPropertyChangeListener( new PropertyChangeListener() {

            @Override
            public void propertyChange( PropertyChangeEvent evt ) {
                // Rebuilds the marks only for a valid model, and only when the columns list
                // changes or a column definition itself fires the event.
                if (model.isValid() && ("columns".equals( evt.getPropertyName() ) || evt.getSource() instanceof XmlColumnDefinition)) {
                    refreshTree();
                }
            }
        } );

    }

    @Override
    protected void checkSubclass() {
    }

    /**
     * Both actions get their texts and enabled state from updateControls, not here.
     */
    private void createTreeContextMenu() {
        MenuManager mgr = new MenuManager();
        this.createColumnForNode.setImageDescriptor( UiTools.getPNGImageDescriptor( "new-column" ) );
        this.createColumnForNodeChild.setImageDescriptor( UiTools.getPNGImageDescriptor( "new-columns" ) );
        mgr.add( createColumnForNode );
        mgr.add( createColumnForNodeChild );
        this.sampleTreeViewer.getControl().setMenu( mgr.createContextMenu( sampleTreeViewer.getControl() ) );
    }

    /**
     * Rebuilds colMapping from scratch on every call, then refreshes the labels and the enabled
     * state. If several columns match one node, the later column in list order wins the entry.
     */
    protected void refreshTree() {

        List<XmlColumnDefinition> columns = model.getColumns();
        final Map<String, String> namespaces = model.getRowModel().getNamespaces();
        // The default namespace is kept under the empty-string key.
        final boolean defNsExists = namespaces.containsKey( "" );
        XPath xPath = XPathFactory.newInstance().newXPath();
        xPath.setNamespaceContext( new NamespaceContext() {

            @Override
            public Iterator<String> getPrefixes( final String namespaceURI ) {
                // Prefix lookups from a URI return null here; only getNamespaceURI is used below.
                return null;
            }

            @Override
            public String getPrefix( final String namespaceURI ) {
                return null;
            }

            @Override
            public String getNamespaceURI( final String prefix ) {
                // The fake prefix resolves only when a default namespace exists; any other prefix
                // is looked up directly, and unknown ones give null.
                if (defNsExists && DEF_NS_FAKE_PREFIX.equals( prefix )) {
                    return namespaces.get( "" );
                }
                return namespaces.get( prefix );
            }
        } );
        // Cleared first so that columns removed from the model no longer mark any node.
        colMapping.clear();
        for (XmlColumnDefinition columnDef : columns) {
            // Ordinality columns are skipped, so they never mark a node.
            if (!columnDef.isForOrdinality()) {
                try {
                    String xPathQuery = createXPathQuery( model.getRowModel().getRowXQuery(), columnDef, defNsExists );

                    // Evaluated against the whole sample document, so the row XQuery matches every
                    // row. Nodes inside rows hidden by the filter are mapped too, but are never
                    // displayed.
                    NodeList nodes = (NodeList)xPath.evaluate( xPathQuery, model.getRowModel().getSampleDoc(), XPathConstants.NODESET );
                    for (int i = 0; i < nodes.getLength(); i++) {
                        colMapping.put( nodes.item( i ), columnDef );
                    }

                }
                catch (XPathExpressionException e1) {
                }
            }
        }
        this.sampleTreeViewer.refresh();
        updateControls();
    }

    /**
     * Joins the column path onto the row XQuery. With a default namespace, every unprefixed element
     * step also gets the fake prefix, e.g. "/a/b" with "./c" becomes
     * "DEFAULTNAMESPACEPREFIX:a/DEFAULTNAMESPACEPREFIX:b/DEFAULTNAMESPACEPREFIX:c".
     */
    private String createXPathQuery( String rowXQuery,
                                     XmlColumnDefinition columnDef,
                                     final boolean defNsExists ) {
        // For a row "/a/b", the column paths "c", "./c" and "/c" all give "/a/b/c".
        String colXPath = columnDef.getPath();
        if (colXPath.startsWith( "./" )) {
            // relative path. Root element is actually subnode
            colXPath = colXPath.substring( 1 );
        }
        if (!colXPath.startsWith( "/" )) {
            colXPath = rowXQuery + "/" + colXPath;
        }
        else {
            colXPath = rowXQuery + colXPath;
        }
        if (defNsExists) {
            // split keeps a leading empty piece but drops trailing ones. So "/a/b/c" becomes "",
            // "a", "b", "c", and a trailing slash does not survive the join.
            String[] elements = colXPath.split( "/" );
            for (int i = 0; i < elements.length; i++) {
                String element = elements[i];
                // Empty pieces from leading or doubled slashes are kept, so the join restores the
                // slashes. Steps that are already prefixed, or are "." or "..", attribute steps such
                // as "@x" and node tests such as "text()" stay unchanged.
                if (!element.trim().isEmpty() && !element.contains( ":" ) && !element.equals( "." ) && !element.equals( ".." )
                        && !element.trim().startsWith( "@" ) && !element.trim().endsWith( ")" )) {
                    elements[i] = DEF_NS_FAKE_PREFIX + ":" + element;
                }
            }
            // Continuing the trace, the joined result keeps its leading slash:
            // "/DEFAULTNAMESPACEPREFIX:a/DEFAULTNAMESPACEPREFIX:b/DEFAULTNAMESPACEPREFIX:c".
            colXPath = Joiner.on( '/' ).join( elements );
        }
        return colXPath;
    }

    private void updateControls() {
        IStructuredSelection structuredSelection = (IStructuredSelection)sampleTreeViewer.getSelection();
        // With nothing selected, all three controls are disabled.
        if (structuredSelection.size() == 0) {
            createColumnForNode.setEnabled( false );
            createColumnsBtn.setEnabled( false );
            createColumnForNodeChild.setEnabled( false );
        }
        else if (structuredSelection.size() == 1) {
            // A single node can get a column only if no existing column matches it. The child
            // action is enabled when the processor finds at least one leaf child.
            Node node = (Node)structuredSelection.getFirstElement();
            this.createColumnForNode.setText( "Create column '" + node.getNodeName() + "'" );
            this.createColumnsBtn.setToolTipText ("Create column '" + node.getNodeName() + "'");
            boolean canCreateColumn = !this.colMapping.containsKey( node );
            this.createColumnForNode.setEnabled( canCreateColumn );
            this.createColumnsBtn.setEnabled( canCreateColumn );
            this.createColumnForNodeChild.setText( "Create columns for child nodes" );
            this.createColumnForNodeChild.setEnabled( nodeColumnsProcessor.collectLeafChildNodes( node ).size() > 0 );
        }
        else if (structuredSelection.size() > 1) {
            // With several nodes, the create action and button are disabled if any selected node
            // is already matched. The child action is always disabled here.
            List<Node> nodes = structuredSelection.toList ();
            this.createColumnForNode.setText( "Create columns");
            this.createColumnsBtn.setToolTipText ("Create columns");            
            boolean canCreateColumn = true;
            for (Node node : nodes) {
                if(this.colMapping.containsKey( node )) {
                    canCreateColumn = false;
                }
            }           
            this.createColumnForNode.setEnabled( canCreateColumn );
            this.createColumnsBtn.setEnabled( canCreateColumn );
            this.createColumnForNodeChild.setText( "Create column for child nodes" );
            this.createColumnForNodeChild.setEnabled( false );
        }
    }

    /**
     * Maps each sample node to the column whose XPath matched it. Only refreshTree rebuilds it;
     * the label provider and updateControls read it.
     */
    private Map<Node, XmlColumnDefinition> colMapping = new HashMap<Node, XmlColumnDefinition>();

    private NodeColumnsProcessor nodeColumnsProcessor;

    private Button createColumnsBtn;

    /**
     * Same labels as XmlLabelProvider, plus marks from colMapping: matched nodes are shown in
     * italics with " -> columnName" appended.
     */
    public class XmlColumnLabelProvider extends ColumnLabelProvider {

        private XmlImportModel model;

        FontRegistry registry = new FontRegistry();

        public XmlColumnLabelProvider( XmlImportModel model ) {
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
                        // The bold check comes first, so a prototype node that is also matched
                        // stays bold rather than italic.
                        return registry.getBold( Display.getCurrent().getSystemFont().getFontData()[0].getName() );
                    }
                }
                if(colMapping.containsKey( node )) {
                    return registry.getItalic( Display.getCurrent().getSystemFont().getFontData()[0].getName() );
                }
            }
            return super.getFont( element );
        }

        @Override
        public String getText( Object element ) {
            String columnName = "";
            // Example: an attribute id="7" matched by the column "ID" is labelled "@id=7 -> ID".
            if (colMapping.containsKey( (Node)element )) {
                XmlColumnDefinition colDef = colMapping.get( (Node)element );
                columnName = " -> " + colDef.getName();
            }
            if (element instanceof Attr) {
                return "@" + ((Attr)element).getNodeName() + "=" + ((Attr)element).getValue() + columnName;
            }
            else if (((Node)element).getNodeType() == Node.TEXT_NODE) {
                return ((Node)element).getNodeName() + ((Node)element).getNodeValue() + columnName;
            }
            return ((Node)element).getNodeName() + columnName;
        }

        public XmlImportModel getModel() {
            return model;
        }

    }

}
