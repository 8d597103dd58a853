package com.tellenia.dv.gui.admin.studio.handlers;

import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.swt.widgets.Shell;

/**
 * Activates the previous SQL editor by searching the part list in reverse.
 */
public class PreviousSQLEditorsHandler {

	@Inject
	IEclipseContext context;

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SHELL) final Shell shell, final EPartService partService) {
		partService.activate(findNext(partService, true));
	}

	// Returns the first SQL editor part after the active one, or the active part if there is none
	protected MPart findNext(final EPartService partService, final boolean backward) {
		// Copied so that reversing does not touch the service's own list.
		List<MPart> mps = new ArrayList<>(partService.getParts());
		if (backward) {
			Collections.reverse(mps);
		}
		MPart activeMPart = partService.getActivePart();
		MPart nextMPart = activeMPart;
		boolean after = false;
		for (Iterator<MPart> iterator = mps.iterator(); iterator.hasNext();) {
			MPart ip = iterator.next();
			if (!after) {
				// Parts are matched to the active one by identity, not by element id; with no
				// active part, nothing is ever after it.
				after = activeMPart != null && ip == activeMPart;
			} else if (UiTools.isSQLEditorPart(ip)) {
				nextMPart = ip;
				break;
			}
		}
		return nextMPart;
	}

}
