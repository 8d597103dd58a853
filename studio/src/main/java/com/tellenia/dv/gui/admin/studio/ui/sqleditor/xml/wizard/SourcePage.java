/*
 * Wizard page for choosing the data source and the prototype node. The upper half holds file and
 * web service source tabs, and switching tabs installs that tab's source model into the import
 * model. The lower half has a row configuration tab and a raw source preview tab, with a copy
 * toolbar added only while the preview tab is shown. Listeners on the import model's valid event
 * drive page completion, the error message and the raw preview. Another listener switches to the
 * preview tab when parsing errors are flagged.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor.xml.wizard;

import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.wizard.FileSourceForm;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.wizard.RawPreviewPanel;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.wizard.RequestManager;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.wizard.SourceModel;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.wizard.WebServiceSourceForm;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.xml.model.ISourceModelView;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.xml.model.XmlImportModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.ToolBar;

/**
 * Wizard page for selecting the data source and the prototype node.
 *
 */
public class SourcePage extends WizardPage {
    
    /**
     * Updates page completion and the error message from the source and row models
     */
    PropertyChangeListener validationListener = new PropertyChangeListener() {
        @Override
        public void propertyChange( PropertyChangeEvent evt ) {
            if ("valid".equals( evt.getPropertyName())) {
                // Both child models must be valid for the page to complete. When both fail, the
                // source error is shown instead of the row error, and each time the first message
                // of the list is used.
                setPageComplete(model.getSourceModel().isValid() && model.getRowModel().isValid());
                if (!model.getSourceModel().isValid()) {
                    setErrorMessage(model.getSourceModel().getErrors().get(0));
                } else if (!model.getRowModel().isValid()) {
                    setErrorMessage(model.getRowModel().getErrors().get(0));
                } else {
                    setErrorMessage(null);
                }
            }
        }
    };
    private RequestManager requestManager;
    private XmlImportModel model;
    private XmlRowForm grpRowData;
    private RawPreviewPanel rawPreview;
    private TabItem tabRowConfiguration;
    private TabItem tabSourceDataPreview;
    private boolean isXmlPage;

    public SourcePage( RequestManager requestManager, XmlImportModel model, boolean isXmlPage) {
        super("Structured data source");
        this.requestManager = requestManager;
        this.model = model;
        // Registered in the constructor, before any controls exist, so completion follows the
        // model from the start.
        this.model.addPropertyChangeListener(validationListener);
        this.isXmlPage = isXmlPage;
        setTitle(isXmlPage ? "Select XML/JSON source" : "Select JSON/XML source");
        setDescription("Select source, prototype node and proceed to the next step");
        setPageComplete(false);
    }

    @Override
    public void createControl( Composite parent ) {
        super.setImageDescriptor(UiTools.getPNGImageDescriptor( isXmlPage ? "xml-import64" : "json-import64" ));
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout( 1, true));
        setControl(container);

