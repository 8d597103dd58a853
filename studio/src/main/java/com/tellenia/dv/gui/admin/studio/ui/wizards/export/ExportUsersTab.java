/*
 * Lets the user pick which roles and users go into an export, as two checkbox tables inside a
 * wizard tab. fetchInput loads the full user and role lists from the back end. initInput hands
 * those lists to the tables, which hide SSO entries, and static roles too. Any check change runs
 * onSelectionChanged, which unchecks users whose roles are not all exported and updates the
 * tri-state select-all button. The user label provider grays those users through canExport. export
 * joins the checked items with every SSO user and role and passes them to the export service.
 */
package com.tellenia.dv.gui.admin.studio.ui.wizards.export;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.backend.users.Role;
import com.tellenia.dv.gui.admin.backend.users.User;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;

public class ExportUsersTab extends AbstractExportTab implements DataFetch{

	private static Logger logger = LogManager.getLogger(ExportUsersTab.class);
	private CheckboxTableViewer roleListViewer;
	private CheckboxTableViewer userListViewer;

	/**
	 * Full lists from the last successful fetch, SSO entries included. The viewers' filters hide
	 * those entries, so export reads them from here.
	 */
	private List<Role> allRoles;
	private List<User> allUsers;

	/**
	 * Each table has its own comparator so it keeps its own sort direction. Both are set to
	 * ascending (SWT.UP) when their table is built.
	 */
	private AbstractStringTableComparator rolesComparator = new AbstractStringTableComparator();
	private AbstractStringTableComparator usersComparator = new AbstractStringTableComparator();

	public ExportUsersTab() {
		super("Users and Roles");
	}

	@Override
	public void export(StringBuilder builder, String delimiter)
			throws BackEndException, IOException {
		// SSO users and roles are filtered out of the tables and so can never be checked. Every
		// one of them from the full lists is appended here, so SSO entries are exported whatever
		// the check boxes show.
		List<User> users = getSelectedUsers();
		allUsers.stream().filter(User::isSsoUser).forEach(users::add);
		List<Role> roles = getSelectedRoles();
		allRoles.stream().filter(Role::isSsoRole).forEach(roles::add);
		backEnd.getExportService().exportRolesAndUsers(builder, roles, users,delimiter);
	}

	/**
	 * For example, a user with role A (checked), role B (static) and role C (SSO) passes. Adding
	 * an unchecked non-static role D makes the user fail. A user whose roles are all SSO fails,
	 * and so does a user with no roles, because anyMatch on an empty list is false.
	 */
	private boolean canExport(User user) {
		// Do not export users who have no non-SSO roles
		boolean hasDvRoles = user.getRoles().stream().anyMatch(r->!r.isSsoRole());
		if(!hasDvRoles){
			return false;
		}
		// a user can be exported only if all of its non-SSO, non-static roles are exported too
		List<Role> selectedRoles = getSelectedRoles();
	    for (Role role : user.getRoles()) {
	        // every static or SSO role counts as exportable
			if(role.isSsoRole() || role.isStatic()){
				continue;
			}
			if(!selectedRoles.contains(role)){
		        return false;
			}
		}
		return true;
	}

