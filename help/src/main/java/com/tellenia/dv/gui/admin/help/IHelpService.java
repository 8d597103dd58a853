package com.tellenia.dv.gui.admin.help;

import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.wizard.WizardDialog;

public interface IHelpService {
    /**
     * Help pages use this prefix to mark links that must open in the system browser rather than
     * the embedded one.
     */
    public static final String OPEN_SYS_BROWSER_PREFIX = "browser:";
    public void setContextTag(String tag);
    public void handleDialogHelpEvent(TrayDialog trayDialog);
    public void handleDialogHelpEvent(WizardDialog trayDialog);
    public String getCopyright();
}
