/*
 * Prints its children by body, joined by its operator with one space on each side. The atomic mark
 * therefore appears only on the node whose toString is called.
 */
package com.tellenia.dv.core.scheduler.cond;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Children joined by one operator: the common part of ChainAnd and ChainOr.
 */
abstract class ChainList extends ChainItem {

	private final String operator;
	/**
	 * Holds no children until setChildren is called; an empty list prints as the empty string.
	 */
	private List<ChainItem> children = new ArrayList<>();

	ChainList(String operator) {
		this.operator = operator;
	}

	public List<ChainItem> getChildren() {
		return children;
	}

	public void setChildren(List<ChainItem> children) {
		this.children = children;
	}

	@Override
	String body() {
		return children.stream().map(ChainItem::body).collect(Collectors.joining(" " + operator + " "));
	}
}
