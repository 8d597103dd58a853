/*
 * Shows the workbench key-assist dialog, parented to the active shell.
 */
package com.tellenia.dv.gui.admin.studio.handlers;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.bindings.internal.KeyAssistDialog;
import org.eclipse.e4.ui.bindings.keys.KeyBindingDispatcher;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.swt.widgets.Shell;

public class OpenKeyAssist {

    @Inject
    IEclipseContext context;

    @Execute
    public void execute(@Named(IServiceConstants.ACTIVE_SHELL) final Shell shell, final EPartService partService) {
        // The dispatcher is looked up in the injected context on every run, so the dialog gets
        // whatever dispatcher the context holds at that moment.
        final KeyBindingDispatcher keyBindingDispatcher = context.get(KeyBindingDispatcher.class);
        final KeyAssistDialog keyAssistDialog = new KeyAssistDialog(context, keyBindingDispatcher);
        // Set before open so the dialog is shown over the window that issued the command.
        keyAssistDialog.setParentShell(shell);
        keyAssistDialog.open();
    }

}
