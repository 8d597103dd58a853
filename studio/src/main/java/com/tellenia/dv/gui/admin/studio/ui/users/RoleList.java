/*
 * Lists roles in a single-column table sorted case-insensitively by name and narrowed by a
 * substring filter, with add and remove buttons, a Delete key binding and an audit-log context
 * menu. Changes are passed to the UserActions given to the constructor; this class itself keeps
 * only the viewer, the two buttons and the filter text. setRoleList replaces the table input and
 * clears the selection, refresh(String) changes the filter, and outside code can listen for
 * selection changes on the table.
 */
package com.tellenia.dv.gui.admin.studio.ui.users;

import com.tellenia.dv.gui.admin.backend.users.Role;
import com.tellenia.dv.gui.admin.studio.handlers.KeyBindingHandler;
import com.tellenia.dv.gui.admin.studio.ui.KeyStrokeAdapter;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.view.ViewUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.databinding.beans.BeanProperties;
import org.eclipse.core.databinding.property.Properties;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.databinding.viewers.ObservableListContentProvider;
import org.eclipse.jface.databinding.viewers.ObservableMapLabelProvider;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TableColumn;

public class RoleList extends Composite {

    private TableViewer roleListViewer;
    private Button addRoleBtn;
    /**
     * An empty filter lets every role through; refresh(String) replaces it.
     */
    private String filter = StringUtils.EMPTY;
    private Button removeRoleBtn;

