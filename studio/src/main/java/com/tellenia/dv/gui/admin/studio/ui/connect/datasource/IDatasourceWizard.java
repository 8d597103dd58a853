/*
 * Exposes what data source wizard pages need from their wizard: the backend, Eclipse context, help
 * and notification services, the selected data source type and the wizard type.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.help.IHelpService;
import com.tellenia.dv.gui.admin.studio.NotificationService;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.typeselector.Datasource;

import org.eclipse.e4.core.contexts.IEclipseContext;

public interface IDatasourceWizard {
    IBackEnd getBackEnd();
    IEclipseContext getEclipseContext();
    IHelpService getHelpService();
    NotificationService getNotificationService();
    Datasource getDatasourceType();
    WizardType getWizardType();
}
