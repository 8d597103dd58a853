/*
 * Shows one role's name and permissions in an editable table, and turns button, key, menu and cell
 * edits into calls on the shared UserActions object. setRole swaps the current role, moves the
 * property listener onto it, sets the table input to its permissions and enables the rename and
 * add buttons only for a non-static role. The remove button and both cell editors check that same
 * role field, so a static role's permissions are listed but cannot be changed here. The table has
 * one weighted resource column, one fixed 20-pixel column per Permission.Action and a 100-pixel
 * security column. The security column's label provider is kept in a field so it can be disposed
 * when the input changes, when a permission is removed and when the view is disposed.
 */
package com.tellenia.dv.gui.admin.studio.ui.users;

import com.tellenia.dv.gui.admin.backend.users.Permission;
import com.tellenia.dv.gui.admin.backend.users.Role;
import com.tellenia.dv.gui.admin.studio.handlers.KeyBindingHandler;
import com.tellenia.dv.gui.admin.studio.ui.ExtendedToolTipProvider;
import com.tellenia.dv.gui.admin.studio.ui.ExtendedToolTipSupport;
import com.tellenia.dv.gui.admin.studio.ui.KeyStrokeAdapter;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.view.ViewUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.databinding.viewers.ObservableListContentProvider;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Role details.
 */
public class RoleDetails extends Composite {

    /**
     * Format for the resource column when a permission is mapped to another role; with a mapped
     * role named "ops" the cell reads "Mapped to ops".
     */
    private static final String MAPPED_TO_ROLE = "Mapped to %s"; //$NON-NLS-1$
    private TableViewer permissionList;
    private Label lblNewLabel;
    private Button btnAddPermission;
    private Button btnRemovePermission;
    /**
     * Receives every change request this view makes: rename, create, remove, alter and the
     * audit-log query.
     */
    private UserActions actions;
    /**
     * Set only by setRole; it is null after construction and after setRole(null).
     */
    private Role role;
    private Label roleNameField;
    private Button btnRename;

