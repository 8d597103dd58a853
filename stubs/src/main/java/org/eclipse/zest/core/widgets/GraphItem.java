// Stand-in for Zest's org.eclipse.zest.core.widgets.GraphItem (not served by any registry): a node or
// connection of a Graph, carrying the model element it shows.
package org.eclipse.zest.core.widgets;

import org.eclipse.draw2d.IFigure;

public abstract class GraphItem {

	private final Object data;

	GraphItem(Object data) {
		this.data = data;
	}

	public Object getData() {
		return data;
	}

	/** Draws the item as selected or not. */
	abstract void setHighlighted(boolean highlighted);

	abstract IFigure getItemFigure();
}