	/**
	 * Builds the role table: one sortable column, a role icon, and a filter that hides static and
	 * SSO roles. A check change calls onSelectionChanged, so unchecking a role also unchecks and
	 * grays the users that depend on it.
	 */
	private CheckboxTableViewer createRoleList(Composite panel) {
		Composite userPane = new Composite(panel, SWT.NONE);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.grabExcessVerticalSpace=true;
		data.minimumHeight=110;
		userPane.setLayoutData(data);

		final CheckboxTableViewer listViewer = new CheckboxTableViewer(new Table(userPane, SWT.CHECK | SWT.MULTI | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.BORDER));
		Table table = listViewer.getTable();
		table.setLinesVisible(true);
		table.setHeaderVisible(true);

		TableColumnLayout tableColumnLayout = new TableColumnLayout();
		userPane.setLayout(tableColumnLayout);

		final TableViewerColumn col = new TableViewerColumn(listViewer, SWT.NONE);
		tableColumnLayout.setColumnData(col.getColumn(), new ColumnWeightData(1));
		col.getColumn().setResizable(false);
		col.getColumn().setText("Title");
		// A header click flips the direction, marks the column as sorted, and refreshes so the
		// comparator re-sorts the rows.
		col.getColumn().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int sortDirection = getSortDirection(rolesComparator);
				rolesComparator.setSortDirection(sortDirection);
				listViewer.getTable().setSortDirection(sortDirection);
				listViewer.getTable().setSortColumn(col.getColumn());
				listViewer.refresh();
			}
		});

		listViewer.setContentProvider(new ArrayContentProvider());
		listViewer.setLabelProvider(new LabelProvider() {
			@Override
			public Image getImage(Object element) {
				return UiTools.getPNGImage("role");
			}

		});

		rolesComparator.setSortDirection(SWT.UP);
		listViewer.setComparator(rolesComparator);
		listViewer.addFilter(new ViewerFilter() {

			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				if (element instanceof Role) {
					Role role = (Role)element;
					if(role.isStatic() || role.isSsoRole()){
						return false;
					}
				}
				return true;
			}
		});
		listViewer.addCheckStateListener(new ICheckStateListener() {

			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				onSelectionChanged();
			}
		});
		return listViewer;
	}

	/**
	 * Built like the role list, with two differences. The label provider grays users that cannot
	 * be exported, and the filter hides SSO users instead of static or SSO roles.
	 */
	private CheckboxTableViewer createUserList(Composite panel) {
		Composite userPane = new Composite(panel, SWT.NONE);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.grabExcessVerticalSpace=true;
		data.minimumHeight=110;
		userPane.setLayoutData(data);

		final CheckboxTableViewer listViewer = new CheckboxTableViewer(new Table(userPane, SWT.CHECK | SWT.MULTI | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.BORDER));
		Table table = listViewer.getTable();
		table.setLinesVisible(true);
		table.setHeaderVisible(true);

		TableColumnLayout tableColumnLayout = new TableColumnLayout();
		userPane.setLayout(tableColumnLayout);

		final TableViewerColumn col = new TableViewerColumn(listViewer, SWT.NONE);
		tableColumnLayout.setColumnData(col.getColumn(), new ColumnWeightData(1));
		col.getColumn().setResizable(false);
		col.getColumn().setText("Title");
		col.getColumn().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int sortDirection = getSortDirection(usersComparator);
				usersComparator.setSortDirection(sortDirection);
				listViewer.getTable().setSortDirection(sortDirection);
				listViewer.getTable().setSortColumn(col.getColumn());
				listViewer.refresh();
			}
		});

		listViewer.setContentProvider(new ArrayContentProvider());
		// canExport runs for each cell on every refresh, so the foreground switches between normal
		// and grayed as role check states change.
		listViewer.setLabelProvider(new CellLabelProvider() {

			@Override
			public void update(ViewerCell cell) {
				cell.setImage(UiTools.getPNGImage("user"));
				cell.setText(cell.getElement().toString());
				if(canExport((User) cell.getElement())){
					cell.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND));
				} else {
					cell.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_LIGHT_SHADOW));
				}
			}
		});

		usersComparator.setSortDirection(SWT.UP);
		listViewer.setComparator(usersComparator);
		listViewer.addFilter(new ViewerFilter() {

			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				if (element instanceof User) {
					User user = (User)element;
					return !user.isSsoUser();
				}
				return true;
			}
		});
		listViewer.addCheckStateListener(new ICheckStateListener() {

			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				onSelectionChanged();
			}
		});
		return listViewer;
	}

	/**
	 * DOWN becomes UP and any other value becomes DOWN. The comparators start at UP, so the first
	 * header click sorts descending.
	 */
	private int getSortDirection(AbstractStringTableComparator comparator) {
		int sortDirection = comparator.getSortDirection();
		return (sortDirection == SWT.DOWN ? SWT.UP : SWT.DOWN);
	}

	/**
	 * syncExec runs the read on the UI thread and waits until it finishes, so callers on other
	 * threads get a filled list. A new list is returned on each call, so callers such as export
	 * can add to it.
	 */
	public List<Role> getSelectedRoles(){
		List<Role> selectedRoles = new ArrayList<>();
		Display.getDefault().syncExec(new Runnable() {

			@Override
			public void run() {
				for(Object role : roleListViewer.getCheckedElements()){
					selectedRoles.add((Role)role);
				}

			}
		});
		return selectedRoles;
	}


	public List<Role> getAllRoles(){
		return allRoles;
	}

	/**
	 * Works like getSelectedRoles, returning a fresh list that export extends with SSO users.
	 */
	private List<User> getSelectedUsers(){
		List<User> selectedUsers = new ArrayList<>();
		Display.getDefault().syncExec(new Runnable() {

			@Override
			public void run() {
				for(Object role : userListViewer.getCheckedElements()){
					selectedUsers.add((User)role);
				}
			}
		});
		return selectedUsers;
	}

	/**
	 * Runs after any check change or checkAll. First it drops users that canExport rejects, then
	 * it refreshes so the label provider recolors them, and only then does it compute the
	 * select-all state from the counts that remain.
	 */
	private void onSelectionChanged() {
		for (Object user : userListViewer.getCheckedElements()) {
			if(!canExport((User)user)){
				userListViewer.setChecked(user, false);
			}
		}
		userListViewer.refresh();
		// With both tables empty, the all-checked and none-checked tests would both be true, so
		// the button is left as it is.
		if(areTablesEmpty()){
			return;
		}
		// Example: 3 users shown with 3 checked, and 2 roles shown with 1 checked. That is neither
		// all nor none, so the select-all button becomes checked and grayed.
		boolean allChecked = userListViewer.getCheckedElements().length == userListViewer.getTable().getItemCount() &&
					roleListViewer.getCheckedElements().length == roleListViewer.getTable().getItemCount();

		boolean noneChecked = userListViewer.getCheckedElements().length == 0 &&
				roleListViewer.getCheckedElements().length == 0;

		if(allChecked || noneChecked){
			selectAllBtn.setSelection(allChecked);
			selectAllBtn.setGrayed(false);
		} else {
			selectAllBtn.setSelection(true);
			selectAllBtn.setGrayed(true);
		}
	}

	private boolean areTablesEmpty(){
		int usersNum = userListViewer.getTable().getItemCount();
		int rolesNum = roleListViewer.getTable().getItemCount();
		if(usersNum == 0 && rolesNum == 0){
			return true;
		} else {
			return false;
		}
	}

	/**
	 * After everything is checked, onSelectionChanged still unchecks users that canExport rejects,
	 * such as users with no non-SSO role, so the button can end up grayed.
	 */
	@Override
	protected void checkAll(boolean state) {
		roleListViewer.setAllChecked(state);
		userListViewer.setAllChecked(state);
		onSelectionChanged();
	}

	@Override
	protected void doCreateControls(Composite parent) {
		Composite panel = new Composite(parent, SWT.NONE);
		panel.setLayout(UiTools.createZeroMarginGridLayout(1));

		Label roleLabel = new Label(panel,SWT.NONE);
		roleLabel.setText("Roles");
		// Labels and tables are added in this order to the one-column grid: roles above, users
		// below, then the notice about grayed users.
		roleListViewer = createRoleList(panel);


		Label userLabel = new Label(panel,SWT.NONE);
		userLabel.setText("Users");
		userListViewer = createUserList(panel);

		CLabel grayedUsersNotice = new CLabel(panel, SWT.NONE);
		grayedUsersNotice.setText("Grayed users can not be exported, because some of their roles are not exported or they have no roles");
		grayedUsersNotice.setImage(UiTools.getPNGImage("warning"));
		grayedUsersNotice.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		initInput();
	}

	/**
	 * Sets the current field lists as the viewers' input. UiTools.safeExecute wraps this with the
	 * given error message and the server-version supplier.
	 */
	protected void initInput(){
		UiTools.safeExecute(new ExceptionExecutable() {

			@Override
			public void run() throws Exception {
				userListViewer.setInput(allUsers);
				roleListViewer.setInput(allRoles);
			}
		}, "Unable to retrieve the list of virtual views" , () -> ServerVersion.getServerVersion(backEnd));
	}
	@Override
	protected void checkAllUsed(boolean state) {
		// do nothing
	}

	@Override
	public void fetchInput() {
		// The fetch runs inside syncExec, so the fields are assigned on the UI thread before the
		// viewers read them. If it fails, the old lists are kept (empty ones if none were fetched
		// yet) and the error is only logged.
		Display.getDefault().syncExec(()->{
			try {
				allUsers = new ArrayList<>(backEnd.getUserService().getUsers());
				allRoles = new ArrayList<>(backEnd.getUserService().getRoles());
			} catch (BackEndException e) {
				logger.error("Exception happened while retrieving the users and roles", e);
				if (allUsers == null) {
					allUsers = new ArrayList<>();
				}
				if (allRoles == null) {
					allRoles = new ArrayList<>();
				}
			}
		});
	}

	/**
	 * Input is set again from the fields, so data loaded by a later fetchInput shows up, and then
	 * both tables are redrawn.
	 */
	@Override
	public void refreshTabView() {
		initInput();
		userListViewer.refresh();
		roleListViewer.refresh();
	}

}
