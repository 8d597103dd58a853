/*
 * Lets the user pick an ordered set of columns for a multi-column index or sort key. The columns
 * are ticked in a check list, and the ticked ones are mirrored into a second list that can be
 * reordered. The constructor parses the incoming comma-separated string into selectedColumnsList.
 * That observable list backs the right-hand viewer and is changed by check toggles, the up and
 * down buttons, and drag-and-drop within that list. Validation requires at least one checked
 * column and switches the OK button on or off. On OK the list order is joined with commas into
 * selectedColumnsString, which stays null if the dialog is cancelled.
 */
package com.tellenia.dv.gui.admin.studio.ui.view.indexes;

import com.tellenia.dv.gui.admin.backend.utils.JDBCUtils;
import com.tellenia.dv.gui.admin.help.IHelpService;
import com.tellenia.dv.gui.admin.studio.IAppConstants;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.google.common.base.Joiner;

import java.util.List;

import javax.inject.Inject;

import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.databinding.observable.list.WritableList;
import org.eclipse.jface.databinding.viewers.ObservableListContentProvider;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public class MultiIndexColumnDialog extends TitleAreaDialog {
	@Inject
    private IHelpService helpService;
	private CheckboxTableViewer columnsCheckList;
	private TableViewer columnsSelectedList;
    private List<String> allColumns;
    
    /**
     * Handles drops onto the selected-columns table. Only moves within that table are supported.
     */
    private final class DropIndexColumnAdapter extends DropTargetAdapter {
        /* (non-Javadoc)
         * @see org.eclipse.swt.dnd.DropTargetAdapter#dragEnter(org.eclipse.swt.dnd.DropTargetEvent)
         */
        @Override
        public void dragEnter(DropTargetEvent event) {
        	// A default drop is turned into a move when the source allows moving, and is refused
        	// otherwise.
        	if (event.detail == DND.DROP_DEFAULT) {
                if ((event.operations & DND.DROP_MOVE) != 0) {
                    event.detail = DND.DROP_MOVE;
                } else {
                    event.detail = DND.DROP_NONE;
                }
            }
            // allow text to be dropped
            int n = event.dataTypes.length;
            for (int i = 0; i < n; i++) {
                // The drop is accepted as text whenever any offered data type is text.
                if (TextTransfer.getInstance().isSupportedType(event.dataTypes[i])){
                    event.currentDataType = event.dataTypes[i];
                }
            }
        }

        @Override
        public void dragOver(DropTargetEvent event) {
        	event.feedback = DND.FEEDBACK_SELECT | DND.FEEDBACK_SCROLL;
        }

        @Override
        public void drop(DropTargetEvent event) {
            if (TextTransfer.getInstance().isSupportedType(event.currentDataType)) {
                // get selected index in table               
                int oldIndex = columnsSelectedList.getTable().getSelectionIndex();

                if (event.item != null) {
                    // move the dragged column to the position of the drop target
                    int newIndex = selectedColumnsList.indexOf(event.item.getData());
                    // Example: with the list [A, B, C], selecting C and dropping on A moves index
                    // 2 to index 0, giving [C, A, B].
                    if (newIndex < selectedColumnsList.size() && newIndex >= 0) {
                    	selectedColumnsList.move(oldIndex, newIndex);
                    }
                } else { 
                    // add to end of table
                	selectedColumnsList.move(oldIndex, selectedColumnsList.size()-1);
                }
            }   
        }
    }
    
    /**
     * Supplies drag data for the selected-columns table.
     */
    private final class DragIndexColumnAdapter extends DragSourceAdapter {
        /* (non-Javadoc)
         * @see org.eclipse.swt.dnd.DragSourceAdapter#dragSetData(org.eclipse.swt.dnd.DragSourceEvent)
         */
        @Override
        public void dragSetData(DragSourceEvent event) {
            //currently the only type supported which is a string
            DragSource ds = (DragSource) event.widget;
            Table table= (Table) ds.getControl();
            TableItem[] selection = table.getSelection();
            StringBuffer buff = new StringBuffer();
            int n = selection.length;
            // The texts of all selected rows are joined with no separator. The drop handler relies
            // on the table selection rather than on this text.
            for (int i = 0; i < n; i++) {
            	buff.append(selection[i].getText());
            }
            event.data = buff.toString();
        }
    }    

	/**
	 * Ordered list of full column names that the user has chosen. It is the source for the
	 * right-hand viewer and for the result string.
	 */
	private IObservableList<String> selectedColumnsList = new WritableList();
	private String selectedColumnsString;
	private Button upButton;
	private Button downButton;

	public MultiIndexColumnDialog(Shell parentShell, List<String> allColumns,
			String selectedColumnsString, IHelpService helpService) {
		super(parentShell);
		setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.RESIZE);
		this.allColumns = allColumns;
		this.helpService = helpService;
		// The string must not be null. Blank parts are skipped, so "A, B,,C" yields [A, B, C].
		String[] names = selectedColumnsString.split(",");
		for (String fullColumnName : names) {
			fullColumnName=fullColumnName.trim();
			if (!fullColumnName.isEmpty()) {
				selectedColumnsList.add(fullColumnName);
			}
		}
	}

	/*
	 * This ensures that dialog's minimum size and initial size will be equal.
	 */
	@Override
	protected void initializeBounds() {
		super.initializeBounds();
		// Stops the shell from being resized smaller than its initial size.
		getShell().setMinimumSize(getInitialSize());
	}

	@Override
	protected Point getInitialSize() {
		return IAppConstants.Sizes.getToolDialog();
	}

    @Override
    public void create() {
        super.create();
        //enable the dialog
        init();
    }

    public String getSelectedColumnsString() {
    	return selectedColumnsString;
    }
    
	/**
	 * Also sets the error message and the OK button state, and returns whether at least one column
	 * is checked.
	 */
	private boolean checkValid() {
		if (columnsCheckList.getCheckedElements().length == 0) {
			setErrorMessage("Select at least one column");
			getButton(IDialogConstants.OK_ID).setEnabled(false);
			return false;
		}
		setErrorMessage(null);
		getButton(IDialogConstants.OK_ID).setEnabled(true);
		return true;
	}

	private void init() {
		columnsCheckList.setInput(allColumns);
		// Checks the boxes of the preselected columns. Setting them this way does not fire the
		// check listener, so the list is not duplicated.
		columnsCheckList.setCheckedElements(selectedColumnsList.toArray());
		columnsSelectedList.setInput(selectedColumnsList);
		checkValid();
	}

	@Override
	protected Control createButtonBar(Composite parent) {
		Control buttonBar = super.createButtonBar(parent);
		// Runs before init has given the check list its input, so OK starts disabled. init then
		// calls checkValid again once the initial columns are checked.
		checkValid();
		return buttonBar;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		helpService.handleDialogHelpEvent(this);

		final Composite area = (Composite) super.createDialogArea(parent);

		getShell().setText("Multi column index or sort key");
		setTitle("Multi column index or sort key");
		setMessage("Select columns");

		// main composite with grid layout
		Composite composite = new Composite(area, SWT.NONE);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		composite.setLayout(new GridLayout(3, false));

		// composite with list and swap list to grid
		Composite compositeLists = new Composite(composite, SWT.NONE);
		compositeLists.setLayoutData(new GridData(GridData.FILL_BOTH));
		compositeLists.setLayout(new GridLayout(2, true));

		Composite compositeCheckList = new Composite(compositeLists, SWT.NONE);
		compositeCheckList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				true, 1, 1));
		compositeCheckList.setLayout(new FillLayout());

		columnsCheckList = CheckboxTableViewer.newCheckList(
				compositeCheckList, SWT.NONE);
		columnsCheckList.setContentProvider(new ArrayContentProvider());
		columnsCheckList.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				String columnName = super.getText(element);
				columnName = JDBCUtils.toSimpleColumnName(columnName);
				return columnName;
			}
		});
		columnsCheckList.addCheckStateListener(new ICheckStateListener() {

			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				// A newly checked column is appended to the end of the order, and unchecking
				// removes it wherever it sits.
				if (event.getChecked()) {
					selectedColumnsList.add(event.getElement().toString());
				} else {
					selectedColumnsList.remove(event.getElement());
				}
				checkValid();
			}
		});

		Composite compositeSelectedList = new Composite(compositeLists,
				SWT.NONE);
		compositeSelectedList.setLayoutData(new GridData(SWT.FILL, SWT.FILL,
				true, true, 1, 1));
		compositeSelectedList.setLayout(new FillLayout());

		columnsSelectedList = new TableViewer(compositeSelectedList, SWT.NONE);
		columnsSelectedList
				.setContentProvider(new ObservableListContentProvider());
		columnsSelectedList.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				String columnName = super.getText(element);
				columnName = JDBCUtils.toSimpleColumnName(columnName);
				return columnName;
			}
		});
		columnsSelectedList
				.addSelectionChangedListener(new ISelectionChangedListener() {
					public void selectionChanged(SelectionChangedEvent event) {
						updateControls();
					}
				});

		Composite compositeButtons = new Composite(composite, SWT.NONE);
		compositeButtons.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
				false, true, 1, 1));
		compositeButtons.setLayout(new GridLayout());

		upButton = new Button(compositeButtons, SWT.PUSH);
		upButton.setImage(UiTools.getPNGImage("move-up-16"));
		upButton.setToolTipText("Move the column up");
        upButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		upButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int i = columnsSelectedList.getTable().getSelectionIndex();
				// Index 0 cannot move up, and -1 means no row is selected.
				if(i >= 1) {
					selectedColumnsList.move(i, i-1);
				}
			}
		});

		downButton = new Button(compositeButtons, SWT.PUSH);
		downButton.setImage(UiTools.getPNGImage("move-down-16"));
		downButton.setToolTipText("Move the column down");
        downButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		downButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int i = columnsSelectedList.getTable().getSelectionIndex();
				// The last row cannot move down. Example: with 3 rows, index 2 fails 2 < 2 and
				// stays put. The buttons are disabled when nothing is selected.
				if(i < selectedColumnsList.size()-1) {
					selectedColumnsList.move(i, i+1);
				}
			}
		});

		// Nothing is selected at this point, so both move buttons start disabled.
		updateControls();
		configureDragNDrop();

		return area;
	}

    private void configureDragNDrop() {
        Transfer[] types = new Transfer[] {TextTransfer.getInstance()};

        //configure drag and drop for the selected options
        DragSource source = new DragSource(columnsSelectedList.getControl(), DND.DROP_MOVE);
        source.setTransfer(types);
        source.addDragListener (new DragIndexColumnAdapter());

        // Both the drag source and the drop target are this same table, so dragging only reorders
        // the selected columns.
        DropTarget target = new DropTarget(columnsSelectedList.getControl(), DND.DROP_MOVE | DND.DROP_DEFAULT);
        target.setTransfer(types);
        target.addDropListener(new DropIndexColumnAdapter());
    }	
    
	@Override
	protected void okPressed() {
		if (checkValid()) {
			// Example: the list [A, C, B] becomes "A,C,B". The order of this list is the order of
			// the index columns.
			selectedColumnsString = Joiner.on(",").join(selectedColumnsList);
			super.okPressed();
		}
	}


	private void updateControls() {
		//enable or disable button base on selection
        boolean idxSelected = !columnsSelectedList.getSelection().isEmpty();
        // Both buttons track only whether a row is selected. The edge cases are handled in their
        // listeners.
        upButton.setEnabled(idxSelected);
        downButton.setEnabled(idxSelected);
	}
}
