/*
 * Opens the support-request page in the system browser, with the active shell passed to the
 * desktop helper; the handler keeps no state.
 */
package com.tellenia.dv.gui.admin.studio.handlers;

import com.tellenia.dv.gui.admin.help.DesktopApiUtils;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.swt.widgets.Shell;

public class SupportHandler {

    private static final String SUPPORT_LINK = "https://support.vendor.example/hc/en-us/requests/new";

    @Execute
    public void execute(@Named(IServiceConstants.ACTIVE_SHELL) final Shell shell) {
        DesktopApiUtils.openSystemBrowser(SUPPORT_LINK, shell);
    }

}
