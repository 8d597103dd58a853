/*
 * Hosts a Zest graph of a query plan or data lineage tree together with a progress label and a
 * details dialog. setQueryPlan hands the tree to the viewer, whose content provider flattens it
 * into nodes and turns each node's children into edges; a tree layout followed by a horizontal
 * shift places them. Selecting nodes publishes a single selection to the selection service and
 * refreshes the dialog if it is open, while a double-click opens it. In lineage mode a paint
 * listener draws the root's warnings over the graph once the layout has run.
 */
package com.tellenia.dv.gui.admin.studio.ui.view.plan;

import com.tellenia.dv.gui.admin.studio.handlers.KeyBindingHandler;
import com.tellenia.dv.gui.admin.studio.ui.KeyStrokeAdapter;
import com.tellenia.dv.gui.admin.studio.ui.ProgressLabel;
import com.tellenia.dv.gui.admin.studio.ui.SelectionAwareMenuManager;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.zest.core.viewers.GraphViewer;
import org.eclipse.zest.core.viewers.IGraphEntityContentProvider;
import org.eclipse.zest.core.widgets.Graph;
import org.eclipse.zest.core.widgets.GraphNode;
import org.eclipse.zest.layouts.LayoutAlgorithm;
import org.eclipse.zest.layouts.LayoutStyles;
import org.eclipse.zest.layouts.algorithms.CompositeLayoutAlgorithm;
import org.eclipse.zest.layouts.algorithms.TreeLayoutAlgorithm;

public class QueryPlanGraph extends Composite {

	public static final String QUERY_TITLE = "Query"; //$NON-NLS-1$

	/**
	 * System font at height 10, used only for lineage warnings.
	 */
	private static final Font WARNINGS_FONT = createWarningsFont();
	private GraphViewer graphViewer;
	private Menu menu;
	private QueryNodeDetailsDialog nodeDetailsDialog;
	private ProgressLabel progressLabel;
	private boolean isDataLineage;

