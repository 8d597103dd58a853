/*
 * A GAElement carrying an integer index bounded by min and max. While the element is checked, the
 * "(n)" in its name is replaced by that index in the display name. Projections select an array
 * entry by index.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor.ga.querybuilder;

import com.tellenia.dv.gui.admin.backend.google.GACube;

import java.util.Set;

public class GAParamElement extends GAElement {
	private static final String CUSTOM_VAR_NAME = "customVarName(n)";
	private static final String METRIC_VAR_NAME = "metric(n)";
	private static final String DIMESNION_VAR_NAME = "dimension(n)";
	private static final String CUSTOM_VAR_VALUE = "customVarValue(n)";

	private final int max;
	private final int min;
	private int value;

	public GAParamElement(String name, String uiName, Set<GACube> cube, int min, int max) {
		super(name, uiName, cube);
		this.min = min;
		this.max = max;
		// Starts at the integer midpoint, so min 1 and max 20 give 10.
		this.value = (min + max) / 2;
	}

	public int getMax() {
		return max;
	}

	public int getMin() {
		return min;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Stored as given; within the editor, the spinner's bounds keep it inside min..max.
	 */
	public void setValue(int value) {
		this.value = value;
	}
	
	@Override
	public String getColumnsProjection(String schemaName) {
		//custom vars always project the first array element
		if (isCustomVar()) {		
			// Uses getName(), not getDisplayName(), so "(n)" stays in the column name; the four
			// names checked by isCustomVar always read index 1, while others use value, e.g.
			// "ga:x" with value 5 gives array_get("x", 5).
			return String.format("array_get(\"%s\", %d)", getName().substring(3), 1);
		} else {
			return String.format("array_get(\"%s\", %d)", getName().substring(3), getValue());
		}
	}
	
	public boolean isCustomVar(){
		// Compared case-insensitively after dropping the first three characters of the name.
		String actualName = getName().substring(3);
		return (actualName.equalsIgnoreCase(CUSTOM_VAR_NAME)  || actualName.equalsIgnoreCase(CUSTOM_VAR_VALUE) ||
				actualName.equalsIgnoreCase(METRIC_VAR_NAME) || actualName.equalsIgnoreCase(DIMESNION_VAR_NAME));
	}
	
	@Override
	public String getDisplayName() {
		// Unchecked elements show the raw "(n)" template; checked ones substitute the value, e.g.
		// "xx:foo(n)" with value 3 becomes "xx:foo3".
		if (!isChecked()){
			return super.getDisplayName();
		}
		return super.getDisplayName().replace("(n)", String.valueOf(value)); 
	}
}
