/*
 * Keeps an in-memory copy of roles, their permissions and users, read from and written to the
 * database through a UserApi. Most changes go to the api and then call refresh(), which reloads
 * roles, then each role's permissions, then users. When an object with the same name is already
 * cached, the reload updates it instead of replacing it, so references held by callers stay
 * current. A few methods (removeUser, removeUserRole, the renames, allowUserLogin) patch the
 * cached object themselves and skip the reload. Table, column and schema permission work goes to a
 * ResourcePermissionAdapter that is handed this service.
 */
package com.tellenia.dv.gui.admin.backend.users;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.Schemas.Column;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.backend.Schemas.Table;
import com.tellenia.dv.gui.admin.backend.jdbc.users.PermissionsRowProcessor;
import com.tellenia.dv.gui.admin.backend.jdbc.users.RoleRowProcessor;
import com.tellenia.dv.gui.admin.backend.jdbc.users.UserApi;
import com.tellenia.dv.gui.admin.backend.jdbc.users.UserRowProcessor;
import com.tellenia.dv.gui.admin.backend.utils.NonDisposableWritableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

public class UserService {

	/**
	 * Built-in role names, which getRoleType compares without regard to case to choose a
	 * Role.Type.
	 */
	private static final String ADMIN_ROLE = "admin-role";
	private static final String SUPER_ADMIN_ROLE = "super-admin-role";
	private static final String CONNECT_ROLE = "connect-dv-role";
	private static final String EXPORT_ROLE = "export-dv-role";
	private static final String ODATA_ROLE = "odata-role";
	private static final String DV_DEVELOPER_ROLE = "dv-developer-role";
	private static final String BUSINESS_USER_ROLE = "business-user-role";
	private static final String SQL_USER_ROLE = "sql-user-role";
	private static final String SQL_DEVELOPER_ROLE = "sql-developer-role";
	private static final String DATA_SOURCE_ADMIN_ROLE = "data-source-admin-role";

	/**
	 * getRoles and getUsers return these lists themselves, so later refreshes show up in lists
	 * callers already hold.
	 */
	private final List<Role> roles = new NonDisposableWritableList();
	private final List<User> users = new NonDisposableWritableList();

	private ResourcePermissionAdapter resourcePermissionAdapter;
	private UserApi api;
	
	public UserService(DataSource ds) {
		this.api = new UserApi(ds);
		this.resourcePermissionAdapter = new ResourcePermissionAdapter(this);
	}

	public void addRolePermission(Role role, String resource,
			String allowedAction) throws BackEndException {
		api.setPermissions(role.getName(), resource, allowedAction);
		refresh();
	}

	/**
	 * Boolean.valueOf turns null or any text other than "true" (in any case) into false; a mask
	 * order that is not a number, including "", throws NumberFormatException.
	 */
	public void addRolePermission(Permission permission, String actions)
			throws NumberFormatException, BackEndException {
		Boolean isConstraint = Boolean.valueOf(permission.getConstraint());
		
		Integer maskOrder = permission.getMaskOrder() != null ? Integer.valueOf(permission.getMaskOrder()) : null;
		
		api.setPermissions(permission.getRole().getName(),
				permission.getResource(), actions, permission.getCondition(),
				isConstraint, permission.getMask(), maskOrder);
		refresh();
	}

	public void alterPermissionRule(Permission permission,
			Permission.Action action, Boolean actionValue)
			throws BackEndException {
		
		
		// Rebuilds the whole action string in enum order, taking the new value for the changed
		// action and each other action's current state. For example, with actions A, B, C, where A
		// and C are allowed and B is set to true, the result is the identifiers of A, B and C in
		// that order. actionValue is unboxed, so it must not be null.
		String permissionString = "";
		for (Permission.Action iterationAction : Permission.Action.values()) {
			if (iterationAction == action) {
				if (actionValue) {
					permissionString += action.getIdentifier();
				}
			} else {
				if (permission.isAllowed(iterationAction)) {
					permissionString += iterationAction.getIdentifier();
				}
			}
		}
				
		addRolePermission(permission, permissionString);
	}

