/*
 * Shows a confirmation dialog listing pending synchronization changes (schemas, schema elements,
 * optimizations, jobs and schedules) in a single sortable "Changes" column, with Synchronize and
 * Cancel buttons. createCustomArea builds a table viewer over the caller's list. One
 * DvSyncConfirmationLabelProvider instance supplies both the row text and icons and the text that
 * TableViewerComparator sorts by. The header click listener and the comparator share that
 * comparator's direction state, so each click toggles it and re-sorts.
 */
package com.tellenia.dv.gui.admin.studio.ui.dialogs;

import com.tellenia.dv.gui.admin.backend.Jobs.DvSyncOptimization;
import com.tellenia.dv.gui.admin.backend.Jobs.Job;
import com.tellenia.dv.gui.admin.backend.Jobs.Schedule;
import com.tellenia.dv.gui.admin.backend.Schemas.DvSyncSchema;
import com.tellenia.dv.gui.admin.backend.Schemas.DvSyncSchema.Type;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.viewers.JobLabelProvider;
import com.tellenia.dv.gui.admin.studio.ui.viewers.virtual.SchemaElement;

import java.util.List;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class DvSyncConfirmationDialog extends MessageDialog {

  private List<Object> dvSyncSelectedObjects;
  private IEclipseContext context;
  private static final int DEFAULT_TABLE_HEIGHT = 225;

  private TableViewer dvSyncTableViewer;
  private TableViewerComparator dvSyncComparator;

  /**
   * Simple constructor.
   *
   * @param parentShell The parent shell of this dialog
   */
  public DvSyncConfirmationDialog(Shell parentShell, IEclipseContext context, List<Object> dvSyncSelectedObjects) {
    // Arguments are title, no image, message, dialog kind, button labels and default button index
    // 0; the labels are not used because createButtonsForButtonBar replaces the button bar.
    super(parentShell, "CData Virtuality synchronization confirmation", null, "Are you sure you want to synchronize the following changes:", MessageDialog.CONFIRM,
        new String[] {IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL}, 0);
    // Replaces the inherited shell style so the dialog can be resized, keeping only the close box
    // and title bar.
    setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.RESIZE);
    this.dvSyncSelectedObjects = dvSyncSelectedObjects;
    this.context = context;
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    // Keeps the OK id so the caller still sees OK when the user confirms; passing true makes
    // Synchronize the default button, so Enter confirms.
    createButton(parent, IDialogConstants.OK_ID, "Synchronize", true);
    createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
  }

  @Override
  protected void initializeBounds() {
    super.initializeBounds();
    // Uses the computed initial size as the floor, so resizing cannot shrink the dialog below the
    // size its content first laid out at.
    getShell().setMinimumSize(getInitialSize());
  }

  @Override
  protected Control createCustomArea(Composite area) {
    Composite composite = new Composite(area, SWT.NONE);
    GridData layoutData = new GridData(GridData.FILL_BOTH);
    // Starts the table 225 pixels high; FILL_BOTH lets it grow when the dialog is resized.
    layoutData.heightHint = DEFAULT_TABLE_HEIGHT;
    composite.setLayoutData(layoutData);

    TableColumnLayout tableColumnLayout = new TableColumnLayout();
    // TableColumnLayout sizes columns from their column data, and weight 1 on the only column
    // makes it take the full width.
    composite.setLayout(tableColumnLayout);

    // create table viewer
    this.dvSyncTableViewer = new TableViewer(composite, SWT.BORDER | SWT.FULL_SELECTION);
    // Each element of the input list becomes one row.
    this.dvSyncTableViewer.setContentProvider(new ArrayContentProvider());
    Table table = this.dvSyncTableViewer.getTable();
    table.setHeaderVisible(true);
    table.setLinesVisible(true);
    // create changes column
    TableViewerColumn resourceColumn = new TableViewerColumn(this.dvSyncTableViewer, SWT.NONE);
    tableColumnLayout.setColumnData(resourceColumn.getColumn(), new ColumnWeightData(1));
    resourceColumn.getColumn().setAlignment(SWT.LEFT);
    resourceColumn.getColumn().setText("Changes");
    resourceColumn.getColumn().setToolTipText("Changes");
    resourceColumn.getColumn().setResizable(true);

    ColumnLabelProvider labelProvider = new DvSyncConfirmationLabelProvider();
    resourceColumn.setLabelProvider(labelProvider);

    // add sorters
    this.dvSyncComparator = new TableViewerComparator();
    // Seeds the comparator with the same provider the header listener passes. Rows therefore start
    // ascending, and the first header click flips them to descending.
    this.dvSyncComparator.setSortDataProvider(labelProvider);
    this.dvSyncTableViewer.setComparator(this.dvSyncComparator);
    resourceColumn.getColumn().addSelectionListener(getSortListener(resourceColumn.getColumn(), labelProvider, this.dvSyncComparator, this.dvSyncTableViewer));

    // initialize table
    this.dvSyncTableViewer.setInput(this.dvSyncSelectedObjects);
    return composite;
  }

  /**
   * @param sortColumn
   * @return the sort listener
   */
  private SelectionAdapter getSortListener(final TableColumn sortColumn, final ColumnLabelProvider labelProvider,
      final TableViewerComparator comparator, final TableViewer viewer) {
    // Each click toggles the comparator, shows the matching arrow on the header, re-sorts through
    // refresh and scrolls back to the first row.
    SelectionAdapter selectionAdapter = new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        comparator.setSortDataProvider(labelProvider);
        int dir = comparator.getDirection();
        viewer.getTable().setSortDirection(dir);
        viewer.getTable().setSortColumn(sortColumn);
        viewer.refresh();
        // Resetting the top index only makes sense when the table has rows.
        if (viewer.getTable().getItemCount() > 0)
          viewer.getTable().setTopIndex(0);
      }
    };
    return selectionAdapter;
  }

  /**
   * Provides label for the table column.
   *
   */
  public class DvSyncConfirmationLabelProvider extends ColumnLabelProvider {

    @Override
    public Image getImage(Object element) {
      // Picks an icon by element type; any other type gets null, meaning no icon.
      if (element instanceof DvSyncSchema) {
        return getImageForSchema(element);
      } else if (element instanceof SchemaElement) {
        return getImageForSchemaElement(element);
      } else if (element instanceof DvSyncOptimization) {
        return UiTools.getPNGImage("mat-table");
      } else if (element instanceof Job) {
    	return JobLabelProvider.getImageForJob(element);
      } else if (element instanceof Schedule) {
    	return JobLabelProvider.getImageForSchedule(element);
      }
      return null;
    }

    private Image getImageForSchema(Object element) {
        Type type = ((DvSyncSchema) element).getType();
        // Only ADDED and DROPPED get their own icons; every other type shares the plain catalog
        // icon.
        switch (type) {
        case ADDED:
          return UiTools.getPNGImage("virtual-catalog-add");
        case DROPPED:
          return UiTools.getPNGImage("virtual-catalog-remove");
        default:
          return UiTools.getPNGImage("virtual-catalog");
        }
      
    }

    private Image getImageForSchemaElement(Object element) {
        // Elements not flagged as sync objects get no icon. Among flagged ones, tables use view
        // icons and everything else uses stored procedure icons, each varied by the change type.
        if (((SchemaElement) element).isDvSyncObject) {
          
          if (((SchemaElement) element).isTable()) {
            Type type = ((SchemaElement) element).getDvSyncType();
            switch (type) {
            case ADDED:
              return UiTools.getPNGImage("virtual-view-add");
            case DROPPED:
              return UiTools.getPNGImage("virtual-view-remove");
            default:
              return UiTools.getPNGImage("virtual-view-edit");
            }
          } else {
            Type type = ((SchemaElement) element).getDvSyncType();
            switch (type) {
            case ADDED:
              return UiTools.getPNGImage("storedprocedure-add");
            case DROPPED:
              return UiTools.getPNGImage("storedprocedure-remove");
            default:
              return UiTools.getPNGImage("storedprocedure-edit");
            }
          }
        }
        return null;
    }

    @Override
    public String getText(Object element) {
        if (element instanceof DvSyncSchema) {
        return ((DvSyncSchema) element).getName();
        } else if (element instanceof SchemaElement) {
          SchemaElement schemaElement = (SchemaElement) element;
          // Builds "schema.element". String.valueOf turns a null schema name into the text "null"
          // rather than failing.
          return new StringBuilder(String.valueOf(schemaElement.schema.getName())).append(".").append(schemaElement.name).toString();
        } else if (element instanceof DvSyncOptimization) {
          final String matchDescriptor = ((DvSyncOptimization) element).getMatchDescriptor();
          // Strips at most one leading and one trailing double quote. For example, "\"T1\""
          // becomes T1, and quotes in the middle are kept.
          final String remove = matchDescriptor.replaceAll("^\"|\"$", "");
          return remove;
        } else if (element instanceof Job) {
          final Job job = (Job) element;
          return job.getDescription();
        } else if (element instanceof Schedule) {
          final Schedule schedule = (Schedule) element;
          return schedule.getDescription().toString();
        }
      return null;
    }
    
  }

  /**
   * Provides sorting for the table data.
   *
   */
  public class TableViewerComparator extends ViewerComparator {
    /**
     * The 0/1 values let setSortDataProvider toggle the direction with 1 - direction.
     */
    private static final int DESCENDING = 1;
    private static final int ASCENDING = 0;

    private int direction = ASCENDING;

    /**
     * Stays null until setSortDataProvider is called; while null, compare leaves rc at 0 and
     * ordering falls entirely to the superclass.
     */
    private ColumnLabelProvider currentProvider;

    @Override
    public int compare(Viewer viewer, Object e1, Object e2) {
      int rc = 0;
      if (this.currentProvider != null) {
        String label1 = this.currentProvider.getText(e1);
        // For a schedule whose job is sync-related, the job description is prefixed with no
        // separator. For example, job "Nightly" with schedule text "daily" sorts as
        // "Nightlydaily", so such schedules sort by their job's description first.
        if (e1 instanceof Schedule) {
          final Schedule schedule = (Schedule) e1;
          if (schedule.getJob().getDvSyncType() != Job.DVSyncType.NONE) {
            label1 = new StringBuilder(String.valueOf(schedule.getJob().getDescription())).append(label1).toString();
          }
        }
        String label2 = this.currentProvider.getText(e2);
        if (e2 instanceof Schedule) {
          final Schedule schedule2 = (Schedule) e2;
          if (schedule2.getJob().getDvSyncType() != Job.DVSyncType.NONE) {
            label2 = new StringBuilder(String.valueOf(schedule2.getJob().getDescription())).append(label2).toString();
          }
        }
        rc = label1.compareTo(label2);
      }
      // If descending order, flip the direction
      if (this.direction == DESCENDING) {
        // Flips only the label result. Ties found below are resolved by the superclass in its own
        // order, whatever the direction.
        rc = -rc;
      }
      if (rc == 0) {
        rc = super.compare(viewer, e1, e2);
      }
      return rc;
    }

    public int getDirection() {
      // Maps the internal 0/1 direction to the SWT sort-indicator constants that the header
      // listener applies to the table.
      return (this.direction == DESCENDING) ? SWT.DOWN : SWT.UP;
    }

    public void setSortDataProvider(ColumnLabelProvider sortedColumn) {
      // Passing the current provider again toggles between ascending and descending, while a
      // different provider resets to ascending.
      if (sortedColumn == this.currentProvider) {
        this.direction = 1 - this.direction;
      } else {
        this.currentProvider = sortedColumn;
        this.direction = ASCENDING;
      }
    }
  };

}
