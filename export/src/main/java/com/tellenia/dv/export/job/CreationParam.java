/*
 * Holds one creation parameter, a key and value tied to the optimization with id recOptId; every
 * field is final.
 */
package com.tellenia.dv.export.job;

public class CreationParam {
	public final long recOptId;
	public final String key;
	public final String value;

	public CreationParam(long recOptId, String key, String value) {
		super();
		this.recOptId = recOptId;
		this.key = key;
		this.value = value;
	}
}
