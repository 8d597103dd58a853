/*
 * Shows the view model's output columns in a table of name, alias, type and cast-to type. Alias is
 * edited in a text cell editor and the cast type in a read-only combo, both bound to OutputColumn
 * bean properties. Rows come from the model's column list and relabel from observed bean
 * properties. Selecting a row while the table has focus sends the first selected column to the
 * shared selection manager, or clears it when nothing is selected. The cast-type combo is refilled
 * for each row when editing starts, with an empty no-cast entry followed by that column's allowed
 * cast types.
 */
package com.tellenia.dv.gui.admin.studio.ui.viewseditor;

import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.viewseditor.model.OutputColumn;
import com.tellenia.dv.gui.admin.studio.ui.viewseditor.model.ViewModel;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.beans.BeanProperties;
import org.eclipse.core.databinding.beans.IBeanValueProperty;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.databinding.property.Properties;
import org.eclipse.core.databinding.property.value.IValueProperty;
import org.eclipse.jface.databinding.swt.WidgetProperties;
import org.eclipse.jface.databinding.viewers.CellEditorProperties;
import org.eclipse.jface.databinding.viewers.ObservableListContentProvider;
import org.eclipse.jface.databinding.viewers.ObservableMapLabelProvider;
import org.eclipse.jface.databinding.viewers.ObservableValueEditingSupport;
import org.eclipse.jface.databinding.viewers.ViewerProperties;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ComboBoxViewerCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;

/*
 * Edit metadata of output table
 */

public class OutputSettings extends Composite {

