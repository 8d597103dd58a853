package com.tellenia.dv.core.scheduler.cond;

/**
 * Holds when all of its children hold.
 */
public class ChainAnd extends ChainList {

	/**
	 * body() places "&" between the children.
	 */
	public ChainAnd() {
		super("&");
	}
}
