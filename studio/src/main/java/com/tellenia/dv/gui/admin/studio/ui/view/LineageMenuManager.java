/*
 * Adds a "Show path for output column" cascade to the graph context menu when a plan node is
 * selected. Each entry stands for one output column of the node. Choosing an entry asks the
 * NodePathHighlighter to highlight that column's path together with the exposed paths found in it.
 * The highlighter is created in setGraphViewer, so that method must run before any entry is
 * chosen.
 */
package com.tellenia.dv.gui.admin.studio.ui.view;

import com.tellenia.dv.gui.admin.studio.ui.view.plan.DataLineageUtil;
import com.tellenia.dv.gui.admin.studio.ui.view.plan.NodePathHighlighter;
import com.tellenia.dv.gui.admin.studio.ui.view.plan.PlanNode;
import com.tellenia.dv.gui.admin.studio.ui.view.plan.Property;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.zest.core.viewers.GraphViewer;

public class LineageMenuManager extends GraphMenuManager {

    /**
     * Bound to the viewer given to setGraphViewer, and replaced each time a new viewer is set.
     */
    private NodePathHighlighter highlighter;

    @Override
    public void onShowMenu(Object selection) {
        if (selection instanceof PlanNode) {
            createPathMenus((PlanNode)selection);
        }

        // Called after the path cascade, so the inherited items appear below it.
        super.onShowMenu(selection);

    }

    @Override
    String getMenuLabel() {
        return "Save Data Lineage as PNG";
    }

    @Override
    String getFileName() {
        return "data-lineage.png";
    }

    @Override
    public void setGraphViewer(GraphViewer graphViewer) {
        super.setGraphViewer(graphViewer);
        highlighter = new NodePathHighlighter(graphViewer);
    }

    private void createPathMenus(PlanNode selected) {
        final Property outputColsProp = selected.getPropertyByName("Columns");
        // A node without a Columns property gets no cascade at all.
        if (outputColsProp == null) {
            return;
        }

        List<String> outputColsValues = DataLineageUtil.getMenuEntries(outputColsProp.getFirstValue());

        // Likewise, no cascade is created when the property parses to no entries.
        if (outputColsValues.isEmpty()) {
            return;
        }

        MenuItem lineageItem = new MenuItem(menu, SWT.CASCADE);
        lineageItem.setText("Show path for output column");
        Menu lineageMenu = new Menu(menu.getShell(), SWT.DROP_DOWN);
        lineageItem.setMenu(lineageMenu);

        // The exposed paths come from the EXPOSED_OUTPUT_COLS property of the same node.
        List<String> exposedPaths = new ArrayList<String>(getExposedPaths(selected)) ;

        // The LinkedHashMap keeps the order of the Columns property, so menu items appear in that
        // order.
        Map<String, List<String>> outputColToExposedPaths = getOutputColToExposedPaths(outputColsValues, exposedPaths);

        for (Map.Entry<String, List<String>> colToExposedPaths : outputColToExposedPaths.entrySet()) {
            createPathMenu(lineageMenu, selected, colToExposedPaths.getKey(), colToExposedPaths.getValue());
        }

    }

    /**
     * Maps each output column to every exposed path that occurs in it and is followed by the end
     * of the text or by a character other than a letter, digit, dot or underscore. For example,
     * "SUM(t.price) AS total" matches "t.price" because ")" follows it, but not "t.pri" because
     * "c" follows. A column with no match maps to an empty list.
     */
    private Map<String, List<String>> getOutputColToExposedPaths(List<String> outputCols, List<String> allExposedPaths) {
        Map<String, List<String>> result = new LinkedHashMap<String, List<String>>();

        for (String outputCol : outputCols) {
            List<String> exposedPaths = new ArrayList<String>();
            for (String exposedPath : allExposedPaths) {

                if (outputCol.matches(".*" + exposedPath + "($|[^a-zA-Z0-9\\._].*)")) {
                    exposedPaths.add(exposedPath);
                }
            }
            result.put(outputCol, exposedPaths);
        }

        return result;
    }

    private List<String> getExposedPaths(PlanNode selected) {
        Property outputColsProp = selected.getPropertyByName("EXPOSED_OUTPUT_COLS");
        return DataLineageUtil.getMenuEntries(outputColsProp.getFirstValue());
    }

    /**
     * The label is the alias taken from the column text. The listener captures the node, the full
     * column text and its paths for the highlight call.
     */
    private void createPathMenu(Menu parent, final PlanNode selected, final String pathValue, final List<String> exposedPaths) {

        MenuItem item = new MenuItem(parent, SWT.NONE);
        item.setText(DataLineageUtil.getExistingAlias(pathValue));
        item.setEnabled(true);
        item.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                highlighter.highlightPathPart(selected, pathValue, exposedPaths);
            }
        });
    }

}
