/*
 * Shows the view model's sources in a two-column table of name and alias, and reports the user's
 * row selection to the shared selection manager. The viewer reads the model's source list through
 * an observable content provider. The label provider observes the name and alias properties of
 * every element that provider knows, so rows refresh when those properties change. Only the alias
 * column can be edited, and its edits are bound to the source's alias property through a data
 * binding context made during column setup.
 */
package com.tellenia.dv.gui.admin.studio.ui.viewseditor;

import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.viewseditor.model.Source;
import com.tellenia.dv.gui.admin.studio.ui.viewseditor.model.ViewModel;

import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.beans.BeanProperties;
import org.eclipse.core.databinding.beans.IBeanValueProperty;
import org.eclipse.core.databinding.property.Properties;
import org.eclipse.core.databinding.property.value.IValueProperty;
import org.eclipse.jface.databinding.swt.WidgetProperties;
import org.eclipse.jface.databinding.viewers.CellEditorProperties;
import org.eclipse.jface.databinding.viewers.ObservableListContentProvider;
import org.eclipse.jface.databinding.viewers.ObservableMapLabelProvider;
import org.eclipse.jface.databinding.viewers.ObservableValueEditingSupport;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;

public class SourcesSettings extends Composite {
	
	/**
	 * Columns are built first and the input is set last, because JFace needs the content provider
	 * in place before setInput.
	 */
	public SourcesSettings(Composite parent, ViewModel model, ViewBuilderSelectionManager selectionManager) {
		super(parent, SWT.NONE);
		TableColumnLayout columnLayout = new TableColumnLayout();
		setLayout(columnLayout);
		TableViewer tableViewer = new TableViewer(this, SWT.BORDER | SWT.FULL_SELECTION);
		createColumns(tableViewer, columnLayout);
		ObservableListContentProvider contentProvider = new ObservableListContentProvider();
		tableViewer.setContentProvider(contentProvider);
		String[] propertyNames = { Source.NAME_PROPERTY, Source.ALIAS_PROPERTY };
		// Name is observed before alias, and this order matches the column order, so column 0
		// shows the name and column 1 the alias.
		ObservableMapLabelProvider lableProvider = new ObservableMapLabelProvider(Properties.observeEach(contentProvider.getKnownElements(), BeanProperties.values(propertyNames)));
		tableViewer.setLabelProvider(lableProvider);
		tableViewer.setColumnProperties(propertyNames);
		final Table table = tableViewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		// The model's source list is the input that the observable content provider watches for
		// additions and removals.
		tableViewer.setInput(model.getSources());
		tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// Selection is forwarded only while this table holds keyboard focus, so selection
				// changes that happen while another control has focus do not push back into the
				// manager.
				if (table.isFocusControl()) {
					if (event.getSelection().isEmpty()) {
						selectionManager.clearSelection();
					} else {
						// The table is created without SWT.MULTI, so the first element is the
						// single selected source.
						selectionManager.setSelection(((IStructuredSelection) event.getSelection()).getFirstElement());
					}
				}
			}
		});
	}
	
	private void createColumns(TableViewer tableViewer, TableColumnLayout tableColumnLayout) {
        // This context collects the bindings that the alias cell editor creates while a cell is
        // being edited.
        final DataBindingContext bindingContext = new DataBindingContext();

		{ // Name
			TableViewerColumn col = new TableViewerColumn(tableViewer, SWT.NONE);
			// Both columns get weight 2, so they split the available table width equally.
			tableColumnLayout.setColumnData(col.getColumn(), new ColumnWeightData(2));
            col.getColumn().setAlignment(SWT.LEFT);
            // TODO: Localize
            col.getColumn().setText("Table name"); //$NON-NLS-1$
            col.getColumn().setToolTipText("Table name"); //$NON-NLS-1$
            col.getColumn().setResizable(true);
            UiTools.setMinimumColumnWidth(col.getColumn());
		}

		{ // Alias
			TableViewerColumn col = new TableViewerColumn(tableViewer, SWT.NONE);
			tableColumnLayout.setColumnData(col.getColumn(), new ColumnWeightData(2));
            col.getColumn().setAlignment(SWT.LEFT);
            // TODO: Localize
            col.getColumn().setText("Alias"); //$NON-NLS-1$
            col.getColumn().setToolTipText("Alias"); //$NON-NLS-1$
            col.getColumn().setResizable(true);
            UiTools.setMinimumColumnWidth(col.getColumn());
            // The editor's text is observed through its Modify events and bound to the alias bean
            // property of the Source being edited.
            IValueProperty cellEditorControlText = CellEditorProperties.control().value(WidgetProperties.text(SWT.Modify));
            IBeanValueProperty propName = BeanProperties.value(Source.class, Source.ALIAS_PROPERTY);
            col.setEditingSupport(ObservableValueEditingSupport.create(tableViewer, bindingContext, new TextCellEditor(tableViewer.getTable()), cellEditorControlText, propName));
		}

	}

}
