/*
 * Opens the studio preference dialog, building it through the Eclipse context so its injected
 * fields are filled from that context. The command is enabled only while the back end reports that
 * it is initialized.
 */
package com.tellenia.dv.gui.admin.studio.handlers;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.studio.ui.preferences.StudioPreferenceDialog;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;

public class OpenPreferenceHandler {

	@Inject
	public IBackEnd backEnd;

	@Execute
	public void execute(IEclipseContext context) {
		StudioPreferenceDialog dialog = ContextInjectionFactory.make(StudioPreferenceDialog.class, context);
		dialog.open();
	}

	/**
	 * The back end checked here is the method argument, resolved from the context each time
	 * enablement is evaluated, not the injected field.
	 */
	@CanExecute
	public boolean backEndInitialized(IBackEnd backEnd) {
		return backEnd.isInitialized();
	}
}
