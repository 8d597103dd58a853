// Stand-in for Zest's org.eclipse.zest.core.widgets.GraphNode (not served by any registry): a node of a
// Graph, drawn by a draw2d figure that keeps its preferred size and is moved by the layout.
package org.eclipse.zest.core.widgets;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.zest.core.viewers.internal.IHighlightableFigure;
import org.eclipse.zest.core.widgets.internal.GraphLabel;
import org.eclipse.zest.layouts.LayoutEntity;

public class GraphNode extends GraphItem implements LayoutEntity {

	private final IFigure figure;
	private Color background;
	private Color border;
	private Color highlightBackground;
	private Color highlightBorder;

	/** A node drawn as a box with the text and icon. */
	public GraphNode(Graph graph, Object data, String text, Image image) {
		this(graph, data, new GraphLabel(text, image));
	}

	GraphNode(Graph graph, Object data, IFigure figure) {
		super(data);
		this.figure = figure;
		graph.addNode(this);
	}

	public IFigure getNodeFigure() {
		return figure;
	}

	public Point getLocation() {
		return figure.getBounds().getLocation();
	}

	/** Colours of a node drawn by its own box; a figure of the caller's draws itself. */
	public void setColors(Color foreground, Color background, Color border, int borderWidth,
			Color highlightBackground, Color highlightBorder) {
		this.background = background;
		this.border = border;
		this.highlightBackground = highlightBackground;
		this.highlightBorder = highlightBorder;
		figure.setForegroundColor(foreground);
		if (figure instanceof GraphLabel) {
			((GraphLabel) figure).setBorderWidth(borderWidth);
		}
		setHighlighted(false);
	}

	public void setTooltip(IFigure tooltip) {
		figure.setToolTip(tooltip);
	}

	@Override
	void setHighlighted(boolean highlighted) {
		if (figure instanceof IHighlightableFigure) {
			((IHighlightableFigure) figure).setHighLighted(highlighted);
		} else if (figure instanceof GraphLabel) {
			Color fill = highlighted && highlightBackground != null ? highlightBackground : background;
			Color line = highlighted && highlightBorder != null ? highlightBorder : border;
			if (fill != null) {
				figure.setBackgroundColor(fill);
			}
			if (line != null) {
				((GraphLabel) figure).setBorderColor(line);
			}
		}
	}

	@Override
	IFigure getItemFigure() {
		return figure;
	}

	@Override
	public double getXInLayout() {
		return figure.getBounds().x;
	}

	@Override
	public double getYInLayout() {
		return figure.getBounds().y;
	}

	@Override
	public double getWidthInLayout() {
		return figure.getBounds().width;
	}

	@Override
	public double getHeightInLayout() {
		return figure.getBounds().height;
	}

	@Override
	public void setLocationInLayout(double x, double y) {
		figure.setLocation(new Point((int) Math.round(x), (int) Math.round(y)));
	}
}
