/*
 * Lists the tables of the published-objects schema using the shared AbstractViewerPart machinery.
 * It supplies the schema, a list of its tables, the two refresh operations and a
 * PublishedMenuManager for the context menu. It also reloads the current view whenever a true
 * value arrives on the table UI refresh event topic.
 */
package com.tellenia.dv.gui.admin.studio.ui.view;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.backend.Schemas.Table;
import com.tellenia.dv.gui.admin.studio.ui.SelectionAwareMenuManager;
import com.tellenia.dv.gui.admin.studio.ui.schema.AbstractViewerPart;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.swt.widgets.Composite;

public class PublishedObjectsView extends AbstractViewerPart{
    private final MPart part;
    private SelectionAwareMenuManager menuManager;

    @Inject
    public PublishedObjectsView(final MPart part) {
        super(false, false, "Published views and tables");
        this.part = part;
    }

    @Override
    protected void setToolTip() {
    }

    @PostConstruct
    public void createControls(Composite parent) {
        // Builds the shared controls keyed by the part's element id, then hides the table details
        // viewer so only the object list is visible.
        createControls(parent, part.getElementId());
        this.getTableDetailsViewer().setVisible(false);
    }

    @Override
    protected Schema getSchema() throws BackEndException {
        return backEnd.getSchemaService().getPublishedObjectsSchema();
    }

    @Override
    protected List<Table> getInput(Schema schema) {
        // Returns a new list, so a caller can change it without altering the schema's own table
        // collection.
        return new ArrayList<>(schema.getTables());
    }

    @Override
    protected void refreshSchema(Schema schema) throws BackEndException {
        backEnd.getSchemaService().refreshPublishedSchema(schema);
    }

    @Override
    protected void refreshDatasource(Schema schema) throws BackEndException {
        backEnd.getSchemaService().refreshModel();
    }

    @Override
    protected SelectionAwareMenuManager createMenuManager() {
    		// Created through the injection context so that the manager's @Inject backend field is
    		// filled.
    		menuManager = (SelectionAwareMenuManager) ContextInjectionFactory.make(PublishedMenuManager.class, context);
        return menuManager;
    }
    
	@Inject
	@Optional
	public void refreshTableUi(
			@UIEventTopic("EVENTTOPIC_TABLEUI_REFRESH") boolean refresh) {
        if(refresh) {
        		refreshCurrentView();
        }
	}
	
    @Override
    protected boolean showFullNames() {
        return true;
    }

    @Override
    protected String getPreferencesKey() {
        return null;
    }
}
