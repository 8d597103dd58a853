package com.tellenia.dv.core.scheduler.cond;

/**
 * Holds when any of its children holds.
 */
public class ChainOr extends ChainList {

	/**
	 * body() places "|" between the children; when parsed, it binds looser than "&".
	 */
	public ChainOr() {
		super("|");
	}
}
