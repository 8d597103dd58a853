/*
 * Window close handler that lets a window close unless the user cancels saving dirty SQL editor
 * parts. Windows with a parent take their parts from the window's part service and only prompt for
 * saving. Windows without a parent are searched through the model service for every part, and
 * after saving all their parts are hidden. Returning false keeps the window open.
 */
package com.tellenia.dv.gui.admin.studio.handlers;

import com.tellenia.dv.gui.admin.studio.ui.sqleditor.SQLEditorPart;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.ISaveHandler;
import org.eclipse.e4.ui.workbench.modeling.IWindowCloseHandler;

/**
 * handler prompts to save dirty SQL editor parts when a window is closed
 */
public class CloseEditorPartsHandler implements IWindowCloseHandler {

    @Inject
    private EModelService modelService;

    /**
     * Optional injection, so this field stays null when the context has no ISaveHandler.
     */
    @Inject @Optional
    private ISaveHandler saveHandler;

    @Override
    public boolean close(MWindow window) {
        if (window.getParent() == null) {
            return closeDetachedWindow(window);
        }

        EPartService partService = window.getContext().get(EPartService.class);

        Collection<MPart> parts = partService.getParts();
        // With no parts there is nothing to save and the close proceeds.
        if (parts == null || parts.isEmpty()) {
            return true;
        }

        Collection<MPart> dirtyParts = parts.stream()
                .filter(this::isDirty)
                .collect(Collectors.toList());

        if (!dirtyParts.isEmpty()) {
            // The save dialog's result decides whether the window closes; true asks for user
            // confirmation.
            return saveHandler.saveParts(dirtyParts, true);
        }

        return true;
    }

    /**
     * A part counts only when its element id has the SQL editor prefix, its object is a
     * SQLEditorPart and it is dirty; a null part is never dirty.
     */
    private boolean isDirty(final MPart part) {
        if (part != null) {
            boolean sqlPart = part.getElementId() != null
                    && part.getElementId().startsWith("com.tellenia.dv.gui.admin.studio.part.SQLEditor")
                    && (part.getObject() instanceof SQLEditorPart);
            if (sqlPart && part.isDirty()) {
                return true;
            }
        } else {
            return false;
        }

        return false;
    }

    private boolean closeDetachedWindow(MWindow window) {
        EPartService partService = window.getContext().get(EPartService.class);

        // A null id and null tags match every MPart anywhere under this window.
        List<MPart> parts = modelService.findElements(window, null, MPart.class, null);
        if (parts == null || parts.isEmpty()) {
            return true;
        }

        Collection<MPart> dirtyParts = parts.stream()
                .filter(this::isDirty)
                .collect(Collectors.toList());

        if (!dirtyParts.isEmpty()) {
            boolean close = saveHandler.saveParts(dirtyParts, true);
            if (!close) {
                return false;
            }
        }

        // Runs only once saving was not cancelled, and hides every part, clean or dirty.
        parts.stream().forEach(partService::hidePart);

        return true;

    }

}
