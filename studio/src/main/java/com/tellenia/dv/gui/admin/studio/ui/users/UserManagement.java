/*
 * Builds an Eclipse 4 part with a Users tab and a Roles tab, each holding a search row above a
 * vertical sash of list and details, and keeps them in step with the back end. The constructor
 * creates one UserActions shared by all four panels. createControls builds the tabs and then
 * applies the back end's current state. The backend-initialized event later enables or disables
 * everything and loads or clears both lists. Search text reaches a list's filter through filter,
 * list selections feed the matching details panel, and loads run through UiTools.safeExecute so
 * that failures leave the lists emptied.
 */
package com.tellenia.dv.gui.admin.studio.ui.users;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.backend.users.Role;
import com.tellenia.dv.gui.admin.backend.users.User;
import com.tellenia.dv.gui.admin.help.IHelpService;
import com.tellenia.dv.gui.admin.studio.NotificationService;
import com.tellenia.dv.gui.admin.studio.ui.DelayedModifyListener;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

public class UserManagement {

    /**
     * Added to the header label's left margin so the search row lines up with the label; the right
     * offset is applied the same way on the other side.
     */
    private static final int LEFT_MARGIN_OFFSET = 2;
    private static final int RIGHT_MARGIN_OFFSET = 3;

    /**
     * Kept so that the backend-initialized handler can enable or disable every control below the
     * part's root.
     */
    private Composite parentComposite;

    private UserList userList;
    private UserDetails userDetails;
    private RoleList roleList;
    private RoleDetails roleDetails;

    private UserActions actions;

    /**
     * The field-injected back end is used for loading the lists and is handed to the actions once
     * initialized; the constructor's own backEnd parameter only seeds the actions.
     */
    @Inject
    private IBackEnd backEnd;
    
    @Inject
    protected ECommandService commandService;
    
    @Inject
    protected EHandlerService handlerService;
    
    @Inject
    private ESelectionService selectionService;

    @Inject
    public UserManagement(final IBackEnd backEnd, IHelpService helpService, NotificationService notificationService, ECommandService commandService, EHandlerService handlerService) {
        // One UserActions is shared by both lists and both details panels, so setBackEnd on it
        // switches them all.
        this.actions = new UserActions(backEnd, helpService, notificationService, commandService, handlerService);
    }

    @PostConstruct
    public void createControls(Composite parent) {
        // Must be set before backEndInitializedHandler runs at the end of this method, since the
        // handler reads it.
        this.parentComposite = parent;
        
        final Composite composite = new Composite(parent, SWT.NONE);

        final FillLayout theLayout = new FillLayout(SWT.HORIZONTAL);
        composite.setLayout(theLayout);

        final TabFolder tabFolder = new TabFolder(composite, SWT.NONE);

        final TabItem usersTabItem = new TabItem(tabFolder, SWT.NONE);
        usersTabItem.setText("Users");
        final Composite userPanel = createUsersTab(tabFolder);
        usersTabItem.setControl(userPanel);
        
        final TabItem rolesTabItem = new TabItem(tabFolder, SWT.NONE);
        rolesTabItem.setText("Roles");
        final Composite rolePanel = createRoleTab(tabFolder);
        rolesTabItem.setControl(rolePanel);

        // apply the current back-end state to the new controls
        backEndInitializedHandler(backEnd.isInitialized());
    }
    
    @Focus
    public void setFocus() {
        userList.setFocus();
    }

    /**
     * Runs from createControls and whenever the backend-initialized event is posted. True gives
     * the actions the back end, clears the user details and reloads users and roles. False
     * detaches the actions and empties the details and both lists, after every control has been
     * disabled.
     */
    @Inject
    @Optional
    void backEndInitializedHandler(@UIEventTopic("EVENTTOPIC_BACKEND_INITIALIZED") Boolean initiazed) {
        UiTools.deepEnable(parentComposite, initiazed);

        // Stops before the list and details calls when the part's root has been disposed.
        if (parentComposite.isDisposed()) {
            return;
        }

        if (initiazed) {
            UiTools.deepEnable(parentComposite, true);

            actions.setBackEnd(backEnd);

            userDetails.setUser(null);
            initInput();
        } else {
            actions.setBackEnd(null);
            userDetails.setUser(null);
            userList.setUserList(null);
            roleList.setRoleList(null);
        }
    }
    
