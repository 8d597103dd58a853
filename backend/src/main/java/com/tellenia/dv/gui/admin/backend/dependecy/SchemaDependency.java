/*
 * A SCHEMA-typed dependency whose constructor takes the parent first and the name last.
 */
package com.tellenia.dv.gui.admin.backend.dependecy;

public class SchemaDependency extends Dependency {

	public SchemaDependency(String parentResourceName, Type parentType, String name) {
		super(name, Type.SCHEMA, parentResourceName, parentType);
	}
}
