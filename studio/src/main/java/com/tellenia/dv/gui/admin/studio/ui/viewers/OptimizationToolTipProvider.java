/*
 * Builds the hover text for each cell of the optimization table, mirroring the icon columns drawn
 * by the label provider with one sentence per state. The dvSyncView flag is false until
 * setDvSyncView is called; when set, it switches column 0 to a sync-availability check and column
 * 1 from the new-index message to the enabled state. Cells with no specific message fall back to
 * the cell's own text.
 */
package com.tellenia.dv.gui.admin.studio.ui.viewers;

import com.tellenia.dv.gui.admin.backend.Jobs.DvSyncOptimization;
import com.tellenia.dv.gui.admin.backend.Jobs.Optimization;
import com.tellenia.dv.gui.admin.studio.ui.ExtendedToolTipProvider;

import org.eclipse.jface.viewers.ViewerCell;

public class OptimizationToolTipProvider extends ExtendedToolTipProvider {

	private boolean dvSyncView; 
	
    @Override
    public String getToolTip(ViewerCell cell) {
    	// The element is cast to Optimization, and in the DV-Sync view column 0 further casts it
    	// to DvSyncOptimization, so that view's rows must be of that type.
    	Optimization opt = (Optimization) cell.getElement();

    	// only show sync information in case this is a dv sync object
    	if (cell.getColumnIndex() == 0 && this.dvSyncView) {
    		// An enabled optimization whose match descriptor the remote side lacks gets an
    		// explanation; otherwise the name already in the cell text is shown.
    		if (opt.isEnabled() && !((DvSyncOptimization)opt).matchDescriptorExists()) {
    			return "This optimization " + cell.getText() + " cannot be synced as the underlying " +
    					"object is still unknown to the remote system";
    		}
    		return cell.getText();
    	}
    	
    	if (cell.getColumnIndex() == 1) {
    		if (!dvSyncView) { // in case this is not for the DV-Sync-view then show different message
    			return opt.isNewIndexes()?"There are new recommended indexes. Please check.":"No new indexes";
    		}
    		else return opt.isEnabled() ? "This optimization was enabled" : "This optimization was disabled";
    	}
    	if (cell.getColumnIndex() == 2) { // priority
    		Optimization.Priority priority = opt.getPriority();
    		// A priority outside HI, MID and LOW leaves the switch and ends in the cell-text
    		// fallback at the bottom.
    		switch (priority) {
			case HI:
				return "High priority, optimization is issued very often";
			case LOW:
				return "Low priority, optimization is rarely issued";
			case MID:
				return "Medium priority, optimization is issued quite often";
			}
    	}
    	
    	if(cell.getColumnIndex() == 3) {
    		if (opt.isEnabled()) {
    			return opt.isMaterialized()?"Optimization is applied":"Optimizations is enabled, but not applied";
    		}
    		return "Optimization not enabled";
    	}
    	if (cell.getColumnIndex() == 4) {
    		if (opt.isRunning()) {
    			return "Optimization is currently being applied";
    		}
    		Optimization.State generalState = opt.getGeneralState();
			// Any non-OK state defers to the optimization's own state description, which gives
			// more detail than the single status icon.
			if (generalState != Optimization.State.OK) {
				return opt.getStateDescription();
			}
			return "Optimization is ok";
    	}
    	if (cell.getColumnIndex() == 5) {
    		return opt.isVisible() ? "Visible optimization" : "Hidden optimization";
		}
    	if (cell.getColumnIndex() == 6) {
			
			// As with priority, a type outside the three materialization kinds falls through to
			// the cell text.
			switch (opt.getType()) {
			case MAT_AGGR:
				return "Aggregation materialization type";//$NON-NLS-1$
			case MAT_JOIN:
				return "Join materialization type";//$NON-NLS-1$
			case MAT_TABLE:
				return "Table materialization type";
			}
			
		}
    	
        return cell.getText();
    }

	/**
	 * This must be called before tooltips are requested for the DV-Sync view, since the field
	 * starts as false.
	 */
	public void setDvSyncView(boolean dvSyncView) {
		this.dvSyncView = dvSyncView;
	}
    
}