    /**
     * @param parent
     *        parent
     * @param actions
     *        actions
     * @param selectionService
     */
    public RoleList(Composite parent, final UserActions actions, final ESelectionService selectionService) {
        super(parent, SWT.NONE);

        // Two grid columns: the list spans four rows on the left, and the buttons stack on the
        // right.
        this.setLayout(new GridLayout(2, false));

        // List of roles
        Composite listPanel = new Composite(this, SWT.NONE);
        listPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 4));
        final TableColumnLayout tableColumnLayout = new TableColumnLayout();
        listPanel.setLayout(tableColumnLayout);
        roleListViewer = new TableViewer(listPanel, SWT.BORDER | SWT.V_SCROLL);
        ObservableListContentProvider contentProvider = new ObservableListContentProvider();
        roleListViewer.setContentProvider(contentProvider);
        // The label provider watches the "name" bean property of each role the content provider
        // knows about, so a renamed role's row text updates without a refresh.
        roleListViewer.setLabelProvider(new ObservableMapLabelProvider(Properties.<Role, String> observeEach(contentProvider.getKnownElements(),
                                                                                                             BeanProperties.<Role, String> values("name"))) { //$NON-NLS-1$
            @Override
            public Image getColumnImage(Object element, int columnIndex) {
                // Static roles get the system icon; every other element gets the plain role icon.
                if(element instanceof Role && ((Role)element).isStatic()) {
                    return UiTools.getPNGImage("role-sys"); //$NON-NLS-1$
                }
                return UiTools.getPNGImage("role");//$NON-NLS-1$
            }
        });
        roleListViewer.getTable().setLinesVisible(false);
        roleListViewer.getTable().setHeaderVisible(false);

        // Add columns
        TableColumn col = new TableColumn(roleListViewer.getTable(), SWT.NONE);
        tableColumnLayout.setColumnData(col, new ColumnWeightData(1));
        col.setAlignment(SWT.LEFT);
        col.setText("Name"); //$NON-NLS-1$
        col.setToolTipText("Name"); //$NON-NLS-1$
        col.setResizable(true);
        roleListViewer.getTable().setSortColumn(col);
        // The comparator orders rows by their label text while ignoring case, so "admin" sorts
        // before "Backup".
        roleListViewer.setComparator(new ViewerComparator(String.CASE_INSENSITIVE_ORDER));

        // The remove button is enabled only for a selected non-static role
        roleListViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                Role selectedRole = null;
                if(!event.getSelection().isEmpty()) {
                    selectedRole = (Role)((IStructuredSelection)event.getSelection()).getFirstElement();
                }
                // The remove button is enabled only when a role is selected and that role is not
                // static.
                removeRoleBtn.setEnabled(selectedRole != null && !selectedRole.isStatic());

            }
        });
        // Entry point to delete
        roleListViewer.getControl().addKeyListener(new KeyStrokeAdapter(KeyBindingHandler.Key.DEL.getKey()) {
            @Override
            protected void onAction() {
                // Only a selected role is required; this path does not read isStatic or the remove
                // button's state.
                Role role = (Role)((IStructuredSelection)roleListViewer.getSelection()).getFirstElement();
                if(role == null) {
                    return;
                }
                actions.removeRole(role);
            }
        });

        // Filter
        roleListViewer.setFilters(new ViewerFilter[] {
                new ViewerFilter() {

                    @Override
                    public boolean select(Viewer viewer, Object parentElement, Object element) {
                        // With a filter of "adm", "SysAdmin" stays and "Users" is hidden; elements
                        // that are not roles always pass.
                        if(!filter.isEmpty() && element instanceof Role) {
                            Role r = (Role)element;
                            return StringUtils.containsIgnoreCase(r.getName(), filter);
                        }
                        return true;
                    }
                }
                });

        // Context menu to view the audit log
        Menu menu = new Menu(parent);
        MenuItem menuItem = new MenuItem(menu, SWT.NONE);
        menuItem.setText("View audit log"); //$NON-NLS-1$
        menuItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                Role role = (Role)((IStructuredSelection)roleListViewer.getSelection()).getFirstElement();
                if(role == null) {
                    return;
                }
                // single quotes are doubled to keep the name inside the SQL literal
                String sqlString = new StringBuilder("Select * from \"SYSLOG.RoleHistory\" where name='").append(StringUtils.replace(role.getName(), "'", "''")).append("'").toString(); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$
                // For a role named qa'lead the query becomes Select * from "SYSLOG.RoleHistory"
                // where name='qa''lead', sorted by operation time descending; the role is the
                // workbench selection only while the editor opens.
                selectionService.setSelection(role);
                actions.openInSqlEditor(ViewUtils.addDescendingSortByOperationTime(sqlString), true);
                selectionService.setSelection(null);
            }
        });
        roleListViewer.getTable().setMenu(menu);

        // Buttons
        this.addRoleBtn = new Button(this, SWT.NONE);
        this.addRoleBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        this.addRoleBtn.setImage(UiTools.getPNGImage("role-add")); //$NON-NLS-1$
        this.addRoleBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                actions.createRole();
            }
        });
        this.addRoleBtn.setToolTipText("Add a new role"); //$NON-NLS-1$
        this.removeRoleBtn = new Button(this, SWT.NONE);
        this.removeRoleBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        this.removeRoleBtn.setImage(UiTools.getPNGImage("role-remove")); //$NON-NLS-1$
        this.removeRoleBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                Role role = (Role)((IStructuredSelection)roleListViewer.getSelection()).getFirstElement();
                // Takes the first selected role; the selection listener above controls when this
                // button is enabled.
                actions.removeRole(role);
            }
        });
        this.removeRoleBtn.setToolTipText("Remove selected role"); //$NON-NLS-1$

    }

    /**
     * @param listener
     *        listener
     */
    public void addSelectionChangedListener(ISelectionChangedListener listener) {
        // Listeners are added straight to the viewer, so they also get the empty selection that
        // setRoleList sets.
        this.roleListViewer.addSelectionChangedListener(listener);

    }

    /**
     * @param rolesList
     *        list of roles
     */
    public void setRoleList(List<Role> rolesList) {
        roleListViewer.setInput(rolesList);
        // Clearing the selection after the new input is set notifies the selection listeners, so
        // the remove button is disabled and listeners see that no role is selected.
        roleListViewer.setSelection(StructuredSelection.EMPTY);
    }

    /**
     * Set the role name filter.
     * <p>
     * The role list is automatically refreshed.
     *
     * @param filter
     *        the role name filter
     */
    public void refresh(String filter) {
        this.filter = filter;
        // refresh(false) re-runs the filter and the sort without relabelling rows that are already
        // shown.
        roleListViewer.refresh(false);
    }

}