	public QueryPlanGraph(Composite parent, final ESelectionService selectionService, boolean isDataLineage) {
		super(parent, SWT.NONE);
		this.isDataLineage = isDataLineage;
		setLayout(UiTools.createZeroMarginGridLayout(1));
		this.progressLabel = new ProgressLabel(this);
		this.progressLabel.hide();
		this.progressLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		this.graphViewer = new GraphViewer(this, SWT.BORDER);
		// Ctrl+A, or Command+A on Mac, selects every plan node in the graph.
		this.graphViewer.getGraphControl().addKeyListener(new KeyStrokeAdapter(KeyBindingHandler.selectKeyShortcutWhenMac("Ctrl+a", "Command+a")) { //$NON-NLS-1$ //$NON-NLS-2$
			@Override
			protected void onAction() {
				QueryPlanGraph.this.selectAll();
			}
		});
		this.graphViewer.getGraphControl().setLayoutData(new GridData(GridData.FILL_BOTH));
		// Created once and reused; it is opened only from updatePropertiesDialog and closed when
		// this composite is disposed.
		this.nodeDetailsDialog = new QueryNodeDetailsDialog(getShell(), isDataLineage);
		this.graphViewer.setContentProvider(new PlanContentProvider());
		this.graphViewer.setLabelProvider(isDataLineage ? new LineagePlanLabelProvider() : new PlanLabelProvider());
		TreeLayoutAlgorithm treeAlgorithm = new TreeLayoutAlgorithm(LayoutStyles.NO_LAYOUT_NODE_RESIZING);
		// The tree layout runs first and HorizontalCustomShift then adjusts its result; both leave
		// node sizes unchanged.
		CompositeLayoutAlgorithm compositeLayoutAlgorithm = new CompositeLayoutAlgorithm(LayoutStyles.NO_LAYOUT_NODE_RESIZING, new LayoutAlgorithm[] {treeAlgorithm, new HorizontalCustomShift(LayoutStyles.NO_LAYOUT_NODE_RESIZING)});
		this.graphViewer.setLayoutAlgorithm(compositeLayoutAlgorithm, true);
		this.graphViewer
				.addSelectionChangedListener(new ISelectionChangedListener() {

					@Override
					public void selectionChanged(SelectionChangedEvent event) {
						// Only a selection of exactly one plan node is published; multiple or
						// empty selections clear the service's selection.
						final PlanNode selected = getSelectedNode(event);
						if (selected != null) {
							selectionService.setSelection(selected);
						} else {
							selectionService.setSelection(null);
						}
						// A closed dialog is never opened by a selection change, only refreshed
						// when already showing.
						if (nodeDetailsDialog.isOpened()) {
							updatePropertiesDialog(false);
						}
					}
				});
		this.graphViewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				if (!graphViewer.getSelection().isEmpty()) {
					updatePropertiesDialog(true);
				}
			}
		});
		// The pop-up menu stays empty until setMenuManager hands it to a menu manager.
		this.menu = new Menu(graphViewer.getControl().getShell(), SWT.POP_UP);
		this.graphViewer.getGraphControl().setMenu(this.menu);
		addWarningsPaintListener();
	}

	private PlanNode getSelectedNode(SelectionChangedEvent event) {
		final IStructuredSelection sel = (IStructuredSelection) event.getSelection();
		if (sel != null && sel.size() == 1 && sel.getFirstElement() instanceof PlanNode) {
			return (PlanNode) sel.getFirstElement();
		}
		return null;
	}

	public void setLabelProvider(PlanLabelProvider planLabelProvider) {
		this.graphViewer.setLabelProvider(planLabelProvider);
	}

	/**
	 * Non-plan elements are skipped, and the viewer reveals the new selection, which in turn fires
	 * the selection listener.
	 */
	protected void selectAll() {
		List<PlanNode> nodes= new ArrayList<PlanNode>();
		for (Object element : this.graphViewer.getNodeElements()) {
			if (element instanceof PlanNode) {
				nodes.add((PlanNode) element);
			}
		}
		StructuredSelection selection = new StructuredSelection(nodes);
		this.graphViewer.setSelection(selection, true);
	}

	@Override
	public void dispose() {
		// The dialog is a separate window, not a child of this composite, so it has to be closed
		// explicitly here.
		this.nodeDetailsDialog.close();
		super.dispose();
    }

	/**
	 * Gathers every selected plan node, drops empty ones in lineage mode, opens the dialog only
	 * when forced and something is left, then fills it if open, so an empty selection shows the
	 * dialog's hint.
	 */
	private void updatePropertiesDialog(boolean forceOpen) {
		Iterator<?> iterator = ((IStructuredSelection) this.graphViewer.getSelection()).iterator();
		List<PlanNode> nodes = new ArrayList<PlanNode>();
		while (iterator.hasNext()) {
			Object object = iterator.next();
			if (object instanceof PlanNode) {
				nodes.add((PlanNode) object);
			}
		}
		if (isDataLineage) {
			nodes = DataLineageUtil.filterEmptyNodes(nodes);
		}
		if (!nodes.isEmpty() && forceOpen) {
			this.nodeDetailsDialog.open();
		}
		if (nodeDetailsDialog.isOpened()) {
			nodeDetailsDialog.setPlanNodes(nodes);
		}
	}

	public void setMenuManager(SelectionAwareMenuManager menuManager) {
		menuManager.setMenu(menu);
	}

	public void showLoader() {
		this.progressLabel.setProgress();
		this.graphViewer.setInput(null);
    }

	public void setQueryPlan(PlanNode node) {
		progressLabel.hide();
		if (node != null) {
			PlanNode root = node;
			if (!this.isDataLineage) {
				// Outside lineage mode the plan is wrapped under an extra root titled Query, so
				// the graph always starts from that node; lineage trees are shown as given.
				PlanNode rootNode = new PlanNode(QUERY_TITLE, null);
				rootNode.getNodes().add(node);
				root = rootNode;
			}
			if (isDataLineage) {
				graphViewer.initVerticalOffset(DataLineageUtil.shouldShowWarnings(node));
			}
			this.graphViewer.setInput(root);
			this.graphViewer.getGraphControl().setNodeStyle(256);
		} else {
			this.graphViewer.setInput(null);
		}
		// Refreshes an open dialog for the selection after the new input replaced the graph,
		// including for a null plan.
		updatePropertiesDialog(false);
	}

	/**
	 * getElements lists every node of the input tree and getConnectedTo returns a node's children,
	 * which the viewer draws as edges from parent to child.
	 */
	private class PlanContentProvider implements IGraphEntityContentProvider {

		@Override
		public void dispose() {
			// do nothing
		}
		@Override
		public Object[] getConnectedTo(Object entity) {
			if (entity instanceof PlanNode) {
				return ((PlanNode) entity).getNodes().toArray();
			}
			return null;
		}

		@Override
		public Object[] getElements(Object inputElement) {
			if (inputElement instanceof PlanNode) {
				final List<PlanNode> nodes = new ArrayList<PlanNode>();
				collectNodes((PlanNode) inputElement, nodes);
				return nodes.toArray();
			}
			return null;
		}
		@Override
		public void inputChanged(Viewer viewer, Object oldInput,
				Object newInput) {
			// do nothing
		}

		/**
		 * Pre-order walk: a root with children A (holding B) and C yields root, A, B, C.
		 */
		private List<PlanNode> collectNodes(PlanNode node, List<PlanNode> nodes) {
			nodes.add(node);
			for (PlanNode planNode : node.getNodes()) {
				collectNodes(planNode, nodes);
			}
			return nodes;
		}

	}

	/**
	 * Updates this composite's and the dialog's flags; the label provider picked in the
	 * constructor is kept.
	 */
	public void initDataLineage(boolean isDataLineage) {
		this.isDataLineage = isDataLineage;
		nodeDetailsDialog.setDataLineage(isDataLineage);
	}

	public GraphViewer getGraphViewer() {
		return graphViewer;
	}
	
    private void addWarningsPaintListener() {
		graphViewer.getGraphControl().addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				// The warnings are drawn only for lineage input that has warnings, and only after
				// the layout has positioned the nodes.
				if (isDataLineage) {
					Object input = graphViewer.getInput();
					boolean isLocationCorrect = isLocationCorrect(graphViewer);
					boolean shouldShowWarnings = DataLineageUtil.shouldShowWarnings(input);
					if (isLocationCorrect && shouldShowWarnings) {
						PlanNode root = (PlanNode) input;
						String presentableWarnings = root.getPresentableWarnings();
						e.gc.setFont(WARNINGS_FONT);
						// Clipping is cleared so the text at (10, 10) is not cut off by the paint
						// event's damaged region.
						e.gc.setClipping((Rectangle) null);
						e.gc.setForeground(ColorConstants.red);
						e.gc.drawText(presentableWarnings, 10, 10, true);
					}
				}				
			}
		});
	}
    
	// true once the layout has moved the first node away from x = 0
    @SuppressWarnings("rawtypes")
	private boolean isLocationCorrect(GraphViewer graphViewer) {
    	Graph graph = graphViewer.getGraphControl();
    	List nodes = graph.getNodes();
    	// An empty graph or a first entry that is not a GraphNode counts as not yet laid out.
    	if (nodes.size() > 0) {
    		Object node = nodes.get(0);
    		if (node instanceof GraphNode) {
    			GraphNode graphNode = (GraphNode) node;
    			if (graphNode.getLocation().x != 0) {
    				return true;
    			} else {
    				return false;
    			}
    		}
    	} 
		return false;
	}
    
    private static Font createWarningsFont() {
    	FontData fontData = Display.getDefault().getSystemFont().getFontData()[0]; 
    	// The height is in points and fixes the warnings at size 10 whatever the system font size
    	// is.
    	fontData.height = 10;
    	return new Font(Display.getDefault(), fontData);
    }
}
