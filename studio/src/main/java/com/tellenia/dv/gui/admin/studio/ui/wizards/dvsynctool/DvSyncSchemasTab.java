/*
 * Shows a checkable tree of schema changes and turns the checked ones into a synchronization
 * script through the backend schema service. sync builds the script in three passes: the checked
 * children of dropped schemas, then schema-level statements, then the children of added and
 * changed schemas. Statements in each batch are joined with ";;" and each batch ends with ";;\n".
 * The select-all button follows the tree's check state. getSelectedDvSyncObjects applies the same
 * schema filter as the script to list the objects to be confirmed.
 */
package com.tellenia.dv.gui.admin.studio.ui.wizards.dvsynctool;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.Schemas.DvSyncSchema;
import com.tellenia.dv.gui.admin.backend.Schemas.VirtualSchema;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.viewers.virtual.VirtualSchemasTreeViewer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class DvSyncSchemasTab extends AbstractDvSyncToolTab {

	/**
	 * Created in doCreateControls, so sync, checkAll, initialize and getSelectedDvSyncObjects work
	 * only after createControl has run.
	 */
	private VirtualSchemasTreeViewer schemasTreeViewer;

	public DvSyncSchemasTab() {
		super("Virtual schemas");
	}

	@Override
	public String sync(boolean dryRun) throws BackEndException, IOException {
		StringBuilder syncScript = new StringBuilder();
		List<VirtualSchema> checkedSchemas = schemasTreeViewer.getCheckedSchemas();
		if (!checkedSchemas.isEmpty()) {
			// Because this pass runs first, the statements for a dropped schema's checked views
			// and procedures appear in the script before the schema-level batch.
			List<VirtualSchema> schemasToBeSynced = syncChildrenForDroppedSchemasAndRemoveChangedSchemas(checkedSchemas, syncScript,
					dryRun);
			if (!schemasToBeSynced.isEmpty()) {
				syncScript.append(String.join(";;", backEnd.getSchemaService().dvSyncSchemas(dryRun, schemasToBeSynced)));
				syncScript.append(";;\n");
			}
			// Runs after the schema-level batch, so an added schema's own statement comes before
			// those of its children.
			syncChildrenForAddedAndChangedSchemas(checkedSchemas, syncScript, dryRun);
		}
		return syncScript.toString();
	}

	/**
	 * Every checked element is cast to DvSyncSchema. Example: checked [A ADDED, C CHANGED, D
	 * DROPPED with one of two children checked] returns [A], and D's one checked child is appended
	 * to the script here.
	 */
	private List<VirtualSchema> syncChildrenForDroppedSchemasAndRemoveChangedSchemas(List<VirtualSchema> checkedSchemas,
			StringBuilder syncScript, boolean dryRun) throws BackEndException {
		List<VirtualSchema> schemasToBeSynced = new ArrayList<>();
		for (VirtualSchema virtualSchema : checkedSchemas) {
			if (((DvSyncSchema) virtualSchema).getType() == DvSyncSchema.Type.DROPPED) {
				syncChildren(virtualSchema, syncScript, dryRun);
				if (schemasTreeViewer.areAllTheChildrenSelected(virtualSchema)) {
					schemasToBeSynced.add(virtualSchema);
				}
			} else {
				if (((DvSyncSchema) virtualSchema).getType() != DvSyncSchema.Type.CHANGED) {
					schemasToBeSynced.add(virtualSchema);
				}
			}
		}
		return schemasToBeSynced;
	}

	private void syncChildren(VirtualSchema virtualSchema, StringBuilder syncScript, boolean dryRun) throws BackEndException {
		List<String> checkedProceduresOfSchema = schemasTreeViewer.getCheckedProceduresOfSchema(virtualSchema);
		List<String> checkedViewsOfSchema = schemasTreeViewer.getCheckedViewsOfSchema(virtualSchema);
		// A batch is appended when at least one list is non-null, and the other list may then
		// reach the backend as null.
		if (checkedViewsOfSchema != null || checkedProceduresOfSchema != null) {
			syncScript.append(String.join(";;", backEnd.getSchemaService().dvSyncTables(dryRun, virtualSchema.getName(),
					checkedViewsOfSchema, checkedProceduresOfSchema)));
			syncScript.append(";;\n");
		}
	}

	private void syncChildrenForAddedAndChangedSchemas(List<VirtualSchema> checkedSchemas, StringBuilder syncScript, boolean dryRun)
			throws BackEndException {
		for (VirtualSchema virtualSchema : checkedSchemas) {
			if (((DvSyncSchema) virtualSchema).getType() == DvSyncSchema.Type.ADDED
					|| ((DvSyncSchema) virtualSchema).getType() == DvSyncSchema.Type.CHANGED) {
				syncChildren(virtualSchema, syncScript, dryRun);
			}
		}
	}

	@Override
	protected void checkAll(boolean checked) {
		schemasTreeViewer.setAllChecked(checked);
		updateSelectAllButton();
	}

	@Override
	public Composite createControl(Composite parent) {
		// super.createControl runs while the title is "Changes". Afterwards the title is set back
		// to the name given in the constructor.
		setTitle("Changes");
		Composite control = super.createControl(parent);
		setTitle("Virtual schemas");
		return control;
	}

	@Override
	protected void doCreateControls(Composite parent) {
		Composite panel = new Composite(parent, SWT.NONE);
		panel.setLayout(UiTools.createZeroMarginGridLayout(1));

		schemasTreeViewer = new VirtualSchemasTreeViewer(panel, VirtualSchemasTreeViewer.CheckMode.SYNC_MODE);
		schemasTreeViewer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Each user check or uncheck in the tree recomputes the tri-state select-all button.
		schemasTreeViewer.addCheckStateListener(new ICheckStateListener() {
			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				updateSelectAllButton();
			}
		});
	}

	@Override
	public void initialize(List dvSyncSchemas) {
		if (dvSyncSchemas != null) {
			schemasTreeViewer.setInput(dvSyncSchemas);
		}
		checkAll(false);
		selectAllBtn.setSelection(false);
	}

	private void updateSelectAllButton() {
		// Example: with 3 elements, 1 checked gives a grayed, selected button. 0 checked gives
		// unselected, and 3 checked gives selected and not grayed.
		boolean allChecked = schemasTreeViewer.getCheckedCount() == schemasTreeViewer.getElementCount();
		boolean noneChecked = schemasTreeViewer.getCheckedCount() == 0;
		if (!allChecked && !noneChecked) {
			selectAllBtn.setSelection(true);
			selectAllBtn.setGrayed(true);
		} else {
			selectAllBtn.setSelection(allChecked);
			selectAllBtn.setGrayed(false);
		}
	}

	@Override
	List getSelectedDvSyncObjects() {
		ArrayList selectedItems = new ArrayList();
		for (VirtualSchema virtualSchema : schemasTreeViewer.getCheckedSchemas()) {
			if (((DvSyncSchema) virtualSchema).getType() != DvSyncSchema.Type.CHANGED
					&& (
					((DvSyncSchema) virtualSchema).getType() != DvSyncSchema.Type.DROPPED
							|| schemasTreeViewer.areAllTheChildrenSelected(virtualSchema))){
				selectedItems.add(virtualSchema);
			}
			List checkedViewsOfSchema = schemasTreeViewer.getCheckedViewObjectsOfSchema(virtualSchema);
			if (checkedViewsOfSchema != null) {
				selectedItems.addAll(checkedViewsOfSchema);
			}
			List checkedProceduresOfSchema = schemasTreeViewer.getCheckedProcedureObjectsOfSchema(virtualSchema);
			if (checkedProceduresOfSchema != null) {
				selectedItems.addAll(checkedProceduresOfSchema);
			}
		}
		return selectedItems;
	}
}
