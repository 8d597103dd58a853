/*
 * Reconnects to the server inside UiTools.safeExecuteWithOptionalHint, which receives the failure
 * message, a hint and a server version supplier. When the back end is neither initialized nor able
 * to reconnect, the saved active connection is read and used for a fresh connect. In every other
 * case reconnect is called directly.
 */
package com.tellenia.dv.gui.admin.studio.handlers;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.connect.ConnectionData;
import com.tellenia.dv.gui.admin.studio.ui.connect.ConnectionPersister;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class BackEndReConnectHandler {

    @Execute
    public void execute(final IBackEnd backEnd) {
        UiTools.safeExecuteWithOptionalHint(
                new ExceptionExecutable() {
                    @Override
                    public void run() throws Exception {
                        // Only the case "not initialized and cannot reconnect" takes the saved
                        // connection path; an initialized back end, or one that reports it can
                        // reconnect, goes to reconnect.
                        if(!backEnd.isInitialized() && !backEnd.canReconnect()){
                            ConnectionData activeConnection = new ConnectionPersister().getActiveConnection();
                            // disconnect runs before the saved connection is checked, so it also
                            // runs when the info dialog follows instead.
                            backEnd.disconnect();
                            if(activeConnection != null){
                                backEnd.connect(
                                        activeConnection.host,
                                        Integer.valueOf(activeConnection.port),
                                        activeConnection.ssl,
                                        activeConnection.username,
                                        activeConnection.password,
                                        activeConnection.db,
                                        activeConnection.title,
                                        activeConnection.additionalParameters);
                            } else {
                                MessageDialog.openInformation(Display.getCurrent().getActiveShell(),
                                        "Can`t reconnect to the CData Virtuality Server",
                                        String.format("Unable to determine connection credentials to reconnect.%n"
                                                + "Reconnection is possible in the following cases:%n"
                                                + "\t- re-establish current connection, when already connected;%n"
                                                + "\t- establish connection to the recently used server;%n"
                                                + "\t- establish connection to 'default server' (see Connection Form).%n"));
                            }

                        } else {
                            backEnd.reconnect();
                        }
                    }
                },
                "Unable to reconnect to the CData Virtuality Server.",
                "The CData Virtuality server might still be starting, please try again shortly.",
                () -> ServerVersion.getServerVersion(backEnd));
    }

}
