/*
 * Wizard page where the user picks output columns: a node tree form and a columns form sit side by
 * side above a query preview. A listener on the import model's valid event either refreshes the
 * preview with the SQL from toString or shows the first error, and it also sets page completion.
 * Showing the page refreshes the preview too.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor.xml.wizard;

import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.wizard.QueryPreviewPanel;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.wizard.RequestManager;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.xml.model.XmlImportModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

public class ColumnsPage extends WizardPage {
    private RequestManager requestManager;
    private XmlImportModel model;
    private QueryPreviewPanel previewPanel;
    
    public ColumnsPage( RequestManager requestManager, XmlImportModel model ) {
        super("Output columns");
        this.requestManager = requestManager;
        this.model = model;
        setTitle("Create output columns");
        setDescription("Define what attributes and nodes of the XML object will be projected into the destination table,\r\n" +
        "using context menu in the tree below.");
        // The page stays incomplete until the model reports itself valid through the listener
        // added in createControl.
        setPageComplete(false);
    }

    @Override
    public void createControl( Composite parent ) {
        super.setImageDescriptor(UiTools.getPNGImageDescriptor("xml-import64"));
        Composite container = new Composite(parent, SWT.NONE);
        setControl(container);
        container.setLayout(new FillLayout(SWT.HORIZONTAL));
        SashForm sashForm = new SashForm(container, SWT.SMOOTH | SWT.VERTICAL);
        
        SashForm panel = new SashForm(sashForm, SWT.SMOOTH | SWT.HORIZONTAL);
        new XmlNodeColumnsForm(panel, SWT.NONE, model);
        new XmlColumnsForm(panel, SWT.NONE, model, requestManager);
        // The node tree takes one third of the width and the columns form takes two thirds.
        panel.setWeights(new int[] {1,2});
        
        previewPanel = new QueryPreviewPanel(sashForm, requestManager);
        model.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if ("valid".equals(evt.getPropertyName())) {
                    if (model.isValid()) {
                        // Building the SQL is skipped while the page is hidden; setVisible brings
                        // the preview up to date when the page is shown.
                        if (getControl() != null && getControl().isVisible()) {
                            previewPanel.modelChanged(model.toString());
                        }
                        setErrorMessage(null);
                    } else {
                        // Relies on an invalid model having at least one error message.
                        previewPanel.modelError(model.getErrors().get(0));
                        setErrorMessage(model.getErrors().get(0));
                    }
                    setPageComplete(model.isValid());
                }
            }
        });
        
        sashForm.setWeights(new int[] { 2 , 1});
    }
    
    @Override
    public void dispose() {
        // previewPanel is null when createControl never ran.
        if (previewPanel != null) {
            previewPanel.dispose();
        }
        super.dispose();
    }
    
    @Override
    public void setVisible( boolean visible ) {
        super.setVisible(visible);
        // Runs both when the page is shown and when it is hidden.
        if (model.isValid()) {
            previewPanel.modelChanged(model.toString());
        }
    }
}
