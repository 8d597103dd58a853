/*
 * Shows the view model's joins in a table of state, left table, join type, right table and clause,
 * where the type is edited in a read-only combo and the clause in a JoinClauseCellEditor, both
 * bound to Join bean properties. Table selection and the shared ViewBuilderSelectionManager mirror
 * each other. Each direction acts only on one side of table focus, so a selection the table just
 * sent is not pushed back into it. Every manager change also refreshes the rows, and a hover
 * tracker pops up a ToolTip with the full text of the cell under the mouse.
 */
package com.tellenia.dv.gui.admin.studio.ui.viewseditor;

import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.viewseditor.model.Join;
import com.tellenia.dv.gui.admin.studio.ui.viewseditor.model.ViewModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.beans.BeanProperties;
import org.eclipse.core.databinding.beans.IBeanValueProperty;
import org.eclipse.core.databinding.observable.map.IObservableMap;
import org.eclipse.core.databinding.property.Properties;
import org.eclipse.core.databinding.property.value.IValueProperty;
import org.eclipse.jface.databinding.viewers.ObservableListContentProvider;
import org.eclipse.jface.databinding.viewers.ObservableMapLabelProvider;
import org.eclipse.jface.databinding.viewers.ObservableValueEditingSupport;
import org.eclipse.jface.databinding.viewers.ViewerProperties;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ComboBoxViewerCellEditor;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.ToolTip;

/*
 * Edit joins of the view
 */

public class JoinSettings extends Composite {

	/**
	 * Shared with other editors; it receives this table's selection and calls selectionListener on
	 * each of its property changes.
	 */
	private ViewBuilderSelectionManager selectionManager;
	private ViewModel viewModel;
	private TableViewer tableViewer;
	/**
	 * One ToolTip is reused for all hovers; it is hidden before each new message and on mouse
	 * exit.
	 */
	private ToolTip tooltip;
	/**
	 * Create the composite.
	 * @param parent
	 * @param model
	 * @param selectionManager
	 */
	public JoinSettings(Composite parent, final ViewModel model, ViewBuilderSelectionManager selectionManager) {
		super(parent, SWT.NONE);
		this.selectionManager = selectionManager;
		this.viewModel = model;

		setLayout(new FillLayout());

		createTableViewer(model);
	}