        Composite innerContainer = new Composite(container, SWT.NONE);
        innerContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true , true));
        FillLayout fillLayout = new FillLayout();
        // A vertical FillLayout gives the source tabs and the row data group equal heights, 5
        // pixels apart.
        fillLayout.type = SWT.VERTICAL;
        fillLayout.spacing = 5;
        innerContainer.setLayout(fillLayout);
        createSourceGroup(innerContainer);
        createRowDataGroup(innerContainer);
    }
    
    private void createRowDataGroup( Composite container ) {
        final Composite previewPanel = new Composite(container, SWT.NONE);
        previewPanel.setLayout(createPanelLayout(1));
        final TabFolder previewTabFolder = new TabFolder(previewPanel, SWT.NONE);
        previewTabFolder.setLayoutData(new GridData(GridData.FILL_BOTH));
        previewTabFolder.addSelectionListener(new SelectionAdapter() {
            // State kept by this listener alone: set when the preview tab gains its toolbar, and
            // cleared when the row configuration tab is selected again.
            private ToolBar copyToolbar;
            
            @Override
            public void widgetSelected( SelectionEvent e ) {
                TabItem item = (TabItem) e.item;
                if (item == tabSourceDataPreview) {
                    // Guards against a second toolbar when the preview tab is selected again.
                    if (copyToolbar != null) {
                        return;
                    }
                    // Two grid columns put the toolbar beside the tab folder; layout(true) then
                    // applies the change.
                    previewPanel.setLayout(createPanelLayout(2));
                    copyToolbar = UiTools.createCopyToolbar(previewPanel, rawPreview);
                    rawPreview.setCopyToolbar(copyToolbar);
                    rawPreview.tweakCopyItemEnable();
                    previewPanel.layout(true);
                } else if (item == tabRowConfiguration) {
                    // Back to one column. The toolbar is disposed and unhooked from the raw
                    // preview.
                    previewPanel.setLayout(createPanelLayout(1));
                    if (copyToolbar != null) {
                        copyToolbar.dispose();
                        copyToolbar = null;
                    }
                    rawPreview.setCopyToolbar(null);
                    previewPanel.layout(true);
                }
            }
        });
        
        tabRowConfiguration = new TabItem(previewTabFolder, SWT.NONE);
        tabSourceDataPreview = new TabItem( previewTabFolder, SWT.NONE);
        
        tabRowConfiguration.setText("Row configuration");
        // The row configuration tab starts selected, so there is no copy toolbar at first.
        previewTabFolder.setSelection(tabRowConfiguration);
        grpRowData = new XmlRowForm( previewTabFolder, SWT.NONE, requestManager, model );
        tabRowConfiguration.setControl( grpRowData );
        
        tabSourceDataPreview.setText("Source data preview");
        rawPreview = new RawPreviewPanel(previewTabFolder, requestManager);
        tabSourceDataPreview.setControl( rawPreview );
        
        model.addPropertyChangeListener( new PropertyChangeListener() {
            @Override
            public void propertyChange( PropertyChangeEvent evt ) {
                if ("valid".equals(evt.getPropertyName())) {
                    if (!model.getSourceModel().isValid()) {
                        String message = model.getSourceModel().getErrors().get(0);
                        rawPreview.modelError( message );
                    } else {
                        // A valid source runs its raw preview query; an invalid one shows its
                        // first error instead.
                        rawPreview.modelChanged(model.getSourceModel().getRawPreviewQuery());
                    }
                }
            }
        });
        
        // Switches to the raw preview tab when parsing failed
        model.addPropertyChangeListener( new PropertyChangeListener() {
            @Override
            public void propertyChange( PropertyChangeEvent evt ) {
                // There is no property name filter, so every model event selects a tab again and
                // resends the selection.
                TabItem itemToSelect = model.isParsingErrors() ? tabSourceDataPreview : tabRowConfiguration ;
                previewTabFolder.setSelection(itemToSelect);
                Event event = new Event();
                event.item = itemToSelect;
                // TabFolder.setSelection sends no selection event, so one is raised by hand to run
                // the toolbar handling above.
                previewTabFolder.notifyListeners(SWT.Selection, event);
            }
        });
    }

    /**
     * Zero margins keep the child widgets flush with the panel edges.
     */
    private GridLayout createPanelLayout( int colsNum ) {
        GridLayout gridLayout = new GridLayout(colsNum, false);
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        return gridLayout;
    }

    /**
     * Add tabs FileSource, Web service source
     * 
     * @param container
     */
    private void createSourceGroup( Composite container ) {
        TabFolder tabFolder = new TabFolder(container, SWT.NONE);
        final List<ISourceModelView> tabs = new ArrayList<ISourceModelView>();
        SourceModel.ContentType[] supportedContentTypes;
        // The page's own format is passed first to each form: XML on the XML page, JSON otherwise.
        if (isXmlPage) {
            supportedContentTypes = new SourceModel.ContentType[] {SourceModel.ContentType.XML, SourceModel.ContentType.JSON};
        } else {
            supportedContentTypes = new SourceModel.ContentType[] {SourceModel.ContentType.JSON, SourceModel.ContentType.XML};
        }
        tabs.add( new FileSourceForm(tabFolder, SWT.NONE, requestManager, supportedContentTypes));
        tabs.add( new WebServiceSourceForm(tabFolder, SWT.NONE, requestManager, supportedContentTypes));
        
        for (ISourceModelView view: tabs) {
            TabItem tabItem = new TabItem(tabFolder, SWT.NONE);
            // Each view must be an SWT control. Tab index equals list index, which the selection
            // listener relies on.
            tabItem.setControl((Control) view);
            tabItem.setText(view.getDisplayName());
        }
        
        // The folder starts on its first tab, so that tab's source model becomes the active one.
        model.setSourceModel(tabs.get(0).getSourceModel());
        
        tabFolder.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected( SelectionEvent e ) {
                ISourceModelView srcModelView = tabs.get(tabFolder.getSelectionIndex());
                // XmlImportModel.setSourceModel drops the previous child source model and fires
                // the source event.
                model.setSourceModel(srcModelView.getSourceModel());
            }
        });        
    }
}
