/*
 * Shows the Notification texts as JFace dialogs with a toggle and remembers suppressed ones in an
 * instance-scope preference node, one boolean per key, flushed after each change. Enum
 * notifications use their title as the key, while the version warning builds its own key from the
 * server name and both versions, so it is suppressed per server and version pair. Once a
 * notification is suppressed, the yes/no helpers return a caller-chosen default instead of showing
 * anything. Dialogs open on the shell of Display.getCurrent(), so calls must come from the SWT UI
 * thread.
 */
package com.tellenia.dv.gui.admin.studio;

import javax.inject.Singleton;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.swt.widgets.Display;
import org.osgi.service.prefs.BackingStoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class NotificationService {

    private static Logger logger = LoggerFactory.getLogger(NotificationService.class);
    private static final String SKIP_TEXT = "Don't show this dialog again";
    private static final String YES_ALL = "Perform this action without asking";
    public static final String DIFFERENT_VERSIONS_TEXT = "Do not show message for this server anymore.";
    /**
     * Keys stored here are titles or composed version keys; true means suppressed, and an absent
     * key means the dialog is shown.
     */
    private IEclipsePreferences prefrences = InstanceScope.INSTANCE.getNode("com.tellenia.dv.gui.admin.studio.notifications");

    /**
     * Suppressed advice answers false.
     */
    public boolean advice(Notification.Advice advice){
        return doShowYesNoDialog(advice, SKIP_TEXT, false);
    }

    public boolean confirm(Notification.Confirm confirm){
        return doShowYesNoDialog(confirm, YES_ALL, true);
    }

    public boolean confirm(Notification.Confirm confirm, boolean skipValue){
        return doShowYesNoDialog(confirm, YES_ALL, skipValue);
    }

    public void info(Notification.Info info){
        if(isEnabled(info)){
            MessageDialogWithToggle dialog = MessageDialogWithToggle.openInformation(Display.getCurrent().getActiveShell(), info.getTitle(), info.getMessage(), SKIP_TEXT, false, null, null);
            if(dialog.getToggleState()){
                disableNotification(info);
            }
        }
    }

    public void info(String title, String message, String toggleMessage, String preferenceKey){
        if(isEnabled(preferenceKey)){
            MessageDialogWithToggle dialog = MessageDialogWithToggle.openInformation(Display.getCurrent().getActiveShell(), title, message, toggleMessage, false, null, null);
            if(dialog.getToggleState()){
                disableNotification(preferenceKey);
            }
        }
    }

    public void showVersionNotification(String serverVersion, String studioVersion, String serverName){
        String title = Notification.Info.DV_STUDIO_VERSION_DIFFERS_FROM_SERVER.getTitle();
        String message = Notification.Info.DV_STUDIO_VERSION_DIFFERS_FROM_SERVER.getMessage();
        String fullMessage = String.format(message, studioVersion,serverVersion);
        info(title, fullMessage, DIFFERENT_VERSIONS_TEXT, getPrefenceKey(serverVersion, studioVersion, serverName));
    }

    /**
     * Example: serverName "admin@(host)" loses its parentheses to become "admin@host", only the
     * text after the first @ (up to any second @) is kept, and with versions A and B the key
     * becomes "host|A|B". A name without @ is used whole.
     */
    private String getPrefenceKey(String serverVersion, String studioVersion, String serverName){
        if(serverName.contains("@")){
            //get only the server name, so the key is more readable
            serverName = serverName.replaceAll("[\\(\\)]", "");
            String[] nameParts = serverName.split("@");
            serverName = nameParts[1];
        }

        return serverName + "|" + serverVersion + "|" + studioVersion;
    }

    /**
     * Ticking the toggle disables the notification whichever button is pressed; the result is true
     * only for Yes, and skipValue is returned without any dialog once the notification is
     * disabled.
     */
    private boolean doShowYesNoDialog(Notification notification, String checkText, boolean skipValue) {
        if(isEnabled(notification)){
            MessageDialogWithToggle dialog = MessageDialogWithToggle.openYesNoQuestion(Display.getCurrent().getActiveShell(), notification.getTitle(), notification.getMessage(), checkText, false, null, null);
            if(dialog.getToggleState()){
                disableNotification(notification);
            }
            if(dialog.getReturnCode() == IDialogConstants.YES_ID){
                return true;
            }else{
                return false;
            }
        }
        return skipValue;
    }

    public boolean isEnabled(Notification notification){
        // The default of false means a key that was never stored counts as enabled.
        return !prefrences.getBoolean(notification.getTitle(), false);
    }

    public boolean isEnabled(String message){
        return !prefrences.getBoolean(message, false);
    }

    public void enableNotification(Notification notification){
        // Removing the key, rather than writing false, returns it to the default enabled state.
        prefrences.remove(notification.getTitle());
        flushPreferences();
    }

    public void disableNotification(Notification notification){
        prefrences.putBoolean(notification.getTitle(), true);
        flushPreferences();
    }

    public void disableNotification(String message){
        prefrences.putBoolean(message, true);
        flushPreferences();
    }

    private void flushPreferences(){
        try {
            prefrences.flush();
        } catch (BackingStoreException e) {
            logger.error("Failed to flush preferences", e);
        }
    }
}
