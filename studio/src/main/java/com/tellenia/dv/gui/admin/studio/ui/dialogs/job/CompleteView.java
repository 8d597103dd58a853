/*
 * Shows one checkbox for gathering native statistics and keeps an immutable CompleteLoad in step
 * with it. Each click and each initializeValues call replaces the model with a new CompleteLoad
 * built from the checkbox state. getReplicationModel therefore returns the current choice, and
 * getError never reports a problem.
 */
package com.tellenia.dv.gui.admin.studio.ui.dialogs.job;

import com.tellenia.dv.gui.admin.backend.utils.DomainBean;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class CompleteView extends DomainBean implements ReplicationView {

	private Composite composite;
	private Button gatherNativeStatsBtn;
	/**
	 * Defaults to gathering statistics; the constructor copies this value into the checkbox.
	 */
	private CompleteLoad model = new CompleteLoad();

	public CompleteView(Composite parent) {
		composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		composite.setLayout(new GridLayout());
		gatherNativeStatsBtn = new Button(composite, SWT.CHECK);
		gatherNativeStatsBtn
				.setText("Gather native statistics after replication");
		initializeValues(model);
		initializeBinding();
	}

	private void initializeBinding() {
		SelectionAdapter selectionListener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				refreshModel();
			}
		};
		gatherNativeStatsBtn.addSelectionListener(selectionListener);
	}

	private void refreshModel() {
		model = new CompleteLoad(gatherNativeStatsBtn.getSelection());
	}

	public void initializeValues(CompleteLoad model) {
		gatherNativeStatsBtn.setSelection(model.isGatherNativeStats());
		// Needed because setSelection does not fire a selection event, so the listener alone would
		// leave the previous model in place.
		refreshModel();
	}

	@Override
	public ReplicationModel getReplicationModel() {
		return model;
	}

	@Override
	public String getError() {
		return null;
	}

	@Override
	public String getDisplayName() {
		return "Complete";
	}

	@Override
	public Composite getComposite() {
		return composite;
	}
}