    private Composite createRoleTab(TabFolder parent) {
        final Composite userPanel = new Composite(parent, SWT.NONE);
        userPanel.setLayout(UiTools.createZeroMarginGridLayout(1));

        final CLabel lblUserManagement = new CLabel(userPanel, SWT.NONE);
        lblUserManagement.setText("Role management");

        // The header uses a bold copy of the label's own font, built from its first FontData.
        FontData[] fD = lblUserManagement.getFont().getFontData();
        fD[0].setStyle(SWT.BOLD);

        lblUserManagement.setFont(new Font(Display.getCurrent(), fD[0]));

        // The label's left margin is passed so that the search field's indent matches the header
        // text.
        createSearchField(userPanel, "Filter roles by name.", lblUserManagement.getLeftMargin(), FilterableEntity.ROLE);

        final SashForm sashForm = new SashForm(userPanel, SWT.SMOOTH | SWT.VERTICAL);
        sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        // Both panels share the actions and the selection service; the listener below shows the
        // first selected role in the details panel, or clears it when the selection is empty.
        roleList = new RoleList(sashForm, actions, selectionService);
        roleDetails = new RoleDetails(sashForm, actions, selectionService);

        roleList.addSelectionChangedListener(new ISelectionChangedListener() {

            @Override
            public void selectionChanged(final SelectionChangedEvent event) {
                Role selectedRole = null;
                if (!event.getSelection().isEmpty()) {
                    selectedRole = (Role) ((IStructuredSelection) event.getSelection()).getFirstElement();
                }

                roleDetails.setRole(selectedRole);
            }
        });

        // Splits the sash evenly between list and details.
        sashForm.setWeights(new int[] { 1, 1 });

        return userPanel;
    }

