/*
 * Shows one user's name, a hidden password placeholder and a sorted list of roles in a
 * three-column grid, with buttons to rename, change the password, add roles and remove roles.
 * Every button and menu passes its request to the shared UserActions. setUser picks the shown user
 * and decides which controls are enabled. A property listener on that user keeps the name label
 * current, and it is moved to the new user on each setUser and taken off on dispose. The add
 * button builds a fresh popup of roles the user does not hold, and the role list's context menu
 * opens that role's audit-log query in the SQL editor.
 */
package com.tellenia.dv.gui.admin.studio.ui.users;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.users.Role;
import com.tellenia.dv.gui.admin.backend.users.User;
import com.tellenia.dv.gui.admin.studio.handlers.KeyBindingHandler;
import com.tellenia.dv.gui.admin.studio.ui.KeyStrokeAdapter;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.view.ViewUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.databinding.viewers.ObservableListContentProvider;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TableColumn;

public class UserDetails extends Composite {

    private TableViewer rolesList;
    private Button btnAddRole;
    private Button btnRemoveRole;
    private Button btnChangePassword;

    private Menu menu;
    private Button btnRename;
    private Label usernameField;
    private Label lblNewLabel;
    /**
     * Null until setUser is called. While it is null, handlers that read it pass null on to
     * UserActions.
     */
    private User user;
    private UserActions actions;

