/*
 * Immutable holder for one data catalog attribute: the resource name, the attribute name and its
 * value, all set once in the constructor.
 */
package com.tellenia.dv.export.attr;

public class Attr {
	private final String resourceName;
	private final String attr;
	private final String attrVal;

	public Attr(String resourceName, String attr, String attrVal) {
		this.resourceName = resourceName;
		this.attr = attr;
		this.attrVal = attrVal;
	}

	public String getResourceName() {
		return resourceName;
	}

	public String getAttr() {
		return attr;
	}

	public String getAttrVal() {
		return attrVal;
	}
}
