/*
 * Export tab listing resource attributes in a three-column checkbox table. fetchInput loads
 * attributes from the schema service into a field, and doCreateControls and refreshTabView hand
 * that list to the viewer, so rows appear only after fetchInput has run. Check state lives in the
 * viewer alone; a listener and checkAll keep the select-all box showing all, none or a mixed
 * grayed state. export reads the checked rows on the UI thread and passes them to the export
 * service, and header clicks re-sort by that column with the direction toggled.
 */
package com.tellenia.dv.gui.admin.studio.ui.wizards.export;

import com.tellenia.dv.export.attr.Attr;
import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class ExportAttrsTab extends AbstractExportTab implements DataFetch {

	private static Logger logger = LogManager.getLogger(ExportAttrsTab.class);
	
	/**
	 * Filled by fetchInput; keeps its previous value when loading fails.
	 */
	private List<Attr> inputAttrs;
	private final ExportAttrsComparator comparator = new ExportAttrsComparator();
	private CheckboxTableViewer attrListViewer;

	public ExportAttrsTab() {
		super("Attributes");
	}

	@Override
	public void export(StringBuilder builder, String separator) throws BackEndException, IOException {
		final MutableObject<Object[]> holder = new MutableObject<>();
		// syncExec runs the read on the UI thread and blocks until it ends, so export can be
		// called from a worker thread; the holder carries the array out of the lambda.
		Display.getDefault().syncExec(() -> holder.setValue(attrListViewer.getCheckedElements()));

		List<Attr> toExport = Arrays.stream(holder.getValue())
		.map(Attr.class::cast)
		.collect(Collectors.toList());

		backEnd.getExportService().exportAttrs(builder, separator, toExport);
	}

	@Override
	protected void checkAll(boolean checked) {
		attrListViewer.setAllChecked(checked);
		// Brings the select-all box back in line with the new check state.
		tweakSelectAll();
	}
	
	@Override
	protected void checkAllUsed(boolean checked) {
	}
	
	private void tweakSelectAll(){
		// With no rows, "all" and "none" would both hold, so the box is left unchanged.
		if (attrListViewer.getTable().getItemCount() == 0) {
			return;
		}
		// e.g. 2 of 5 rows checked is neither all nor none, so the box shows selected and grayed.
		boolean allChecked = attrListViewer.getCheckedElements().length == attrListViewer.getTable().getItemCount();
		boolean noneChecked = attrListViewer.getCheckedElements().length == 0;
		if (!allChecked && !noneChecked) {
			selectAllBtn.setSelection(true);
			selectAllBtn.setGrayed(true);
		} else {
			selectAllBtn.setSelection(allChecked);
			selectAllBtn.setGrayed(false);
		}

	}

	@Override
	protected void doCreateControls(Composite pagePanel) {
		
		Composite layout = new Composite(pagePanel, SWT.NONE);
		layout.setLayout(UiTools.createZeroMarginGridLayout(1));

		attrListViewer = createAttrList(layout);
		// The viewer must exist before initInput sets inputAttrs as its content.
		initInput();
	}

	private void initInput() {
		// UiTools.safeExecute receives the action, an error message and a supplier of the server
		// version.
		UiTools.safeExecute(()-> attrListViewer.setInput(inputAttrs),
		"Error while reading attributes.",() -> ServerVersion.getServerVersion(backEnd));
	}

	private CheckboxTableViewer createAttrList(Composite layout) {
		Composite viewerLayout = new Composite(layout, SWT.NONE);
		viewerLayout.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		CheckboxTableViewer listViewer = new CheckboxTableViewer(
				new Table(viewerLayout, SWT.CHECK | SWT.MULTI | SWT.V_SCROLL
						| SWT.FULL_SELECTION | SWT.BORDER));
		Table table = listViewer.getTable();
		table.setLinesVisible(true);
		table.setHeaderVisible(true);

		TableColumnLayout tableColumnLayout = new TableColumnLayout();
		viewerLayout.setLayout(tableColumnLayout);
		
		// Each column gets weight 1, so the three share the width equally; the function gives each
		// cell's text from its Attr.
		createColumn(listViewer, tableColumnLayout, "Resource", ExportAttrsColumn.RESOURCE, attr -> attr.getResourceName());
		createColumn(listViewer, tableColumnLayout, "Attribute", ExportAttrsColumn.ATTRIBUTE, attr -> attr.getAttr());
		createColumn(listViewer, tableColumnLayout, "Value", ExportAttrsColumn.VALUE, attr -> attr.getAttrVal());
		// Initial order is ascending by resource name.
		comparator.setSortDirection(SWT.UP);
		comparator.setColumn(ExportAttrsColumn.RESOURCE);
		listViewer.setComparator(comparator);

		listViewer.setContentProvider(new ArrayContentProvider());

		// Any user check change brings the select-all box back in line.
		listViewer.addCheckStateListener(event -> tweakSelectAll());
		return listViewer;
	}

	private void createColumn(CheckboxTableViewer listViewer,
			TableColumnLayout tableColumnLayout, String columnName,
			ExportAttrsColumn columnType, Function<Attr, String> labelProvider) {
		final TableViewerColumn col = new TableViewerColumn(
				listViewer, SWT.NONE);
		tableColumnLayout.setColumnData(col.getColumn(), new ColumnWeightData(1));
		col.getColumn().setResizable(true);
		col.getColumn().setText(columnName);
		col.getColumn().setToolTipText(columnName);

		col.setLabelProvider(new CellLabelProvider() {

			@Override
			public void update(ViewerCell cell) {
				Attr attr = (Attr) cell.getElement();
				cell.setText(labelProvider.apply(attr));
			}
		});

		col.getColumn().addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The column type is captured per column, so each header sorts by its own field.
				applySorting(columnType, col.getColumn());
			}
		});
		
		UiTools.setMinimumColumnWidth(col.getColumn());
	}
	
	private void applySorting(ExportAttrsColumn columnType, TableColumn column) {
		// The direction flips on every click whichever column was sorted before: e.g. after
		// ascending by resource, clicking Value sorts Value descending.
		int sortDirection = getSortDirection();
		comparator.setColumn(columnType);
		comparator.setSortDirection(sortDirection);
		attrListViewer.getTable().setSortDirection(sortDirection);
		attrListViewer.getTable().setSortColumn(column);
		attrListViewer.refresh();
	}
	
	private int getSortDirection(){
		int sortDirection = comparator.getSortDirection();
		// Opposite of the current direction: SWT.DOWN gives SWT.UP, anything else SWT.DOWN.
		return sortDirection == SWT.DOWN ? SWT.UP : SWT.DOWN;
		
	}
	
	public void fetchInput(){
		try {
			// On failure the error is logged and the previous list is kept, so the caller sees no
			// exception.
			inputAttrs = backEnd.getSchemaService().getAttrs();
		} catch (BackEndException e) {
			logger.error("Exception happened while retrieving the attrs", e);
		}
	}

	@Override
	public void refreshTabView() {
		// Hands the viewer the list last fetched, then refreshes its rows.
		initInput();
		attrListViewer.refresh();
	}

}