    /**
     * Changes only the label text and redoes the layout, because a longer name needs a wider cell.
     * Other properties are ignored.
     */
    private PropertyChangeListener userNameListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(final PropertyChangeEvent evt) {
            if (evt.getPropertyName().equals(User.NAME_PROPERTY)) {
                usernameField.setText(((User) evt.getSource()).getName());
                layout();
            }
        }
    };

    public UserDetails(final Composite parent, UserActions userActions, ESelectionService selectionService) {
        super(parent, SWT.NONE);
        this.actions = userActions;
        // Three columns, filled row by row: a caption, a value, and an action button.
        setLayout(new GridLayout(3, false));

        lblNewLabel = new Label(this, SWT.NONE);
        lblNewLabel.setText("Username");

        usernameField = new Label(this, SWT.NONE);

        btnRename = new Button(this, SWT.NONE);
        btnRename.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        btnRename.setImage(UiTools.getPNGImage("edit-name"));
        btnRename.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                UserDetails.this.actions.renameUser(user);
            }
        });
        btnRename.setToolTipText("Rename user");

        final Label lblPassword = new Label(this, SWT.NONE);
        lblPassword.setText("Password");

        // The password is never read. This row only holds the button that changes it.
        final Label dummyPwdLabel = new Label(this, SWT.NONE);
        dummyPwdLabel.setText("<hidden>");

        btnChangePassword = new Button(this, SWT.NONE);
        btnChangePassword.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        btnChangePassword.setImage(UiTools.getPNGImage("edit-pass"));
        btnChangePassword.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                UserDetails.this.actions.changeUserPassword(UserDetails.this.user);
            }
        });
        btnChangePassword.setToolTipText("Change user's password");

        final Label lblRoles = new Label(this, SWT.NONE);
        // The caption and the list panel each span three rows, so the add and remove buttons stack
        // in the third column beside the list.
        lblRoles.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 3));
        lblRoles.setText("Roles");

        final Composite listPanel = new Composite(this, SWT.NONE);
        listPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 3));
        final TableColumnLayout tableColumnLayout = new TableColumnLayout();
        listPanel.setLayout(tableColumnLayout);

        // The observable content provider expects an observable list as input. setUser passes
        // user.getRoles().
        rolesList = new TableViewer(listPanel, SWT.BORDER | SWT.V_SCROLL);
        rolesList.setContentProvider(new ObservableListContentProvider());
        rolesList.setLabelProvider(new LabelProvider() {
            @Override
            public Image getImage(final Object element) {
                // Static (system) roles get a different icon, and every other element gets the
                // plain role icon.
                if (element instanceof Role && ((Role) element).isStatic()) {
                    return UiTools.getPNGImage("role-sys");
                } else {
                    return UiTools.getPNGImage("role");
                }
            }
        });
        // The comparator orders the label text, which the label provider takes from toString(),
        // ignoring case.
        rolesList.setComparator(new ViewerComparator(String.CASE_INSENSITIVE_ORDER));
        rolesList.addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(final SelectionChangedEvent event) {
                // A role can be removed only if one is selected, the user would keep at least one
                // role, and the user is not a system user. For example, a user with two roles and
                // one selected turns the button on, while a user with a single role leaves it off.
                if (!event.getSelection().isEmpty() && UserDetails.this.user.getRoles().size() > 1
                        && !UserDetails.this.user.isSystemUser()) {
                    btnRemoveRole.setEnabled(true);
                } else {
                    btnRemoveRole.setEnabled(false);
                }
            }
        });
        // The Delete key follows the remove button's enabled state, so the same removal rules
        // apply.
        rolesList.getControl().addKeyListener(new KeyStrokeAdapter(KeyBindingHandler.Key.DEL.getKey()) {
            @Override
            protected void onAction() {
                // Nothing happens when the remove button is disabled.
                if (!btnRemoveRole.isEnabled()) {
                    return;
                }
                // Only the first selected element is used.
                Role role = (Role) ((IStructuredSelection) rolesList.getSelection()).getFirstElement();
                UserDetails.this.actions.removeUserRole(user, role);
            }
        });

        rolesList.getTable().setLinesVisible(false);
        rolesList.getTable().setHeaderVisible(false);

        final TableColumn col = new TableColumn(rolesList.getTable(), SWT.NONE);
        // A single column with weight 1 takes the full width of the panel.
        tableColumnLayout.setColumnData(col, new ColumnWeightData(1));
        col.setAlignment(SWT.LEFT);
        col.setText("Name");
        col.setToolTipText("Name");
        col.setResizable(true);

        // The context menu is created on the parent composite and then attached to the table.
        final Menu tableMenu = new Menu(parent);
        final MenuItem menuItem = new MenuItem(tableMenu, SWT.NONE);
        menuItem.setText("View audit log");
        menuItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                Role role = (Role) ((IStructuredSelection) rolesList.getSelection()).getFirstElement();
                // A right-click with no role selected does nothing.
                if (role == null) {
                    return;
                }
                // quotes inside the names are doubled so they stay SQL string literals
                String sql = "select * from \"SYSLOG.UserRoleHistory\" where userName = '"
                        + String.valueOf(UserDetails.this.user.getName()).replace("'", "''")
                        + "' and roleName = '" + String.valueOf(role.getName()).replace("'", "''") + "'";
                // The role is the selection service's selection only while the editor command
                // runs, and it is cleared right after.
                selectionService.setSelection(role);
                UserDetails.this.actions.openInSqlEditor(ViewUtils.addDescendingSortByOperationTime(sql), true);
                selectionService.setSelection(null);
            }
        });
        rolesList.getTable().setMenu(tableMenu);

        btnAddRole = new Button(this, SWT.NONE);
        btnAddRole.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        btnAddRole.setImage(UiTools.getPNGImage("role-add"));

        // The menu belongs to the add button. Its items are rebuilt on each click, so the choices
        // reflect the roles the back end holds at that moment.
        menu = new Menu(btnAddRole);
        btnAddRole.setMenu(menu);
        btnAddRole.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // The menu is rebuilt before it is shown, so roles added or removed since the last
                // click are taken into account.
                updateRolesMenu();
                Point loc = btnAddRole.getLocation();
                Rectangle rect = btnAddRole.getBounds();
                // locate the menu below the button
                Point mLoc = new Point(loc.x + 1, loc.y + rect.height);
                // Maps the point from the button parent's coordinates to display coordinates. For
                // example, a button at (10, 40) with height 24 gives (11, 64) in the parent, and
                // that point is then mapped.
                menu.setLocation(parent.getDisplay().map(btnAddRole.getParent(), null, mLoc));
                menu.setVisible(true);
            }
        });
        btnAddRole.addMenuDetectListener(new MenuDetectListener() {

            @Override
            public void menuDetected(MenuDetectEvent e) {
                // Cancels the platform context-menu request, so the role menu opens only through a
                // normal click, which refreshes it first.
                e.doit = false;
            }
        });
        btnAddRole.setToolTipText("Add a new role");

        btnRemoveRole = new Button(this, SWT.NONE);
        btnRemoveRole.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        btnRemoveRole.setImage(UiTools.getPNGImage("role-remove"));
        btnRemoveRole.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // The selection listener enables this button only when a role is selected, so the
                // first element is normally present here.
                Role role = (Role) ((IStructuredSelection) rolesList.getSelection()).getFirstElement();
                UserDetails.this.actions.removeUserRole(user, role);
            }
        });

        btnRemoveRole.setToolTipText("Remove selected role");

        // The user's listener comes off when this panel or a parent is disposed, so a later rename
        // does not reach the disposed label.
        addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                if (user != null) {
                    user.removePropertyChangeListener(userNameListener);
                }
            }
        });
    }

    @Override
    protected void checkSubclass() {
        // allow subclasses of Composite
    }

    public void setUser(User user) {
        // The listener is taken off the old user before it is added to the new one, so only the
        // user now shown can update the label.
        if (this.user != null) {
            this.user.removePropertyChangeListener(userNameListener);
        }
        this.user = user;
        if (this.user != null) {
            this.user.addPropertyChangeListener(userNameListener);
        }
        // System users can change their password but cannot be renamed or get new roles, and a
        // null user turns every button off.
        boolean editable = user != null && !user.isSystemUser();
        btnChangePassword.setEnabled(user != null);
        btnAddRole.setEnabled(editable);
        btnRename.setEnabled(editable);
        // Removal stays off until the next selection change runs the rules in the selection
        // listener.
        btnRemoveRole.setEnabled(false);

        if (user != null) {
            // The list is bound to the user's own role list, so changes the back end makes to that
            // list appear without another setUser.
            rolesList.setInput(user.getRoles());
            usernameField.setText(user.getName());
        } else {
            rolesList.setInput(null);
            usernameField.setText("");
        }
        layout();
    }

    protected void updateRolesMenu() {
        // Old items are disposed first, so each click shows only the current choices.
        for (MenuItem menuItem : menu.getItems()) {
            menuItem.dispose();
        }
        List<Role> userPossibleRoles = new ArrayList<Role>();
        // If the back end throws, the list stays empty and the menu shows only the placeholder
        // item.
        try {
            userPossibleRoles = actions.getUserPossibleRoles(user);
        } catch (BackEndException e) {
        }
        if (userPossibleRoles.isEmpty()) {
            // The placeholder has no selection listener, so choosing it does nothing.
            final MenuItem menuItem = new MenuItem(menu, SWT.CHECK);
            menuItem.setText("<no roles to add>");
        } else {
            // Sorted by name ignoring case, which matches the order of the role list. Each item
            // adds its role to the user currently shown.
            userPossibleRoles.sort((r1, r2) -> String.CASE_INSENSITIVE_ORDER.compare(r1.getName(), r2.getName()));
            for (final Role role : userPossibleRoles) {
                MenuItem menuItem = new MenuItem(menu, SWT.CHECK);
                menuItem.setText(role.getName());
                menuItem.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(final SelectionEvent e) {
                        actions.addUserRole(user, role);
                    }
                });
            }
        }
    }

}
