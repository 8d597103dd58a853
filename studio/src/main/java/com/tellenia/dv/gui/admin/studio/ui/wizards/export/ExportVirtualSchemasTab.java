/*
 * Wizard tab that shows virtual schemas and their procedures, functions and views in a checkbox
 * tree and exports the checked items. fetchInput loads the schemas from the back end. initInput
 * sets them as the tree input. Each check change updates the tri-state select-all button. export
 * passes the checked items and the validation setting to the export service.
 */
package com.tellenia.dv.gui.admin.studio.ui.wizards.export;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.Schemas.VirtualSchema;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.viewers.virtual.VirtualSchemasTreeViewer;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class ExportVirtualSchemasTab extends AbstractExportTab implements DataFetch{

	private static Logger logger = LogManager.getLogger(ExportVirtualSchemasTab.class);
	private List<VirtualSchema> inputVirtualSchemas;
	private VirtualSchemasTreeViewer schemasTreeViewer;
	public ExportVirtualSchemasTab() {
		super("Virtual Schemas");
	}

	/**
	 * The validate argument is the opposite of the no-validation option, so leaving that option
	 * off asks for validation on import.
	 */
	@Override
	public void export(StringBuilder builder, String delimiter) throws BackEndException {
		backEnd.getExportService().exportVirtualSchemas(builder,
				schemasTreeViewer.getCheckedSchemas(),
				schemasTreeViewer.getCheckedProcs(),
				schemasTreeViewer.getCheckedFuncs(),
				schemasTreeViewer.getCheckedViews(),
				delimiter,
				!noValidation);
	}
	
	
	/**
	 * The no-validation button is added to the container after the base class has built it, so it
	 * sits below the tab's own controls.
	 */
	@Override
	public Composite createControl(Composite parent) {
		Composite container = super.createControl(parent);
		createNoValidationButton(container, "Do not validate views and procedures on import");
		return container;
	}



	@Override
	protected void checkAll(boolean state) {
		schemasTreeViewer.setAllChecked(state);
		updateSelectAllButton();
	}

	@Override
	protected void doCreateControls(Composite parent) {
		Composite panel = new Composite(parent, SWT.NONE);
		panel.setLayout(UiTools.createZeroMarginGridLayout(1));
		
		schemasTreeViewer =  new VirtualSchemasTreeViewer(panel,VirtualSchemasTreeViewer.CheckMode.EXPORT_MODE);
		schemasTreeViewer.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		initInput();

		schemasTreeViewer.addCheckStateListener(new ICheckStateListener() {

			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				updateSelectAllButton();
			}
		});
	}

	private void initInput() {
		UiTools.safeExecute(new ExceptionExecutable() {

			@Override
			public void run() throws Exception {
				schemasTreeViewer.setInput(inputVirtualSchemas);
			}
		}, "Unable to retrieve the list of virtual schemas" , () -> ServerVersion.getServerVersion(backEnd));
	}

	/**
	 * Tri-state logic: all checked sets the button checked, none checked clears it, and anything
	 * in between leaves it checked but grayed.
	 */
	private void updateSelectAllButton() {
		boolean allChecked  = schemasTreeViewer.getCheckedCount() == schemasTreeViewer.getElementCount();
			
		boolean noneChecked = schemasTreeViewer.getCheckedCount() == 0;

		if(allChecked || noneChecked){
			selectAllBtn.setSelection(allChecked);
			selectAllBtn.setGrayed(false);
		} else {
			selectAllBtn.setSelection(true);
			selectAllBtn.setGrayed(true);
		}
	}

	@Override
	protected void checkAllUsed(boolean state) {
		// do nothing
	}


	/**
	 * When the fetch fails, the error is only logged and the previous list stays; it stays null if
	 * no fetch has succeeded yet.
	 */
	@Override
	public void fetchInput() {
		try {
			inputVirtualSchemas = backEnd.getSchemaService().getVirtualSchemas();
		} catch (BackEndException e) {
			logger.error("Exception happened while retrieving the virtual schemas", e);
		}
	}

	/**
	 * The tree input is set again from the field so a new fetch shows up, and then the tree is
	 * redrawn.
	 */
	@Override
	public void refreshTabView() {
		initInput();
		schemasTreeViewer.refresh();
		
	}

}
