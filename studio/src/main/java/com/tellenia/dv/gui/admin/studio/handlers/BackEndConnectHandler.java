/*
 * Opens the connection form, built through context injection so its dependencies come from the
 * current context. The handler is enabled only while no back end is initialized, the reverse of
 * the disconnect handler.
 */
package com.tellenia.dv.gui.admin.studio.handlers;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.studio.ui.connect.ConnectionForm;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;

public class BackEndConnectHandler {

    @Execute
    public void execute(IEclipseContext context) {
        ConnectionForm form = ContextInjectionFactory.make(ConnectionForm.class, context);
        form.open();
    }

    @CanExecute
    public boolean canExecute(IBackEnd backEnd) {
        return !backEnd.isInitialized();
    }

}
