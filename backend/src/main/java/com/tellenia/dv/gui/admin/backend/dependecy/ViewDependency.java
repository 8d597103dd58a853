/*
 * A VIEW-typed dependency whose constructor takes the name first, then the parent.
 */
package com.tellenia.dv.gui.admin.backend.dependecy;

public class ViewDependency extends Dependency {
	public ViewDependency(String name, String parentName, Type parentType) {
		super(name, Type.VIEW, parentName, parentType);
	}
}
