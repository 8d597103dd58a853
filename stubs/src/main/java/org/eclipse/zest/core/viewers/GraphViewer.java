// Stand-in for Zest's org.eclipse.zest.core.viewers.GraphViewer (not served by any registry): a JFace
// viewer on a Graph. Each refresh rebuilds the nodes from the content provider's elements and the
// connections from getConnectedTo or getRelationships, styles them through the label provider's
// interfaces and lays them out again.
package org.eclipse.zest.core.viewers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.zest.core.widgets.CGraphNode;
import org.eclipse.zest.core.widgets.Graph;
import org.eclipse.zest.core.widgets.GraphConnection;
import org.eclipse.zest.core.widgets.GraphItem;
import org.eclipse.zest.core.widgets.GraphNode;
import org.eclipse.zest.layouts.LayoutAlgorithm;

/**
 * Each refresh clears the whole Graph and builds new nodes and connections from the providers, so
 * no item carries over from one refresh to the next.
 */
public class GraphViewer extends StructuredViewer {

	/** Room above the layout for a few lines of text drawn in the top-left corner. */
	private static final int TEXT_OFFSET = 60;

	private final Graph graph;

	public GraphViewer(Composite composite, int style) {
		graph = new Graph(composite, style);
		hookControl(graph);
	}

	public Graph getGraphControl() {
		return graph;
	}

	@Override
	public Control getControl() {
		return graph;
	}

	public void setLayoutAlgorithm(LayoutAlgorithm algorithm) {
		setLayoutAlgorithm(algorithm, false);
	}

	public void setLayoutAlgorithm(LayoutAlgorithm algorithm, boolean runLayout) {
		graph.setLayoutAlgorithm(algorithm, runLayout);
	}

	/** Whether the next layouts leave room at the top for text drawn over the graph. */
	public void initVerticalOffset(boolean leaveRoom) {
		graph.setVerticalOffset(leaveRoom ? TEXT_OFFSET : 0);
	}

	public Object[] getNodeElements() {
		return graph.getNodes().stream().map(GraphItem::getData).toArray();
	}

	@Override
	protected void inputChanged(Object input, Object oldInput) {
		refresh();
	}

	@Override
	protected void internalRefresh(Object element) {
		// Every refresh discards all existing nodes and connections. Positions, selection and any
		// styling set directly on the old items are lost, and the nodes are laid out again from
		// scratch.
		graph.clear();
		Map<Object, GraphNode> nodes = new LinkedHashMap<>();
		IContentProvider provider = getContentProvider();
		Object[] elements = getInput() == null || provider == null ? null
				: ((IStructuredContentProvider) provider).getElements(getInput());
		for (Object child : elements == null ? new Object[0] : elements) {
			nodes.computeIfAbsent(child, this::createNode);
		}
		for (Map.Entry<Object, GraphNode> source : nodes.entrySet()) {
			if (provider instanceof IGraphEntityContentProvider) {
				Object[] targets = ((IGraphEntityContentProvider) provider).getConnectedTo(source.getKey());
				for (Object target : targets == null ? new Object[0] : targets) {
					if (nodes.containsKey(target)) {
						createConnection(new EntityConnectionData(source.getKey(), target), source.getValue(),
								nodes.get(target));
					}
				}
			} else if (provider instanceof IGraphEntityRelationshipContentProvider) {
				for (Map.Entry<Object, GraphNode> dest : nodes.entrySet()) {
					Object[] relationships = ((IGraphEntityRelationshipContentProvider) provider)
							.getRelationships(source.getKey(), dest.getKey());
					for (Object relationship : relationships == null ? new Object[0] : relationships) {
						createConnection(relationship, source.getValue(), dest.getValue());
					}
				}
			}
		}
		graph.applyLayout();
	}

