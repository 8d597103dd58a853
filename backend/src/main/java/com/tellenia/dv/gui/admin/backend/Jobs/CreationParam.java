/*
 * Immutable key/value pair attached to an optimization through optId, with its own row id.
 */
package com.tellenia.dv.gui.admin.backend.Jobs;

public class CreationParam {
	private final long id;
	private final long optId;
	private final String key;
	private final String value;
	
	public CreationParam(long id, long optId, String key, String value) {
		super();
		this.id = id;
		this.optId = optId;
		this.key = key;
		this.value = value;
	}
		
	/**
	 * Package-private, read by CreationParamsManager to edit or drop the row.
	 */
	long getId() {
		return id;
	}

	long getOptId() {
		return optId;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
