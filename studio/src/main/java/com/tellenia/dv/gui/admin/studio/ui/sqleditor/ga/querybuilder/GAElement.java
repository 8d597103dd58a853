/*
 * A selectable Google Analytics field holding a name, a UI label and a set of cubes. Each
 * setChecked call fires a "checked" property change. A disabled element reports unchecked and
 * ignores setChecked.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor.ga.querybuilder;

import com.tellenia.dv.gui.admin.backend.google.GACube;
import com.tellenia.dv.gui.admin.backend.utils.DomainBean;

import java.beans.PropertyChangeEvent;
import java.util.Set;

public class GAElement extends DomainBean {
	private boolean checked;
	private boolean disabled;

	private final String name;
	private final String uiName;
	private final Set<GACube> cube;

	public static String CHECKED_PROPERTY = "checked";

	public GAElement(String name, String uiName, Set<GACube> cube) {
		super();
		this.name = name;
		this.uiName = uiName;
		this.cube = cube;
	}

	public String getUiName() {
		return uiName;
	}

	public String getDisplayName() {
		return name;
	}
	
	public String getName(){
		return name;
	}

	/**
	 * Drops the first three characters of getDisplayName(), so "ga:users" becomes "users";
	 * subclasses that override getDisplayName change this result too.
	 */
	public String getSimpleName(){
		return getDisplayName().substring(3);
	}
	
	public String getColumnsProjection(String schemaName) {
		return schemaName + "." + getSimpleName();		
	}
	
	public Set<GACube> getCube() {
		return cube;
	}

	public boolean isChecked() {
		// Masks the flag with disabled, so a disabled element never reads as checked.
		return (checked && !disabled);
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setChecked(boolean check) {
		if (!disabled) {
			this.checked = check;
		}
		// Fires even when a disabled element ignored the change; the new value is the effective
		// state.
		firePropertyChange(new PropertyChangeEvent(this, CHECKED_PROPERTY, null, isChecked()));
	}

	public void setDisabled() {
		this.disabled = true;
		// Clears the flag so setEnabled does not bring back an earlier selection.
		this.checked = false;
	}

	public void setEnabled() {
		this.disabled = false;
	}

}