	private GraphNode createNode(Object element) {
		IBaseLabelProvider labelProvider = getLabelProvider();
		IFigure figure = labelProvider instanceof IFigureProvider ? ((IFigureProvider) labelProvider).getFigure(element)
				: null;
		GraphNode node;
		if (figure != null) {
			node = new CGraphNode(graph, element, figure);
		} else if (labelProvider instanceof ILabelProvider) {
			ILabelProvider labels = (ILabelProvider) labelProvider;
			node = new GraphNode(graph, element, labels.getText(element), labels.getImage(element));
		} else {
			node = new GraphNode(graph, element, String.valueOf(element), null);
		}
		if (labelProvider instanceof IEntityStyleProvider) {
			IEntityStyleProvider style = (IEntityStyleProvider) labelProvider;
			node.setColors(style.getForegroundColour(element), style.getBackgroundColour(element),
					style.getBorderColor(element), style.getBorderWidth(element), style.getNodeHighlightColor(element),
					style.getBorderHighlightColor(element));
			node.setTooltip(style.getTooltip(element));
		}
		if (labelProvider instanceof ISelfStyleProvider) {
			((ISelfStyleProvider) labelProvider).selfStyleNode(element, node);
		}
		return node;
	}

	private void createConnection(Object data, GraphNode source, GraphNode dest) {
		IBaseLabelProvider labelProvider = getLabelProvider();
		GraphConnection connection = new GraphConnection(graph, data, source, dest);
		if (labelProvider instanceof ILabelProvider) {
			connection.setText(((ILabelProvider) labelProvider).getText(data));
		}
		if (labelProvider instanceof IConnectionStyleProvider) {
			IConnectionStyleProvider style = (IConnectionStyleProvider) labelProvider;
			connection.setConnectionStyle(style.getConnectionStyle(data));
			connection.setLineWidth(style.getLineWidth(data));
			Color color = style.getColor(data);
			if (color != null) {
				connection.setLineColor(color);
			}
			connection.setHighlightColor(style.getHighlightColor(data));
			connection.setTooltip(style.getTooltip(data));
		}
		if (labelProvider instanceof ISelfStyleProvider) {
			((ISelfStyleProvider) labelProvider).selfStyleConnection(data, connection);
		}
	}

	@Override
	@SuppressWarnings("rawtypes")
	protected List getSelectionFromWidget() {
		List<Object> selected = new ArrayList<>();
		for (GraphItem item : graph.getSelection()) {
			selected.add(item.getData());
		}
		return selected;
	}

	@Override
	@SuppressWarnings("rawtypes")
	protected void setSelectionToWidget(List elements, boolean reveal) {
		List<GraphItem> items = new ArrayList<>();
		if (elements != null) {
			List<GraphItem> all = new ArrayList<>(graph.getNodes());
			all.addAll(graph.getConnections());
			for (GraphItem item : all) {
				if (elements.contains(item.getData())) {
					items.add(item);
				}
			}
		}
		graph.setSelection(items.toArray(new GraphItem[0]));
		if (reveal && !items.isEmpty()) {
			reveal(items.get(0).getData());
		}
	}

	@Override
	public void reveal(Object element) {
		for (GraphNode node : graph.getNodes()) {
			if (Objects.equals(node.getData(), element)) {
				Rectangle bounds = node.getNodeFigure().getBounds();
				Point view = graph.getViewport().getViewLocation();
				org.eclipse.swt.graphics.Rectangle area = graph.getClientArea();
				if (!new Rectangle(view.x, view.y, area.width, area.height).contains(bounds)) {
					graph.scrollTo(Math.max(0, bounds.x - 10), Math.max(0, bounds.y - 10));
				}
				return;
			}
		}
	}

	@Override
	protected Widget doFindInputItem(Object element) {
		return null;
	}

	/**
	 * Always returns null here, unlike Zest, which maps an element to its GraphNode or
	 * GraphConnection. As a result, StructuredViewer lookups such as update(element) or
	 * testFindItem find nothing, and only refresh changes what is shown.
	 */
	@Override
	protected Widget doFindItem(Object element) {
		return null;
	}

	/**
	 * Does nothing in this stub, unlike Zest, which restyles the existing item. Since doFindItem
	 * never returns an item, a label or style change becomes visible only after a refresh rebuilds
	 * the graph.
	 */
	@Override
	protected void doUpdateItem(Widget item, Object element, boolean fullMap) {
		// items are rebuilt by refresh
	}

	/** The element of a connection made from getConnectedTo. */
	private static final class EntityConnectionData {
		private final Object source;
		private final Object dest;

		EntityConnectionData(Object source, Object dest) {
			this.source = source;
			this.dest = dest;
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof EntityConnectionData && ((EntityConnectionData) other).source.equals(source)
					&& ((EntityConnectionData) other).dest.equals(dest);
		}

		@Override
		public int hashCode() {
			return Objects.hash(source, dest);
		}
	}
}
