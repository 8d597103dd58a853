/*
 * Template handler: execute opens the part named by getPartId in the stack named by getStackId.
 * Subclasses must supply the part id and may override the default editor stack.
 */
package com.tellenia.dv.gui.admin.studio.handlers;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;

public abstract class AbstractOpenPartHandler extends AbstractHandler {

    @Execute
    public void execute(final MWindow window, final MApplication application) {
        openPart(window, application, this.getStackId(), this.getPartId());
    }

    public abstract String getPartId();

    public String getStackId() {
        return "com.tellenia.dv.gui.admin.studio.editostack";
    }
}
