/*
 * Hosts a Zest graph that draws each source of the view model as a checkbox table figure and each
 * join as a connection, and keeps the graph's selection in step with the shared selection manager.
 * Graph selections are forwarded only while the graph has focus, and manager selections are pushed
 * back only while it lacks focus, so the two never feed each other in a loop. A mouse-down on a
 * column or a table's select-all checkbox starts a join drag, mouse-move highlights the start and
 * the hovered target, and mouse-up over another table asks the actions object for a join. The
 * nested providers supply the nodes, relationships, figures, labels and connection styles.
 */
package com.tellenia.dv.gui.admin.studio.ui.viewseditor;

import com.tellenia.dv.gui.admin.studio.handlers.KeyBindingHandler;
import com.tellenia.dv.gui.admin.studio.ui.KeyStrokeAdapter;
import com.tellenia.dv.gui.admin.studio.ui.SelectionAwareMenuManager;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.preferences.ColorSchema;
import com.tellenia.dv.gui.admin.studio.ui.utils.SelectionUtils;
import com.tellenia.dv.gui.admin.studio.ui.viewseditor.model.Join;
import com.tellenia.dv.gui.admin.studio.ui.viewseditor.model.OutputColumn;
import com.tellenia.dv.gui.admin.studio.ui.viewseditor.model.Source;
import com.tellenia.dv.gui.admin.studio.ui.viewseditor.model.SourceColumn;
import com.tellenia.dv.gui.admin.studio.ui.viewseditor.model.ViewModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.zest.core.viewers.GraphViewer;
import org.eclipse.zest.core.viewers.IConnectionStyleProvider;
import org.eclipse.zest.core.viewers.IFigureProvider;
import org.eclipse.zest.core.viewers.IGraphEntityRelationshipContentProvider;
import org.eclipse.zest.core.viewers.ISelfStyleProvider;
import org.eclipse.zest.core.widgets.CGraphNode;
import org.eclipse.zest.core.widgets.Graph;
import org.eclipse.zest.core.widgets.GraphConnection;
import org.eclipse.zest.core.widgets.GraphItem;
import org.eclipse.zest.core.widgets.GraphNode;
import org.eclipse.zest.layouts.algorithms.GridLayoutAlgorithm;

public class ViewBuilderGraph extends Composite {
	private GraphViewer graphViewer;
	private ViewModel model;
	private ViewBuilderSelectionManager selectionManager;
	private ViewBuilderActions actions;
	/**
	 * Drag state set on mouse-down and cleared on mouse-up. A non-null table means a join drag is
	 * in progress, and a null column with a non-null table means the drag started from the table's
	 * select-all checkbox.
	 */
	private CheckTableFigure clickedCheckTable;
	private SourceColumn clickedColumn;