	private void createColumns(final TableViewer tableViewer, TableColumnLayout tableColumnLayout) {
		final DataBindingContext bindingContext = new DataBindingContext();

		// Column order must match propertyNames in createTableViewer, because the label provider
		// takes column i's text from property i. Column 0 is a fixed 24-pixel state column, and
		// the rest share the leftover width by weights 1:1:1:2, so the clause gets twice a table
		// column's width.
		TableViewerColumn col = new TableViewerColumn(tableViewer, SWT.NONE);
		tableColumnLayout.setColumnData(col.getColumn(), new ColumnPixelData(24));
		col.getColumn().setAlignment(SWT.LEFT);
		col.getColumn().setText("S");
		col.getColumn().setToolTipText("State of the join. Warning icon indicates that join is invalid and won't be included in generated SQL");
		col.getColumn().setResizable(true);
		UiTools.setMinimumColumnWidth(col.getColumn());

		// Left source
		col = new TableViewerColumn(tableViewer, SWT.NONE);
		tableColumnLayout.setColumnData(col.getColumn(), new ColumnWeightData(1));
		col.getColumn().setAlignment(SWT.LEFT);
		col.getColumn().setText("Left table");
		col.getColumn().setToolTipText("Left table");
		col.getColumn().setResizable(true);
		UiTools.setMinimumColumnWidth(col.getColumn());

		// Type
		col = new TableViewerColumn(tableViewer, SWT.NONE);
		tableColumnLayout.setColumnData(col.getColumn(), new ColumnWeightData(1));
		col.getColumn().setAlignment(SWT.LEFT);
		col.getColumn().setText("Join type");
		col.getColumn().setResizable(true);
		col.getColumn().setToolTipText("Join type");
		UiTools.setMinimumColumnWidth(col.getColumn());
		// Read-only combo listing every Join.Type constant; its single selection is bound to the
		// join's type property, so a committed pick is written to the Join.
		ComboBoxViewerCellEditor typeEditor = new ComboBoxViewerCellEditor(tableViewer.getTable(),
				SWT.READ_ONLY);
		typeEditor.setContentProvider(new ArrayContentProvider());

		typeEditor.setInput(Join.Type.values());

		IValueProperty typeEditorProperty = new CellEditorViewerProperty()
				.value(ViewerProperties.singleSelection());
		IBeanValueProperty typeValueProperty = BeanProperties.value(Join.class, "type");
		col.setEditingSupport(ObservableValueEditingSupport.create(tableViewer,
				bindingContext, typeEditor, typeEditorProperty,
				typeValueProperty));

		UiTools.setMinimumColumnWidth(col.getColumn());


		// right source
		col = new TableViewerColumn(tableViewer, SWT.NONE);
		tableColumnLayout.setColumnData(col.getColumn(), new ColumnWeightData(1));
		col.getColumn().setAlignment(SWT.LEFT);
		col.getColumn().setText("Right table");
		col.getColumn().setResizable(true);
		col.getColumn().setToolTipText("Right table");
		UiTools.setMinimumColumnWidth(col.getColumn());

		// Clause
		col = new TableViewerColumn(tableViewer, SWT.NONE);
		tableColumnLayout.setColumnData(col.getColumn(), new ColumnWeightData(2));
		col.getColumn().setAlignment(SWT.LEFT);
		col.getColumn().setText("Clause");
		col.getColumn().setResizable(true);
		col.getColumn().setToolTipText("Defines a join condition");
		UiTools.setMinimumColumnWidth(col.getColumn());

		// The clause editor's value bean property is bound to the join's condition, in the same
		// way as the type combo.
		JoinClauseCellEditor clauseEditor = new JoinClauseCellEditor(
				tableViewer.getTable());
		IValueProperty clauseEditorProperty = BeanProperties.value(JoinClauseCellEditor.class,
				"value");
		IBeanValueProperty clauseValueProperty = BeanProperties.value(Join.class, "condition");
		col.setEditingSupport(ObservableValueEditingSupport.create(tableViewer,
				bindingContext, clauseEditor, clauseEditorProperty,
				clauseValueProperty));
	}

