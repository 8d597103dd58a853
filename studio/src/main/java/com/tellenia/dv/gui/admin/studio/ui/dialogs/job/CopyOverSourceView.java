/*
 * Builds the "Copy Over" replication page: a target table name plus a radio group choosing
 * drop-and-recreate, delete or truncate. Radio changes run updateModel. validate turns a valid
 * name and the chosen method into a CopyOverSourceLoad. The first valid pass creates that model,
 * and later valid passes update the same object in place, including one handed in through
 * initializeValues. A failing pass sets the error and leaves any earlier model as it was.
 */
package com.tellenia.dv.gui.admin.studio.ui.dialogs.job;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.studio.IAppConstants;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.dialogs.job.CopyOverSourceLoad.CleanMethod;

import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.nebula.jface.viewer.radiogroup.RadioGroupViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class CopyOverSourceView extends AbstractReplicationView implements
		ReplicationView {

	private CopyOverSourceLoad copyOverSourceModel;
	/**
	 * Holds the method read from the radio group during the latest valid pass.
	 */
	private CopyOverSourceLoad.CleanMethod cleanup;
	private RadioGroupViewer dropRadioGroup;

	public CopyOverSourceView(Composite parent, IBackEnd backEnd, List<String> targetDataSources) {
		super(parent, backEnd, targetDataSources);
		// layout
		rootPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		rootPanel.setLayout(UiTools.createZeroMarginGridLayout(1, true));
		// name and identity
		Composite identityPanel = new Composite(rootPanel, SWT.NONE);
		identityPanel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		identityPanel.setLayout(new GridLayout(2, false));
		createTableNameControls(identityPanel);
		createCopyOverControls(identityPanel);
		updateModel();
	}

	@Override
	public CopyOverSourceLoad getReplicationModel() {
		return copyOverSourceModel;
	}

	private void createCopyOverControls(Composite parent) {
		Label actionLabel = new Label(parent, SWT.NONE);
		actionLabel.setText("Cleanup method");
		actionLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1,
				1));
		
	    // Offers every CleanMethod value as a vertical radio button, labelled by the provider
	    // below, with DROP selected initially.
	    dropRadioGroup = new RadioGroupViewer(parent, SWT.VERTICAL);
	    dropRadioGroup.setContentProvider(new ArrayContentProvider());
	    dropRadioGroup.getControl().setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1,
				1));
	    dropRadioGroup.setLabelProvider(new LabelProvider(){
	    	@Override
	    	public String getText(Object element) {
	            switch ((CleanMethod) element) {
	              case DROP:
	                  return "Drop and recreate the table";
	              case DELETE:
	            	  return "Delete all rows from the table";
	              case TRUNCATE:
	            	  return "Truncate all rows from the table";
	              default:
	            	  break;
	            }
	            // Reached only by a value with no case above, which then gets the provider's
	            // default text.
	            return super.getText(element);
	        }
	    });
	    dropRadioGroup.setInput(CleanMethod.values());
	    dropRadioGroup.setSelection(new StructuredSelection(CleanMethod.DROP));
	    // Any change of method revalidates so the model picks up the new choice.
	    dropRadioGroup.addPostSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				updateModel();
			}
		});
	}

	@Override
	protected void validate() {
		if (selectedDs == null || selectedDs.isEmpty()) {
			setError("Please select a datasource");
			return;
		}
		String tableName = newTableNameText.getText().isEmpty() ? ""
				: selectedDs + "." + newTableNameText.getText();
		String errorMsg = "";
		if (tableName.isEmpty()) {
			errorMsg += "Table name can`t be empty. ";
		}
		if (!IAppConstants.Constraints.TABLE_NAME_PATTERN.matcher(tableName).matches()) {
			setError("Illegal table name. It may contain only Latin letters, digits and underscore.");
			return;
		}
		if (!errorMsg.isEmpty()) {
			setError(errorMsg);
			return;
		}
		setError(null);
		// Read only after the name checks pass, so the method is captured only on a valid pass.
		cleanup = (CleanMethod) ((StructuredSelection)dropRadioGroup.getSelection()).getFirstElement();
		// instanceof is false for null, so the first valid pass creates the model and later passes
		// mutate it.
		if (copyOverSourceModel instanceof CopyOverSourceLoad) {
			copyOverSourceModel.setTargetTable(tableName);
			copyOverSourceModel.setCleanup(cleanup);
		} else {
			copyOverSourceModel = new CopyOverSourceLoad(tableName, cleanup);
		}
	}

	@Override
	public String getDisplayName() {
		return "Copy Over";
	}

	@Override
	public Composite getComposite() {
		return rootPanel;
	}

	/**
	 * Expects a target in "datasource.table" form. "ds1.orders" puts "orders" in the text and
	 * selects "ds1" in the datasource combo. The datasource is cut at the first dot, and a target
	 * with no dot makes substring throw.
	 */
	public void initializeValues(CopyOverSourceLoad copyOverSourceLoad) {
		String targetTable = copyOverSourceLoad.getTargetTable();
		newTableNameText.setText(targetTable.substring(targetTable.indexOf(".") + 1, targetTable.length()));
		String ds = copyOverSourceLoad.getTargetTable();
		ds = ds.substring(0, ds.indexOf("."));
		Combo combo = dsListViewer.getCombo();
		combo.select(combo.indexOf(ds));
		dropRadioGroup.setSelection(new StructuredSelection(copyOverSourceLoad.getCleanup()));
		selectDs(ds);
		// Kept as the model, so later valid passes of validate update this object in place.
		this.copyOverSourceModel = copyOverSourceLoad;
	}
}
