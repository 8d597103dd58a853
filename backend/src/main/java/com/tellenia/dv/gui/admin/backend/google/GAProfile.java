package com.tellenia.dv.gui.admin.backend.google;

/**
 * One profile (view) of an analytics data source: its id and name.
 */
public class GAProfile {

	/**
	 * Both fields are final and set only by the constructor, so a profile never changes.
	 */
	private final String id;

	private final String name;

	public GAProfile(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
