/*
 * Wizard dialog for a DvSyncToolWizard that places a "Preview" button, with id 21, before the
 * standard wizard buttons. Pressing Preview makes the wizard's settings page run sync with true as
 * its flag, inside a long-running task. The returned text is kept in syncText and shown in a
 * DvSyncPreviewDialog built from the injected context. Any other button id is passed on to the
 * base dialog. The context and back end are filled in by field injection.
 */
package com.tellenia.dv.gui.admin.studio.ui.wizards;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.help.IHelpService;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.wizards.dvsynctool.DvSyncPreviewDialog;
import com.tellenia.dv.gui.admin.studio.ui.wizards.dvsynctool.DvSyncSettingsPage;
import com.tellenia.dv.gui.admin.studio.ui.wizards.dvsynctool.DvSyncToolWizard;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class DvSyncToolWizardDialog extends HelpAwareWizardDialog {

    @Inject IEclipseContext context;
    @Inject IBackEnd backEnd;

    private String syncText = "";

    @Inject
    public DvSyncToolWizardDialog(@Named("activeShell") Shell parentShell,
                    IHelpService helpService, final IWizard newWizard) {
        super(parentShell, helpService, newWizard);
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {

        // button id of the "Preview" button
        createButton(parent, 21, "Preview", true);
        // The Preview button is created before the base call, so it comes first in the button bar.
        super.createButtonsForButtonBar(parent);
    }

    @Override
    protected  void buttonPressed(int buttonId) {
        // 21 matches the id given to the Preview button in createButtonsForButtonBar.
        if ( 21 == buttonId) {
            DvSyncToolWizard wizard = (DvSyncToolWizard)getWizard();
            DvSyncSettingsPage dvSyncSettingsPage = wizard.getDvSyncSettingsPage();
            DvSyncPreviewDialog dvSyncPreviewDialog =
                            ContextInjectionFactory.make(DvSyncPreviewDialog.class, context);

            // syncText is a field because the anonymous task cannot assign a local variable, and
            // the preview text is read back from it after this call.
            UiTools.runLongRunningTask(Display.getDefault().getActiveShell(), new ExceptionExecutable() {

                @Override
                public void run() throws Exception {
                    syncText =  dvSyncSettingsPage.sync(true);

                }
            }, "Can`t generate the preview.",
                            "The preview is being generated.",
                            () -> ServerVersion.getServerVersion(backEnd));
            dvSyncPreviewDialog.setSyncText(syncText);
            dvSyncPreviewDialog.open();
        } else {
            super.buttonPressed(buttonId);
        }
    }
}
