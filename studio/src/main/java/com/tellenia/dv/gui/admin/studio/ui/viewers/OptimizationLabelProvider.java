/*
 * Supplies the icons and text for each column of a table of Optimization rows, with a flag
 * choosing between the DV-Sync layout and the regular one. Columns 1 to 5 are drawn as status
 * icons only: indexes or enabled state, priority, applied state, run state and visibility. Columns
 * 0 and 6 both show the materialization type icon, column 0 also holds a description, and columns
 * 7 and 8 hold short date-times. A model listener registered in the constructor turns container
 * change notifications into label-change events so the viewer redraws the affected rows, and
 * dispose unregisters it.
 */
package com.tellenia.dv.gui.admin.studio.ui.viewers;

import com.tellenia.dv.gui.admin.backend.Jobs.AggrOptimization;
import com.tellenia.dv.gui.admin.backend.Jobs.Optimization;
import com.tellenia.dv.gui.admin.backend.utils.DateFormatUtil;
import com.tellenia.dv.gui.admin.backend.utils.IModelContainer;
import com.tellenia.dv.gui.admin.backend.utils.ModelObject;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import java.util.Collection;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.LabelProviderChangedEvent;
import org.eclipse.swt.graphics.Image;

public class OptimizationLabelProvider extends LabelProvider implements ILabelProvider, ITableLabelProvider{

	/**
	 * Forwards each container change as a LabelProviderChangedEvent carrying the changed objects,
	 * so the viewer can refresh just those elements.
	 */
	IModelContainer.IModelListener listener = new IModelContainer.IModelListener() {

		@Override
		public void objectsChanged(Collection<ModelObject> objects) {
			LabelProviderChangedEvent event = new LabelProviderChangedEvent(OptimizationLabelProvider.this, objects.toArray());
			fireLabelProviderChanged(event);
		}
	};
	private IModelContainer container;

	/**
	 * When true, column 1 shows the enabled state instead of the new-index flag and column 0 text
	 * loses its surrounding quotes; it is set only in the constructor.
	 */
	private boolean dvSyncView;
	
	public OptimizationLabelProvider(IModelContainer container, boolean dvSyncView) {
		this.container = container;
		this.dvSyncView = dvSyncView;
		// Registration here is paired with removal in dispose; without that removal the container
		// would keep firing events at a disposed provider.
		container.addModelListener(listener);
	}
	
	@Override
	public void dispose() {
		container.removeModelListener(listener);
		super.dispose();
	}
	
	@Override
	public Image getColumnImage(Object element, int columnIndex) {
		// Every element is cast to Optimization, so the viewer's input must contain only
		// Optimization objects.
		Optimization optimization = (Optimization) element;
		switch (columnIndex) {
		case 0:
		case 6:
			switch (optimization.getType()) {
			case MAT_AGGR:
				return UiTools.getPNGImage("mat-aggr");//$NON-NLS-1$
			case MAT_JOIN:
				return UiTools.getPNGImage("mat-join");//$NON-NLS-1$
			case MAT_TABLE:
				return UiTools.getPNGImage("mat-table");//$NON-NLS-1$
			}
			// A type outside the three materialization kinds gets no icon.
			break;
		case 1:
			if (!dvSyncView) {
				return optimization.isNewIndexes()?UiTools.getPNGImage("index-new"):null; //$NON-NLS-1$
			}
			if (optimization.isEnabled()) {
				return UiTools.getPNGImage("opt-appliedwhite");//$NON-NLS-1$
			}
			return UiTools.getPNGImage("jobdisable");//$NON-NLS-1$
		case 2:
			switch (optimization.getPriority()) {
			case HI:
				return UiTools.getPNGImage("priority_0");//$NON-NLS-1$
			case MID:
				return UiTools.getPNGImage("priority_1");//$NON-NLS-1$
			case LOW:
				return UiTools.getPNGImage("priority_2");//$NON-NLS-1$
			}
			// an unmatched priority falls through to the applied state image
		case 3:
			if (optimization.isEnabled()) {
				return optimization.isMaterialized()?UiTools.getPNGImage("opt-applied"):UiTools.getPNGImage("opt-appliedwhite");//$NON-NLS-1$ //$NON-NLS-2$
			}
			break;
		case 4:
			if (optimization.isRunning()) {
				return UiTools.getPNGImage("opt-applying");//$NON-NLS-1$
			}
			// For a job not running, a non-OK general state shows a warning when the last
			// replication still succeeded and a failure icon otherwise; for example, a non-OK
			// general state with last replication OK gives opt-warn, while an OK general state
			// shows no icon.
			Optimization.State generalState = optimization.getGeneralState();
			if (generalState != Optimization.State.OK) {
				if (optimization.getLastReplicationState() == Optimization.State.OK) {
					return UiTools.getPNGImage("opt-warn");//$NON-NLS-1$
				} 
				return UiTools.getPNGImage("opt-failed");//$NON-NLS-1$
			}
			break;
		case 5:
			// Only hidden optimizations get a marker; visible ones leave the switch and return
			// null.
			if (!optimization.isVisible()) {
				return UiTools.getPNGImage("opt-nonvisible");//$NON-NLS-1$
			}
		}
		return null;
	}

	@Override
	public String getColumnText(Object element, int columnIndex) {
		
		// Columns 1 to 6 carry only the icons from getColumnImage, so they return no text.
		if (columnIndex >= 1 && columnIndex <= 6) {
			return null;
		}
		
		if (columnIndex == 0) {
			Optimization optimization = (Optimization) element;
			if (optimization instanceof AggrOptimization) {
				AggrOptimization aggr = (AggrOptimization) optimization;
				return aggr.getAggrDescription();
			}
			else {
				String matchDescriptor = optimization.getMatchDescriptor();

				// In the DV-Sync view a descriptor wrapped in double quotes loses one quote at
				// each end, while quotes inside the text are left as they are.
				if (!dvSyncView) {
					return matchDescriptor;
				} else {
					// strip surrounding quotes for better readability
					matchDescriptor = matchDescriptor.replaceAll("^\"|\"$", "");
					return matchDescriptor;
				}
			}
		}
		
		if (columnIndex == 7) {
			Optimization optimization = (Optimization) element;
			// A never-used optimization shows an empty cell rather than null text; column 8
			// handles a missing replication time the same way.
			if (optimization.getLastUsed() == null) {
				return ""; //$NON-NLS-1$
			}
			return DateFormatUtil.toShortDateTime(optimization.getLastUsed());
		}
		
		if (columnIndex == 8) {
			Optimization optimization = (Optimization) element;
			if (optimization.getLastReplication() == null) {
				return ""; //$NON-NLS-1$
			}
			return DateFormatUtil.toShortDateTime(optimization.getLastReplication());
		}
		
		
		// Any column beyond 8 has no text.
		return null;
	}
	
}
