/*
 * Adds an Unpublish menu entry to a context menu when PublishedObjectsSchema, queried through the
 * backend's schema service, reports the selected table as published, or every table in a selected
 * list as published. onShowMenu dispatches on the selection type. A backend failure is logged and
 * leaves the menu without the entry.
 */
package com.tellenia.dv.gui.admin.studio.ui.view;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Schemas.PublishedObjectsSchema;
import com.tellenia.dv.gui.admin.backend.Schemas.Table;
import com.tellenia.dv.gui.admin.studio.ui.SelectionAwareMenuManager;
import com.tellenia.dv.gui.admin.studio.ui.utils.TableList;

import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PublishedMenuManager extends SelectionAwareMenuManager {

    private static Logger LOG = LoggerFactory.getLogger(PublishedMenuManager.class);
    /**
     * Filled by injection; PublishedObjectsView creates this manager through
     * ContextInjectionFactory, which sets this field.
     */
    @Inject
    private IBackEnd backend;

    @Override
    public void onShowMenu(Object selection) {
        if (selection instanceof Table) {
            createPublishMenu((Table) selection);
        } else if (selection instanceof TableList) {
            createPublishMenu((TableList) selection);
        }
    }

    private void createPublishMenu(Table table) {
        try {
            if (PublishedObjectsSchema.published(backend.getSchemaService(), table)) {
                createHandledMenuItem("Unpublish from Web Business Data Shop",
                        "com.tellenia.dv.gui.admin.studio.command.unpublishObject");
            }
        } catch (BackEndException e) {
            LOG.error("Error happened while checking object publish status", e);
        }
    }
    
    private void createPublishMenu(List<Table> tables) {
        try {
            boolean publishMatch = false;
            boolean unpublishMatch = false;
            // Each table sets one of the two flags, and once both are set the selection is mixed
            // and the method returns without an entry; for example, [published, unpublished]
            // returns on the second table.
            for (Table table: tables) {
                if (PublishedObjectsSchema.published(backend.getSchemaService(), table)) {
                    publishMatch = true;
                } else {
                    unpublishMatch = true;
                }
                if (publishMatch && unpublishMatch){
                    return;
                }
            }
            // Reached only when no unpublished table was seen, so the entry appears when every
            // table is published and is left out for an empty list.
            if (publishMatch) {
                createHandledMenuItem("Unpublish from Web Business Data Shop",
                        "com.tellenia.dv.gui.admin.studio.command.unpublishObject");
            }

        } catch (BackEndException e) {
            LOG.error("Error happened while checking objects publish status", e);
        }
    }
}
