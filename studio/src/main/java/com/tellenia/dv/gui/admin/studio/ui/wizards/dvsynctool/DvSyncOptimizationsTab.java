/*
 * Shows the optimizations in a checkbox table and sends the checked ones to the job service in one
 * call, returning the statements joined with ";;". Unlike the jobs tab, sync reads the table on
 * the calling thread and lets backend exceptions propagate to the caller. A check-state listener
 * keeps the three-state select-all button in step with the table.
 */
package com.tellenia.dv.gui.admin.studio.ui.wizards.dvsynctool;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.Jobs.Optimization;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.wizards.export.OptimizationCheckTableViewer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class DvSyncOptimizationsTab extends AbstractDvSyncToolTab{
	private OptimizationCheckTableViewer optimizationTableViewer;

	public DvSyncOptimizationsTab() {
		super("Optimizations");
	}
	
	@Override
	public String sync(boolean dryRun) throws BackEndException, IOException {
		StringBuilder syncScript = new StringBuilder();
		
		// Nothing is sent when no optimization is checked, and the result is then an empty string.
		List<Optimization> checkedOptimizations = optimizationTableViewer.getChecked();
		if(!checkedOptimizations.isEmpty()){
			List<String> syncedOptimizations = backEnd.getJobService().syncOptimizations(dryRun, checkedOptimizations);
			// For example, statements ["X","Y"] become "X;;Y;;\n".
			syncScript.append(String.join(";;", syncedOptimizations)).append(";;\n");
		}
		
		return syncScript.toString();
	}

	@Override
	protected void checkAll(boolean checked) {
		optimizationTableViewer.setAllChecked(checked);
	}

	@Override
	protected void doCreateControls(Composite parent) {
		Composite panel = new Composite(parent, SWT.NONE);
		panel.setLayout(UiTools.createZeroMarginGridLayout(1));

		optimizationTableViewer = new OptimizationCheckTableViewer(backEnd, panel, true);
		optimizationTableViewer.addCheckStateListener(new ICheckStateListener() {
			
			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				// All checked selects the button, none clears it, and a partial selection shows it
				// selected but grayed.
				int checkedCount = optimizationTableViewer.getChecked().size();
				boolean allChecked = checkedCount == optimizationTableViewer.getElementCount();
				boolean noneChecked = checkedCount == 0;
				
				if (allChecked || noneChecked) {
					selectAllBtn.setSelection(allChecked);
					selectAllBtn.setGrayed(false);
				} else {
					selectAllBtn.setSelection(true);
					selectAllBtn.setGrayed(true);
				}
			}
		});
		optimizationTableViewer.setLayoutData(new GridData(GridData.FILL_BOTH));
		
	}
	
    @Override
	public void initialize(List dvSyncOptimizations) {
    	if (dvSyncOptimizations != null) {
    		optimizationTableViewer.setInput(dvSyncOptimizations);
    	}
    	checkAll(false);
		selectAllBtn.setSelection(false);
	}

	@Override
	List getSelectedDvSyncObjects() {
		List selectedItems = new ArrayList();
		
		List<Optimization> checkedOptimizations = optimizationTableViewer.getChecked();
		if (checkedOptimizations != null) {
			selectedItems.addAll(checkedOptimizations);
		}
		
		return selectedItems;
	}
}