    private Composite createUsersTab(TabFolder parent) {
        // Same structure as the Roles tab, wired to the user list and user details; the user
        // details are also reset by backEndInitializedHandler.
        final Composite userPanel = new Composite(parent, SWT.NONE);
        userPanel.setLayout(UiTools.createZeroMarginGridLayout(1));

        final CLabel lblUserManagement = new CLabel(userPanel, SWT.NONE);
        lblUserManagement.setText("User management");

        FontData[] fD = lblUserManagement.getFont().getFontData();
        fD[0].setStyle(SWT.BOLD);

        lblUserManagement.setFont(new Font(Display.getCurrent(), fD[0]));
        lblUserManagement.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));

        createSearchField(userPanel, "Filter users by name.", lblUserManagement.getLeftMargin(), FilterableEntity.USER);

        final SashForm sashForm = new SashForm(userPanel, SWT.SMOOTH | SWT.VERTICAL);
        sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        userList = new UserList(sashForm, actions, selectionService);
        userDetails = new UserDetails(sashForm, actions, selectionService);

        userList.addSelectionChangedListener(new ISelectionChangedListener() {

            @Override
            public void selectionChanged(final SelectionChangedEvent event) {
                User selectedUser = null;
                if (!event.getSelection().isEmpty()) {
                    selectedUser = (User) ((IStructuredSelection) event.getSelection()).getFirstElement();
                }

                userDetails.setUser(selectedUser);
            }
        });

        sashForm.setWeights(new int[] { 1, 1 });

        return userPanel;
    }

    /**
     * Builds a three-column row of search text, a clean button and a refresh button. Typing
     * filters through DelayedModifyListener. The text's cancel icon and the clean button both
     * clear the text and filter at once with the empty string, which shows every entry.
     */
    private void createSearchField(final Composite userPanel, final String searchTooltip, int margin, final FilterableEntity entity) {
        Composite parent = new Composite(userPanel, SWT.NONE);
        parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

        GridLayout gridLayout = UiTools.createZeroMarginGridLayout(3);
        // Example: a label left margin of 3 gives a left indent of 5 and a right indent of 6.
        gridLayout.marginLeft = margin + LEFT_MARGIN_OFFSET;
        gridLayout.marginRight = margin + RIGHT_MARGIN_OFFSET;
        parent.setLayout(gridLayout);

        final Text searchField = new Text(parent, SWT.BORDER | SWT.ICON_SEARCH | SWT.ICON_CANCEL | SWT.SEARCH);
        UiTools.enableCtrlAfor(searchField);

        searchField.setToolTipText(searchTooltip);
        searchField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        searchField.addModifyListener(new DelayedModifyListener() {

            @Override
            public void onModifyText(ModifyEvent e) {
                String filter = searchField.getText();
                filter(entity, filter);
            }
        });

        searchField.addSelectionListener(new SelectionAdapter() {

            public void widgetDefaultSelected(final SelectionEvent e) {
                // if cancel button used
                if (e.detail == 256) {
                    String filter = "";
                    searchField.setText(filter);
                    filter(entity, filter);
                }
            }
        });

        Button cleanButton = new Button(parent, SWT.NONE);

        cleanButton.setImage(UiTools.getPNGImage("clean"));
        cleanButton.setToolTipText("Clean filter");
        cleanButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                String filter = "";
                searchField.setText(filter);
                filter(entity, filter);
            }
        });

        final Button refreshButton = new Button(parent, SWT.NONE);
        // The refresh button starts disabled; when used, it reloads only this tab's entity from
        // the back end.
        refreshButton.setEnabled(false);
        refreshButton.setImage(UiTools.getPNGImage("reopen"));
        refreshButton.setToolTipText("Refresh list");
        refreshButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                initInput(entity);
            }
        });

    }

    /**
     * Routes filter text to the list of the given tab; UserList keeps the text and re-filters its
     * table.
     */
    private void filter(final FilterableEntity entity, String filter) {
        switch (entity) {
        case USER:
            userList.refresh(filter);
            break;

        case ROLE:
            roleList.refresh(filter);
            break;
        }
    }

    private void initInput() {
        // Loads users, then roles, in one guarded step. A BackEndException empties both lists,
        // even if users had already loaded, and is rethrown so that safeExecute reports it with
        // the given message and a supplier of the server version.
        UiTools.safeExecute(new ExceptionExecutable() {
            
            @Override
            public void run() throws Exception {
                try {
                    userList.setUserList(backEnd.getUserService().getUsers());
                    roleList.setRoleList(backEnd.getUserService().getRoles());
                } catch (BackEndException e) {
                    userList.setUserList(null);
                    roleList.setRoleList(null);
                    
                    throw e;
                }
            }
        }, "Can't read users or roles", ()->ServerVersion.getServerVersion(backEnd));        
    }

    /**
     * Reloads just one list for the refresh button, leaving the other tab as it was.
     */
    private void initInput(final FilterableEntity entity) {
        switch (entity) {
        case USER:
            initializeUsers();
            break;

        case ROLE:
            initializeRoles();
            break;
        }
    }
    
    /**
     * Same error handling as initInput, limited to users: the user list is emptied on a
     * BackEndException, and the exception is rethrown to safeExecute.
     */
    private void initializeUsers() {
        UiTools.safeExecute(new ExceptionExecutable() {
            
            @Override
            public void run() throws Exception {
                try {
                    userList.setUserList(backEnd.getUserService().getUsers());
                } catch (BackEndException e) {
                    userList.setUserList(null);
                    
                    throw e;
                }
            }
        }, "Can't read users", ()->ServerVersion.getServerVersion(backEnd));
    }

    /**
     * Role counterpart of initializeUsers.
     */
    private void initializeRoles() {
        UiTools.safeExecute(new ExceptionExecutable() {
            
            @Override
            public void run() throws Exception {
                try {
                    roleList.setRoleList(backEnd.getUserService().getRoles());
                } catch (BackEndException e) {
                    roleList.setRoleList(null);
                    
                    throw e;
                }
            }
        }, "Can't read roles", ()->ServerVersion.getServerVersion(backEnd));
    }
}
