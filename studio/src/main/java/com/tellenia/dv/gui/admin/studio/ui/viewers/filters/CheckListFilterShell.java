/*
 * Builds the popup for CHECK-type column filters: a free-text box above a one-column checkbox list
 * of the column's distinct values. FilterShell calls createListViewer while it is being
 * constructed, and calls setInput when it opens to fill the list and restore the column's stored
 * filter. Enter in the text box or the list, or the base shell's apply button, calls
 * filterPressed. That method reads getFilterData and hands the checked values plus the text to the
 * FilterManager.
 */
package com.tellenia.dv.gui.admin.studio.ui.viewers.filters;

import com.tellenia.dv.gui.admin.studio.ui.KeyStrokeAdapter;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

public class CheckListFilterShell<T> extends FilterShell<T> {

	private Text fullTextFilter;
	private CheckboxTableViewer exactValuesTable;

	public CheckListFilterShell(Shell parentShell, int x, int y,
			FilterManager<T> filterManager, int columnIndex) {
		super(parentShell, x, y, filterManager, columnIndex);
	}

	/**
	 * Builds a fresh set from the checked elements; the unchecked cast holds because the list's
	 * input is the Set<T> passed to setInput.
	 */
	private Set<T> getSelectedValues() {
		Set<T> exactValues = new HashSet<T>();
		for (Object object : exactValuesTable.getCheckedElements()) {
			exactValues.add((T) object);
		}
		return exactValues;
	}

	@Override
	protected void createListViewer(Composite parent) {
		fullTextFilter = new Text(parent, SWT.BORDER);
		// Span 3 fills a whole row of the base shell's three-column grid, so the text box,
		// separator and list each sit on their own row above the three buttons.
		fullTextFilter.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false, 3, 1));
		fullTextFilter.addKeyListener(new KeyStrokeAdapter("Enter") {
					@Override
					protected void onAction() {
						filterPressed();
					}
		});

		Label label = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
		label.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false, 3, 1));

		Composite listPanel = new Composite(parent, SWT.NONE);
		listPanel.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 3, 1));

		TableColumnLayout tableColumnLayout = new TableColumnLayout();
		// TableColumnLayout is set on the wrapper panel so that the single column, weighted 1,
		// always stretches to the panel's width.
		listPanel.setLayout(tableColumnLayout);

		exactValuesTable = CheckboxTableViewer.newCheckList(listPanel, SWT.FULL_SELECTION);
		exactValuesTable.getTable().setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 3, 1));
		exactValuesTable.getTable().setBackground(getBackground());

		exactValuesTable.setContentProvider(new ArrayContentProvider());
		exactValuesTable.getTable().addKeyListener(new KeyStrokeAdapter("Enter") {
					@Override
					protected void onAction() {
						filterPressed();
					}
		});

		// Ticking a box also selects that row, so the highlighted row follows the last check
		// change.
		exactValuesTable.addCheckStateListener(new ICheckStateListener() {
			public void checkStateChanged(CheckStateChangedEvent event) {
				exactValuesTable.setSelection(new StructuredSelection(event.getElement()));
			}
		});

		TableColumn col = new TableColumn(exactValuesTable.getTable(),
				SWT.LEFT);
		tableColumnLayout.setColumnData(col, new ColumnWeightData(1));
		col.setAlignment(SWT.LEFT);
		col.setResizable(false);
	}

	/**
	 * The base class shrinks the shell height by however much this table's current height exceeds
	 * its preferred height.
	 */
	@Override
	protected Control getExpandingControl() {
		return exactValuesTable.getTable();
	}

	@Override
	protected ColumnFilterData<T> getFilterData() {
		// Empty text turns into null inside ColumnFilterData, so with no boxes ticked the result
		// is empty and FilterManager removes the column's filter instead of storing it.
		ColumnFilterData<T> newColumnFilterData = new ColumnFilterData<T>(getSelectedValues(), fullTextFilter.getText());
		return newColumnFilterData;
	}

	@Override
	protected void setInput(ColumnFilterData<T> currentData, Set<T> distinctValues) {
		// ArrayContentProvider accepts a collection, so the distinct-value set is used directly as
		// the list input.
		exactValuesTable.setInput(distinctValues);
		// A null currentData means the column has no stored filter, so nothing is checked and the
		// text box stays blank.
		if (currentData != null)
			exactValuesTable.setCheckedElements(currentData.getFilters().toArray());
		// Stored text is never an empty string, because ColumnFilterData turns empty into null, so
		// only real text is put back.
		if(currentData != null && currentData.getFullText() != null)
			fullTextFilter.setText(currentData.getFullText());
	}

}