    /**
     * Listens to whichever role is current; setRole attaches and detaches it, and disposal detaches
     * it, so an old role never keeps updating this view.
     */
    private PropertyChangeListener roleNameListener = new PropertyChangeListener() {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // A name change replaces the label text and relays out the composite, because the
            // label's preferred width changes with its text.
            if(evt.getPropertyName().equals(Role.NAME_PROPERTY)) {
                roleNameField.setText(((Role)evt.getSource()).getName());
                layout();
            }

            // Every event, including a name change, refreshes the permission table; the check
            // keeps an event that arrives late from touching a disposed table.
            if(permissionList != null && !permissionList.getTable().isDisposed()) {
                permissionList.refresh();
            }
        }
    };
    private SecurityLabelProvider securityLabelProvider;

    /**
     * @param parent
     *        parent
     * @param userActions
     *        actions
     * @param selectionService
     */
    public RoleDetails(Composite parent, UserActions userActions, final ESelectionService selectionService) {
        super(parent, SWT.NONE);

        actions = userActions;

        // Three grid columns: a caption, a value, and a button column.
        this.setLayout(new GridLayout(3, false));

        lblNewLabel = new Label(this, SWT.NONE);
        lblNewLabel.setText("Role name"); //$NON-NLS-1$

        roleNameField = new Label(this, SWT.NONE);

        btnRename = new Button(this, SWT.NONE);
        btnRename.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        btnRename.setImage(UiTools.getPNGImage("edit-name")); //$NON-NLS-1$
        btnRename.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                actions.renameRole(role);
            }});
        btnRename.setToolTipText("Rename selected role"); //$NON-NLS-1$

        Label lblPermissions = new Label(this, SWT.NONE);
        // The permissions caption spans three rows on the left, the list spans two rows in the
        // middle, and the add and remove buttons stack in the third column beside it.
        lblPermissions.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 3));
        lblPermissions.setText("Permissions"); //$NON-NLS-1$

        Composite listPanel = new Composite(this, SWT.NONE);
        listPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2));

        final TableColumnLayout tableColumnLayout = new TableColumnLayout();
        listPanel.setLayout(tableColumnLayout);
        // The table gets its own panel because a TableColumnLayout sizes the columns of a
        // composite whose only child is the table.
        permissionList = new TableViewer(listPanel, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL);
        ObservableListContentProvider contentProvider = new ObservableListContentProvider() {
            /**
             * disposes security rule label provider
             *
             * @see org.eclipse.jface.databinding.viewers.ObservableListContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer,
             *      java.lang.Object, java.lang.Object)
             */
            @Override
            public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
                super.inputChanged(viewer, oldInput, newInput);
                // Runs on each setInput call, including when setRole switches roles or clears the
                // input, so the security provider is disposed before it shows the new role's rows.
                securityLabelProvider.dispose();
            }
        };

        permissionList.setContentProvider(contentProvider);
        permissionList.addSelectionChangedListener(new ISelectionChangedListener() {

            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                // Enabled only for a non-empty selection in a non-static role; setRole disables it
                // again on every role change.
                btnRemovePermission.setEnabled(!event.getSelection().isEmpty() && !role.isStatic());
            }
        });

        // The Delete key follows the remove button's enabled state, so static roles and an empty
        // selection are skipped.
        permissionList.getControl().addKeyListener(new KeyStrokeAdapter(KeyBindingHandler.Key.DEL.getKey()) {
            @Override
            protected void onAction() {
                if (!btnRemovePermission.isEnabled()) {
                    return;
                }
                // The first selected row is removed, even when several rows are selected.
                Permission permission = (Permission)((IStructuredSelection)permissionList.getSelection()).getFirstElement();
                actions.removeRolePermission(permission);
                // The removal goes through UserActions first, then the security provider's
                // per-permission dispose is called for that row.
                securityLabelProvider.dispose(permission);
            }
        });

        permissionList.getTable().setLinesVisible(false);
        permissionList.getTable().setHeaderVisible(true);
        createPermissionColumns(tableColumnLayout);

        // Context menu to view the audit log
        Menu menu = new Menu(parent);
        MenuItem menuItem = new MenuItem(menu, SWT.NONE);
        menuItem.setText("View audit log"); //$NON-NLS-1$
        menuItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Null when the menu opens with no row selected, and in that case no query is
                // built.
                Permission permission = (Permission)((IStructuredSelection)permissionList.getSelection()).getFirstElement();
                if(permission == null) {
                    return;
                }
                // single quotes are doubled to keep the values inside the SQL literals
                String sqlString = new StringBuilder("select * from \"SYSLOG.PermissionHistory\" where role =\'").append(StringUtils.replace(role.getName(), "'", "''")).append("\' and resource =\'") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                                                                                                                 .append(StringUtils.replace(permission.getResource(), "'", "''")).append("'").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                // The permission is published as the workbench selection only while the editor
                // opens, then the selection is set back to null.
                selectionService.setSelection(permission);
                // For role ops'team and resource db.t the query reads select * from
                // "SYSLOG.PermissionHistory" where role ='ops''team' and resource ='db.t', and the
                // descending operation-time sort is added before it opens.
                actions.openInSqlEditor(ViewUtils.addDescendingSortByOperationTime(sqlString), true);
                selectionService.setSelection(null);
            }
        });
        permissionList.getTable().setMenu(menu);

        btnAddPermission = new Button(this, SWT.NONE);
        // The add button sits in the first row beside the list and the remove button in the
        // second.
        btnAddPermission.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));
        btnAddPermission.setImage(UiTools.getPNGImage("permission-add")); //$NON-NLS-1$
        btnAddPermission.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                actions.createPermission(role);
            }});
        btnAddPermission.setToolTipText("Add a new permission"); //$NON-NLS-1$

        btnRemovePermission = new Button(this, SWT.NONE);
        btnRemovePermission.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));
        btnRemovePermission.setImage(UiTools.getPNGImage("permission-remove")); //$NON-NLS-1$
        btnRemovePermission.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // This uses the same path as the Delete key: the first selected permission is
                // removed, then released from the security provider.
                Permission permission = (Permission)((IStructuredSelection)permissionList.getSelection()).getFirstElement();
                actions.removeRolePermission(permission);
                securityLabelProvider.dispose(permission);
            }
        });
        btnRemovePermission.setToolTipText("Remove selected permission"); //$NON-NLS-1$

        ExtendedToolTipSupport.enableFor(permissionList, new ExtendedToolTipProvider() {
            @Override
            public String getToolTip(ViewerCell cell) {
                // The cell tooltip is the hovered column's header tooltip, so an action column
                // shows the action's enum name and the first column shows "Permission".
                return RoleDetails.this.permissionList.getTable().getColumn(cell.getColumnIndex()).getToolTipText();
            }

            @Override
            public TooltipContentType getContentType(ViewerCell cell) {
                return TooltipContentType.TEXT;
            }
        });

        // Disposing a parent does not call dispose() below, only sends the dispose event, so the
        // role listener also comes off here; a second removal does nothing.
        addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                if(role != null) {
                    role.removePropertyChangeListener(roleNameListener);
                }
            }
        });
    }

    /**
     * @param role
     *        role
     */
    public void setRole(Role role) {
        if(this.role != null) {
            this.role.removePropertyChangeListener(roleNameListener);
        }
        this.role = role;
        if(this.role != null) {
            this.role.addPropertyChangeListener(roleNameListener);
        }

        // Computed from the parameter, which equals this.role after the assignment above.
        boolean editable = role != null && !role.isStatic();

        btnAddPermission.setEnabled(editable);
        btnRename.setEnabled(editable);

        // Always disabled upon role change
        btnRemovePermission.setEnabled(false);

        if(role != null) {
            // setInput invokes the content provider's inputChanged, which also disposes the
            // security label provider.
            permissionList.setInput(role.getPermissions());
            roleNameField.setText(role.getName());
        } else {
            permissionList.setInput(null);
            // With no role, the table is emptied and the name label is cleared.
            roleNameField.setText(""); //$NON-NLS-1$
        }

        // Relayout so the name label resizes to the new text.
        layout();
    }

    @Override
    protected void checkSubclass() {
        // disable the check that prevents subclassing of SWT components
    }

    @Override
    public void dispose() {
        // The security provider is released only here, in the explicit dispose call; when a parent
        // is disposed, only the dispose listener runs.
        securityLabelProvider.dispose();
        if(role != null) {
            role.removePropertyChangeListener(roleNameListener);
        }
        super.dispose();
    }

    private void createPermissionColumns(final TableColumnLayout tableColumnLayout) {

        TableViewerColumn col = new TableViewerColumn(permissionList, SWT.NONE);
        // With weight 1 this column takes all the width left over after the fixed pixel columns.
        tableColumnLayout.setColumnData(col.getColumn(), new ColumnWeightData(1));
        col.getColumn().setAlignment(SWT.LEFT);
        col.getColumn().setText("Permission"); //$NON-NLS-1$
        col.getColumn().setToolTipText("Permission"); //$NON-NLS-1$
        col.getColumn().setResizable(true);
        col.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                Permission p = (Permission)element;
                // A mapped permission shows the role it maps to instead of its resource string.
                if(p.getMappedToRole() != null) {
                    return String.format(MAPPED_TO_ROLE, p.getMappedToRole().getName());
                } else {
                    return ((Permission)element).getResource();
                }
            }

            @Override
            public Image getImage(Object element) {
                // The icon is chosen in order: any row of a static role gets the system icon, even
                // when it has security rules.
                if(role.isStatic()) {
                    return UiTools.getPNGImage("permission-sys");//$NON-NLS-1$
                }
                if(securityRulesApplied(element)) {
                    return UiTools.getPNGImage("permission-set");//$NON-NLS-1$
                }
                return UiTools.getPNGImage("permission");//$NON-NLS-1$
            }

            private boolean securityRulesApplied(Object element) {
                if(element instanceof Permission) {
                    Permission p = (Permission)element;
                    // Rules count as applied when the condition or the mask is non-blank; null,
                    // empty and whitespace-only values all count as absent.
                    return StringUtils.isNotBlank(p.getCondition()) || StringUtils.isNotBlank(p.getMask());
                }
                return false;
            }
        });
        // The resource text is edited in place and saved through ResoureEditingSupport.
        col.setEditingSupport(new ResoureEditingSupport(permissionList));
        UiTools.setMinimumColumnWidth(col.getColumn());

        // Adds one column per Action constant in declaration order, with the identifier as the
        // header text and the enum name as the tooltip.
        for (final Permission.Action a : Permission.Action.values()) {
            col = new TableViewerColumn(permissionList, SWT.NONE);
            tableColumnLayout.setColumnData(col.getColumn(), new ColumnPixelData(20));
            col.getColumn().setAlignment(SWT.LEFT);
            col.getColumn().setText(String.valueOf(a.getIdentifier()));
            col.getColumn().setToolTipText(a.name());
            col.getColumn().setResizable(false);
            col.setLabelProvider(new ColumnLabelProvider() {
                @Override
                public String getText(Object element) {
                    // The text is null, so the cell shows only the icon.
                    return null;
                }

                @Override
                public Image getImage(Object element) {
                    Permission p = (Permission)element;
                    // An allowed action shows the "allowed" icon; a denied one leaves the cell
                    // empty.
                    return p.isAllowed(a) ? UiTools.getPNGImage("allowed") : null;//$NON-NLS-1$
                }

            });
            // Each column gets its own editing support, bound to the loop's final action variable.
            col.setEditingSupport(new PermissionsEditingSupport(permissionList, a));

        }

        // security column
        createSecurityColumn(tableColumnLayout);

    }

    private void createSecurityColumn(final TableColumnLayout tableColumnLayout) {
        TableViewerColumn col = new TableViewerColumn(permissionList, SWT.NONE);
        // Fixed at 100 pixels and not resizable, so the weighted resource column absorbs any
        // change in width.
        tableColumnLayout.setColumnData(col.getColumn(), new ColumnPixelData(100));
        col.getColumn().setAlignment(SWT.CENTER);
        col.getColumn().setResizable(false);
        col.getColumn().setText("Security"); //$NON-NLS-1$

        col.setLabelProvider(createSecurityLabelProvider());
    }

    private ColumnLabelProvider createSecurityLabelProvider() {
        // Stored in a field so the content provider, both removal paths and dispose() can reach
        // the same instance.
        securityLabelProvider = new SecurityLabelProvider(permissionList, actions);
        return securityLabelProvider;
    }

    /**
     * Edits one action flag of a permission through a checkbox: getValue reads isAllowed, and
     * setValue sends the new Boolean to UserActions.alterPermission and then redraws the row.
     */
    public class PermissionsEditingSupport extends EditingSupport {

        private final TableViewer viewer;
        private Permission.Action action;

        /**
         * @param viewer
         */
        public PermissionsEditingSupport(TableViewer viewer, Permission.Action action) {
            super(viewer);
            this.viewer = viewer;
            this.action = action;
        }

        @Override
        protected CellEditor getCellEditor(Object element) {
            // CheckboxCellEditor has no control of its own, so no parent is given; activating it
            // flips the boolean value.
            return new CheckboxCellEditor(null, SWT.CHECK | SWT.READ_ONLY);
        }

        @Override
        protected boolean canEdit(Object element) {
            // Only the current role decides editability; the row itself is not checked.
            return role == null || role.isStatic() ? false : true;
        }

        @Override
        protected Object getValue(Object element) {
            Permission permission = (Permission)element;
            return Boolean.valueOf(permission.isAllowed(action));
        }

        @Override
        protected void setValue(Object element, Object value) {
            Permission permission = (Permission)element;
            actions.alterPermission(permission, action, (Boolean)value);
            // With a null property list, update redraws every column of the row, including the
            // security and resource columns.
            viewer.update(element, null);
        }

    }

    /**
     * Edits the resource string of a permission with a text editor placed over the table.
     */
    public class ResoureEditingSupport extends EditingSupport {

        private final TableViewer viewer;

        /**
         * @param viewer
         */
        public ResoureEditingSupport(TableViewer viewer) {
            super(viewer);
            this.viewer = viewer;
        }

        @Override
        protected CellEditor getCellEditor(Object element) {
            return new TextCellEditor(viewer.getTable());
        }

        @Override
        protected boolean canEdit(Object element) {
            return role == null || role.isStatic() ? false : true;
        }

        @Override
        protected Object getValue(Object element) {
            Permission permission = (Permission)element;
            return permission.getResource();
        }

        @Override
        protected void setValue(Object element, Object value) {
            Permission permission = (Permission)element;
            String newResource = (String)value;
            // The comparison ignores case, so changing "Sales" to "sales" sends nothing to
            // UserActions.
            if(!newResource.equalsIgnoreCase(permission.getResource())) {
                // The row is redrawn only when alterPermission reports success; otherwise the row
                // keeps showing its earlier text.
                if(actions.alterPermission(permission, newResource)) {
                    viewer.update(element, null);
                }
            }
        }

    }

}
