/*
 * Base class for one export wizard tab. createControl builds a column with a "select all" check
 * box, an optional second select-all box from a subclass hook, and a filling panel that
 * doCreateControls populates. Only after that panel exists are all items checked and the box set,
 * so subclasses must have their viewer ready before checkAll runs. Subclasses supply export, which
 * appends the chosen items to a shared StringBuilder, and refreshTabView; clearSelection resets
 * every selection control the tab has created.
 */
package com.tellenia.dv.gui.admin.studio.ui.wizards.export;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;

import java.io.IOException;

import javax.inject.Inject;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public abstract class AbstractExportTab {

	/**
	 * Injected by field, so export and data loading work only after the injector has filled it.
	 */
	@Inject
	protected IBackEnd backEnd;
	
	protected Composite container;
	protected Button selectAllBtn;
	protected Button selectAllUsedBtn;
	protected String title;
	protected Button noValidationButton;
	/**
	 * Starts true and follows the no-validation check box once that box exists;
	 * uncheckNoValidationButton sets it false only when the box was created.
	 */
	protected boolean noValidation = true;

	public AbstractExportTab(String title) {
		this.title = title;
	}

	public Composite createControl(Composite parent) {
		this.container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout());
		
		selectAllBtn = new Button(container, SWT.CHECK);
		selectAllBtn.setText(getSelectAllTitle());
		selectAllBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// A user click ends any mixed (grayed) state and clears the "used" box, so the two
				// select-all modes never both show as on; then every item follows this box.
				selectAllBtn.setGrayed(false);
				if (selectAllUsedBtn != null) {
					selectAllUsedBtn.setSelection(false);
				}
				checkAll(selectAllBtn.getSelection());
			}
		});
		// Hook placed between the two widgets so a subclass's extra box appears right under
		// select-all; the default adds nothing and leaves selectAllUsedBtn null.
		createSelectAllUsedButton();
		Composite pagePanel = new Composite(container, SWT.NONE);
		pagePanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		pagePanel.setLayout(new FillLayout());
		// The subclass fills the panel and may replace its FillLayout with its own.
		doCreateControls(pagePanel);

		// Runs after doCreateControls because checkAll works on the viewer that call creates, so a
		// new tab opens with all items checked.
		selectAllBtn.setSelection(true);
		checkAll(true);
		return container;
	}
	
	protected void createSelectAllUsedButton(){}

	/**
	 * Export of all items matching the filter and selected entities.
	 * 
	 * @throws BackEndException
	 * @throws IOException
	 */
	public abstract void export(StringBuilder builder, String separator)
			throws BackEndException, IOException;

	public String getTitle() {
		return title;
	}

	public void clearSelection() {
		// Steps run as list items, "used" items, no-validation box, then subclass extras; each
		// step skips widgets that were never created.
		uncheckSelectedItems();
		uncheckUsedSelectedItems();
		uncheckNoValidationButton();
		uncheckAdditionalElements();
	}
	
	protected String getSelectAllTitle(){
		// For example, title "Attributes" gives "Select all attributes".
		return new StringBuilder("Select all ").append(title.toLowerCase()).toString();
	}

	/**
	 * Select or unselect all the <b>available</b> items in the table viewer.
	 * 
	 * @param checked
	 */
	protected abstract void checkAll(boolean checked);

	protected abstract void checkAllUsed(boolean checked);

	protected abstract void doCreateControls(Composite pagePanel);
	
	/**
	 * @return true if either select-all button is missing or checked, false otherwise
	 */
	protected boolean isEnabled(){
		// True when selectAllBtn is absent or checked, or when selectAllUsedBtn is absent or
		// checked; without a subclass-created second box the result is always true.
		if ((selectAllBtn != null && selectAllBtn.getSelection()) || selectAllBtn == null ||
				(selectAllUsedBtn != null && selectAllUsedBtn.getSelection()) || selectAllUsedBtn == null){
			return true;
		}
		return false;
	}
	
	protected void createNoValidationButton(Composite contentPanel, String buttonText) {
		this.noValidationButton = new Button(contentPanel, SWT.CHECK);
		noValidationButton.setText(buttonText);
		noValidationButton.setSelection(noValidation);
		noValidationButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Keeps the flag in step with the box so code reading noValidation need not touch
				// the widget.
				noValidation = noValidationButton.getSelection();
			}
		});
	}
	
	/**
	 * Hook for subclasses with more controls; clearSelection calls it last.
	 */
	protected void uncheckAdditionalElements(){
		
	}
	
	protected void uncheckSelectedItems(){
		if (selectAllBtn != null) {
			selectAllBtn.setSelection(false);
			// Setting the box programmatically does not fire its selection listener, so the items
			// are unchecked explicitly.
			checkAll(false);
		}
	}
	
	protected void uncheckUsedSelectedItems(){
		if (selectAllUsedBtn != null) {
			selectAllUsedBtn.setSelection(false);
			checkAllUsed(false);
		}
	}
	
	protected void uncheckNoValidationButton(){
		if (this.noValidationButton != null) {
			this.noValidationButton.setSelection(false);
			this.noValidation = false;
		}
	}
	
	public abstract void refreshTabView();

}
