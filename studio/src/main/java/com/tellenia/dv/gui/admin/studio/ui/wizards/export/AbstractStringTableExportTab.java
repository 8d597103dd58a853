/*
 * Export tab that lists plain strings in a one-column checkbox table. Each string's check state is
 * kept in a map beside the viewer so it survives refreshes, sorting and filtering; the check
 * listener, checkAll and a refresh override keep map and widgets in step. Subclasses supply the
 * input, an icon and doExport, and export passes the checked names from the map to doExport.
 * Clicking the header flips the sort order through the shared comparator.
 */
package com.tellenia.dv.gui.admin.studio.ui.wizards.export;

import com.tellenia.dv.gui.admin.backend.BackEndException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;

public abstract class AbstractStringTableExportTab extends AbstractExportTab {
	protected CheckboxTableViewer listViewer;
	protected AbstractStringTableComparator comparator = new AbstractStringTableComparator();
	/**
	 * Keys are the element strings put into the table by initInput and values their check states;
	 * only strings present when the controls were built get a key.
	 */
	private Map<String, Boolean> checkedElements = new HashMap<>();

	public AbstractStringTableExportTab(String title) {
		super(title);
	}

	public void export(StringBuilder builder, String separator)
			throws BackEndException {
		// Reads the map rather than the widget, so rows hidden by a filter still count if checked.
		List<String> names = getSelectedItems();
		doExport(builder, names, separator);
	}

	protected abstract void doExport(StringBuilder builder, List<String> names,
			String separator) throws BackEndException;

	public List<String> getSelectedItems(){
		// HashMap iteration order, so names come in no particular order, not the table's sort
		// order.
		return checkedElements.entrySet().stream().filter(e -> e.getValue()).
				map(e -> e.getKey()).collect(Collectors.toList());
	}

	@Override
	protected void checkAll(boolean checked) {
		listViewer.setAllChecked(checked);
		// Overwrites values of existing keys only, so the map's key set stays the same.
		checkedElements.entrySet().forEach(e -> checkedElements.put(e.getKey(), checked));
	}

	@Override
	protected void doCreateControls(Composite pagePanel) {

		listViewer = new CheckboxTableViewer(
				new Table(pagePanel, SWT.CHECK | SWT.MULTI | SWT.V_SCROLL	| SWT.FULL_SELECTION | SWT.BORDER)
			){
				@Override
				public void refresh(){
					// After the base refresh rebuilds rows, their checks are reset from the map;
					// redraw is off meanwhile so the table is painted once.
					super.refresh();
					listViewer.getTable().setRedraw(false);
					Arrays.asList(listViewer.getTable().getItems()).
						forEach(i ->i.setChecked(checkedElements.get((String)i.getData())));
					listViewer.getTable().setRedraw(true);
				}
			};
		Table table = listViewer.getTable();
		table.setLinesVisible(true);
		table.setHeaderVisible(true);

		TableColumnLayout tableColumnLayout = new TableColumnLayout();
		// TableColumnLayout replaces the base class's FillLayout so the single weighted column
		// spans the full width.
		pagePanel.setLayout(tableColumnLayout);

		final TableViewerColumn col = new TableViewerColumn(listViewer,
				SWT.NONE);
		tableColumnLayout.setColumnData(col.getColumn(), new ColumnWeightData(1));
		col.getColumn().setResizable(false);
		col.getColumn().setText("Title");
		col.getColumn().addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Sorting toggles: from the initial SWT.UP the first click gives SWT.DOWN, the
				// next SWT.UP again.
				int sortDirection = getSortDirection();
				comparator.setSortDirection(sortDirection);
				listViewer.getTable().setSortDirection(sortDirection);
				listViewer.getTable().setSortColumn(col.getColumn());
				listViewer.refresh();
			}
		});

		listViewer.setContentProvider(new ArrayContentProvider());

		// Only the icon comes from the subclass; the text stays the default toString. Subclasses
		// may replace this provider in initInput, which runs later.
		listViewer.setLabelProvider(new LabelProvider() {
			@Override
			public Image getImage(Object element) {
				return AbstractStringTableExportTab.this.getImage();
			}
		});

		comparator.setSortDirection(SWT.UP);
		listViewer.setComparator(comparator);

		// Must precede initCheckedElements, which reads the rows this input creates and marks each
		// unchecked in the map.
		initInput(listViewer);
		initCheckedElements();
		// manage further selection changes
		listViewer.addCheckStateListener(new ICheckStateListener() {

			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				// Records the change, then sets select-all: e.g. 1 of 3 checked is mixed, so the
				// box shows selected and grayed; 0 or 3 of 3 clears the gray and sets it off or
				// on.
				checkedElements.put((String)event.getElement(), event.getChecked());
				boolean allChecked = checkedElements.entrySet().stream().allMatch(e -> e.getValue());
				boolean noneChecked = checkedElements.entrySet().stream().allMatch(e -> !e.getValue());
				if (!allChecked && !noneChecked) {
					selectAllBtn.setSelection(true);
					selectAllBtn.setGrayed(true);
				} else {
					selectAllBtn.setSelection(allChecked);
					selectAllBtn.setGrayed(false);
				}
			}
		});

		// An element stays visible when isFiltered returns true; the default keeps every element.
		listViewer.setFilters(new ViewerFilter[]{
				new ViewerFilter(){
					@Override
					public boolean select(Viewer viewer, Object parentElement, Object element) {
						return isFiltered(element);
					}
				}
		});
	}

	protected boolean isFiltered(Object element){
		return true;
	}

	protected int getSortDirection(){
		int sortDirection = comparator.getSortDirection();
		// Returns the opposite of the current direction: SWT.DOWN gives SWT.UP, anything else
		// gives SWT.DOWN.
		return sortDirection == SWT.DOWN ? SWT.UP : SWT.DOWN;

	}

	private void initCheckedElements(){
		Arrays.asList(listViewer.getTable().getItems()).
			forEach(item ->checkedElements.put((String)item.getData(),false));
	}

	protected abstract void initInput(CheckboxTableViewer tableViewer);

	protected abstract Image getImage();
}