	/**
	 * Moves a permission by deleting it on the old resource (null actions) and writing only its
	 * action string on the new one. The condition, constraint and mask are not carried over, so
	 * setDefaults resets the cached object to match.
	 */
	public void alterPermissionResource(Permission permission, String newResource) throws BackEndException {
		Role role = permission.getRole();
		if (newResource.isEmpty())
			throw new BackEndException("Resource name must not be empty");
		else if (permission.getResource().isEmpty())
			throw new BackEndException("Resource name must not be empty");
		else if (role.findPermission(newResource) != null)
			throw new BackEndException("Permissions are already set on the provided resource");

		try {
			this.api.setPermissions(permission.getRole().getName(), permission.getResource(), null);
			this.api.setPermissions(role.getName(), newResource, permission.getPermissionString());
			setDefaults(permission);
			permission.setResource(newResource);
		} catch (BackEndException e) {
			// A failure can leave the old entry deleted with no new entry written, so the cache is
			// reloaded before the exception is rethrown.
			this.refresh();
			throw e;
		}
	}

	/**
	 * Matches the refreshPermissions call order: clears the condition, mask, mask order and mapped
	 * role, and marks the constraint "true".
	 */
	private void setDefaults(Permission permission) {
		permission.setSecurityPermissions(null, Boolean.TRUE.toString(), null, null, null);
	}

	public void addUserRole(User user, Role role) throws BackEndException {
		api.addUserRole(user.getName(), role.getName());
		refresh();
	}

	public void changePassword(User user, String pass) throws BackEndException {
		// Passwords are not cached, so no refresh follows; a null user passes a null name on to
		// the api.
		api.changeUserPwd(user != null ? user.getName() : null, pass);
	}

	public void createRole(final String title) throws BackEndException {
		api.addRole(title);
		refresh();
	}

	/**
	 * roles must not be empty: the first role is given when the user is created and the others are
	 * added one at a time, so an empty list throws at get(0).
	 */
	public void createUser(final String userName, final String password,
			final List<Role> roles) throws BackEndException {
		api.addUser(userName, password, roles.get(0).getName());
		refresh();
		for (int i = 1; i < roles.size(); i++) {
			Role role = roles.get(i);
			api.addUserRole(userName, role.getName());
		}
		refresh();
	}

	public List<ResourcePermission> findTablePermissions(final List<Table> tables)
			throws MixedPermissionException, BackEndException {
		// Copies the adapter's result into a new list that the caller owns.
		final ArrayList<ResourcePermission> result = new ArrayList<ResourcePermission>();
		result.addAll(this.resourcePermissionAdapter.findTablePermissions(tables));
		return result;

	}

	public List<ResourcePermission> findColumnPermissions(final List<Column> columns)
			throws MixedPermissionException, BackEndException {
		final ArrayList<ResourcePermission> result = new ArrayList<ResourcePermission>();
		result.addAll(this.resourcePermissionAdapter.findColumnPermissions(columns));
		return result;

	}

	public List<ResourcePermission> findSchemaPermissions(Schema schema) throws BackEndException {
		final ArrayList<ResourcePermission> result = new ArrayList<ResourcePermission>();
		result.addAll(this.resourcePermissionAdapter.findSchemaPermissions(schema));
		return result;
	}

	public void updateTablePermissions(final List<Table> tables,
			final List<ResourcePermission> newPermissions)
			throws MixedPermissionException, BackEndException {
		this.resourcePermissionAdapter.updateTablePermissions(tables, newPermissions);
		refresh();
	}

	public void updateColumnPermissions(final List<Column> columns,
			final List<ResourcePermission> newPermissions)
			throws MixedPermissionException, BackEndException {
		this.resourcePermissionAdapter.updateColumnPermissions(columns, newPermissions);
		refresh();
	}

	public void updateSchemaPermissions(Schema schemas, List<ResourcePermission> newPermissions) throws MixedPermissionException, BackEndException {
		this.resourcePermissionAdapter.updateSchmaPermissions(schemas, newPermissions);
		refresh();
	}

	/**
	 * Reloads from the database on every call, then returns the cached list.
	 */
	public List<Role> getRoles() throws BackEndException {
		refresh();
		return roles;
	}

	public List<User> getUsers() throws BackEndException {
		refresh();
		return users;
	}

	public void removeRole(Role role) throws BackEndException {
		api.deleteRole(role.getName());
		refresh();
	}