	/**
	 * Create the composite.
	 * @param parent
	 * @param model
	 * @param selectionManager
	 */
	public OutputSettings(Composite parent, ViewModel model, ViewBuilderSelectionManager selectionManager) {
		super(parent, SWT.NONE);

		// The table is this composite's only child, and the TableColumnLayout sizes its columns
		// from the weights set in createColumns.
		TableColumnLayout columnLayout = new TableColumnLayout();
		setLayout(columnLayout);

		TableViewer tableViewer = new TableViewer(this, SWT.BORDER | SWT.FULL_SELECTION);
		createColumns(tableViewer, columnLayout);
		ObservableListContentProvider contentProvider = new ObservableListContentProvider();
		tableViewer.setContentProvider(contentProvider);

		// Order must match the column order in createColumns, since the label provider takes
		// column i's text from property i.
		String[] propertyNames = new String[] { "name", "alias",
		                                       "type", "castType" };
		ObservableMapLabelProvider lableProvider = new ObservableMapLabelProvider(Properties.observeEach(contentProvider.getKnownElements(), BeanProperties.values(propertyNames)));
		tableViewer.setLabelProvider(lableProvider);
		tableViewer.setColumnProperties(propertyNames);
		Table table = tableViewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		tableViewer.setInput(model.getColumns());

		tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(final SelectionChangedEvent event) {
				// Only user-driven selection (table focused) reaches the manager; an empty
				// selection clears it, otherwise only the first element is sent.
				if (table.isFocusControl()) {
					if (event.getSelection().isEmpty()) {
						selectionManager.clearSelection();
					} else {
						selectionManager.setSelection(((IStructuredSelection) event.getSelection()).getFirstElement());
					}
				}
			}

		});

	}
				/**
				 * Builds the four columns in propertyNames order; weights 2:1:1:1 give the name
				 * column twice the width of each other column.
				 */
				private void createColumns(final TableViewer tableViewer, TableColumnLayout tableColumnLayout) {
				    final DataBindingContext bindingContext = new DataBindingContext();

				    TableViewerColumn col = new TableViewerColumn(tableViewer, SWT.NONE);
				    tableColumnLayout.setColumnData(col.getColumn(), new ColumnWeightData(2));
				    col.getColumn().setAlignment(SWT.LEFT);
				    col.getColumn().setText("Column name");
				    col.getColumn().setToolTipText("Column name");
				    col.getColumn().setResizable(true);
				    UiTools.setMinimumColumnWidth(col.getColumn());

				    col = new TableViewerColumn(tableViewer, SWT.NONE);
				    tableColumnLayout.setColumnData(col.getColumn(), new ColumnWeightData(1));
				    col.getColumn().setAlignment(SWT.LEFT);
				    col.getColumn().setText("Alias");
				    col.getColumn().setToolTipText("Alias");
				    col.getColumn().setResizable(true);
				    UiTools.setMinimumColumnWidth(col.getColumn());

				    // Alias editing binds the text cell editor's control text, observed on
				    // SWT.Modify, to the column's alias property.
				    IValueProperty cellEditorControlText = CellEditorProperties.control().value(
				            WidgetProperties.text(SWT.Modify));

				    IBeanValueProperty propName = BeanProperties.value(OutputColumn.class, "alias");

				    col.setEditingSupport(ObservableValueEditingSupport.create(tableViewer, bindingContext, new TextCellEditor(tableViewer.getTable()), cellEditorControlText,
				            propName));

				    col = new TableViewerColumn(tableViewer, SWT.NONE);
				    tableColumnLayout.setColumnData(col.getColumn(), new ColumnWeightData(1));
				    col.getColumn().setAlignment(SWT.LEFT);
				    col.getColumn().setText("Type");
				    col.getColumn().setToolTipText("Type");
				    col.getColumn().setResizable(true);
				    UiTools.setMinimumColumnWidth(col.getColumn());

				    col = new TableViewerColumn(tableViewer, SWT.NONE);
				    tableColumnLayout.setColumnData(col.getColumn(), new ColumnWeightData(1));
				    col.getColumn().setAlignment(SWT.LEFT);
				    col.getColumn().setText("Cast to type");
				    col.getColumn().setToolTipText("Cast to type");
				    col.getColumn().setResizable(true);
				    UiTools.setMinimumColumnWidth(col.getColumn());

				    // Combo choices are not set here; getCellEditor in create supplies them for
				    // each row.
				    ComboBoxViewerCellEditor castTypeEditor = new ComboBoxViewerCellEditor(tableViewer.getTable(),
				            SWT.READ_ONLY);
				    castTypeEditor.setContentProvider(new ArrayContentProvider());
				    // The empty string means no cast and is shown as "<don`t cast>"; other values
				    // show their toString.
				    castTypeEditor.setLabelProvider(new LabelProvider() {
				    	@Override
				    	public String getText(Object element) {
				    		if ((element instanceof String) && ((String) element).isEmpty())
				    			return "<don`t cast>";
				    		else
				    			return super.getText(element);
				    	}
				    });
				    IValueProperty castTypeEditorProperty = new CellEditorViewerProperty().value(ViewerProperties.singleSelection());

				    IBeanValueProperty castTypeValueProperty = BeanProperties.value(OutputColumn.class, "castType");

				    // The local create is used instead of ObservableValueEditingSupport.create so
				    // the combo input can be reloaded for each edited row.
				    col.setEditingSupport(create(tableViewer, bindingContext, castTypeEditor, castTypeEditorProperty, castTypeValueProperty));
				}

				/**
				 * Builds editing support that binds the cell editor property to the element
				 * property, as the stock factory does, but reloads the combo's choices before each
				 * edit.
				 */
				private EditingSupport create(final ColumnViewer viewer, DataBindingContext dbc, final ComboBoxViewerCellEditor cellEditor, final IValueProperty cellEditorProperty,
				        final IValueProperty elementProperty) {
				    return new ObservableValueEditingSupport(viewer, dbc) {

				        protected IObservableValue doCreateCellEditorObservable(CellEditor cellEditor) {
				            return cellEditorProperty.observe(cellEditor);
				        }

				        protected IObservableValue doCreateElementObservable(Object element, ViewerCell cell) {
				            return elementProperty.observe(element);
				        }

				        // For an OutputColumn the input becomes "" followed by its allowed cast
				        // types; for example {"INT","VARCHAR"} gives ["", "INT", "VARCHAR"]. Any
				        // other element keeps the previous input, and the same editor instance is
				        // returned every time.
				        protected CellEditor getCellEditor(Object element) {
				        	if(element instanceof OutputColumn ){
				        		String[] allowedCastTypes = ((OutputColumn) element).getAllowedCastTypes();
				            List<String> types = new ArrayList<String>();
				            types.add(""); // empty mean skip cast at all
								for (String castType : allowedCastTypes) {
				            	types.add(castType);
				            }
				            cellEditor.setInput(types);
				        	}

				            return cellEditor;
				        }
				    };
				}
}
