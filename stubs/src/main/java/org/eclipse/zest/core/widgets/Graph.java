// Stand-in for Zest's org.eclipse.zest.core.widgets.Graph (not served by any registry): a draw2d canvas
// that shows nodes over their connections, lays them out with a LayoutAlgorithm (again whenever it is
// resized) and lets the user select nodes and connections with the mouse. A change of the selection by
// the user is sent as SWT.Selection, a double-click on an item as SWT.DefaultSelection.
package org.eclipse.zest.core.widgets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.ConnectionLayer;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.FreeformViewport;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.ScalableFigure;
import org.eclipse.draw2d.ScalableFreeformLayeredPane;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.zest.layouts.LayoutAlgorithm;
import org.eclipse.zest.layouts.LayoutEntity;
import org.eclipse.zest.layouts.LayoutRelationship;

public class Graph extends FigureCanvas {

	/** The colour for marking figures while the user drags between them. */
	public static final Color DARK_YELLOW = new Color(128, 128, 0);

	private static final int MARGIN = 10;

	private final ScalableFreeformLayeredPane rootLayer = new ScalableFreeformLayeredPane();
	private final ConnectionLayer connectionLayer = new ConnectionLayer();
	private final FreeformLayer nodeLayer = new FreeformLayer();
	private final List<GraphNode> nodes = new ArrayList<>();
	private final List<GraphConnection> connections = new ArrayList<>();
	private final List<GraphItem> selection = new ArrayList<>();
	private LayoutAlgorithm layoutAlgorithm;
	private int verticalOffset;

	public Graph(Composite parent, int style) {
		// draw2d's canvas takes no SWT.BORDER: a line border round the drawing stands for it
		super(parent, style & ~SWT.BORDER);
		setBackground(ColorConstants.white);
		IFigure drawing = getLightweightSystem().getRootFigure();
		drawing.setFont(getFont());
		if ((style & SWT.BORDER) != 0) {
			drawing.setBorder(new LineBorder(getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW)));
		}
		rootLayer.add(connectionLayer);
		rootLayer.add(nodeLayer);
		setViewport(new FreeformViewport());
		setContents(rootLayer);
		addListener(SWT.MouseDown, this::mouseDown);
		addListener(SWT.MouseDoubleClick, e -> {
			if (e.button == 1 && itemAt(e.x, e.y) != null) {
				notifyListeners(SWT.DefaultSelection, new Event());
			}
		});
		addListener(SWT.Resize, e -> applyLayout());
	}

	public List<GraphNode> getNodes() {
		return Collections.unmodifiableList(nodes);
	}

	public List<GraphConnection> getConnections() {
		return Collections.unmodifiableList(connections);
	}

	public ScalableFigure getRootLayer() {
		return rootLayer;
	}

	/**
	 * The node figure (or else the connection) at a point of the drawing, given unzoomed, as the
	 * pixel under the mouse plus the scroll bars' selections.
	 */
	public IFigure getFigureAt(int x, int y) {
		GraphItem item = itemAtDrawing(x, y);
		return item == null ? null : item.getItemFigure();
	}

	/** No node style flag changes how this stand-in draws: nodes always keep their figure's preferred size. */
	public void setNodeStyle(int nodeStyle) {
		// nothing to change
	}

	public List<GraphItem> getSelection() {
		return Collections.unmodifiableList(selection);
	}

	/** Selects the items (no event is sent). */
	public void setSelection(GraphItem[] items) {
		for (GraphItem item : selection) {
			item.setHighlighted(false);
		}
		selection.clear();
		if (items != null) {
			selection.addAll(Arrays.asList(items));
		}
		for (GraphItem item : selection) {
			item.setHighlighted(true);
		}
	}

	public void setLayoutAlgorithm(LayoutAlgorithm algorithm, boolean applyLayout) {
		this.layoutAlgorithm = algorithm;
		if (applyLayout) {
			applyLayout();
		}
	}

	/** Room kept free above the layout, in pixels. */
	public void setVerticalOffset(int verticalOffset) {
		this.verticalOffset = verticalOffset;
	}

	public void applyLayout() {
		if (layoutAlgorithm == null || nodes.isEmpty()) {
			return;
		}
		Rectangle area = getClientArea();
		layoutAlgorithm.applyLayout(nodes.toArray(new LayoutEntity[0]),
				connections.toArray(new LayoutRelationship[0]), MARGIN, MARGIN + verticalOffset,
				Math.max(0, area.width - 2 * MARGIN), Math.max(0, area.height - 2 * MARGIN - verticalOffset));
		redraw();
	}

	/** Removes every node and connection. */
	public void clear() {
		selection.clear();
		connectionLayer.removeAll();
		nodeLayer.removeAll();
		connections.clear();
		nodes.clear();
	}

	void addNode(GraphNode node) {
		nodes.add(node);
		IFigure figure = node.getNodeFigure();
		nodeLayer.add(figure);
		Dimension size = figure.getPreferredSize();
		figure.setBounds(new org.eclipse.draw2d.geometry.Rectangle(0, 0, size.width, size.height));
	}

	void addConnection(GraphConnection connection) {
		connections.add(connection);
		connectionLayer.add(connection.getItemFigure());
	}

	private void mouseDown(Event e) {
		if (e.button != 1) {
			return;
		}
		setFocus();
		GraphItem hit = itemAt(e.x, e.y);
		List<GraphItem> newSelection = new ArrayList<>();
		if ((e.stateMask & (SWT.MOD1 | SWT.SHIFT)) != 0) {
			newSelection.addAll(selection);
			if (hit != null && !newSelection.remove(hit)) {
				newSelection.add(hit);
			}
		} else if (hit != null) {
			newSelection.add(hit);
		}
		if (!newSelection.equals(selection)) {
			setSelection(newSelection.toArray(new GraphItem[0]));
			notifyListeners(SWT.Selection, new Event());
		}
	}

	private GraphItem itemAt(int controlX, int controlY) {
		IFigure figure = getLightweightSystem().getRootFigure().findFigureAt(controlX, controlY);
		for (; figure != null; figure = figure.getParent()) {
			for (GraphNode node : nodes) {
				if (node.getNodeFigure() == figure) {
					return node;
				}
			}
			for (GraphConnection connection : connections) {
				if (connection.getItemFigure() == figure) {
					return connection;
				}
			}
		}
		return null;
	}

	private GraphItem itemAtDrawing(int x, int y) {
		double scale = rootLayer.getScale();
		int px = (int) (x / scale);
		int py = (int) (y / scale);
		for (int i = nodes.size() - 1; i >= 0; i--) {
			if (nodes.get(i).getNodeFigure().containsPoint(px, py)) {
				return nodes.get(i);
			}
		}
		for (GraphConnection connection : connections) {
			if (connection.getItemFigure().containsPoint(px, py)) {
				return connection;
			}
		}
		return null;
	}
}
