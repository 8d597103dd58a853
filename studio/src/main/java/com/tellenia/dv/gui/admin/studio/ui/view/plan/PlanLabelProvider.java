/*
 * Supplies the Zest graph viewer with text, icons, colours and a tooltip for plan nodes, and with
 * styles for the connections between them. Nodes that report optimization ids get a green fill and
 * a lighter green highlight. Every other colour comes from the shared `ColorSchema`, so entities
 * and connections follow the same scheme.
 */
package com.tellenia.dv.gui.admin.studio.ui.view.plan;

import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.preferences.ColorSchema;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.zest.core.viewers.IConnectionStyleProvider;
import org.eclipse.zest.core.viewers.IEntityStyleProvider;

public class PlanLabelProvider extends LabelProvider implements IEntityStyleProvider,
		IConnectionStyleProvider {

	/**
	 * Both colours are created on the Display of the thread that constructs the provider.
	 */
	private final Color OPTIMIZED_COLOR = new Color(Display.getCurrent(), 200, 255, 200);
	private final Color OPTIMIZED_COLOR_HL = new Color(Display.getCurrent(), 225, 255, 215);

	@Override
	public boolean fisheyeNode(Object entity) {
		return false;
	}

	@Override
	public Color getBackgroundColour(Object entity) {
		if (entity instanceof PlanNode) {
			PlanNode node = (PlanNode) entity;
			// A node counts as optimized when its REC_OPT_IDS property parses to at least one
			// numeric id.
			if (node.isOptimized()) {
				return OPTIMIZED_COLOR;
			}
		}
		return ColorSchema.INSTANCE.getBackground();
	}

	@Override
	public Color getBorderColor(Object entity) {
		return ColorSchema.INSTANCE.getBorder();
	}

	@Override
	public Color getBorderHighlightColor(Object entity) {
		return ColorSchema.INSTANCE.getBorderHL();
	}

	@Override
	public int getBorderWidth(Object entity) {
		return 1;
	}

	@Override
	public Color getColor(Object rel) {
		return ColorSchema.INSTANCE.getBorder();
	}

	@Override
	public int getConnectionStyle(Object rel) {
		return 2;
	}

	@Override
	public Color getForegroundColour(Object entity) {
		return ColorSchema.INSTANCE.getForegorund();
	}

	@Override
	public Color getHighlightColor(Object rel) {
		return ColorSchema.INSTANCE.getBorderHL();
	}

	@Override
	public Image getImage(Object element) {
		if (element instanceof PlanNode) {
			// The name is upper-cased and the first matching branch wins; for example, "GROUP
			// SORT" gets the group icon. The access check covers both the renamed display form
			// "Source Access" and the raw "ACCESSNODE".
			String nodeName = ((PlanNode) element).getName().toUpperCase();
			String imageName = null;

			if (nodeName.equalsIgnoreCase("Query")) {
				imageName = "query-plan-query";
			} else if (nodeName.contains(PlanNode.ACCESS_NODE.toUpperCase())
					|| nodeName.equals("ACCESSNODE")) {
				imageName = "accesNode";
			} else if (nodeName.contains("JOIN")) {
				imageName = "join";
			} else if (nodeName.contains("GROUP")) {
				imageName = "group";
			} else if (nodeName.contains("SORT")) {
				imageName = "sort";
			} else if (nodeName.contains("SET")) {
				imageName = "set";
			} else if (nodeName.contains("NULL")) {
				imageName = "null";
			} else {
				imageName = "defaultNode";
			}

			// Every PlanNode gets an image name, with "defaultNode" used when nothing matches.
			return UiTools.getPNGImage(imageName);
		}
		return null;
	}

	@Override
	public int getLineWidth(Object rel) {
		return 1;
	}

	@Override
	public Color getNodeHighlightColor(Object entity) {
		if (entity instanceof PlanNode) {
			PlanNode node = (PlanNode) entity;
			if (node.isOptimized()) {
				return OPTIMIZED_COLOR_HL;
			}
		}
		return ColorSchema.INSTANCE.getBackgroundHL();
	}

	@Override
	public String getText(Object element) {
		if (element instanceof PlanNode) {
			// The JFace base label uses the element's `toString`, which is `PlanNode.toString`
			// here.
			return super.getText(element);
		}
		return null;
	}

	@Override
	public IFigure getTooltip(Object entity) {
		if (entity instanceof PlanNode) {
			// Every plan node shows the same fixed tooltip; non-node elements have none.
			return new Label("Double click for details");
		}
		return null;
	}

}
