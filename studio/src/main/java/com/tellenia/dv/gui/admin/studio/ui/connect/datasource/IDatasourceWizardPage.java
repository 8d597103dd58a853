/*
 * A wizard page able to add or edit a data source.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource;

import org.eclipse.jface.wizard.IWizardPage;

public interface IDatasourceWizardPage extends IWizardPage {
    String addDatasource();
    String editDatasource();
}
