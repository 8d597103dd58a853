/*
 * Exports permissions. By default nothing is picked on this tab: `export` gathers the permissions
 * of the roles selected in the linked `ExportUsersTab`, plus those of every SSO role. A checkbox
 * switches to custom mode, which shows a tree with roles as parents and their permissions as
 * children; only the checked permission nodes are then exported. The tree's roles come from the
 * users tab, so `setExportedUserTab` has to be called before the controls are created.
 * `showPagePanel` swaps the tree page with an info notice depending on the mode.
 */
package com.tellenia.dv.gui.admin.studio.ui.wizards.export;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.users.Permission;
import com.tellenia.dv.gui.admin.backend.users.Role;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class ExportPermissionsTab extends AbstractExportTab implements DataFetch {
    
    private CheckboxTreeViewer listViewer;
    
    /**
     * Replaced from the users tab on creation and refresh; `checkAll` walks this list.
     */
    private List<Role> roles = new ArrayList<Role>();
    private ExportUsersTab exportUsersTab;
    private Composite pageContainer;
    private Composite tabContainer;
    /**
     * Starts false, so the notice is visible and the tree hidden until the user opts in.
     */
    private boolean customExport = false;
    private CLabel notice;
    /**
     * The same comparator instance serves the viewer and the Role column's sort handler, so
     * flipping its direction re-sorts the tree.
     */
    private AbstractStringTableComparator comparator = new AbstractStringTableComparator();
    private Button customExportBtn;
    
    public ExportPermissionsTab() {
        super("Permissions");
    }
    
    /**
     * Wraps the inherited page in a container with the mode checkbox above it and the notice
     * below. `pageContainer` and `notice` both have to exist before `showPagePanel` runs at the
     * end.
     */
    @Override
    public Composite createControl(Composite parent) {
        tabContainer = new Composite(parent, SWT.NONE);
        tabContainer.setLayout(UiTools.createZeroMarginGridLayout(1));
        tabContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        
        // button row
        Composite buttonContainer = new Composite(tabContainer, SWT.NONE);
        buttonContainer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        buttonContainer.setLayout(new GridLayout());
        customExportBtn = new Button(buttonContainer, SWT.CHECK);
        customExportBtn.setText("Export permissions separately from roles");
        customExportBtn.addSelectionListener(new SelectionAdapter() {
            
            @Override
            public void widgetSelected(SelectionEvent e) {
                toggleCustomExport();
                
            }
        });
        // page panel
        pageContainer = super.createControl(tabContainer);
        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        pageContainer.setLayoutData(layoutData);
        // notice panel
        notice = new CLabel(tabContainer, SWT.CENTER);
        notice.setImage(UiTools.getPNGImage("info"));
        notice.setText("By default, permissions are automatically exported for all the selected roles. \r\n" + 
                "However, permissions can be exported separately, by clicking a check button above.");
        notice.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
        
        showPagePanel(this.customExport);
        return tabContainer;
    }
    
    /**
     * Entering custom mode checks every role subtree and shows select-all as fully checked.
     * Leaving it keeps the checks, but they are ignored because `export` then reads roles from the
     * users tab.
     */
    protected void toggleCustomExport() {
        customExport = !customExport;
        if (customExport) {
            // check all
            this.checkAll(true);
            this.selectAllBtn.setSelection(true);
            this.selectAllBtn.setGrayed(false);
        }
        showPagePanel(customExport);
    }
    

    /**
     * `setSelection` does not fire the listener, so the toggle is called directly. It runs only in
     * custom mode, since toggling in default mode would turn custom mode on instead of off.
     */
    @Override
    protected void uncheckAdditionalElements() {
        if(customExport) {
            customExportBtn.setSelection(false);
            toggleCustomExport(); 
        }
    }
    
    /**
     * Setting `exclude` removes the hidden control from `GridLayout` sizing so the visible one
     * gets the space; `layout()` applies the change immediately.
     */
    private void showPagePanel(boolean show) {
        pageContainer.setVisible(show);
        ((GridData) pageContainer.getLayoutData()).exclude = !show;
        notice.setVisible(!show);
        ((GridData) notice.getLayoutData()).exclude = show;
        tabContainer.layout();
    }
    
    @Override
    public void export(StringBuilder builder, String separator) throws BackEndException {
        List<Permission> permissions = collectPermissions();
        
        backEnd.getExportService().exportPermissions(builder, permissions, separator);
    }
    
    /**
     * The work runs inside `syncExec` because it reads widget state. The list is filled inside the
     * runnable and returned only after `syncExec` has finished.
     */
    private List<Permission> collectPermissions() {
        List<Permission> permissions = new ArrayList<Permission>();
        Display.getDefault().syncExec(new Runnable() {
            
            @Override
            public void run() {
                if (!customExport) {
                    List<Role> selectedRoles = exportUsersTab.getSelectedRoles();
                    // Every SSO role from the full role list is added whether or not it was
                    // selected, so SSO permissions are always exported in default mode.
                    List<Role> ssoRoles = exportUsersTab.getAllRoles().stream().filter(Role::isSsoRole)
                            .collect(Collectors.toList());
                    ssoRoles.forEach(ssoRole -> selectedRoles.add(ssoRole));
                    
                    for (Role role : selectedRoles) {
                        permissions.addAll(role.getPermissions());
                    }
                } else {
                    permissions.addAll(getSelectedPermissions());
                }
            }
        });
        
        return permissions;
    }
    
    /**
     * Checked elements include `Role` parents as well as permissions; only `Permission` instances
     * are kept.
     */
    private List<Permission> getSelectedPermissions() {
        List<Permission> permissions = new ArrayList<>();
        for (Object object : listViewer.getCheckedElements()) {
            if (object instanceof Permission) {
                permissions.add((Permission) object);
            }
        }
        return permissions;
    }
    
    @Override
    protected void checkAll(boolean checked) {
        for (Role role : roles) {
            listViewer.setSubtreeChecked(role, checked);
        }
        
    }
    
    @Override
    protected void checkAllUsed(boolean checked) {}
    
    @Override
    protected void doCreateControls(Composite parent) {
        // The parent gets a `TreeColumnLayout` so that the column data set in `createColumns`
        // controls the widths.
        listViewer = new CheckboxTreeViewer(parent, SWT.BORDER | SWT.MULTI
                | SWT.V_SCROLL | SWT.FULL_SELECTION);
        listViewer.getTree().setLinesVisible(true);
        listViewer.getTree().setHeaderVisible(true);
        TreeColumnLayout treeColumnLayout = new TreeColumnLayout();
        parent.setLayout(treeColumnLayout);
        //setup columns
        createColumns(listViewer, treeColumnLayout);
        listViewer.setContentProvider(new PermissionContentProvider());
        
        listViewer.addCheckStateListener(new ICheckStateListener() {
            
            @Override
            public void checkStateChanged(CheckStateChangedEvent event) {
                // Propagates a check to the whole subtree, so checking a role checks all of its
                // permissions; checking a permission does not change its role.
                listViewer.setSubtreeChecked(event.getElement(), event.getChecked());
                
                // Same tri-state rule as the select-all box elsewhere: for example, 2 of 8 items
                // checked gives selected and grayed, 8 gives selected, 0 gives unselected.
                boolean allChecked = listViewer.getCheckedElements().length == getElementCount();
                boolean noneChecked = listViewer.getCheckedElements().length == 0;
                if (allChecked || noneChecked) {
                    selectAllBtn.setSelection(allChecked);
                    selectAllBtn.setGrayed(false);
                } else {
                    selectAllBtn.setSelection(true);
                    selectAllBtn.setGrayed(true);
                }
            }
        });
        // Starts ascending; the first header click switches to descending through
        // `getSortDirection`.
        comparator.setSortDirection(SWT.UP);
        listViewer.setComparator(comparator);
        
        // Hides static roles. Every non-`Role` element passes, but permissions are reached only
        // through the role that holds them.
        listViewer.addFilter(new ViewerFilter() {
            
            @Override
            public boolean select(Viewer viewer, Object parentElement, Object element) {
                if( element instanceof Role) {
                    return !((Role) element).isStatic();
                }
                return true;
            }
        });
        
        // Throws a `NullPointerException` if `setExportedUserTab` has not been called before the
        // controls are built.
        roles = this.exportUsersTab.getAllRoles();
        listViewer.setInput(roles);
    }
    
    /**
     * Creates one weighted Role column showing role names and permission resources, then one fixed
     * 20-pixel column per `Permission.Action`. Each action column's header is the action
     * identifier and its tooltip is the enum name. An action cell shows the "allowed" icon only on
     * `Permission` rows that allow that action.
     */
    private void createColumns(CheckboxTreeViewer listViewer,
                               TreeColumnLayout treeColumnLayout) {
        final TreeViewerColumn column = new TreeViewerColumn(listViewer, SWT.NONE);
        treeColumnLayout.setColumnData(column.getColumn(), new ColumnWeightData(1));
        column.getColumn().setAlignment(SWT.LEFT);
        column.getColumn().setText("Role");
        column.getColumn().setToolTipText("Role");
        column.getColumn().setResizable(true);
        column.getColumn().addSelectionListener(new SelectionAdapter() {
            
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Each click on the Role header reverses the current direction and shows the sort
                // arrow on that column.
                int sortDirection = getSortDirection();
                
                comparator.setSortDirection(sortDirection);
                listViewer.getTree().setSortDirection(sortDirection);
                listViewer.getTree().setSortColumn(column.getColumn());
                listViewer.refresh();
                
            }
        });
        
        column.setLabelProvider(new ColumnLabelProvider() {
            
            @Override
            public String getText(Object element) {
                if (element instanceof Role) {
                    return ((Role) element).getName();
                } else if (element instanceof Permission) {
                    return ((Permission) element).getResource();
                }
                return null;
            }
            
            @Override
            public Image getImage(Object element) {
                if(element instanceof Role) {
                    return UiTools.getPNGImage("role");
                }
                if(element instanceof Permission) {
                    return UiTools.getPNGImage("permission");
                }
                return null;
            }
        });
        
        UiTools.setMinimumColumnWidth(column.getColumn());
        
        for (final Permission.Action permissionAction : Permission.Action.values()) {
            TreeViewerColumn col = new TreeViewerColumn(listViewer, SWT.NONE);
            treeColumnLayout.setColumnData(col.getColumn(), new ColumnPixelData(20));
            
            col.getColumn().setAlignment(SWT.LEFT);
            col.getColumn().setText(String.valueOf(permissionAction.getIdentifier()));
            col.getColumn().setToolTipText(permissionAction.name());
            col.getColumn().setResizable(false);
            
            col.setLabelProvider(new ColumnLabelProvider() {
                
                @Override
                public String getText(Object element) {
                    return null;
                }
                
                @Override
                public Image getImage(Object element) {
                    if (element instanceof Permission) {
                        Permission p = (Permission) element;
                        return p.isAllowed(permissionAction) ? UiTools.getPNGImage("allowed") : null ;
                    }
                    return null;
                }
            });
            
        }
    }
    
    /**
     * Returns the opposite of the comparator's direction: `DOWN` gives `UP`, and any other value,
     * including the initial `UP`, gives `DOWN`.
     */
    private int getSortDirection() {
        int sortDirection = comparator.getSortDirection();
        return (sortDirection == SWT.DOWN) ? SWT.UP : SWT.DOWN;
    }
    
    public void setExportedUserTab(ExportUsersTab exportUsersTab) {
        this.exportUsersTab = exportUsersTab;
    }
    
    public int getElementCount() {
        Tree tree = listViewer.getTree();
        TreeItem[] items = tree.getItems();
        return countTreeItems(items);
    }
    
    /**
     * Counts each item plus all of its descendants recursively; for example, 2 roles with 3
     * permission items each gives 8.
     */
    private int countTreeItems(TreeItem[] treeItems) {
        int count = 0;
        for (TreeItem treeItem : treeItems) {
            count++; //Count for current item
            count += countTreeItems(treeItem.getItems()); //Count for child items
        }
        return count;
    }
    
    /**
     * The input list gives the top-level roles, and each role's permissions become its children.
     * `getParent` returns null, so the viewer cannot walk up from a permission to its role.
     */
    private final class PermissionContentProvider implements ITreeContentProvider {
        
        @Override
        public void dispose() {}
        
        @Override
        public Object[] getChildren(Object parentElement) {
            if (parentElement instanceof Role) {
                return ((Role) parentElement).getPermissions().toArray();
            }
            
            // Only roles report children via `hasChildren`, so this null branch answers only for
            // leaves.
            return null;
        }
        
        @Override
        public Object[] getElements(Object inputElement) {
            return ((List<?>) inputElement).toArray();
        }
        
        @Override
        public Object getParent(Object element) {
            return null;
        }
        
        @Override
        public boolean hasChildren(Object element) {
            return (element instanceof Role);
        }
        
        @Override
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}
        
    }

    /**
     * Nothing is fetched here, because the roles come from the users tab.
     */
    @Override
    public void fetchInput() {}

    /**
     * Rereads roles from the users tab so that role changes there show up in this tree.
     */
    @Override
    public void refreshTabView() {
        this.roles = this.exportUsersTab.getAllRoles();
        listViewer.setInput(roles);
        listViewer.refresh();
        
    }
}
