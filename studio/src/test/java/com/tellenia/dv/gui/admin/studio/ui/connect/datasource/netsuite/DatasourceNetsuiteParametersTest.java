/*
 * Builds the data source parameter page in a real SWT shell, types a validation query into its
 * field and checks that the template made from the page carries the query in its connection
 * properties string. The owner wizard supplies only the data source type and the ADD mode; its
 * other getters return null, so the test passes only while the page creates its controls and
 * template without them.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource.netsuite;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.help.IHelpService;
import com.tellenia.dv.gui.admin.studio.NotificationService;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.IDatasourceWizard;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.WizardType;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.typeselector.Datasource;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * The Netsuite form under Xvfb: what the user enters reaches the connection properties.
 */
class DatasourceNetsuiteParametersTest {

	/**
	 * A bare wizard that also serves as the page's owner; performFinish returns false since the
	 * test never finishes the wizard.
	 */
	private static class Owner extends Wizard implements IDatasourceWizard {
		public IBackEnd getBackEnd() { return null; }
		public IEclipseContext getEclipseContext() { return null; }
		public IHelpService getHelpService() { return null; }
		public NotificationService getNotificationService() { return null; }
		public Datasource getDatasourceType() { return Datasource.NETSUITE; }
		public WizardType getWizardType() { return WizardType.ADD; }
		public boolean performFinish() { return false; }
	}

	@Test
	void validationQueryIsAConnectionProperty() throws Exception {
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		try {
			Owner owner = new Owner();
			DatasourceNetsuiteParameters page = new DatasourceNetsuiteParameters(owner);
			// Wizard.addPage sets this wizard on the page before its controls are created.
			owner.addPage(page);
			page.createControl(shell);
			page.getCheckValidConnectionSql().setText("select 1");

			// The query must appear as check-valid-connection-sql with its value in double quotes.
			String props = page.createTemplateInternal(true).getConnectionOrResourceAdapterProperties();

			assertTrue(props.contains("check-valid-connection-sql=\"select 1\""), props);
		} finally {
			// Disposing the shell in finally frees its widgets even when an assertion fails; the
			// default Display stays open.
			shell.dispose();
		}
	}
}
