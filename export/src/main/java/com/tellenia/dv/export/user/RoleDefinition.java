/*
 * Holds a role's name and temp-table flag, and compareTo orders by name alone, case-sensitive, so
 * a sorted list comes out alphabetical.
 */
package com.tellenia.dv.export.user;

public class RoleDefinition implements Comparable<RoleDefinition> {
	public final String name;
	public final boolean allowTempTables;

	public RoleDefinition(String name, boolean allowTempTables) {
		this.name = name;
		this.allowTempTables = allowTempTables;
	}

	@Override
	public int compareTo(RoleDefinition that) {
		return this.name.compareTo(that.name);
	}
}
