/*
 * Draw2d table figure that shows each column title as a check box, with a select-all check box put
 * where the superclass placed its first child. Column boxes are created through createColumnTitle
 * and kept in column order. A change to one column box notifies the registered listeners about
 * that column. Toggling select-all notifies them once, with a batch of columns. The select-all
 * state is recomputed from the column boxes on construction and in checkColumn.
 */
package com.tellenia.dv.gui.admin.studio.ui.viewseditor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.eclipse.draw2d.ButtonModel;
import org.eclipse.draw2d.ChangeEvent;
import org.eclipse.draw2d.ChangeListener;
import org.eclipse.draw2d.CheckBox;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;

public class CheckTableFigure<T, C> extends TableFigure<T, C> {
	/**
	 * Has no initializer on purpose: it is filled during the super constructor, and an initializer
	 * would run afterwards and wipe those entries.
	 */
	private Map<C,CheckBox> checkBoxes;
	private List<IColumnCheckedListener<C>> listeners = new ArrayList<IColumnCheckedListener<C>>();
	private CheckBox selectAllCheckBox; 
	/**
	 * Reports only the columns whose box differs from the new select-all state, in one batch call;
	 * the column boxes themselves are not changed here. Example: A and B checked, C unchecked,
	 * select-all ticked gives listeners [C] with true.
	 */
	private ChangeListener checkAllListener = new ChangeListener() {
			@Override
			public void handleStateChanged(final ChangeEvent changeEvent) {
				if (changeEvent.getPropertyName().equals(ButtonModel.SELECTED_PROPERTY)) {
					boolean newState = selectAllCheckBox.isSelected();
					selectAllCheckBox.setSelected(newState);
					ArrayList<C> columnsToCheck = new ArrayList<>();
					for (Entry<C, CheckBox>entry:checkBoxes.entrySet()) {
						if (entry.getValue().isSelected() != newState) {
							columnsToCheck.add(entry.getKey());
						}
					}
					handleSelectionChanged(columnsToCheck, newState);
				}
			}
		};

    public CheckTableFigure(final T table, final ITableFigureProvider<T, C> provider,
        final boolean hideColumns, final boolean autoExpand) {
        super(table, provider, hideColumns, autoExpand);
        selectAllCheckBox = new CheckBox();
        selectAllCheckBox.addChangeListener(checkAllListener);
        final GridData gridData = new GridData(); 
        gridData.horizontalAlignment = SWT.LEFT; 
        gridData.horizontalIndent = 4; 
        // Replaces the superclass's child at index 0 with the select-all box at the same position.
        remove((IFigure) getChildren().get(0));
        add(selectAllCheckBox, gridData, 0);
        // checkBoxes is filled by createColumnTitle during the super constructor; a table with
        // no columns leaves it unset, so it is created empty here.
        if (checkBoxes == null) {
            checkBoxes = new LinkedHashMap<>();
        }
        // With no columns the AND stays true, so an empty table starts with select-all checked.
        calculateSelectAllState();
    }

    /**
     * ANDs every column box; one unchecked column leaves select-all unchecked.
     */
    private void calculateSelectAllState() {
    	boolean allSelected = true;
    	for (CheckBox checkBox: checkBoxes.values()) {
    		allSelected &= checkBox.isSelected();
    	}
    	selectAllCheckBox.setSelected(allSelected);
    }
	public void addCheckStateListener(final IColumnCheckedListener<C> listener) {
		listeners.add(listener);
	}
	
	/**
	 * Unknown columns are ignored. Selecting a box fires its change listener, so listeners hear
	 * columnCheckedChanged. If the recomputed select-all box flips, its listener also fires,
	 * passing the columns that differ from it (empty when all are checked).
	 */
	public void checkColumn(final C column) {
		if (checkBoxes.containsKey(column)) {
			checkBoxes.get(column).setSelected(true);
	    	calculateSelectAllState();
		}
	}
	
	/**
	 * Returned as a HashSet, so column order is not kept.
	 */
	public Set<C> getCheckedColumns() {
		Set<C> columns = new HashSet<>();
		for(Entry<C, CheckBox>entry:checkBoxes.entrySet()) {
			CheckBox checkBox = entry.getValue();
			if (checkBox.isSelected()) {
				columns.add(entry.getKey());
			}
		}
		return columns;
	}
	
	/**
	 * Mouse coordinates are divided by the zoom scale to reach figure coordinates. For example, x
	 * 200 at scale 2.0 tests x 100. Returns the first column box containing the point, or null.
	 */
	public C getColumnAt(final int mouseX, final int mouseY, final double scale) {
		for (Entry<C, CheckBox> entry: checkBoxes.entrySet()) {
			Rectangle columnBounds = entry.getValue().getBounds();
			if (columnBounds.contains((int) (mouseX/scale), (int) (mouseY/scale))) {
				return entry.getKey();
			}
		}
		return null;
	}
	public void removeCheckStateListener(final IColumnCheckedListener<C> listener) {
		listeners.remove(listener);
	}

    @Override
    protected Figure createColumnTitle(final C column) {
    	final CheckBox checkBox = new CheckBox(provider.getColumnTitle(column));
    	// Runs from the super constructor before this class's constructor body, so the map is
    	// created on the first call.
    	if (checkBoxes == null) {
    		checkBoxes = new LinkedHashMap<>();
    	}
    	checkBoxes.put(column, checkBox);
        // The check box label and the tooltip both use the provider's column title.
        checkBox.setToolTip(new Label("Column name is : " + provider.getColumnTitle(column)));
    	checkBox.addChangeListener(new ChangeListener() {
			@Override
			public void handleStateChanged(final ChangeEvent changeEvent) {
				if (changeEvent.getPropertyName().equals(ButtonModel.SELECTED_PROPERTY)) {
					handleSelectionChanged(column, checkBox.isSelected());
				}
			}
		});
        return checkBox;
    }
    
    private void handleSelectionChanged(final C column, final boolean selected) {
    	for (IColumnCheckedListener<C> listener:listeners) {
    		listener.columnCheckedChanged(column, selected);
    	}
    }
    
    private void handleSelectionChanged(final List<C> columns, final boolean selected) {
    	for (IColumnCheckedListener<C> listener:listeners) {
    		listener.columnsCheckedChanged(columns, selected);
    	}
    }

    /**
     * Columns without a box are ignored.
     */
    public void setCheckBoxForeground(Object column, Color color) {
        CheckBox cb = checkBoxes.get(column);
        if (cb != null) cb.setForegroundColor(color);
    }

    public void setForegroundForAllCheckBoxes(Color color) {
        for (Entry<C, CheckBox> entry : checkBoxes.entrySet()) {
            entry.getValue().setForegroundColor(color);
        }
    }

    /**
     * Uses the same scale conversion as getColumnAt.
     */
    public boolean isInSelectAllCheckbox(int x, int y, double scale) {
        return selectAllCheckBox.getBounds().contains((int) (x/scale), (int) (y/scale));
    }

	/**
	 * Receives single-column changes from column boxes and batch changes from the select-all box.
	 */
	public interface IColumnCheckedListener<C> {
		void columnCheckedChanged(C column, boolean value);
		void columnsCheckedChanged(List<C> columns, boolean value);
	}
}
