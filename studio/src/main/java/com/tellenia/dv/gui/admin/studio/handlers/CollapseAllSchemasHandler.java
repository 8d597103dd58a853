/*
 * Collapses the schema tree for the selected top-level container by sending false on the event
 * topic matching its type. IEventBroker.send delivers synchronously. Container types other than
 * the three handled send nothing.
 */
package com.tellenia.dv.gui.admin.studio.handlers;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.studio.ui.view.TopLevelContainer;
import com.tellenia.dv.gui.admin.studio.ui.view.TopLevelContainerType;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.services.IServiceConstants;

public class CollapseAllSchemasHandler {

    @Inject
    private IEventBroker eventbroker;

    @Execute
    public void execute(@Named(IServiceConstants.ACTIVE_SELECTION) TopLevelContainer<IBackEnd> topLevelContainer) {
        if (topLevelContainer.getType() == TopLevelContainerType.VIRTUAL_VIEWS) {
            eventbroker.send("EVENTTOPIC_VIRTUAL_SCHEMAS_EXPANDED", false);
        } else if (topLevelContainer.getType() == TopLevelContainerType.DATASOURCE) {
            eventbroker.send("EVENTTOPIC_DATASOURCES_EXPANDED", false);
        } else if (topLevelContainer.getType() == TopLevelContainerType.SYSTEM_SCHEMAS) {
            eventbroker.send("EVENTTOPIC_SYSTEM_SCHEMAS_EXPANDED", false);
        }
    }
}
