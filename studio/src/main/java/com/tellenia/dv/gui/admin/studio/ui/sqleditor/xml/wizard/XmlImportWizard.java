/*
 * Two-page wizard, a source page and then a columns page, that share one XmlImportModel and one
 * RequestManager. On every model property change, a listener copies the source model's request
 * limit into the request manager. getSql returns the model's text only when the model is valid.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor.xml.wizard;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.wizard.RequestManager;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.xml.model.XmlImportModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.inject.Inject;

import org.eclipse.jface.wizard.Wizard;

public class XmlImportWizard extends Wizard {

    private SourcePage sourcePage;
    private ColumnsPage columnsPage;
    private XmlImportModel model;
    private RequestManager requestManager;
    /**
     * Read only in addPages, so setXmlPage has to be called before the pages are created to take
     * effect.
     */
    private boolean isXmlPage;
    
    @Inject
    public XmlImportWizard(IBackEnd backEnd) {
        requestManager = new RequestManager(backEnd);
        setWindowTitle("Structured data import wizard");
        model = new XmlImportModel();
        model.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange( PropertyChangeEvent evt ) {
                requestManager.setRateLimit(model.getSourceModel().getRequestLimit());
            }});
    }

    @Override
    public void addPages() {
       sourcePage = new SourcePage( requestManager, model, isXmlPage);
        columnsPage = new ColumnsPage(requestManager , model);
        addPage(sourcePage);
        addPage(columnsPage);
    }
    
    /**
     * Returns model.toString() when the model is valid, and an empty string otherwise.
     */
    public String getSql(){
        return model.isValid() ? model.toString() : ""; //$NON-NLS-1$
    }

    @Override
    public boolean performFinish() {
        return true;
    }

    public void setXmlPage(boolean isXmlPage) {
        this.isXmlPage = isXmlPage;
    }
}
