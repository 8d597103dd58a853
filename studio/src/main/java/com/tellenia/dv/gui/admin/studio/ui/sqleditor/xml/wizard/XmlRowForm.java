/*
 * Lets the user pick a prototype node in a sample XML document fetched from the source, and
 * previews which nodes would become rows of the generated table. The constructor builds two
 * path-mode radio buttons and two trees. When the source model is valid, initInput runs the
 * source's preview query, stores the result in the row model and shows it in the left tree.
 * Double-click or the context menu sets the prototype on the row model, adds the resulting XQuery
 * strings to the radio labels and shows a copy of the node in the right tree. Switching path mode
 * runs the row XQuery on the back end and shows its result, and a model listener fetches the
 * sample again when the source finishes refreshing.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor.xml.wizard;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.BackEndParsingException;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.ui.CancellableProgressMonitorDialog;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.error.ExceptionUtils;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.wizard.RequestManager;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.wizard.SourceModel;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.xml.model.XmlImportModel;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.xml.model.XmlRowModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class XmlRowForm extends Composite {

    /**
     * Base radio labels. While a prototype is set, setPrototypeNode appends the matching XQuery in
     * quotes.
     */
    private static final String RESPECT_PATH_LABEL = "Fetch items by selected path in the document"; //$NON-NLS-1$
    private static final String IGNORE_PATH_LABEL = "Fetch all items in the document"; //$NON-NLS-1$
    private TreeViewer inputTree;
    /**
     * Right-hand tree. It holds either a copy of the chosen prototype node or the back-end result
     * of the row query, and is disabled and emptied when neither is available.
     */
    private TreeViewer retulTree;
    /**
     * Shared by double-click and the context menu. An empty selection (null first element), an
     * attribute or a non-Node element clears the prototype instead of setting it.
     */
    private Action selectPrototypeNode = new Action("") {  //$NON-NLS-1$
        @Override
        public void run() {
            Object selection = ((IStructuredSelection) XmlRowForm.this.inputTree.getSelection()).getFirstElement();
            if (selection instanceof Node && !(selection instanceof Attr)) {
                setPrototypeNode((Node) selection);
            } else {
                setPrototypeNode(null);
            }
        }
    };

    private XmlImportModel model;

    private Button btnRespectPath;

    private Button btnIgnorePath;

    private RequestManager requestManager;

    /**
     * Written inside the forked progress runnable and read on the UI thread once the dialog's run
     * has returned.
     */
    private Document rowPreviewXml;

    public XmlRowForm(Composite parent, int style, final RequestManager requestManager, final XmlImportModel model) {
        super(parent, style);
        this.requestManager = requestManager;
        this.model = model;
        // Two equal columns: the radios span both, and then labels and trees fill them in creation
        // order, so input goes left and preview goes right.
        setLayout(new GridLayout(2, true));

        btnRespectPath = new Button(this, SWT.RADIO);
        btnRespectPath.setLayoutData(new GridData(SWT.FILL,
                        SWT.CENTER, false, false, 2, 1));
        btnRespectPath.setText(RESPECT_PATH_LABEL);
        btnRespectPath.setSelection(true);

        // Only this radio has a listener. SWT fires selection on both the newly selected and the
        // deselected radio, so this handler runs on every switch, whichever button is clicked.
        btnRespectPath.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // ignorePath is the negation of this button's state: choosing "Fetch all items"
                // unselects this button and sets ignorePath to true.
                model.getRowModel().setIgnorePath(!XmlRowForm.this.btnRespectPath.getSelection());
                // The back-end preview only runs once the row model reports itself valid.
                // Otherwise the right tree keeps its current content.
                if (model.getRowModel().isValid()) {
                    XmlRowForm.this.preview();
                }
            }
        });

        btnIgnorePath = new Button(this, SWT.RADIO);
        btnIgnorePath.setLayoutData(new GridData(SWT.FILL,
                        SWT.FILL, false, false, 2, 1));
        btnIgnorePath.setText(IGNORE_PATH_LABEL);

        Label inputLabel = new Label(this, SWT.NONE);
        inputLabel.setText("Select a prototype node using context menu or double click:"); //$NON-NLS-1$
        inputLabel.setToolTipText("When Xml source selected, double click on the node in Xml tree view. " //$NON-NLS-1$
            + "Selected node is called a 'prototype node'. Wizard will try to filter all the similar node, " + //$NON-NLS-1$
            "each one will be the dedicated row in the generated table."); //$NON-NLS-1$

        Label previewLabel = new Label(this, SWT.NONE);
        previewLabel.setText("Each root node below is a row in generated table:"); //$NON-NLS-1$
        previewLabel.setToolTipText("This preview tree, shows all the nodes filtered by the prototype node. " + //$NON-NLS-1$
            "Each node represents a single row in the output table."); //$NON-NLS-1$

        // Created after both labels so it lands in the left column beneath the input label; the
        // result tree then lands on the right.
        inputTree = creteXmlTree();
        inputTree.addDoubleClickListener(new IDoubleClickListener() {
            @Override
            public void doubleClick(DoubleClickEvent event) {
                selectPrototypeNode.run();
            }
        });
        createInputTreeContextMenu();
        retulTree = creteXmlTree();

        // With an invalid source, nothing is fetched. The whole form is disabled and the result
        // tree is emptied and disabled separately.
        if (model.getSourceModel().isValid()) {
            initInput();
        } else {
            UiTools.deepEnable(this, false);
            retulTree.setInput(null);
            retulTree.getTree().setEnabled(false);
        }

        model.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Reacts only to "needsRefresh" events that come from a SourceModel. Any other
                // property change is ignored.
                if ((evt.getSource() instanceof SourceModel || evt.getPropertyName().equalsIgnoreCase("sourceModel")) //$NON-NLS-1$
                    && "needsRefresh".equalsIgnoreCase(evt.getPropertyName())) { //$NON-NLS-1$
                    // A null value counts as true, so old null with new false still counts as a
                    // finished refresh.
                    boolean needRefresh = evt.getNewValue() == null ? true : (boolean) evt.getNewValue();
                    boolean oldNeedRefresh = evt.getOldValue() == null ? true : (boolean) evt.getOldValue();
                    // Only a true-to-false change triggers a new fetch, meaning the source has
                    // just finished refreshing. Repeated false values do nothing.
                    if (!needRefresh && oldNeedRefresh) {
                        // Enablement follows the source model's current validity before the sample
                        // is reloaded.
                        UiTools.deepEnable(XmlRowForm.this, model.getSourceModel().isValid());
                        XmlRowForm.this.retulTree.setInput(null);
                        XmlRowForm.this.retulTree.getTree().setEnabled(false);
                        initInput();
                    }
                }
            }
        });
        layout(true);
    }

    private void createInputTreeContextMenu() {
        MenuManager mgr = new MenuManager();
        // The menu is emptied each time it opens and rebuilt from the current selection. The
        // action therefore appears only for non-attribute nodes, labelled with that node's name.
        mgr.setRemoveAllWhenShown(true);
        mgr.addMenuListener(new IMenuListener() {
            @Override
            public void menuAboutToShow(IMenuManager manager) {
                Object selection = ((IStructuredSelection) inputTree.getSelection()).getFirstElement();
                if (selection instanceof Node && !(selection instanceof Attr)) {
                    Node node = (Node) selection;
                    // For a selected <item> element, the entry reads "Select all 'item' nodes".
                    selectPrototypeNode.setText("Select all '" + node.getNodeName() + "' nodes"); //$NON-NLS-1$ //$NON-NLS-2$
                    mgr.add(selectPrototypeNode);
                }
            }
        });
        inputTree.getControl().setMenu(mgr.createContextMenu(inputTree.getControl()));
    }

    /**
     * Each tree gets its own content provider and a label provider that is given the import model.
     */
    private TreeViewer creteXmlTree() {
        TreeViewer tv = new TreeViewer(this, SWT.BORDER);
        tv.getTree().setLayoutData(new GridData(GridData.FILL_BOTH));
        tv.setContentProvider(new XmlTreeContentProvider());
        tv.setLabelProvider(new XmlLabelProvider(model));
        return tv;
    }

    /**
     * Clears the prototype first, so the radio labels and result tree reset before the new sample
     * arrives. The fetched document is kept in a field of the anonymous class because the progress
     * lambda cannot assign a local variable.
     */
    private void initInput() {
        UiTools.safeExecute(new ExceptionExecutable() {
            Document sampleXml;
            @Override
            public void run() throws Exception {
                setPrototypeNode(null);
                inputTree.getTree().setEnabled(false);
                inputTree.setInput(null);
                // The query runs inside the cancellable progress dialog. Back-end failures are
                // wrapped in InvocationTargetException so they propagate out of run() to
                // safeExecute, which reports "Can`t retrieve content."
                new CancellableProgressMonitorDialog(Display.getDefault().getActiveShell(), "Retrieve content", () -> { //$NON-NLS-1$
                    try {
                        sampleXml =
                            requestManager.executeQueryToXml(model.getSourceModel().getPreviewQuery());
                        // A null result leaves the model's parsing-error flag as it was.
                        if (sampleXml != null) {
                            setParsingError(false);
                        }
                    } catch (BackEndParsingException e) {
                        // The parsing-error flag is set before rethrowing so the model records it
                        // even though the fetch fails.
                        setParsingError(true);
                        throw new InvocationTargetException(e);
                    } catch (BackEndException e) {
                        throw new InvocationTargetException(e);
                    }
                }).run();

            // Runs only after the dialog returns without an exception. A null sample leaves the
            // input tree disabled and empty.
            model.getRowModel().setSampleDoc(sampleXml);
            displaySampleDoc(model.getRowModel());

            }
        }, "Can`t retrieve content.", () -> ServerVersion.getServerVersion(requestManager.getBackEnd())); //$NON-NLS-1$
    }

    /**
     * Called from the progress runnable, so the model update is handed to the UI thread. syncExec
     * blocks until it has been applied.
     */
    private void setParsingError(boolean error) {
        Display.getDefault().syncExec(() -> model.setParsingErrors(error));
    }

    @Override
    protected void checkSubclass() {
        // Disable the check that prevents subclassing of SWT components
    }

    /**
     * A non-null sample enables the tree and expands it fully. Null disables and clears it.
     */
    private void displaySampleDoc(XmlRowModel xmlRowModel) {
        Document sampleDoc = xmlRowModel.getSampleDoc();
        if (sampleDoc != null) {
            inputTree.getTree().setEnabled(true);
            inputTree.setInput(sampleDoc);
            inputTree.expandAll();
        } else {
            inputTree.getTree().setEnabled(false);
            inputTree.setInput(null);
        }
    }

    private void preview() {
        UiTools.safeExecute(new ExceptionExecutable() {
            @Override
            public void run() throws Exception {
                // fork=true runs the query off the UI thread, and cancelable=false gives the user
                // no way to abort it.
                new ProgressMonitorDialog(getShell()).run(true, false, new IRunnableWithProgress() {
                    @Override
                    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                        monitor.beginTask("Retrieve content", IProgressMonitor.UNKNOWN); //$NON-NLS-1$
                        try {
                            // The row query combines the source's preview query with the row
                            // model's namespace declaration and row XQuery. The returned document
                            // then feeds the right tree.
                            rowPreviewXml =
                                requestManager.executeQueryToXml(
                                    model.getSourceModel().getPreviewQuery(),
                                    model.getRowModel().getNamespaceDeclaration(),
                                    model.getRowModel().getRowXQuery());
                        } catch (BackEndException e) {
                            throw new InvocationTargetException(e);
                        }
                        // Reached only on success. A back-end failure leaves through the wrapped
                        // exception, and safeExecute reports "Failed to generate row data
                        // preview".
                        monitor.done();
                    }
                });

                model.getRowModel().getSampleDoc().getDocumentElement();
                retulTree.getTree().setEnabled(true);
                // The response's document element is the tree's input, so each node beneath it
                // shows as one row.
                retulTree.setInput(rowPreviewXml.getDocumentElement());
            }
        }, "Failed to generate row data preview", () -> ServerVersion.getServerVersion(requestManager.getBackEnd())); //$NON-NLS-1$
    }

    /**
     * The row model is updated first so that the XQuery getters used below reflect the new
     * prototype. The input tree is then refreshed to redraw its labels.
     */
    private void setPrototypeNode(Node prototypeNode) {
        model.getRowModel().setPrototypeNode(prototypeNode);
        inputTree.refresh();

        if (prototypeNode != null) {
            // For example, the ignore-path label becomes: Fetch all items in the document:
            // "<ignore-path XQuery>".
            btnIgnorePath.setText(IGNORE_PATH_LABEL + String.format(": \"%s\"", model.getRowModel() //$NON-NLS-1$
                    .getIgnorePathXQuery()));
            btnRespectPath.setText(RESPECT_PATH_LABEL + String.format(": \"%s\"", model.getRowModel() //$NON-NLS-1$
                    .getRespectPathXQuery()));

            // The right tree shows a copy of the prototype inside a fresh document rather than the
            // node from the sample document.
            Document prototypeNodeDocument = convertToDocument(prototypeNode);

            retulTree.getTree().setEnabled(true);
            retulTree.setInput(prototypeNodeDocument.getDocumentElement());
        } else {
            btnIgnorePath.setText(IGNORE_PATH_LABEL);
            btnRespectPath.setText(RESPECT_PATH_LABEL);

            retulTree.getTree().setEnabled(false);
            retulTree.setInput(null);
        }
    }

    private Document convertToDocument(Node prototypeNode) {

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness keeps the namespaces of the imported prototype node.
        factory.setNamespaceAware(true);

        DocumentBuilder builder = null;
        try {
            builder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            // should not be an issue
            ExceptionUtils.handleException(e, "Error while generating the document for the Node", () -> //$NON-NLS-1$
                    ServerVersion.getServerVersion(requestManager.getBackEnd()));
        }

        Document newDocument = builder.newDocument();

        // A wrapper element named root becomes the tree input, so the prototype shows as its
        // single child.
        Node rootElement = newDocument.createElement("root"); //$NON-NLS-1$
        newDocument.importNode(rootElement, true);
        newDocument.appendChild(rootElement);

        // A deep import copies the node with its attributes and descendants into the new document.
        // The sample document is not changed.
        Node importedNode = newDocument.importNode(prototypeNode, true);

        rootElement.appendChild(importedNode);

        return newDocument;
    }
}
