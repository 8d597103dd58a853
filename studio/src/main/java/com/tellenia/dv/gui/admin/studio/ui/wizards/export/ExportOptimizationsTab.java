/*
 * Builds the Optimizations tab of the export wizard, where the user checks optimizations in a
 * table and sets options for recommended indexes and materialized table states. `export` passes
 * the checked list and these flags to the back end's export service. `fetchInput` loads
 * optimizations and jobs into fields on the display thread. `initInput` pushes those fields into
 * the table viewer, both while the controls are built and on `refreshTabView`, so `fetchInput` has
 * to run first or the viewer receives null. The materialized-state checkbox follows the
 * no-validation box and is cleared whenever that box is unchecked.
 */
package com.tellenia.dv.gui.admin.studio.ui.wizards.export;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.Jobs.Job;
import com.tellenia.dv.gui.admin.backend.Jobs.Optimization;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.Notification;
import com.tellenia.dv.gui.admin.studio.NotificationService;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class ExportOptimizationsTab extends AbstractExportTab implements DataFetch {
    
    private static Logger logger = LogManager.getLogger(ExportOptimizationsTab.class);
    
    /**
     * Filled by `fetchInput` and read by `initInput`; both lists stay null until a fetch succeeds.
     */
    private List<Job> inputJobs;
    private List<Optimization> inputOptimizations;
    
    @Inject
    NotificationService notificationService;
    
    private OptimizationCheckTableViewer optimizationTableViewer;
    /**
     * Defaults are materialized states off and indexes on; the checkbox listeners below keep these
     * flags in step with their buttons.
     */
    private boolean exportMatTableStates = false;
    private boolean exportIndexes = true;
    private Button exportMatTableStatesButton;
    private Button exportIndexesButton;

    @Override
    public void export(StringBuilder builder, String separator) throws BackEndException {
        // The validation argument is the inverse of the inherited `noValidation` flag, so a
        // checked no-validation box sends false.
        backEnd.getExportService().exportOptimizations(builder, optimizationTableViewer.getChecked(), separator, !noValidation, exportIndexes, exportMatTableStates);
    }
    
    /**
     * Returns an empty list instead of touching a null viewer when the tab is disabled or its
     * controls have not been built yet.
     */
    public List<Optimization> getCheckedOptimizations() {
        //Incase the createControl is not called yet from a previous tab selection.
        if(this.isEnabled() && optimizationTableViewer != null) {
            return optimizationTableViewer.getChecked();
        }
        return Collections.emptyList();
    }
    public ExportOptimizationsTab() {
        super("Optimizations");
    }
    
    @Override
    protected void checkAll(boolean checked) {
        optimizationTableViewer.setAllChecked(checked);
    }
    
    @Override
    protected void checkAllUsed(boolean checked) {
        optimizationTableViewer.setAllUsedChecked(checked);
    }

    /**
     * Lays out, top to bottom, the optimization table, the indexes checkbox, the inherited
     * no-validation checkbox and the indented materialized-state checkbox; input is applied right
     * after the viewer exists.
     */
    @Override
    protected void doCreateControls(Composite parent) {
        Composite panel = new Composite(parent, SWT.NONE);
        panel.setLayout(new GridLayout());
        
        optimizationTableViewer = new OptimizationCheckTableViewer(backEnd, panel);
        initInput();
        
        optimizationTableViewer.addCheckStateListener(new ICheckStateListener() {
            
            @Override
            public void checkStateChanged(CheckStateChangedEvent event) {
            	
                // Drives the tri-state select-all box: with 5 rows, 0 checked gives unselected, 5
                // gives selected, and 3 gives selected and grayed.
                int checkedCount = optimizationTableViewer.getChecked().size();
                boolean allChecked = checkedCount == optimizationTableViewer.getElementCount();
                boolean noneChecked = checkedCount == 0;
                if(allChecked || noneChecked) {
                    selectAllBtn.setSelection(allChecked);
                    selectAllBtn.setGrayed(false);
                } else {
                    selectAllBtn.setSelection(true);
                    selectAllBtn.setGrayed(true);
                }
                
                // Any manual check change no longer matches a pure "used" selection, so that box
                // is always cleared.
                selectAllUsedBtn.setSelection(false);
            }
        });
        optimizationTableViewer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
                true));
        
        
        exportIndexesButton = new Button(panel, SWT.CHECK);
        exportIndexesButton.setText("Export the recommended indexes");
        exportIndexesButton.setSelection(exportIndexes);
        exportIndexesButton.addSelectionListener(new SelectionAdapter() {
        	
            @Override
            public void widgetSelected(SelectionEvent e) {
                exportIndexes = exportIndexesButton.getSelection();
            }
        });
        
        createNoValidationButton(panel, "Do not validate optimizations on import");
        
        exportMatTableStatesButton = new Button(panel, SWT.CHECK);
        exportMatTableStatesButton.setText("Export the states and properties of materialized tables");
        exportMatTableStatesButton.setSelection(exportMatTableStates);
        exportMatTableStatesButton.addSelectionListener(new SelectionAdapter() {
        	
            @Override
            public void widgetSelected(SelectionEvent e) {
                exportMatTableStates = exportMatTableStatesButton.getSelection();
                if(exportMatTableStates) {
                    // The notification appears every time the option is switched on, not only the
                    // first time.
                    notificationService.info(Notification.Info.FULL_OPTIMIZATION_EXPORT);
                }
            }
        });
        
        // Indents the materialized-state checkbox 24 pixels so it sits under the no-validation box
        // it depends on.
        GridData layoutData = new GridData();
        layoutData.horizontalIndent = 24;
        exportMatTableStatesButton.setLayoutData(layoutData);
        
        
        
        // Added after the materialized-state button exists because the handler reads and changes
        // that button.
        noValidationButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Enabling follows the no-validation box; disabling also clears the option's own
				// selection and flag.
				exportMatTableStatesButton.setEnabled(noValidationButton
						.getSelection());
				if(!noValidationButton.getSelection()) {
					exportMatTableStatesButton.setSelection(false);
					exportMatTableStates = false;
				}
				
			}
        	
		});
    }
    
    @Override
    protected void createSelectAllUsedButton() {
        // Selecting "used" clears the gray state and the select-all box first, then checks or
        // unchecks only the used optimizations.
        selectAllUsedBtn = new Button(container, SWT.CHECK);
        selectAllUsedBtn.setText("Select all used optimizations");
        selectAllUsedBtn.addSelectionListener(new SelectionAdapter() {
        	
            @Override
            public void widgetSelected(SelectionEvent e) {
                selectAllUsedBtn.setGrayed(false);
                selectAllBtn.setSelection(false);
                checkAllUsed(selectAllUsedBtn.getSelection());
            }
        });
    }

    
    /**
     * Runs through `UiTools.safeExecute`, along with an error message and a supplier of the server
     * version. The optimizations are set as input before the jobs are attached.
     */
    private void initInput() {
        UiTools.safeExecute(new ExceptionExecutable() {

            @Override
            public void run() throws Exception {
                optimizationTableViewer.setInput(inputOptimizations);
                optimizationTableViewer.setJobs(inputJobs);
            }
        }, "Unable to retrieve the list of optimizations", () -> {return ServerVersion.getServerVersion(backEnd);});
    }

	/**
	 * A programmatic `setSelection` fires no SWT selection event, so this repeats the listener's
	 * reset: the materialized option is disabled, unchecked and its flag cleared.
	 */
	@Override
	protected void uncheckNoValidationButton() {
		super.uncheckNoValidationButton();
		exportMatTableStatesButton.setEnabled(false);
		exportMatTableStatesButton.setSelection(false);
		exportMatTableStates = false;
	}

	/**
	 * Clears the button and the flag together so `export` sees the same state the user sees.
	 */
	@Override
	protected void uncheckAdditionalElements() {
		exportIndexesButton.setSelection(false);
		exportIndexes = false;
	}



	@Override
	public void fetchInput() {
		// `syncExec` blocks the caller until the body has run on the display thread. If the jobs
		// call fails after the optimizations call succeeded, `inputOptimizations` is new while
		// `inputJobs` keeps its previous value.
		Display.getDefault().syncExec(() -> {
			try {
				this.inputOptimizations = this.backEnd.getJobService().getOptimizations();
				this.inputJobs = this.backEnd.getJobService().getJobs();
			} catch (BackEndException e) {
				logger.error("Exception happened while retrieving the optimizations and jobs", e);
			} 
		});
	}

	@Override
	public void refreshTabView() {
		// Reapplies the most recently fetched lists before refreshing; this needs the viewer built
		// by `doCreateControls`.
		initInput();
		optimizationTableViewer.refresh();
	}
}
