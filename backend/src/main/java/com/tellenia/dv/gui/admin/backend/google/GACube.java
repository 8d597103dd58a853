package com.tellenia.dv.gui.admin.backend.google;

import java.util.HashSet;
import java.util.Set;

/**
 * A named cube of an analytics data source and the names of the metrics and dimensions it holds.
 */
public class GACube {

	private final String name;

	/**
	 * A set, so adding a name twice keeps one entry; lookups are exact and case-sensitive.
	 */
	private final Set<String> elements = new HashSet<String>();

	public GACube(String name) {
		this.name = name;
	}

	void add(String elementName) {
		elements.add(elementName);
	}

	public boolean contains(String elementName) {
		return elements.contains(elementName);
	}
}
