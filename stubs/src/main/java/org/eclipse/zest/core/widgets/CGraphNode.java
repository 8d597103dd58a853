// Stand-in for Zest's org.eclipse.zest.core.widgets.CGraphNode (not served by any registry): a node
// drawn by a figure that the caller made.
package org.eclipse.zest.core.widgets;

import org.eclipse.draw2d.IFigure;

public class CGraphNode extends GraphNode {

	public CGraphNode(Graph graph, Object data, IFigure figure) {
		super(graph, data, figure);
	}

	public IFigure getFigure() {
		return getNodeFigure();
	}
}
