/*
 * Opens the fixed help-center address in the system browser, passing the active shell to the
 * desktop helper; the handler keeps no state.
 */
package com.tellenia.dv.gui.admin.studio.handlers;

import com.tellenia.dv.gui.admin.help.DesktopApiUtils;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.swt.widgets.Shell;

public class OpenHelpCenterInBrowserHandler {

    private static final String HELP_CENTER_LINK = "https://support.vendor.example/hc/en-us"; 

    @Execute
    public void execute(@Named(IServiceConstants.ACTIVE_SHELL) final Shell shell) {
        DesktopApiUtils.openSystemBrowser(HELP_CENTER_LINK, shell); 
    }

}
