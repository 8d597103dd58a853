/*
 * Describes one analytics metric or dimension: its API name, display name, optional index range,
 * and the cubes that contain it.
 */
package com.tellenia.dv.gui.admin.backend.google;

import java.util.Set;

public class GAElementDescriptor {
	
	public GAElementDescriptor(final String name, final String uiName, final Integer min, final Integer max, final Set<GACube> cubes) {
		super();
		this.name = name;
		this.uiName = uiName;
		this.min = min;
		this.max = max;
		this.cubes = cubes;
	}
	
	private final String name;
	
	private final String uiName;
	
	public String getUiName() {
		return uiName;
	}

	private final Integer min, max;
	
	private final Set<GACube> cubes;
	
	public Set<GACube> getCubes() {
		return cubes;
	}

	public String getName() {
		return this.name;
	}

	/**
	 * This is true only when both bounds are set; a row with just one of min or max counts as not
	 * parametric.
	 */
	public boolean isParametric() {
		if (min != null && max != null)
			return true;
		else 
			return false;
	}

	public Integer getMin() {
		return min;
	}
	
	public Integer getMax() {
		return max;
	}
}
