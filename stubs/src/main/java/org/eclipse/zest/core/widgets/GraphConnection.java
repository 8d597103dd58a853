// Stand-in for Zest's org.eclipse.zest.core.widgets.GraphConnection (not served by any registry): a
// line between two nodes of a Graph, a draw2d connection anchored on both node figures, with an
// optional text at its middle.
package org.eclipse.zest.core.widgets;

import org.eclipse.draw2d.ChopboxAnchor;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MidpointLocator;
import org.eclipse.draw2d.PolygonDecoration;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.swt.graphics.Color;
import org.eclipse.zest.layouts.LayoutEntity;
import org.eclipse.zest.layouts.LayoutRelationship;

public class GraphConnection extends GraphItem implements LayoutRelationship {

	/** Connection style bits: an arrow at the destination, a dashed or a dotted line (else a solid one). */
	public static final int DIRECTED = 2;
	public static final int DASH = 4;
	public static final int DOT = 8;

	private final GraphNode source;
	private final GraphNode destination;
	private final PolylineConnection line = new PolylineConnection();
	private Color color = ColorConstants.black;
	private Color highlightColor = ColorConstants.blue;

	public GraphConnection(Graph graph, Object data, GraphNode source, GraphNode destination) {
		super(data);
		this.source = source;
		this.destination = destination;
		line.setSourceAnchor(new ChopboxAnchor(source.getNodeFigure()));
		line.setTargetAnchor(new ChopboxAnchor(destination.getNodeFigure()));
		line.setForegroundColor(color);
		graph.addConnection(this);
	}

	public void setConnectionStyle(int style) {
		line.setTargetDecoration((style & DIRECTED) != 0 ? new PolygonDecoration() : null);
		line.setLineStyle((style & DASH) != 0 ? Graphics.LINE_DASH
				: (style & DOT) != 0 ? Graphics.LINE_DOT : Graphics.LINE_SOLID);
	}

	public void setLineWidth(int width) {
		line.setLineWidth(width);
	}

	public void setLineColor(Color color) {
		this.color = color;
		line.setForegroundColor(color);
	}

	public void setHighlightColor(Color highlightColor) {
		this.highlightColor = highlightColor;
	}

	/**
	 * Each non-empty text adds one more label at the middle of the line, and null or empty text
	 * adds nothing, so an earlier text stays. Zest's GraphConnection keeps one label and replaces
	 * its text.
	 */
	public void setText(String text) {
		if (text != null && !text.isEmpty()) {
			Label label = new Label(text);
			label.setOpaque(true);
			label.setBackgroundColor(ColorConstants.white);
			line.add(label, new MidpointLocator(line, 0));
		}
	}

	public void setTooltip(IFigure tooltip) {
		line.setToolTip(tooltip);
	}

	@Override
	void setHighlighted(boolean highlighted) {
		line.setForegroundColor(highlighted && highlightColor != null ? highlightColor : color);
	}

	@Override
	IFigure getItemFigure() {
		return line;
	}

	@Override
	public LayoutEntity getSourceInLayout() {
		return source;
	}

	@Override
	public LayoutEntity getDestinationInLayout() {
		return destination;
	}
}
