/*
 * A read-only table of index entries with three equally weighted columns: index name, column name
 * and index type. The constructor builds the widget tree, sets an array content provider and the
 * IndexViewerComaparator, adds select-all and copy key handling, and then creates the columns.
 * Each column header passes its index constant to the comparator, so clicking a header sorts by
 * that column. setInput, the listener methods and getControl delegate to the inner TableViewer.
 * Filtering, menu managers and refresh delegates are not supported, and their setters throw.
 */
package com.tellenia.dv.gui.admin.studio.ui.schema.indexes;

import com.tellenia.dv.gui.admin.backend.Schemas.Index;
import com.tellenia.dv.gui.admin.studio.handlers.KeyBindingHandler;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.SelectionAwareMenuManager;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.schema.KeyCopyActionListener;
import com.tellenia.dv.gui.admin.studio.ui.viewers.DomainViewer;

import java.util.List;

import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;

public class IndexViewer extends Composite implements DomainViewer<Index>
{

	/**
	 * Keys handed to the comparator for each column. The comparator maps each key to the same
	 * Index property that the label provider shows for that column, so the two must stay in step.
	 */
	public static final int INDEX_NAME_INDEX = 0;
	public static final int COLUMN_NAME_INDEX = 1;
	public static final int TYPE_INDEX = 2;

	private TableViewer indexViewer;
	private TableColumnLayout columnLayout;
	private IndexViewerComaparator indexComaparator;

	public IndexViewer(Composite parent, ESelectionService selectionService)
	{
		super(parent, SWT.NONE);
		this.setLayout(new FillLayout());
		// The table column layout needs a container holding only the table
		Composite innerContainer = new Composite(this, SWT.NONE);
		// MULTI allows several rows to be selected, and FULL_SELECTION highlights the whole row.
		indexViewer = new TableViewer(innerContainer,
				SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
		UiTools.enableCtrlAfor(indexViewer);
		Table table = indexViewer.getTable();
		columnLayout = new TableColumnLayout();
		// The column layout goes on the inner container, while this composite keeps its
		// FillLayout.
		innerContainer.setLayout(columnLayout);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		// Takes the List given to setInput and shows one row per Index.
		ArrayContentProvider contentProvider = new ArrayContentProvider();
		indexViewer.setContentProvider(contentProvider);
		indexComaparator = new IndexViewerComaparator();
		indexViewer.setComparator(indexComaparator);
		// The copy shortcut is Ctrl+C, or Command+C on macOS, as chosen by
		// selectKeyShortcutWhenMac.
		indexViewer.getTable().addKeyListener(
				new KeyCopyActionListener(selectionService, KeyBindingHandler.selectKeyShortcutWhenMac("ctrl+c",
						"command+c")));
		// Columns are created after the comparator exists, because each header gets its selection
		// adapter from it.
		createIndexViewerColumns();
	}

	@Override
	public void addDoubleClickListener(IDoubleClickListener listener)
	{
		indexViewer.addDoubleClickListener(listener);
	}

	@Override
	public void addSelectionChangedListener(ISelectionChangedListener listener)
	{
		indexViewer.addSelectionChangedListener(listener);
	}

	private void createIndexViewerColumns()
	{
		createIndexViewerColumn(INDEX_NAME_INDEX, "Name", "Index name", new ColumnLabelProvider() {
			@Override
			public String getText(Object element)
			{
				// Label providers cast each element to Index, so the input must hold only Index
				// objects.
				return ((Index) element).getIndexName();
			}
		});
		createIndexViewerColumn(COLUMN_NAME_INDEX, "Column", "Column name", new ColumnLabelProvider() {
			@Override
			public String getText(Object element)
			{
				return ((Index) element).getColumnName();
			}
		});
		createIndexViewerColumn(TYPE_INDEX, "Type", "Type of the index", new ColumnLabelProvider() {
			@Override
			public String getText(Object element)
			{
				return ((Index) element).getType();
			}
		});
	}

	private void createIndexViewerColumn(int columnIndex, String title, String tooltip,
			ColumnLabelProvider columnLabelProvider)
	{
		TableViewerColumn col = new TableViewerColumn(indexViewer, SWT.NONE);
		// A weight of 1 for every column splits the width evenly, giving each of the three columns
		// a third.
		columnLayout.setColumnData(col.getColumn(), new ColumnWeightData(1));
		col.getColumn().setAlignment(SWT.LEFT);
		col.getColumn().setText(title);
		col.getColumn().setToolTipText(tooltip);
		col.getColumn().setResizable(true);
		col.setLabelProvider(columnLabelProvider);
		// A header click sets the comparator's sort column and direction, then refreshes the
		// viewer.
		col.getColumn().addSelectionListener(
				indexComaparator.getColumnSelectionAdapter(indexViewer, col.getColumn(), columnIndex));
		UiTools.setMinimumColumnWidth(col.getColumn());
	}

	@Override
	public Control getControl()
	{
		return indexViewer.getControl();
	}

	@Override
	public boolean isFilteringEnabled()
	{
		// Filtering is reported as off, which matches setFilter throwing.
		return false;
	}

	@Override
	public void setFilter(String searchPhrase)
	{
		// Throws for every phrase, because isFilteringEnabled is never true here.
		throw new UnsupportedOperationException();
	}

	@Override
	public void setInput(List<Index> input)
	{
		// Replaces the rows, which the comparator orders by the current sort column.
		indexViewer.setInput(input);
	}

	@Override
	public void setMenuManager(SelectionAwareMenuManager menuManager)
	{
		// No context menu support; any call throws.
		throw new UnsupportedOperationException();
	}

	@Override
	public void setRefreshDelegate(ExceptionExecutable refreshOperation)
	{
		throw new UnsupportedOperationException();
	}
}
