package com.tellenia.dv.gui.admin.studio.handlers;

import com.tellenia.dv.gui.admin.studio.addon.SaveEditorsHandler;
import com.tellenia.dv.gui.admin.studio.help.HelpView;
import com.tellenia.dv.gui.admin.studio.ui.view.DataExplorer;

import java.util.List;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

/**
 *
 * This handler determines currently active part and tries to close it unless it is the Data Explorer
 * or the Help view. In that case it closes the first other part that is rendered and visible.
 * Dirty parts are closed only after they have been saved.
 *
 */
public class CloseCurrentPartHandler {

    @Inject
    private IEclipseContext context;

    @Execute
    public void execute(EPartService partService) {
        MPart part = partService.getActivePart();

        if (!isPartDataExplorerOrHelpView(part)) { // we dont close Data Explorer and Help View
            hidePart(partService, part);
        } else {
            List<MPart> parts = (List<MPart>) partService.getParts();
            // With a single part there is no other part to close.
            if (parts.size() > 1) {
                // Only the first rendered, visible part in getParts order is closed.
                for (MPart mPart : parts) {
                    if (!isPartDataExplorerOrHelpView(mPart) && mPart.isToBeRendered()
                            && partService.isPartVisible(mPart)) { // part is rendered
                        hidePart(partService, mPart);
                        break;
                    }
                }
            }
        }

    }

    /**
     * A dirty part is hidden only if saving succeeds. If the save is cancelled or fails, the part
     * stays open.
     */
    private void hidePart(EPartService partService, MPart part){
        if(part.isDirty()){
            SaveEditorsHandler handler = new SaveEditorsHandler(context);
            if(handler.save(part, true)){
                partService.hidePart(part);
            }
        } else {
            partService.hidePart(part);
        }
    }

    protected boolean isPartDataExplorerOrHelpView(MPart part) {
        return (part.getObject() instanceof DataExplorer) || (part.getObject() instanceof HelpView);
    }

}