	/**
	 * Field initializers run before this body, so selectionListener is already set when it is
	 * registered below. The order matters: setInput needs the content and label providers in
	 * place, and the popup menu needs the shell of the created graph control.
	 */
	@Inject
	public ViewBuilderGraph(final Composite parent, final ViewModel model, final SelectionAwareMenuManager menuManager, final ViewBuilderSelectionManager selectionManager, final ViewBuilderActions actions) {
		super(parent, SWT.NONE);
		this.model = model;
		this.selectionManager = selectionManager;
		this.actions = actions;
		setLayout(new FillLayout());
		graphViewer = new GraphViewer(this, SWT.NONE);
		// Ctrl+a, or Command+a on a Mac, selects every source node.
		graphViewer.getGraphControl().addKeyListener(new KeyStrokeAdapter(KeyBindingHandler.selectKeyShortcutWhenMac("Ctrl+a", "Command+a")) {
			protected void onAction() {
				selectAll();
			}
		});
		graphViewer.setContentProvider(new ViewDefinitionModelContentProvider());
		graphViewer.setLabelProvider(new SelfStyleProvider(model));
		GridLayoutAlgorithm layout = new GridLayoutAlgorithm(1);
		graphViewer.setLayoutAlgorithm(layout);
		// Setting the input calls the content provider's inputChanged, which keeps the model and
		// adds its own refresh listener.
		graphViewer.setInput(model);
		graphViewer.getGraphControl().setNodeStyle(256);
		// The menu is handed to the menu manager, which rebuilds its items each time the menu is
		// shown.
		Menu menu = new Menu(graphViewer.getControl().getShell(), SWT.POP_UP);
		graphViewer.getGraphControl().setMenu(menu);
		menuManager.setMenu(menu);
		selectionManager.addPropertyChangeListener(selectionListener);
		// Unregistering on dispose keeps the manager from calling into a disposed graph.
		addDisposeListener(e -> selectionManager.removePropertyChangeListener(selectionListener));
		graphViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(final SelectionChangedEvent event) {
				// only react when the graph itself has the focus
				if (graphViewer.getGraphControl().isFocusControl()) {
					// forward the graph selection to the selection manager
					ISelection selection = event.getSelection();
					if (selection instanceof IStructuredSelection) {
						IStructuredSelection structuredSelection = (IStructuredSelection) selection;
						// A multi-selection goes through SelectionUtils.getHomogenousSelectionList
						// before it is forwarded. A single or empty selection is passed as its
						// first element, which is null when nothing is selected.
						if (structuredSelection.size() > 1) {
							List<?> selectionList = SelectionUtils.getHomogenousSelectionList(structuredSelection);
							selectionManager.setSelection(selectionList);
						} else {
							Object selectedElement = structuredSelection.getFirstElement();
							selectionManager.setSelection(selectedElement);
						}
					} else if (selection == null) {
						selectionManager.clearSelection();
					}

				}
			}
		});

		model.addPropertyChangeListener(new PropertyChangeListener() {

			@Override
			public void propertyChange(final PropertyChangeEvent evt) {
				// Only structural changes rebuild the graph: the sources, columns or joins
				// property, or any event whose source is a Join.
				if (evt.getPropertyName().equals("sources") || evt.getPropertyName().equals("columns")
						|| evt.getPropertyName().equals("joins") || evt.getSource() instanceof Join) {
					refreshViewer();
				}
			}
		});

		// GraphClick works out what lies under the pointer. A column hit is tested first, so it
		// wins over the select-all checkbox, and the start is highlighted in DARK_YELLOW. Any
		// other click clears the drag state, so no join can start from it.
		graphViewer.getGraphControl().addListener(SWT.MouseDown, e -> {
			GraphClick click = new GraphClick(graphViewer, e);
			if (click.isColumnClicked()) {
				clickedColumn = click.column;
				clickedCheckTable = click.checkTable;
				clickedCheckTable.setCheckBoxForeground(clickedColumn, click.graph.DARK_YELLOW);
				return;
			} else if (click.isTableCheckBoxClicked()) {
				clickedCheckTable = click.checkTable;
				clickedCheckTable.setTitleFigureForeground(click.graph.DARK_YELLOW);
				return;
			}
			clickedColumn = null;
			clickedCheckTable = null;
		});
		graphViewer.getGraphControl().addListener(SWT.MouseUp, e -> {
			if (clickedCheckTable == null) {
				return;
			}
			GraphClick click = new GraphClick(graphViewer, e);
			if (click.isFigureClicked()) {
				// A join is only created when the drop lands on a different table, compared by the
				// identity of getTable. A column target passes that column and its source. A
				// header or select-all target passes the table with a null column.
				if ((click.checkTable != null && click.checkTable.getTable() != clickedCheckTable.getTable())) {
					if (click.isColumnClicked()) {
						actions.createJoin((Source) clickedCheckTable.getTable(), clickedColumn, click.column.getSource(), click.column);
					} else if (click.isTableHeaderClicked() || click.isTableCheckBoxClicked()) {
						actions.createJoin((Source) clickedCheckTable.getTable(), clickedColumn, (Source) click.checkTable.getTable(), null);
					}
				}
			}
			// Highlights and the cursor are reset on every release, including drops on the same
			// table or on empty space.
			setForegroundToAllFigures(null, true, true);
			Display.getDefault().getActiveShell().setCursor(null);
			clickedCheckTable = null;
			clickedColumn = null;
		});
		graphViewer.getGraphControl().addListener(SWT.MouseMove, e -> {
			if (clickedCheckTable == null) {
				return;
			}
			GraphClick click = new GraphClick(graphViewer, e);
			// Every move clears all highlights first. It then paints the drag start again and, if
			// the pointer is over another table, the hovered column or title, so only the current
			// target stays highlighted.
			setForegroundToAllFigures(null, true, true);
			if (clickedColumn != null) {
				clickedCheckTable.setCheckBoxForeground(clickedColumn, click.graph.DARK_YELLOW);
			} else {
				clickedCheckTable.setTitleFigureForeground(click.graph.DARK_YELLOW);
			}

			Display display = Display.getDefault();
			// The join cursor is created only while the shell has none. Mouse-up sets the cursor
			// back to null, so the next drag creates it again.
			if (display.getActiveShell().getCursor() == null) {
				Cursor cursor = new Cursor(display, UiTools.getPNGImage("join-cursor").getImageData(), 16, 16);
				display.getActiveShell().setCursor(cursor);
			}
			if ((click.checkTable != null && click.checkTable.getTable() != clickedCheckTable.getTable())) {
				if (click.isColumnClicked()) {
					click.checkTable.setCheckBoxForeground(click.column, click.graph.DARK_YELLOW);
				} else if (click.isTableHeaderClicked() || click.isTableCheckBoxClicked()) {
					click.checkTable.setTitleFigureForeground(click.graph.DARK_YELLOW);
				}
			}
		});
	}

	/**
	 * Copies the manager's selection into the graph, keeping only Source and Join items, since
	 * only those exist as graph elements. An empty manager clears the graph selection. The focus
	 * check skips changes that the graph itself just forwarded.
	 */
	private PropertyChangeListener selectionListener = new PropertyChangeListener() {

		@Override
		public void propertyChange(final PropertyChangeEvent evt) {
			if (!graphViewer.getGraphControl().isFocusControl()) {
				StructuredSelection newSelection = StructuredSelection.EMPTY;
				if (!selectionManager.isEmpty()) {
					List<Object> collectedSelection = new ArrayList<>();
					for (Object item : selectionManager.getSelection()) {
						if (item instanceof Source || item instanceof Join) {
							collectedSelection.add(item);
						}
					}
					newSelection = new StructuredSelection(collectedSelection);
				}
				graphViewer.setSelection(newSelection, true);
			}
		}
	};

	/**
	 * Only CGraphNode nodes whose figure is a CheckTableFigure are touched. The mouse handlers
	 * call this with a null color to reset the drag highlighting on every checkbox and title.
	 */
	private void setForegroundToAllFigures(final Color color, final boolean toCheckBoxes, final boolean toTableHeaders) {
		Graph graph = graphViewer.getGraphControl();
		for (Object node : graph.getNodes()) {
			if (node instanceof CGraphNode) {
				IFigure figure = ((CGraphNode) node).getNodeFigure();
				if (figure instanceof CheckTableFigure) {
					if (toCheckBoxes) {
						((CheckTableFigure) figure).setForegroundForAllCheckBoxes(color);
					}
					if (toTableHeaders) {
						((CheckTableFigure) figure).setTitleFigureForeground(color);
					}
				}
			}
		}
	}

	@Override
	public boolean setFocus() {
		// Focus goes to the graph control so the select-all key binding and the focus-gated
		// selection forwarding apply.
		return graphViewer.getGraphControl().setFocus();
	}

	/**
	 * The selection is cleared in the graph widget, the viewer and the manager before refreshing.
	 * This leaves no selected item that points at a node the refresh may remove. The node style is
	 * set again after the refresh.
	 */
	private void refreshViewer() {
		graphViewer.getGraphControl().setSelection(new GraphItem[] {});
		graphViewer.setSelection(null);
		selectionManager.clearSelection();
		graphViewer.refresh();
		graphViewer.refresh();
		graphViewer.getGraphControl().setNodeStyle(256);
	}

	/**
	 * Only sources are selected. Joins are left out even though they are graph elements.
	 */
	private void selectAll() {
		List<Source> tables = new ArrayList<Source>();
		for (Object element : graphViewer.getNodeElements()) {
			if (element instanceof Source) {
				tables.add((Source) element);
			}
		}
		StructuredSelection selection = new StructuredSelection(tables);
		graphViewer.setSelection(selection, true);
	}

	/**
	 * Turns a mouse event into the CheckTableFigure and SourceColumn under the pointer. Both stay
	 * null when nothing matching is hit.
	 */
	public static class GraphClick {
		private Graph graph;
		private CheckTableFigure<?, ?> checkTable;
		private SourceColumn column;
		private int x;
		private int y;
		private double zoom;

		public GraphClick(final GraphViewer graphViewer, final Event e) {
			graph = graphViewer.getGraphControl();
			// Scroll offsets turn the event's control coordinates into canvas coordinates. For
			// example, y = 40 with the vertical bar at 200 gives y = 240. The root layer's scale
			// is passed to the figure's hit tests as the zoom.
			x = e.x + graph.getHorizontalBar().getSelection();
			y = e.y + graph.getVerticalBar().getSelection();
			zoom = graph.getRootLayer().getScale();
			IFigure f = graph.getFigureAt(x, y);
			if (f instanceof CheckTableFigure) {
				checkTable = (CheckTableFigure<?, ?>) f;
				// column is set only when getColumnAt returns a SourceColumn. A hit on the title
				// or the checkbox row leaves it null.
				Object clickoverObject = checkTable.getColumnAt(x, y, zoom);
				if (clickoverObject instanceof SourceColumn) {
					this.column = (SourceColumn) clickoverObject;
				}
			}
		}

		public boolean isColumnClicked() {
			if (column != null) {
				return true;
			}
			return false;
		}

		public boolean isFigureClicked() {
			if (checkTable != null) {
				return true;
			}
			return false;
		}

		public boolean isTableCheckBoxClicked() {
			// isFigureClicked is tested first, so a click outside any table never dereferences a
			// null checkTable.
			if (isFigureClicked() && checkTable.isInSelectAllCheckbox(x, y, zoom)) {
				return true;
			}
			return false;
		}

		public boolean isTableHeaderClicked() {
			if (isFigureClicked() && checkTable.isInTitleFigure(x, y, zoom)) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Connection styles depend on the join type. Left and right outer joins share one style, and
	 * the direction between them comes from the content provider, which swaps the ends of right
	 * outer joins. Non-join elements get 0.
	 */
	public class RelationStyleProvider extends TableEntityFigureProvider implements IConnectionStyleProvider {

		public RelationStyleProvider(final ViewModel model) {
			super(model);
		}

		@Override
		public Color getColor(final Object rel) {
			return ColorSchema.INSTANCE.getBorder();
		}

		@Override
		public int getConnectionStyle(final Object rel) {
			if (rel instanceof Join) {
				Join join = (Join) rel;
				switch (join.getType()) {
				case CROSS_JOIN:
					return 8;
				case INNER_JOIN:
					return 16;
				case LEFT_OUTER_JOIN:
					return 2;
				case RIGHT_OUTER_JOIN:
					return 2;
				default:
					return 4;
				}
			}
			return 0;
		}

		@Override
		public Color getHighlightColor(final Object rel) {
			return ColorSchema.INSTANCE.getBorderHL();
		}

		@Override
		public int getLineWidth(final Object rel) {
			return 2;
		}

		@Override
		public IFigure getTooltip(final Object entity) {
			return null;
		}
	}

	/**
	 * This is the label provider given to the viewer. Through its superclasses it supplies
	 * figures, join labels and connection styles.
	 */
	public class SelfStyleProvider extends RelationStyleProvider implements ISelfStyleProvider {

		public SelfStyleProvider(final ViewModel model) {
			super(model);
		}

		/**
		 * @see org.eclipse.zest.core.viewers.ISelfStyleProvider#selfStyleConnection(java.lang.Object, org.eclipse.zest.core.widgets.GraphConnection)
		 */
		@Override
		public void selfStyleConnection(final Object element, final GraphConnection connection) {
		}

		/**
		 * @see org.eclipse.zest.core.viewers.ISelfStyleProvider#selfStyleNode(java.lang.Object, org.eclipse.zest.core.widgets.GraphNode)
		 */
		@Override
		public void selfStyleNode(final Object element, final GraphNode node) {
			boolean selected = element instanceof Source;
		}

		private void trySetStyle(final GraphNode node, final TableFigure.Style style) {
			if (node instanceof CGraphNode) {
				CGraphNode cnode = (CGraphNode) node;
				IFigure figure = cnode.getFigure();
				if (figure instanceof TableFigure) {
					((TableFigure) figure).setStyle(style);
				}

			}
		}
	}

	/**
	 * A Source becomes a CheckTableFigure whose checkboxes map onto the view's output columns. A
	 * String becomes a plain Label, and anything else has no figure.
	 */
	public class TableEntityFigureProvider extends TableLabelProvider implements IFigureProvider {

		public TableEntityFigureProvider(final ViewModel model) {
			super(model);
		}

		@Override
		public IFigure getFigure(final Object element) {
			if (element instanceof Source) {
				CheckTableFigure<Source, SourceColumn> tableFigure = new CheckTableFigure<Source, SourceColumn>(//
						(Source) element, SourceTableFigureProvider.INSTANCE, false, true);
				// check the columns that are already part of the view
				for (OutputColumn columnDefinition : ViewBuilderGraph.this.model.getColumns()) {
					tableFigure.checkColumn(columnDefinition.getColumn());
				}
				tableFigure.setSize(-1, -1);
				// Checking a column adds it to the view, and unchecking it removes the output
				// columns built from it, singly or in bulk.
				tableFigure.addCheckStateListener(new CheckTableFigure.IColumnCheckedListener<SourceColumn>() {

					@Override
					public void columnCheckedChanged(final SourceColumn column, final boolean checked) {
						if (checked) {
							actions.addColumn(column);
						} else {
							actions.removeColumnDefinitionsByTableColumn(column);
						}
					}

					@Override
					public void columnsCheckedChanged(final List<SourceColumn> columns, final boolean checked) {
						if (checked) {
							actions.addColumns(columns);
						} else {
							actions.removeColumnDefinitionsByTableColumns(columns);
						}
					}
				});
				return tableFigure;
			} else if (element instanceof String) {
				return new Label((String) element);
			}
			return null;
		}
	}

	/**
	 * Only joins get text: their condition's display name. Every other element gets null.
	 */
	public class TableLabelProvider extends LabelProvider {

		private ViewModel model;

		public TableLabelProvider(final ViewModel model) {
			this.model = model;
		}

		@Override
		public String getText(final Object obj) {
			if (obj instanceof Join) {
				return ((Join) obj).getCondition().dispayName();
			}
			return null;
		}

		protected ViewModel getModel() {
			return model;
		}
	}

	/**
	 * {@link IStructuredContentProvider} which supplies the sources of the {@link ViewModel} as nodes and its joins as relationships.
	 */
	public class ViewDefinitionModelContentProvider implements IStructuredContentProvider, IGraphEntityRelationshipContentProvider {

		private ViewModel model;

		@Override
		public void dispose() {
		}

		@Override
		public Object[] getElements(final Object inputElement) {
			// Until inputChanged has stored a model there are no elements, so null is returned.
			if (model != null) {
				return model.getSources().toArray();
			}
			return null;
		}

		@Override
		public Object[] getRelationships(final Object source, final Object dest) {
			List<Join> joins = new ArrayList<Join>();
			for (Join join : model.getJoins()) {
				// A right outer join is matched with the ends swapped. For a join with left A and
				// right B, it is returned for source B and dest A, so its connection runs from B
				// to A. Every other type runs from left to right.
				if (join.getType() == Join.Type.RIGHT_OUTER_JOIN) {
					if (join.getLeftSource().equals(dest) && join.getRightSource().equals(source)) {
						joins.add(join);
					}
				} else {

					if (join.getLeftSource().equals(source) && join.getRightSource().equals(dest)) {
						joins.add(join);
					}
				}
			}
			return joins.toArray();
		}

		@Override
		public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
			// Keeps the new model and refreshes the viewer on every one of its property changes.
			// This comes on top of the graph's own filtered refresh listener.
			if (newInput != null && viewer != null) {
				this.model = (ViewModel) newInput;
				this.model.addPropertyChangeListener(new PropertyChangeListener() {

					@Override
					public void propertyChange(final PropertyChangeEvent evt) {
						viewer.refresh();
					}
				});
			}
		}
	}
}
