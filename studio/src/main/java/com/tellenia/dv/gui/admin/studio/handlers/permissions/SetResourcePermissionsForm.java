/*
 * A dialog for editing per-role permissions on one or more resources. The constructor keeps only
 * non-static roles and sorts the incoming permissions by type. It copies them into an observable
 * list and hooks editable rows to a shared listener. Any add, remove or property change of a
 * hooked row runs validate, which enables the "Set" button only when no role appears on two
 * editable rows. createDialogArea builds a table with a role combo column, a resource column, one
 * checkbox column per Permission.Action and a security column. Rows are removed by button or
 * Delete key, and getPermissions hands a copy of the final list to the caller after the dialog
 * closes.
 */
package com.tellenia.dv.gui.admin.studio.handlers.permissions;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.users.Permission;
import com.tellenia.dv.gui.admin.backend.users.ResourcePermission;
import com.tellenia.dv.gui.admin.backend.users.Role;
import com.tellenia.dv.gui.admin.help.IHelpService;
import com.tellenia.dv.gui.admin.studio.IAppConstants;
import com.tellenia.dv.gui.admin.studio.handlers.KeyBindingHandler;
import com.tellenia.dv.gui.admin.studio.ui.KeyStrokeAdapter;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.viewseditor.CellEditorViewerProperty;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.beans.BeanProperties;
import org.eclipse.core.databinding.beans.IBeanValueProperty;
import org.eclipse.core.databinding.observable.ChangeEvent;
import org.eclipse.core.databinding.observable.IChangeListener;
import org.eclipse.core.databinding.observable.list.ObservableList;
import org.eclipse.core.databinding.observable.list.WritableList;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.databinding.property.Properties;
import org.eclipse.core.databinding.property.value.IValueProperty;
import org.eclipse.jface.databinding.viewers.ObservableListContentProvider;
import org.eclipse.jface.databinding.viewers.ObservableMapLabelProvider;
import org.eclipse.jface.databinding.viewers.ObservableValueEditingSupport;
import org.eclipse.jface.databinding.viewers.ViewerProperties;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnPixelData;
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
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class SetResourcePermissionsForm extends TitleAreaDialog {
	
	private IHelpService helpService;
	private IBackEnd backend;
    /**
     * Created in createPermissionTable, so it is null until the dialog area has been built.
     */
    private TableViewer permissionList;

	/**
	 * Checkbox editing for one action column: toggling the cell adds or removes that action on the
	 * row's ResourcePermission.
	 */
	public class PermissionsEditingSupport extends EditingSupport {

		private final TableViewer viewer;
		private Permission.Action action;

		public PermissionsEditingSupport(TableViewer viewer, Permission.Action action) {
			super(viewer);
			this.viewer = viewer;
			this.action = action;
		}

		@Override
		protected boolean canEdit(Object element) {
	        // Locked (non-editable) rows cannot be toggled; anything that is not a
	        // ResourcePermission is never editable.
	        if (element instanceof ResourcePermission) {
	            return ((ResourcePermission) element).isEditable();
	        }
	        return false;
		}

		@Override
		protected CellEditor getCellEditor(Object element) {
			// A new editor is made for each edit and no parent composite is passed.
			return new CheckboxCellEditor(null, SWT.CHECK | SWT.READ_ONLY);
		}

		@Override
		protected Object getValue(Object element) {
			ResourcePermission permission = ((ResourcePermission)element);
			// Gives the checkbox its current Boolean state; setValue later receives the new state
			// from the editor.
			return permission.isAllowed(action);
		}

		@Override
		protected void setValue(Object element, Object value) {
			ResourcePermission permission = ((ResourcePermission)element);
			// true adds the action and false removes it, so setting the same state twice leaves
			// the permission unchanged.
			if(((Boolean) value)) {
				permission.addPermission(action);
			} else {
				permission.removePermission(action);
			}
			// Passing null properties relabels the whole row, so the "allowed" image drawn by the
			// table label provider follows the change.
			viewer.update(element, null);
		}
	}

	/**
	 * Role-column editing through data binding: when a cell edit starts, the cell editor's
	 * property is bound to the element's property in the given context, so a value picked in the
	 * editor is written to the row. The same cellEditor instance serves every row, and editability
	 * follows the same isEditable rule as the action columns.
	 */
	public static EditingSupport createRoleEditingSupport(ColumnViewer viewer,
            DataBindingContext dbc, CellEditor cellEditor,
            IValueProperty cellEditorProperty,
            IValueProperty elementProperty) {
        return new ObservableValueEditingSupport(viewer, dbc) {
            @Override
            protected boolean canEdit(Object element) {
                if (element instanceof ResourcePermission) {
                    return ((ResourcePermission) element).isEditable();
                }
                return false;
            }

            @Override
            protected IObservableValue doCreateCellEditorObservable(
                    CellEditor cellEditor) {
                return cellEditorProperty.observe(cellEditor);
            }

            @Override
            protected IObservableValue doCreateElementObservable(Object element,
                    ViewerCell cell) {
                return elementProperty.observe(element);
            }

            @Override
            protected CellEditor getCellEditor(Object element) {
                return cellEditor;
            }

        };
    }


	/**
	 * Roles offered in the role combo and used for new rows; static roles are excluded in the
	 * constructor.
	 */
	private List<Role> noStaticRoles = new ArrayList<Role>();
	/**
	 * A WritableList so the ObservableListContentProvider sees adds and removes; it is cast to
	 * ObservableList in the constructor to attach the validation listener.
	 */
	private List<ResourcePermission> permissions = new WritableList();
	private Button btnRemovePermission;
	private Button btnAddPermission;
	/**
	 * Set by createSecurityLabelProvider and used to release per-row resources when a row is
	 * removed or the input changes.
	 */
	private ResourceSecurityLabelProvider securityLabelProvider;
    /**
     * Shared by every editable row so that a property change on any of them re-runs validate;
     * removePermission detaches it.
     */
    private PropertyChangeListener modelListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent event) {
            validate();
        }
    };
	/**
	 * True when at least one incoming permission is locked; only then does the role column show
	 * lock or empty images.
	 */
	private boolean hasLockedPermissions;
	/**
	 * Shown in the resource column for rows whose resource is null, and given to newly created
	 * rows.
	 */
	private String resourceNamePlaceholder;

	public SetResourcePermissionsForm(Shell parentShell, IHelpService helpService, List<Role> roles, List<ResourcePermission> existingPermissions, String resourceNamePlaceholder, IBackEnd backend) {
		super(parentShell);
		this.backend = backend;
		this.helpService = helpService;
		this.resourceNamePlaceholder = resourceNamePlaceholder;
		setShellStyle(SWT.CLOSE | SWT.MIN | SWT.MAX | SWT.TITLE | SWT.RESIZE);

		for (Role r : roles) {
			if (!r.isStatic()) {
				noStaticRoles.add(r);
			}
		}

        // Stops at the first locked permission, since one is enough to set the flag.
        hasLockedPermissions = false;
        for (ResourcePermission perm : existingPermissions) {
            if (!perm.isEditable()) {
                hasLockedPermissions = true;
                break;
            }
        }
        
        // Sorts the caller's list in place, so the caller's ordering changes as well as the
        // table's.
        Collections.sort(existingPermissions, new Comparator<ResourcePermission>() {
        	@Override
        	public int compare(ResourcePermission o1,
        			ResourcePermission o2) {
        		return o1.getType().compareTo(o2.getType());
        	}
		});
		// Filled before the list change listener is attached, so this initial load does not call
		// validate before the OK button exists.
		permissions.addAll(existingPermissions);
		// Only editable rows get the listener; locked rows can't be edited and are ignored by
		// validate.
		for (ResourcePermission perm : existingPermissions) {
			if (perm.isEditable()) {
                perm.addPropertyChangeListener(modelListener);
			}
		}

		
		((ObservableList)permissions).addChangeListener(new IChangeListener() {
			
			// Fires on every add or remove; because validate is what enables OK, the "Set" button
			// stays disabled until something changes.
			@Override
			public void handleChange(ChangeEvent event) {
				validate();
			}
		});
	}

    @Override
    protected void initializeBounds() {
        super.initializeBounds();
        // The initial size doubles as the minimum, so the dialog can be enlarged but not shrunk
        // below it.
        getShell().setMinimumSize(getInitialSize());
    }
    
	private void createButtons(final Composite container) {
		btnAddPermission = new Button(container, SWT.NONE);
		// The container has two grid columns and the table spans three rows in the first, so this
		// button, the remove button and the filler label stack in the second column.
		btnAddPermission.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));
		btnAddPermission.setImage(UiTools.getPNGImage("permission-add"));
		btnAddPermission.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				createNewPermissions();
			}
		});
		btnAddPermission.setToolTipText("Add a new permission");
		
		btnRemovePermission = new Button(container, SWT.NONE);
		btnRemovePermission.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));
		btnRemovePermission.setImage(UiTools.getPNGImage("permission-remove"));
		
		// Empty filler for the third row beside the table.
		new Label(container, 0);
		
		btnRemovePermission.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
					// No isEditable check is needed here because the selection listener enables
					// this button only for an editable row.
					ResourcePermission permission = (ResourcePermission)((IStructuredSelection)permissionList.getSelection()).getFirstElement();
					removePermission(permission);
					securityLabelProvider.dispose(permission);
			}
		});
		btnRemovePermission.setToolTipText("Remove the selected permission");
		// Stays disabled until an editable row is selected.
		btnRemovePermission.setEnabled(false);
	}

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, "Set", true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
        // Disabled at first; validate enables it after the first change to the list or to an
        // editable row.
        getButton(IDialogConstants.OK_ID).setEnabled(false);
    }
    
	@Override
	protected Control createDialogArea(Composite parent) {
	    setTitleImage(UiTools.getPNGImage("permissions-64"));
		
		Composite area = (Composite) super.createDialogArea(parent);
		getShell().setText("Set permissions");
		helpService.handleDialogHelpEvent(this);

		setTitle("Set permissions");
		setMessage("Set permissions for the selected resources");
	
		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		container.setLayout(new GridLayout(2, false));

		// The table is created before the buttons so it takes the first grid cell of the
		// two-column layout.
		createPermissionTable(container);
		createButtons(container);
		
		CLabel notice = new CLabel(container, 0);
		// Spans both grid columns, below the table and buttons.
		notice.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		notice.setImage(UiTools.getPNGImage("lock"));
		notice.setText("- are the parent permissions and are not editable");
		
		return area;
	}

	private void createNewPermissions() {
		// Without a user-defined role there is nothing to assign, so an information box is shown
		// instead of adding a row.
		if (noStaticRoles.isEmpty()) {
			MessageDialog.openInformation(getShell(), "No user-defined roles", "There are no user-defined roles to set permissions for.");
		} else {
		    // Each new row starts with the first non-static role. For example, with roles [A, B]
		    // and an editable row for A, the new row is also A; validate then reports A as defined
		    // more than once until the role is changed to B.
		    ResourcePermission pm = ResourcePermission.createTransientPermission(noStaticRoles.get(0), resourceNamePlaceholder);
			// The listener is attached before the add, so the add itself and later role edits both
			// re-run validate.
			pm.addPropertyChangeListener(modelListener);
			permissions.add(pm);
		}
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	/**
	 * Column order matters: 0 is role, 1 is resource, and 2 onward is one column per
	 * Action.values() entry. The table label provider maps indexes back to actions on that
	 * assumption.
	 */
	private void createPermissionColumns(TableColumnLayout tableColumnLayout) {
        // A new binding context is used by the role column's editing support.
        final DataBindingContext bindingContext = new DataBindingContext();

		TableViewerColumn roleColumn = new TableViewerColumn(permissionList, SWT.NONE);
		tableColumnLayout.setColumnData(roleColumn.getColumn(), new ColumnWeightData(1));
		roleColumn.getColumn().setAlignment(SWT.LEFT);
		roleColumn.getColumn().setText("Role");
		roleColumn.getColumn().setToolTipText("Role");
		roleColumn.getColumn().setResizable(true);

		UiTools.setMinimumColumnWidth(roleColumn.getColumn());
		
		  // Read-only combo listing the non-static roles, labelled by each role's toString.
		  ComboBoxViewerCellEditor roleCellEditor = new ComboBoxViewerCellEditor(permissionList.getTable(), SWT.READ_ONLY);
		  roleCellEditor.setContentProvider(new ArrayContentProvider());
		  roleCellEditor.setLabelProvider(new LabelProvider());
		  roleCellEditor.setInput(noStaticRoles);
		  
		  // The editor side observes the combo's single selection and the element side is the
		  // bean's ROLE_PROPERTY, so choosing a role writes it to the row through that property.
		  IValueProperty editorProperty = new CellEditorViewerProperty().value(ViewerProperties.singleSelection());
		  IBeanValueProperty valueProperty = BeanProperties.value(ResourcePermission.class, ResourcePermission.ROLE_PROPERTY);
		  
		  roleColumn.setEditingSupport(createRoleEditingSupport(permissionList, bindingContext, roleCellEditor, editorProperty, valueProperty));

		TableViewerColumn resColumn = new TableViewerColumn(permissionList, SWT.NONE);
		tableColumnLayout.setColumnData(resColumn.getColumn(), new ColumnWeightData(1));
		resColumn.getColumn().setAlignment(SWT.LEFT);
		resColumn.getColumn().setText("Resource");
		resColumn.getColumn().setToolTipText("Resource");
		resColumn.getColumn().setResizable(true);

		UiTools.setMinimumColumnWidth(resColumn.getColumn());

		for (Permission.Action permissionAction : Permission.Action.values()) {
			TableViewerColumn col = new TableViewerColumn(permissionList, SWT.NONE);
			// Action columns are a fixed 20 px and not resizable; the header shows the action's
			// identifier and the tooltip its enum name.
			tableColumnLayout.setColumnData(col.getColumn(), new ColumnPixelData(20));
			col.getColumn().setAlignment(SWT.LEFT);
			col.getColumn().setText(String.valueOf(permissionAction.getIdentifier()));
			col.getColumn().setToolTipText(permissionAction.name());
			col.getColumn().setResizable(false);
			// Each action column gets its own editing support bound to that action.
			col.setEditingSupport(new PermissionsEditingSupport(permissionList, permissionAction));
		}

	}

	private void createSecurityColumn(TableColumnLayout tableColumnLayout) {
		TableViewerColumn col = new TableViewerColumn(permissionList, SWT.NONE);
		tableColumnLayout.setColumnData(col.getColumn(), new ColumnPixelData(100));
		col.getColumn().setAlignment(SWT.CENTER);
		col.getColumn().setResizable(false);
		col.getColumn().setText("Security");
		col.getColumn().setToolTipText("Security");
		// This column has its own label provider, separate from the table-wide one set in
		// createPermissionTable.
		col.setLabelProvider(createSecurityLabelProvider());
	}

	private ColumnLabelProvider createSecurityLabelProvider() {
		// Kept in the field so the remove handlers and the content provider can call dispose on
		// it.
		securityLabelProvider = new ResourceSecurityLabelProvider(SetResourcePermissionsForm.this);
		return securityLabelProvider;
	}
	
	private void createPermissionTable(Composite container) {
		Composite listPanel = new Composite(container, SWT.NONE);
		// Spans one column and three rows so the buttons and filler label sit beside it.
		listPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 3));

		TableColumnLayout tableColumnLayout = new TableColumnLayout();
		listPanel.setLayout(tableColumnLayout);
		
		// Must exist before createPermissionColumns, which attaches its columns to this viewer.
		permissionList = new TableViewer(listPanel, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL);
		createPermissionColumns(tableColumnLayout);

        ObservableListContentProvider contentProvider = new ObservableListContentProvider() {
            @Override
            public void inputChanged(Viewer viewer, Object oldInput,
                Object newInput) {
                super.inputChanged(viewer, oldInput, newInput);
                // securityLabelProvider is created in createSecurityColumn, which runs before the
                // setInput call at the end of this method, so it exists when setInput triggers
                // this.
                securityLabelProvider.dispose();
            }
        };

        permissionList.setContentProvider(contentProvider);
        
        String[] propertyNames = {ResourcePermission.ROLE_PROPERTY, ResourcePermission.RESOURCE_PROPERTY, ResourcePermission.PERMISSION_PROPERTY};
        // Observes role, resource and permission of every known element, so a row is relabelled
        // when any of these bean properties changes.
        ObservableMapLabelProvider labelProvider = new ObservableMapLabelProvider(Properties.observeEach(contentProvider.getKnownElements(), BeanProperties.values(propertyNames))){
            @Override
            public Image getColumnImage(Object element, int columnIndex) {
                // Role column: when some rows are locked, locked rows show a lock and editable
                // rows the "empty" image; with no locked rows there is no image.
                if (columnIndex == 0) {
                    if (hasLockedPermissions) {
                        return ((ResourcePermission)element).isEditable() ? UiTools.getPNGImage("empty") : UiTools.getPNGImage("lock");
                    }
                } else if (columnIndex >= 2) {
                    final ResourcePermission p = ((ResourcePermission)element);
                    return p.isAllowed(Permission.Action.values()[columnIndex - 2]) ? UiTools.getPNGImage("allowed") : null;
                }
                return null;
            }
            
            @Override
            public String getColumnText(Object element, int columnIndex) {
                if (columnIndex == 0) {
                    return ((ResourcePermission)element).getRole().getName();
                }
                if (columnIndex == 1) {
                    final ResourcePermission permission = ((ResourcePermission)element);
                    String resource = permission.getResource();
                    // New rows and multi-resource edits may have no resource, in which case the
                    // placeholder passed to the constructor is shown.
                    return resource == null ? resourceNamePlaceholder : resource;
                }
                // Action columns carry only an image, so they have no text.
                return null;
            }
        };
        permissionList.setLabelProvider(labelProvider);
		
		createSecurityColumn(tableColumnLayout);
		permissionList.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// An empty selection, or a selected locked row, disables the remove button.
				if (!event.getSelection().isEmpty()) {
					ResourcePermission permission = (ResourcePermission)((IStructuredSelection)event.getSelection()).getFirstElement();
					btnRemovePermission.setEnabled(permission.isEditable());
				} else {
					btnRemovePermission.setEnabled(false);
				}
			}
		});
		
		// The Delete key does the same as the remove button, so a selected locked row is kept.
		permissionList.getControl().addKeyListener(new KeyStrokeAdapter(KeyBindingHandler.Key.DEL.getKey()) {
			@Override
			protected void onAction() {
					if (!permissionList.getSelection().isEmpty()) {
						ResourcePermission permission = (ResourcePermission)((IStructuredSelection)permissionList.getSelection()).getFirstElement();
						if (permission.isEditable()) {
							removePermission(permission);
							securityLabelProvider.dispose(permission);
						}
					}
				}
		});

		// Gridlines are hidden and the column headers are shown.
		permissionList.getTable().setLinesVisible(false);
		permissionList.getTable().setHeaderVisible(true);
		
		// Set last, once columns, content and label providers and securityLabelProvider all exist.
		permissionList.setInput(permissions);
	}
	
	@Override
	protected Point getInitialSize() {
		// Also used as the minimum size in initializeBounds.
		return IAppConstants.Sizes.getToolDialog();
	}

	public List<ResourcePermission> getPermissions() {
		// A snapshot that includes locked rows as well as editable ones; later changes to the
		// table do not affect it.
		return new ArrayList<ResourcePermission>(permissions);
	}

	public TableViewer getPermissionList() {
		return permissionList;
	}

	public IBackEnd getBackend() {
		return backend;
	}

	private void removePermission(ResourcePermission permission) {
        // Detached first so the removed row no longer triggers validation; the list removal itself
        // still fires the list change listener and re-runs validate.
        permission.removePropertyChangeListener(modelListener);
		permissions.remove(permission);
	}
	
	/**
	 * Only editable rows are checked, so one may share a role with a locked row. For example,
	 * editable rows [A, B, A] fail on the third row: the error names A and OK is disabled.
	 * Duplicate detection relies on Role's equals and hashCode.
	 */
	protected void validate() {
        final Set<Role> selectedRoles = new HashSet<Role>();
        for (ResourcePermission permission : permissions) {
            if (permission.isEditable()) {
                if (selectedRoles.contains(permission.getRole())) {
                    setErrorMessage(String.format("Permission for the '%s' role defined more than once", permission.getRole()));
                    getButton(IDialogConstants.OK_ID).setEnabled(false);
                    return;
                }
                selectedRoles.add(permission.getRole());
            }
        }
		// Reached when no editable role repeats, including when the list is empty.
		getButton(IDialogConstants.OK_ID).setEnabled(true);
		setErrorMessage(null);
	}

}
