/*
 * A TABLE-typed dependency whose constructor takes the parent first and the name last.
 */
package com.tellenia.dv.gui.admin.backend.dependecy;

public class TableDependency extends Dependency {
	public TableDependency(String parentResourceName, Type parentType, String name) {
		super(name, Type.TABLE, parentResourceName, parentType);
	}
}
