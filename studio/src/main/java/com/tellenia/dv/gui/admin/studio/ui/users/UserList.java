/*
 * Shows users in a two-column table with buttons beside it for adding, removing and allowing or
 * disallowing login, and routes each action to the UserActions passed in. The constructor builds
 * the table, its bound label provider, sorting, a name filter, a popup menu and the buttons. A
 * selection listener keeps the remove and login buttons enabled only for users they can act on.
 * setUserList swaps the input and clears the selection, and refresh stores a new filter text and
 * re-filters. The popup menu opens the selected user's audit log in the SQL editor.
 */
package com.tellenia.dv.gui.admin.studio.ui.users;

import com.tellenia.dv.gui.admin.backend.users.User;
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
import org.eclipse.jface.viewers.ColumnPixelData;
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
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TableColumn;

public class UserList extends Composite {

    private Button addUserBtn;
    private Button removeUserBtn;
    private Button allowUserLoginBtn;
    private Button disallowUserLoginBtn;

    private TableViewer userListViewer;

    /**
     * Name filter read by the viewer filter on every refresh; the empty string shows all users,
     * and refresh(String) replaces it, so it must not be null.
     */
    private String filter = "";

    public UserList(final Composite parent, final UserActions actions, ESelectionService selectionService) {
        super(parent, SWT.NONE);

        setLayout(new GridLayout(2, false));

        final Composite listPanel = new Composite(this, SWT.NONE);
        // The grid has two columns: this panel takes the left one and spans five rows, while the
        // four buttons below fill the right column one per row.
        listPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 5));

        TableColumnLayout tableColumnLayout = new TableColumnLayout();
        // TableColumnLayout sizes the columns from the ColumnWeightData and ColumnPixelData set
        // below, so the table must be the only child of listPanel.
        listPanel.setLayout(tableColumnLayout);

        userListViewer = new TableViewer(listPanel, SWT.BORDER | SWT.V_SCROLL);

        // The content provider tracks the input list's elements as known elements, and the label
        // provider observes their name and loginAllowed bean properties, so changing either on a
        // User relabels its row.
        final ObservableListContentProvider contentProvider = new ObservableListContentProvider();
        userListViewer.setContentProvider(contentProvider);

        // Use Eclipse Beans Binding to observe a specific field from each user in the list
        userListViewer.setLabelProvider(new ObservableMapLabelProvider(Properties.observeEach(contentProvider.getKnownElements(), BeanProperties  //$NON-NLS-1$
                .values(new String[] { "name", "loginAllowed" }))) {

            @Override
            public Image getColumnImage(final Object element, final int columnIndex) {
                // Column 0 shows a system-user or ordinary user icon; column 1 shows the allowed
                // icon only for users whose login is allowed; every other cell gets the empty
                // image.
                if (columnIndex == 0) {
                    if (element instanceof User && ((User) element).isSystemUser()) {
                        return UiTools.getPNGImage("user-sys");
                    }

                    return UiTools.getPNGImage("user");
                } else if (columnIndex == 1 && element instanceof User && ((User) element).isLoginAllowed()) {
                    return UiTools.getPNGImage("allowed");
                }

                return UiTools.getEmptyImage();
            }

            @Override
            public String getColumnText(final Object element, final int columnIndex) {
                // Column 1 is icon-only, so its bound loginAllowed text is dropped; the property
                // is still observed so that a change refreshes the icon.
                if (columnIndex == 1) {
                    return "";
                }

                return super.getColumnText(element, columnIndex);
            }
        });

        userListViewer.getTable().setLinesVisible(false);
        userListViewer.getTable().setHeaderVisible(true);
        
        TableColumn nameColumn = new TableColumn(userListViewer.getTable(), SWT.NONE);
        tableColumnLayout.setColumnData(nameColumn, new ColumnWeightData(1));
        nameColumn.setAlignment(SWT.LEFT);
        nameColumn.setText("User name");
        nameColumn.setToolTipText("User name");
        nameColumn.setResizable(false);

        // The login column gets a fixed width of the header text's pixel width plus 24, measured
        // with a temporary GC that is disposed at once to free its native resource.
        GC gc = new GC(userListViewer.getTable().getDisplay());
        TableColumn loginAllowedColumn = new TableColumn(userListViewer.getTable(), SWT.NONE);
        tableColumnLayout.setColumnData(loginAllowedColumn, new ColumnPixelData(gc.textExtent("Login allowed").x + 24));
        gc.dispose();
        loginAllowedColumn.setAlignment(SWT.LEFT);
        loginAllowedColumn.setText("Login allowed");
        loginAllowedColumn.setToolTipText("Login allowed");
        loginAllowedColumn.setResizable(false);

        // This only marks the name column as sorted; the comparator below does the sorting,
        // case-insensitively by each row's label text, which is the user name.
        userListViewer.getTable().setSortColumn(nameColumn);

        userListViewer.setComparator(new ViewerComparator(String.CASE_INSENSITIVE_ORDER));

        userListViewer.addSelectionChangedListener(new ISelectionChangedListener() {

            @Override
            public void selectionChanged(final SelectionChangedEvent event) {
                // Recomputes the button states from the first selected user. Remove stays disabled
                // for system users. Allow or disallow login is disabled for the current user and
                // for whichever state the user is already in, so a user with login allowed gets
                // only disallow enabled.
                User selectedUser = null;
                if (!event.getSelection().isEmpty()) {
                    selectedUser = (User) ((IStructuredSelection) event.getSelection()).getFirstElement();
                }

                removeUserBtn.setEnabled(selectedUser != null && !selectedUser.isSystemUser());
                allowUserLoginBtn.setEnabled(selectedUser != null && !selectedUser.isLoginAllowed() && !actions.isCurrentUser(selectedUser));
                disallowUserLoginBtn.setEnabled(selectedUser != null && selectedUser.isLoginAllowed() && !actions.isCurrentUser(selectedUser));
            }
        });

        userListViewer.getControl().addKeyListener(new KeyStrokeAdapter(KeyBindingHandler.Key.DEL.getKey()) {

            @Override
            protected void onAction() {
                // The Delete key keeps the remove button's rules: nothing happens without a
                // selection or for a system user.
                User user = (User) ((IStructuredSelection) userListViewer.getSelection()).getFirstElement();
                if (user == null || user.isSystemUser()) {
                    return;
                }
                actions.removeUser(user);
            }
        });

        userListViewer.setFilters(new ViewerFilter[] { new ViewerFilter() {

            @Override
            public boolean select(final Viewer viewer, final Object parentElement, final Object element) {
                // Non-User elements always pass. Users pass when the filter is empty or their name
                // contains it ignoring case, so the filter "ad" keeps "Admin" and "LOADER".
                if (!filter.isEmpty() && element instanceof User) {
                    User user = (User) element;
                    return StringUtils.containsIgnoreCase(user.getName(), filter);
                } else {
                    return true;
                }
            }
        } });

        addUserBtn = new Button(this, SWT.NONE);
        addUserBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        addUserBtn.setImage(UiTools.getPNGImage("user-add"));
        addUserBtn.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(final SelectionEvent e) {
                actions.createUser();
            }
        });
        {
            // The popup menu is attached to the table, so its action reads the table's selection
            // at the moment it is chosen; with nothing selected it does nothing.
            Menu menu = new Menu(parent);

            MenuItem menuItem = new MenuItem(menu, SWT.NONE);
            menuItem.setText("View audit log");
            menuItem.addSelectionListener(new SelectionAdapter() {

                @Override
                public void widgetSelected(SelectionEvent e) {
                    User user = (User) ((IStructuredSelection)userListViewer.getSelection()).getFirstElement();
                    if (user == null) {
                        return;
                    }
                    // quotes in the name are doubled so it stays a single SQL literal
                    String sql = new StringBuilder("Select * from \"SYSLOG.UserHistory\" where name='").append(StringUtils.replace(user.getName(), "'", "''")).append('\'').toString(); //$NON-NLS-1$
                    // The user is in the selection service only while the SQL editor is opened and
                    // is cleared straight after. The query built above turns a name such as a'b
                    // into 'a''b' before it is passed through
                    // ViewUtils.addDescendingSortByOperationTime.
                    selectionService.setSelection(user);
                    actions.openInSqlEditor(ViewUtils.addDescendingSortByOperationTime(sql), true);
                    selectionService.setSelection(null);
                }
            });

            userListViewer.getTable().setMenu(menu);
        }

        addUserBtn.setToolTipText("Add a new user");

        removeUserBtn = new Button(this, SWT.NONE);
        removeUserBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        removeUserBtn.setImage(UiTools.getPNGImage("user-remove"));
        removeUserBtn.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(final SelectionEvent e) {
                // The selection listener disables this button when nothing is selected or a system
                // user is selected.
                User user = (User) ((IStructuredSelection) userListViewer.getSelection()).getFirstElement();
                actions.removeUser(user);
            }
        });
        removeUserBtn.setToolTipText("Remove selected user");

        allowUserLoginBtn = new Button(this, SWT.NONE);
        allowUserLoginBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        allowUserLoginBtn.setImage(UiTools.getPNGImage("allow-login"));
        allowUserLoginBtn.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(final SelectionEvent e) {
                User user = (User) ((IStructuredSelection) userListViewer.getSelection()).getFirstElement();
                // Swaps the two login buttons at once, because the selection does not change and
                // the selection listener therefore does not run again.
                actions.allowUserLogin(user, true);
                allowUserLoginBtn.setEnabled(false);
                disallowUserLoginBtn.setEnabled(true);
            }
        });
        allowUserLoginBtn.setToolTipText("Allow login for selected user");

        disallowUserLoginBtn = new Button(this, SWT.NONE);
        disallowUserLoginBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        disallowUserLoginBtn.setImage(UiTools.getPNGImage("disallow-login"));
        disallowUserLoginBtn.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(final SelectionEvent e) {
                User user = (User) ((IStructuredSelection) userListViewer.getSelection()).getFirstElement();
                // Mirror of the allow button: login is turned off and the button states swap back.
                actions.allowUserLogin(user, false);
                allowUserLoginBtn.setEnabled(true);
                disallowUserLoginBtn.setEnabled(false);
            }
        });
        disallowUserLoginBtn.setToolTipText("Disallow login for selected user");
    }

    @Override
    public boolean setFocus() {
        // Focus goes to the table so that keyboard input such as the Delete key reaches it.
        return userListViewer.getControl().setFocus();
    }

    public void addSelectionChangedListener(final ISelectionChangedListener listener) {
        // Lets the owner follow the table selection alongside the button-state listener added in
        // the constructor.
        userListViewer.addSelectionChangedListener(listener);
    }

    public void setUserList(final List<User> users) {
        userListViewer.setInput(users);
        // Clearing the selection after replacing the input leaves no stale user selected, so
        // selection listeners see an empty selection.
        userListViewer.setSelection(StructuredSelection.EMPTY);
    }

    public void refresh(String filter) {
        // Stores the filter before refreshing because the viewer filter reads the field;
        // refresh(false) re-runs filtering and sorting without updating existing labels.
        this.filter = filter;
        userListViewer.refresh(false);
    }

}
