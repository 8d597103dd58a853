/*
 * Opens the statistics-gathering wizard for a schema taken from the active selection. Two @Execute
 * overloads accept either a TopLevelContainer or a Schema. The container overload asks the
 * backend's schema service for the DWH schema and passes it on to the Schema overload. The Schema
 * overload builds the wizard and its dialog through Eclipse injection from the handler's context,
 * and turns the optional string command parameters into wizard flags first.
 */
package com.tellenia.dv.gui.admin.studio.handlers.jobs;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.view.TopLevelContainer;
import com.tellenia.dv.gui.admin.studio.ui.wizards.HelpAwareWizardDialog;
import com.tellenia.dv.gui.admin.studio.ui.wizards.stats.GatherStatsWizard;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.swt.widgets.Shell;

public class GatherDatasourceStatsHandler {
	/**
	 * The same context creates the wizard, hands it to the dialog under IWizard and creates the
	 * dialog; the IWizard entry written here is not removed afterwards.
	 */
	@Inject
	private IEclipseContext context;

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SHELL) final Shell parentShell,
			@Named(IServiceConstants.ACTIVE_SELECTION) TopLevelContainer<?> dwhStub,
			@Optional @Named("com.tellenia.dv.gui.admin.studio.commandparameter.gatherNow") final String gatherNow,
			@Optional @Named("com.tellenia.dv.gui.admin.studio.commandparameter.gatherForOnlyTablesWithoutStats") final String gatherForOnlyTablesWithoutStats,
			final IBackEnd backEnd) {
		// Exceptions from run reach UiTools.safeExecute along with the message and a
		// server-version supplier.
		UiTools.safeExecute(new ExceptionExecutable() {
			@Override
			public void run() throws Exception {
				Schema dwhSchema = backEnd.getSchemaService().getDwhSchema();
				// When there is no DWH schema, nothing opens.
				if (dwhSchema != null) {
					execute(parentShell, dwhSchema, gatherNow, gatherForOnlyTablesWithoutStats, backEnd);
				}
			}
		}, "Unable to complete operation.", () -> ServerVersion.getServerVersion(backEnd));
	}

	@Execute
	public void execute(
			@Named(IServiceConstants.ACTIVE_SHELL) final Shell parentShell,
			@Named(IServiceConstants.ACTIVE_SELECTION) Schema schema,
			@Optional @Named("com.tellenia.dv.gui.admin.studio.commandparameter.gatherNow") final String gatherNow,
			@Optional @Named("com.tellenia.dv.gui.admin.studio.commandparameter.gatherForOnlyTablesWithoutStats") final String gatherForOnlyTablesWithoutStats,
			final IBackEnd backEnd) {
		GatherStatsWizard wiz = ContextInjectionFactory.make(GatherStatsWizard.class, context);
		// gatherNow starts as false and changes only for a present, non-empty parameter;
		// parseBoolean gives true only for "true" in any letter case, so "yes" or "1" yields
		// false.
		wiz.setGatherNow(false);
		wiz.setSchema(schema);
		if (gatherNow != null && !gatherNow.isEmpty()) {
			wiz.setGatherNow(Boolean.parseBoolean(gatherNow));
		}
		// No default is set for this flag, so an absent or empty parameter leaves the wizard's own
		// value.
		if (gatherForOnlyTablesWithoutStats != null && !gatherForOnlyTablesWithoutStats.isEmpty()) {
			wiz.setGatherForOnlyTablesWithoutStats(Boolean.parseBoolean(gatherForOnlyTablesWithoutStats));
		}

		// The wizard must be in the context before the dialog is created from that context.
		context.set(IWizard.class, wiz);

		HelpAwareWizardDialog wizardDialog = ContextInjectionFactory.make(HelpAwareWizardDialog.class, context);
		wizardDialog.open();
	}

}
