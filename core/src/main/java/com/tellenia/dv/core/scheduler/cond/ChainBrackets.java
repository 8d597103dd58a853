/*
 * Wraps one chain node in brackets so that it prints as a group, e.g. a bracketed or inside an
 * and.
 */
package com.tellenia.dv.core.scheduler.cond;

/**
 * A bracketed part of the chain.
 */
public class ChainBrackets extends ChainItem {

	private final ChainItem child;

	ChainBrackets(ChainItem child) {
		this.child = child;
	}

	public ChainItem getChild() {
		return child;
	}

	@Override
	String body() {
		return "(" + child.body() + ")";
	}
}
