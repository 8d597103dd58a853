/*
 * Records that a role holds a permission string on a resource; the role is stored as the
 * base-class name under the PERMISSION type.
 */
package com.tellenia.dv.gui.admin.backend.dependecy;

import com.tellenia.dv.gui.admin.backend.users.Permission;

public class PermissionDependency extends Dependency {
	private final String resource;
	private final String permission;

	public PermissionDependency(String parentResourceName, Type parentType, String resource, String role, String permission) {
		super(role, Type.PERMISSION, parentResourceName, parentType);
		this.resource = resource;
		this.permission = permission;
	}
	public String getResource() {
		return resource;
	}
	public String getRole() {
		return getName();
	}
	public String getPermission() {
		return permission;
	}
	/**
	 * Matches by substring: the permission string is upper-cased, and any occurrence of the
	 * action's identifier in it counts as allowed.
	 */
	public boolean isAllowed(Permission.Action action) {
		if (permission.toUpperCase().indexOf(action.getIdentifier()) >= 0) {
			return true;
		}
		return false;
	}
}