	/**
	 * Create the table viewer
	 */
	private void createTableViewer(final ViewModel model) {
		// The inner panel carries the TableColumnLayout that sizes the table's columns, while
		// JoinSettings itself keeps a FillLayout.
		Composite panel = new Composite(JoinSettings.this, SWT.NONE);
		TableColumnLayout columnLayout = new TableColumnLayout();
		panel.setLayout(columnLayout);

		tableViewer = new TableViewer(panel, SWT.BORDER | SWT.FULL_SELECTION);
		createColumns(tableViewer, columnLayout);
		ObservableListContentProvider contentProvider = new ObservableListContentProvider();
		tableViewer.setContentProvider(contentProvider);
		// The entries line up with columns 0 to 4; "ignored" only fills column 0's slot, whose
		// text getColumnText replaces.
		String[] propertyNames = new String[] { "ignored", "leftSource", "type",
										  "rightSource", "condition" };
		// Observing each known element's bean properties makes a row relabel when one of its Join
		// properties changes.
		ImageAwareObservableLabelProvider lableProvider = new ImageAwareObservableLabelProvider(Properties.observeEach(contentProvider.getKnownElements(), BeanProperties.values(propertyNames)));
		tableViewer.setLabelProvider(lableProvider);
		tableViewer.setColumnProperties(propertyNames);
		Table table = tableViewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		// ObservableListContentProvider adds and removes rows as the model's joins list changes.
		tableViewer.setInput(model.getJoins());


		tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(final SelectionChangedEvent event) {
				// Only focus-driven selections are forwarded, so selections set by
				// selectionListener while the table is unfocused don't echo back to the manager.
				// An empty selection clears the manager; otherwise only the first selected join is
				// sent.
				if (tableViewer.getTable().isFocusControl()) {
					if (event.getSelection().isEmpty()) {
						selectionManager.clearSelection();
					} else {
						selectionManager.setSelection(((IStructuredSelection) event.getSelection()).getFirstElement());
					}
				}
			}

		});
		createToolTipTracker();
		// Field initializers run before the constructor body, so selectionListener is already
		// non-null here.
		selectionManager.addPropertyChangeListener(selectionListener);
		// The manager may outlive this composite, so the listener goes with it.
		addDisposeListener(e -> selectionManager.removePropertyChangeListener(selectionListener));
	}

	private void createToolTipTracker() {
        tableViewer.getTable().setToolTipText("");
		tooltip = new ToolTip(Display.getCurrent().getActiveShell(), SWT.NONE);
		tableViewer.getControl().addMouseTrackListener(new MouseTrackAdapter() {
			public void mouseHover(MouseEvent e) {
				// Maps the mouse point to a viewer cell; hovering over empty space gives null and
				// leaves the tooltip as it is.
				ViewerCell cell = tableViewer.getCell(new org.eclipse.swt.graphics.Point(e.x, e.y));
				if (cell != null && cell.getElement() instanceof Join) {
					Join join = (Join) cell.getElement();
					String message = null;
					// Column 0 lists all view warnings, one per line, only when there are any;
					// columns 1 to 4 show the string of that cell's Join property.
					if(cell.getColumnIndex() == 0 && hasWarnings()){
						message = String.join("\n", viewModel.getWarnings());
					}
					if (cell.getColumnIndex() == 1) {
						message = join.getLeftSource().toString();
					}
					else if (cell.getColumnIndex() == 2) {
						message = join.getType().toString();
					}
				    else if (cell.getColumnIndex() == 3) {
						message = join.getRightSource().toString();
					}
				    else if (cell.getColumnIndex() == 4) {
						message = join.getCondition().toString();
					}

					// Hiding first makes an old message vanish even when this cell has nothing to
					// show; a new one reopens 35 pixels below the cursor.
					tooltip.setVisible(false);
					if(message != null){
						tooltip.setMessage(message);
						tooltip.setLocation(Display.getCurrent().getCursorLocation().x, Display.getCurrent().getCursorLocation().y + 35);
						tooltip.setVisible(true);
					}
				}
			}

			public void mouseExit(MouseEvent e) {
				tooltip.setVisible(false);
			};
		});
	}


	/**
	 * Runs on every manager property change. When the table lacks focus, it selects and reveals
	 * the manager's selection if that is a Join, and clears the table otherwise. It then refreshes
	 * all rows so the state column follows the model's warnings.
	 */
	private PropertyChangeListener selectionListener = new PropertyChangeListener() {

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			if (!tableViewer.getTable().isFocusControl()) {
				StructuredSelection newSelection = StructuredSelection.EMPTY;
				if (selectionManager.isSelectionOfType(Join.class)) {
					newSelection = new StructuredSelection(selectionManager.getSelection());
				}
				tableViewer.setSelection(newSelection, true);
			}
			tableViewer.refresh();
		}
	};
	/**
	 * True when the view model reports at least one warning. Warnings belong to the whole view, so
	 * every join row shows the same state.
	 */
	private boolean hasWarnings(){
		if(viewModel.getWarnings() != null && !viewModel.getWarnings().isEmpty())return true;
		return false;
	}
    private class ImageAwareObservableLabelProvider extends ObservableMapLabelProvider {

        public ImageAwareObservableLabelProvider(IObservableMap[] attributeMaps) {
            super(attributeMaps);
        }

        /**
         * Column 0 shows the warning image on every row while the view has any warnings; other
         * columns get no image.
         */
        public Image getColumnImage(Object element, int columnIndex) {
        	if(columnIndex == 0){
        		if(hasWarnings()){
        			return UiTools.getPNGImage("warning");
        		}
        	}
            return null;
        }

        /**
         * Column 0's text is all warnings joined by spaces, or empty when there are none; other
         * columns use the observed bean property at that index of propertyNames.
         */
        public String getColumnText(Object element, int columnIndex) {
        	if(columnIndex == 0){
        		if(hasWarnings()){
        			return String.join(" ", viewModel.getWarnings());
        		}
        		return "";
        	}else{
        		return super.getColumnText(element, columnIndex);
        	}

        }
    }
}
