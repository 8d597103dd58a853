/*
 * Enumerates two entity kinds, USER and ROLE, with no further behavior.
 */
package com.tellenia.dv.gui.admin.studio.ui.users;

public enum FilterableEntity {
	USER, 
	ROLE
}
