/*
 * Builds a confirmation dialog shown before objects are removed, with Remove and Cancel buttons
 * and up to two optional tables below the message. The constructor stores the permission and
 * dependency collections, and the dialog's area-building callback later adds a panel for each one
 * that is non-empty. The permission panel is a checkable table whose checked rows are copied into
 * a list after every check change, so a caller can read `getCheckedPermissions` once the dialog is
 * closed. The dependency panel is read-only. Both tables sort by clicking a column header, and
 * each table has its own instance of the inner comparator.
 */
package com.tellenia.dv.gui.admin.studio.ui.dialogs;

import com.tellenia.dv.gui.admin.backend.dependecy.Dependency;
import com.tellenia.dv.gui.admin.backend.dependecy.PermissionDependency;
import com.tellenia.dv.gui.admin.backend.dependecy.ProcDependency;
import com.tellenia.dv.gui.admin.backend.dependecy.SchemaDependency;
import com.tellenia.dv.gui.admin.backend.dependecy.TableDependency;
import com.tellenia.dv.gui.admin.backend.dependecy.ViewDependency;
import com.tellenia.dv.gui.admin.backend.users.Permission;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class DropEntryDialog extends MessageDialog {
    /**
     * Height hint in pixels for the area holding each table, so the table gets a fixed starting
     * height even when it has few rows.
     */
    private static final int DEFAULT_TABLE_HEIGHT = 225;
    private Collection<PermissionDependency> pemissions;
	/**
	 * Starts empty and stays empty unless the permission panel exists and a row is checked.
	 */
	private List<PermissionDependency> checkedPermissions = new ArrayList<PermissionDependency>();
	private Collection<Dependency> dependencies;
	private TableViewerComparator permissionsComparator;
	private CheckboxTableViewer permissionsTableViewer;
	private TableViewerComparator dependencyComparator;
	private TableViewer dependencyTableViewer;

	public DropEntryDialog(Shell parentShell, Collection<PermissionDependency> pemissions, Collection<Dependency> dependencies) {
		// The permission message takes priority: when both collections are non-empty, only the
		// permission text is shown, yet both panels are still built.
		super(parentShell, "Remove confirmation", null, getDialogMessage(pemissions, dependencies),
				MessageDialog.CONFIRM, new String[] { IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL }, 0);
		// RESIZE makes the dialog resizable, and `initializeBounds` then stops it shrinking below
		// its computed size.
		setShellStyle(SWT.RESIZE | SWT.TITLE | SWT.CLOSE);
		this.pemissions = pemissions;
		this.dependencies = dependencies;
	}
	
	/**
	 * Picks the message from whichever collection is non-empty, treating null the same as empty;
	 * with neither present it falls back to a plain delete question.
	 */
	private static String getDialogMessage(Collection<PermissionDependency> pemissions, Collection<Dependency> dependencies){
        String dialogMessage;
	    if (pemissions != null && !pemissions.isEmpty()){
	        dialogMessage = "You are about to remove objects that may have special permissions defined. You can drop those permissions by checking them below.";
	    }else if (dependencies != null && !dependencies.isEmpty()) {
	        dialogMessage = "You are about to remove objects that may have dependencies";
        }else{
            dialogMessage = "Are you sure you want to delete the selected objects?";
        }
	    return dialogMessage;
	}
	
	@Override
	protected void initializeBounds() {
		super.initializeBounds();
		// Pins the minimum size to the computed initial size, so shrinking the window can never
		// crush the tables and wrapped labels.
		getShell().setMinimumSize(getInitialSize());
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The Remove button uses `OK_ID` (0) and Cancel uses `CANCEL_ID` (1), so `open()` returns
		// 0 when the user confirms removal.
		createButton(parent, IDialogConstants.OK_ID, "Remove", true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}
	
	@Override
	protected Control createCustomArea(Composite composite) {
	    // Each panel is built only for a non-empty collection, so with neither present the dialog
	    // is a plain confirmation.
	    if (pemissions != null && !pemissions.isEmpty()){
	        createPermissionsPanel(composite);
	    }
	    if (dependencies != null && !dependencies.isEmpty()){
	        createDependencyPanel(composite);
	    }
		// The panels are added straight into the given composite, and their `GridData` assumes
		// that parent lays out its children in a grid.
		return composite;
	}

	private void createDependencyPanel(final Composite area) {
		// `SWT.WRAP` lets the long notice wrap to the dialog width instead of widening it.
		Label label = new Label(area, SWT.WRAP);
		label.setText("Following resources depend on resource being deleted and may be unavailable or corrupted:");
		Composite composite = new Composite(area, SWT.NONE);
        GridData layoutData = new GridData(GridData.FILL_BOTH);
        layoutData.heightHint = DEFAULT_TABLE_HEIGHT;
		composite.setLayoutData(layoutData);

        TableColumnLayout tableColumnLayout = new TableColumnLayout();
        // `TableColumnLayout` gives column widths from column data rather than fixed widths, so
        // the weight-1 column fills the table's whole width.
        composite.setLayout(tableColumnLayout);
        dependencyTableViewer = new TableViewer(composite, SWT.FULL_SELECTION | SWT.BORDER);
        dependencyTableViewer.setContentProvider(new ArrayContentProvider());
        final Table table = dependencyTableViewer.getTable();
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        
        // Kept in a field so this table's sort listener keeps flipping the same direction state
        // across clicks.
        dependencyComparator = new TableViewerComparator();
        dependencyTableViewer.setComparator(dependencyComparator);
        
        TableViewerColumn resourceColumn = new TableViewerColumn(dependencyTableViewer, SWT.NONE);
        tableColumnLayout.setColumnData(resourceColumn.getColumn(), new ColumnWeightData(1));
        resourceColumn.getColumn().setAlignment(SWT.LEFT);
        resourceColumn.getColumn().setText("Resource");
        resourceColumn.getColumn().setToolTipText("Resource");
        resourceColumn.getColumn().setResizable(false);
        ColumnLabelProvider labelProvider =  new ColumnLabelProvider() {            
            @Override
            public Image getImage(Object element) {
                // Picks an icon by dependency subtype; any other `Dependency` type gets no icon
                // here and no text in `getText`.
                if (element instanceof SchemaDependency){
                    return UiTools.getPNGImage("catalog");
                }else if(element instanceof ViewDependency){
                    return UiTools.getPNGImage("table-view");
                }else if(element instanceof TableDependency){
                    return UiTools.getPNGImage("table");
                }else if(element instanceof ProcDependency){
                    return UiTools.getPNGImage("storedprocedure");
                }
                return null;
            }            
            @Override
            public String getText(Object element) {
                if (element instanceof SchemaDependency){
                    return ((SchemaDependency)element).getName();
                }else if(element instanceof ViewDependency){
                    return ((ViewDependency)element).getName();
                }else if(element instanceof TableDependency){
                    return ((TableDependency)element).getName();
                }else if(element instanceof ProcDependency){
                    return ((ProcDependency)element).getName();
                }
                return null;
            }
        };
        resourceColumn.setLabelProvider(labelProvider);
        // The label provider is passed in so the comparator sorts by exactly the text shown in
        // this column.
        resourceColumn.getColumn().addSelectionListener(getSortListener(resourceColumn.getColumn(), labelProvider, dependencyComparator, dependencyTableViewer));
                
        dependencyTableViewer.setInput(dependencies);
	}
    /**
     * Adds role and resource columns with equal weights, then one narrow icon column per
     * `Permission.Action`. This runs after `permissionsComparator` and `permissionsTableViewer`
     * are set, because the sort listeners capture those fields now.
     */
    private void createPermissionColumns(final TableColumnLayout tableColumnLayout,
			final TableViewer tableViewer) {
        TableViewerColumn roleColumn = new TableViewerColumn(tableViewer, SWT.NONE);
        tableColumnLayout.setColumnData(roleColumn.getColumn(), new ColumnWeightData(1));
        roleColumn.getColumn().setAlignment(SWT.LEFT);
        roleColumn.getColumn().setText("Role name");
        roleColumn.getColumn().setToolTipText("Role name");
        roleColumn.getColumn().setResizable(true);
        ColumnLabelProvider roleLabelProvider =  new ColumnLabelProvider() {            
            @Override
            public Image getImage(Object element) {
                return UiTools.getPNGImage("permission");
            }            
            @Override
            public String getText(Object element) {
                return ((PermissionDependency)element).getRole();
            }
        };
        roleColumn.setLabelProvider(roleLabelProvider);
        roleColumn.getColumn().addSelectionListener(getSortListener(roleColumn.getColumn(), roleLabelProvider, permissionsComparator, permissionsTableViewer));
        // Keeps the column wide enough to stay readable after the user drags it narrower.
        UiTools.setMinimumColumnWidth(roleColumn.getColumn());
        
        TableViewerColumn resourceColumn = new TableViewerColumn(tableViewer, SWT.NONE);
        tableColumnLayout.setColumnData(resourceColumn.getColumn(), new ColumnWeightData(1));
        resourceColumn.getColumn().setAlignment(SWT.LEFT);
        resourceColumn.getColumn().setText("Resource");
        resourceColumn.getColumn().setToolTipText("Resource");
        resourceColumn.getColumn().setResizable(true);
        ColumnLabelProvider resColumnLabelProvider =  new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                return ((PermissionDependency)element).getResource();
            }
        };
		resourceColumn.setLabelProvider(resColumnLabelProvider);
        resourceColumn.getColumn().addSelectionListener(getSortListener(resourceColumn.getColumn(), resColumnLabelProvider, permissionsComparator, permissionsTableViewer));
        UiTools.setMinimumColumnWidth(resourceColumn.getColumn());
        
		// One 20-pixel column per action value in enum order, headed by the action's identifier
		// with its name as the tooltip.
		for (final Permission.Action permissionAction : Permission.Action.values()) {
			final TableViewerColumn col = new TableViewerColumn(tableViewer, SWT.NONE);
			tableColumnLayout.setColumnData(col.getColumn(), new ColumnPixelData(20));
			col.getColumn().setAlignment(SWT.LEFT);
			col.getColumn().setText(String.valueOf(permissionAction.getIdentifier()));
			col.getColumn().setToolTipText(permissionAction.name());
			col.getColumn().setResizable(false);
			col.setLabelProvider(new ColumnLabelProvider() {
				@Override
				public Image getImage(Object element) {
					PermissionDependency p = (PermissionDependency) element;
					// A cell shows the allowed icon only when the permission grants that action;
					// otherwise it stays blank, since `getText` returns null.
					return p.isAllowed(permissionAction) ? UiTools.getPNGImage("allowed") : null;
				}

				@Override
				public String getText(Object element) {
					return null;
				}
			});
		}
	}
	/**
	 * Builds a header-click handler for one column. The label provider passed in identifies the
	 * column, so a repeat click on the same column reverses the order and a click on another
	 * column resets to descending.
	 */
	private SelectionAdapter getSortListener(final TableColumn sortColumn, final ColumnLabelProvider labelProvider, final TableViewerComparator comparator, final TableViewer viewer) {
		SelectionAdapter selectionAdapter = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Must run before `getDirection`, so the header's sort arrow shows the direction
				// just chosen.
				comparator.setSortDataProvider(labelProvider);
				int dir = comparator.getDirection();
				viewer.getTable().setSortDirection(dir);
				viewer.getTable().setSortColumn(sortColumn);
				viewer.refresh();
				//scroll back to the first item
				if (viewer.getTable().getItemCount()>0){
				    viewer.getTable().setTopIndex(0);
				}
			}
		};
		return selectionAdapter;
	}

	private void createPermissionsPanel(final Composite area) {

        // Tri-state master checkbox: selected means all rows are checked, grayed and selected
        // means some are checked, and unselected means none are checked.
        final Button checkAll = new Button(area, SWT.CHECK);
        checkAll.setText("Select all permissions");
		Composite composite = new Composite(area, SWT.NONE);
        GridData layoutData = new GridData(GridData.FILL_BOTH);
        layoutData.heightHint = DEFAULT_TABLE_HEIGHT;
		composite.setLayoutData(layoutData);

        TableColumnLayout tableColumnLayout = new TableColumnLayout();
        composite.setLayout(tableColumnLayout);
        permissionsTableViewer = CheckboxTableViewer.newCheckList(composite, SWT.FULL_SELECTION | SWT.BORDER);
        permissionsTableViewer.setContentProvider(new ArrayContentProvider());
        final Table table = permissionsTableViewer.getTable();
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        
        permissionsComparator = new TableViewerComparator();
        permissionsTableViewer.setComparator(permissionsComparator);
        
        checkAll.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Clicking the box always clears the gray state and sets every row to the box's
				// new selection.
				checkAll.setGrayed(false);
				permissionsTableViewer.setAllChecked(checkAll.getSelection());
				// Called by hand because `setAllChecked` changes check states programmatically and
				// does not notify the check-state listener added below.
				processCheckStateChanged(permissionsTableViewer);
			}
		});
        
        createPermissionColumns(tableColumnLayout, permissionsTableViewer);
        
        permissionsTableViewer.addCheckStateListener(new ICheckStateListener() {
			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				processCheckStateChanged(permissionsTableViewer);
				// Recomputes the master box from the checked count. For example, with 3 rows, 3
				// checked selects it, 0 checked clears it, and 1 or 2 checked selects it and grays
				// it.
				int count = permissionsTableViewer.getTable().getItems().length;
				if (permissionsTableViewer.getCheckedElements().length == count) {
					checkAll.setSelection(true);
					checkAll.setGrayed(false);
				} else if (permissionsTableViewer.getCheckedElements().length == 0) {
					checkAll.setSelection(false);
					checkAll.setGrayed(false);
				} else {
					checkAll.setSelection(true);
					checkAll.setGrayed(true);
				}
			}
		});
		permissionsTableViewer.setInput(pemissions);
	}
	
	/**
	 * Returns the live list, which reflects the last check change, so it stays valid after the
	 * widgets are disposed.
	 */
	public List<PermissionDependency> getCheckedPermissions() {
		return checkedPermissions ;
	}

	private void processCheckStateChanged(CheckboxTableViewer tableViewer) {
		// Rebuilds the list from scratch each time, so unchecked rows drop out and no permission
		// appears twice.
		checkedPermissions.clear();
		for (Object permission : tableViewer.getCheckedElements()) {
			checkedPermissions.add((PermissionDependency) permission);			
			}
		}
	
	/**
	 * Sorts rows by the text of the clicked column and flips direction on repeat clicks. Before
	 * any header is clicked, `currentProvider` is null, so every pair ties and the default
	 * `ViewerComparator` ordering applies.
	 */
	private class TableViewerComparator extends ViewerComparator {
		private static final int DESCENDING = 1;
		/**
		 * 1 means descending and 0 means ascending, so a column's first click sorts descending.
		 */
		private int direction = DESCENDING;
		private ColumnLabelProvider currentProvider;

		public int compare(Viewer viewer, Object e1, Object e2) {
			int rc = 0;
			if (currentProvider != null) {
				String label1 = currentProvider.getText(e1);
				String label2 = currentProvider.getText(e2);
				rc = label1.compareTo(label2);
			}
			// Negating the result reverses the order; for example, labels "a" and "b" give -1
			// ascending and 1 descending.
			if (direction == DESCENDING) {
				rc = -rc;
			}
			// Rows with equal labels in the sort column fall back to the default ordering, so ties
			// still come out in a fixed order.
			if (rc == 0) {
				rc = super.compare(viewer, e1, e2);
			}
			return rc;
		}

		/**
		 * Retrieves the current sort direction.
		 * 
		 * @return {@link SWT#UP} or {@link SWT#DOWN}
		 */
		public int getDirection() {
			return direction == DESCENDING ? SWT.DOWN : SWT.UP;
		}

		/**
		 * Sets the column used for sorting the table.
		 */
		public void setSortDataProvider(ColumnLabelProvider currentProvider) {
			if (currentProvider == this.currentProvider) {
				// Toggles between 1 and 0: a second click on a column gives 0 (ascending), and a
				// third gives 1 again.
				direction = 1 - direction;
			} else {
				this.currentProvider = currentProvider;
				direction = DESCENDING;
			}
		}
	}

}