	public void removeRolePermission(Permission permission)
			throws BackEndException {
		// Wraps the permission in a one-element list so the bulk removal can do the work with a
		// single refresh.
		List<Permission> permissions = new ArrayList<Permission>();
		permissions.add(permission);
		removeRolePermissions(permissions);
	}

	
	/**
	 * Neither helper refreshes, so the cache stays out of date until the caller calls refresh().
	 */
	protected void removeRolePermissions(Role role, List<String> resources)
			throws BackEndException {
		for (String resource : resources) {
			api.setPermissions(role.getName(), resource, null);
		}
	}
	
	protected void addRolePermissions(Role role, List<String> resources, String actions,
			String condition, String constraint, String mask, String maskOrderStr) throws BackEndException {
		for (String resource : resources) {
			Boolean isConstraint = Boolean.valueOf(constraint);
			
			
			// A null or empty mask order becomes null, while other text that is not a number
			// throws NumberFormatException. It is parsed again for each resource.
			Integer maskOrder = !(maskOrderStr == null || maskOrderStr.isEmpty()) ? Integer.valueOf(maskOrderStr) : null;
					
			api.setPermissions(role.getName(), resource, actions, condition, isConstraint, mask, maskOrder);
		}
	
	}

	public void removeRolePermissions(List<Permission> permissions)
			throws BackEndException {
		for (Permission permission : permissions) {
			api.setPermissions(permission.getRole().getName(),
					permission.getResource(), null);
		}
		refresh();
	}

	public void removeUser(User user) throws BackEndException {
		// The cached list is patched directly rather than reloaded.
		api.deleteUser(user.getName());
		users.remove(user);
	}
	
	public void removeUserRole(User user, Role role) throws BackEndException {
		api.deleteUserRole(user.getName(), role.getName());
		user.getRoles().remove(role);
	}
	
	public void renameRole(Role role, String newName) throws BackEndException {
		api.renameRole(role.getName(), newName);
		role.setName(newName);
	}

	public void renameUser(User user, String newName) throws BackEndException {
		api.renameUser(user.getName(), newName);
		user.setName(newName);
	}

	public void allowUserLogin(User user, boolean isLoginAllowed) throws BackEndException {
		api.allowUserLogin(user.getName(), isLoginAllowed);
		user.setLoginAllowed(isLoginAllowed);
	}
	
	/**
	 * Linear, case-sensitive search of the cached roles; returns null when none matches. The row
	 * processors use it to reuse existing Role objects.
	 */
	public Role getRole(String name) {
		for (Role role : roles) {
			if (role.getName().equals(name))
				return role;
		}
		return null;
	}

	public ResourceType getResourceType(String resourceName) throws BackEndException {
		String resourceType = api.getResourceType(resourceName);
			
			// valueOf needs the exact constant name: an unknown string throws
			// IllegalArgumentException and null throws NullPointerException.
			return ResourceType.valueOf(resourceType);
		  
	}
	

	private User getUser(String name) {
		for (User user : users) {
			if (user.getName().equals(name))
				return user;
		}
		return null;
	}

	/**
	 * Roles go first because refreshUsers resolves each user's role names against the newly loaded
	 * role list.
	 */
	public void refresh() throws BackEndException {
		refreshRoles();
		refreshUsers();
	}

	public void changeSecurityPermissions(String roleName, String resourceName, String actions, 
			String condition, Boolean isConstraint, String mask, Integer maskOrder) throws BackEndException {
		api.setPermissions(roleName, resourceName, actions, condition, isConstraint, mask, maskOrder);
		refresh();
		
	}
	
	/**
	 * Works in two passes. Each row updates or creates the Permission for its resource and records
	 * it under its role; afterwards each role keeps only the permissions recorded in this load.
	 * Rows for roles not in the cache are ignored.
	 */
	private void refreshPermissions() throws BackEndException {
		final Map<Role, Set<Permission>> currentPermission = new HashMap<Role, Set<Permission>>();
		for (Role role : roles) {
			currentPermission.put(role, new HashSet<Permission>());
		}
		

		api.getPermissions(new PermissionsRowProcessor() {
			
			@Override
			protected void processRow(String roleName, String resource, String permissionString, String condition,
					String isConstraint, String mask, String maskOrder, String mappedToRoleStr) {
				Role role = getRole(roleName);
				if (role != null) {
					// A mapped-to role name that is not cached resolves to null.
					Role mappedToRole = mappedToRoleStr != null ? getRole(mappedToRoleStr) : null;
											
					Permission permission = role.findPermission(resource);
					
					if (permission != null) {
						permission.setPermissionString(permissionString);
						permission.setSecurityPermissions(condition, isConstraint, mask, maskOrder, mappedToRole);
					}
					else {
						permission = new Permission(role, resource, permissionString);
						permission.setSecurityPermissions(condition, isConstraint, mask, maskOrder, mappedToRole);
						role.getPermissions().add(permission);
					}
					// Never null here: getRole only returns roles from the list the map was seeded
					// from.
					currentPermission.get(role).add(permission);
				}
			}
		});

		for (Map.Entry<Role, Set<Permission>> entry : currentPermission.entrySet()) {
			entry.getKey().getPermissions().retainAll(entry.getValue());
		}
	}
	
