/*
 * Supplies colours, icons and tooltips for lineage graph nodes. Nodes flagged as part of the
 * highlighted path use the path colour for both fill and highlight, while other nodes use a
 * lighter fill that does not change when selected. Nodes whose name contains SOURCE in any case
 * get the table icon.
 */
package com.tellenia.dv.gui.admin.studio.ui.view.plan;

import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class LineagePlanLabelProvider extends PlanLabelProvider {

    private static final String SOURCE_NODE_NAME = "SOURCE";

    /**
     * Built once when the class loads, from the display of the thread doing the loading, and
     * shared by all instances.
     */
    private static final Color PATH_COLOR = new Color(Display.getCurrent(), 255, 153, 102);
    private static final Color NODE_COLOR = new Color(Display.getCurrent(), 255, 219, 201);
    /**
     * Selection uses the same colour as the normal fill, so selecting a node that is off the path
     * does not change how it looks.
     */
    private static final Color SELECTED_NODE_COLOR = NODE_COLOR;

    @Override
    public Color getBackgroundColour(Object entity) {
        if (isPathHightlight(entity)) {
            return PATH_COLOR;
        } else {
            return NODE_COLOR;
        }
    }

    @Override
    public Image getImage(Object element) {
        if (isSourceNode(element)) {
            return UiTools.getPNGImage("table");
        }
        return super.getImage(element);
    }

    @Override
    public Color getNodeHighlightColor(Object entity) {
        if (isPathHightlight(entity)) {
            return PATH_COLOR;
        } else {
            return SELECTED_NODE_COLOR;
        }
    }

    private boolean isPathHightlight(Object entity) {
        if (entity instanceof PlanNode) {
            PlanNode node = (PlanNode) entity;
            return node.isPathPart();
        }
        return false;
    }

    private boolean isSourceNode(Object entity) {
        if (entity instanceof PlanNode) {
            PlanNode node = (PlanNode) entity;
            // A case-insensitive substring test, so names such as "Source" and "DataSource" both
            // count.
            String name = node.getName().toUpperCase();
            return name.contains(SOURCE_NODE_NAME);
        }
        return false;
    }

    @Override
    public IFigure getTooltip(Object entity) {
        if (entity instanceof PlanNode) {
            // Offers the prompt only for nodes that have a property other than Child properties;
            // empty nodes and objects that are not PlanNodes get null.
            return DataLineageUtil.isNotEmpty((PlanNode) entity) ? new Label("Double click for details")
                    : null;
        }
        return null;
    }

}
