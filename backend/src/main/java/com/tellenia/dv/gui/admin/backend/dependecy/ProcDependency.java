/*
 * A PROC-typed dependency whose constructor takes the name first, then the parent.
 */
package com.tellenia.dv.gui.admin.backend.dependecy;

public class ProcDependency extends Dependency {
	public ProcDependency(String name, String parentName, Type parentType) {
		super(name, Type.PROC, parentName, parentType);
	}
}