	private void refreshRoles() throws BackEndException {
		final List<Role> actualRoles = new ArrayList<Role>();

		// Each returned name is matched to an existing Role or gets a new one typed by
		// getRoleType. Roles not returned are removed by retainAll below.
		api.getRoles( new RoleRowProcessor() {
				
				@Override
				public void processRow(String name, Boolean allowCreateTempTables){
					Role role = getRole(name);
					if (role == null) {
						// no role.... add it
						role = new Role(name, allowCreateTempTables, getRoleType(name));
						roles.add(role);
					}
					actualRoles.add(role);
				}
		});
		
		// remove roles that are no longer present
		roles.retainAll(actualRoles);
		// Runs after the role list is settled, so the map keys and mapped-to lookups match the
		// final set of roles.
		refreshPermissions();

	}

	/**
	 * Each returned user has its login flag and full role list reset. Role names that are not
	 * cached are dropped, and new users are typed by UserType.getUserType.
	 */
	private void refreshUsers() throws BackEndException {
		final Set<String> actualUsers = new HashSet<String>();
		
		api.getUsers(new UserRowProcessor() {
			
			@Override
			public void processRow(String name, boolean loginAllowed, List<String> roles){
				User user = getUser(name);
				if (user == null) {
					// no user.... add it
					user = new User(name, loginAllowed, UserType.getUserType(name));
					UserService.this.users.add(user);
				}
				user.setLoginAllowed(loginAllowed);
				user.getRoles().clear();
				for (String roleName : roles) {
					Role role = getRole(roleName);
					if (role != null) {
						user.getRoles().add(role);
					}
				}
				actualUsers.add(name);
			}
		});
		
		// remove users that are no longer present
		for (int i = users.size() - 1; i >= 0; i--) {
			// The loop runs backwards so that removing by index does not skip the element that
			// moves into the freed slot.
			if (!actualUsers.contains(users.get(i).getName())) {
				users.remove(i);
			}
		}
	}

	/**
	 * Case-insensitive match, so "Admin-Role" gives AdminRole; any name that is not one of the
	 * constants gives UserDefined.
	 */
	private Role.Type getRoleType(String roleName) {
		roleName = roleName.toUpperCase();
		if (roleName.equals(ADMIN_ROLE.toUpperCase())) {
			return Role.Type.AdminRole;
		} else if (roleName.equals(CONNECT_ROLE.toUpperCase())) {
			return Role.Type.DvConnectRole;
		} else if (roleName.equals(EXPORT_ROLE.toUpperCase())) {
			return Role.Type.DvExportRole;
		} else if (roleName.equals(SUPER_ADMIN_ROLE.toUpperCase())) {
			return Role.Type.SuperAdminRole;
		}  else if (roleName.equals(ODATA_ROLE.toUpperCase())) {
			return Role.Type.ODataRole;
		} else if (roleName.equals(DV_DEVELOPER_ROLE.toUpperCase())) {
			return Role.Type.DvDeveloperRole;
		} else if (roleName.equals(BUSINESS_USER_ROLE.toUpperCase())) {
			return Role.Type.BusinessUserRole;
		} else if (roleName.equals(SQL_USER_ROLE.toUpperCase())) {
			return Role.Type.SqlUserRole;
		} else if (roleName.equals(SQL_DEVELOPER_ROLE.toUpperCase())) {
			return Role.Type.SqlDeveloperRole;
		} else if (roleName.equals(DATA_SOURCE_ADMIN_ROLE.toUpperCase())) {
			return Role.Type.DataSourceAdminRole;
		} else {
			return Role.Type.UserDefined;
			
		}

	}
}
