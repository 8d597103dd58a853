// Stand-in for Zest's org.eclipse.zest.layouts.algorithms.TreeLayoutAlgorithm (not served by any
// registry): lays the graph out top-down as a tree (relationships point from parent to child), each
// parent centred over the width of its subtree, so no two nodes overlap.
package org.eclipse.zest.layouts.algorithms;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.zest.layouts.LayoutEntity;
import org.eclipse.zest.layouts.LayoutRelationship;

public class TreeLayoutAlgorithm extends AbstractLayoutAlgorithm {

	private final Map<LayoutEntity, List<LayoutEntity>> children = new LinkedHashMap<>();
	private final Map<LayoutEntity, Double> subtreeWidths = new LinkedHashMap<>();
	private final List<Double> levelHeights = new ArrayList<>();

	public TreeLayoutAlgorithm(int style) {
		super(style);
	}

	@Override
	public void applyLayout(LayoutEntity[] entities, LayoutRelationship[] relationships, double x, double y,
			double width, double height) {
		children.clear();
		subtreeWidths.clear();
		levelHeights.clear();
		Map<LayoutEntity, List<LayoutEntity>> targets = new LinkedHashMap<>();
		Set<LayoutEntity> hasParent = new HashSet<>();
		for (LayoutEntity entity : entities) {
			targets.put(entity, new ArrayList<>());
		}
		for (LayoutRelationship relationship : relationships) {
			LayoutEntity source = relationship.getSourceInLayout();
			LayoutEntity destination = relationship.getDestinationInLayout();
			if (targets.containsKey(source) && targets.containsKey(destination) && source != destination) {
				targets.get(source).add(destination);
				hasParent.add(destination);
			}
		}
		// Roots first, then whatever a cycle left unreached; each entity joins the tree once, under the
		// first parent that reaches it.
		List<LayoutEntity> roots = new ArrayList<>();
		Set<LayoutEntity> placed = new HashSet<>();
		for (LayoutEntity entity : entities) {
			if (!hasParent.contains(entity)) {
				roots.add(entity);
				build(entity, targets, placed, 0);
			}
		}
		for (LayoutEntity entity : entities) {
			if (!placed.contains(entity)) {
				roots.add(entity);
				build(entity, targets, placed, 0);
			}
		}
		double forestWidth = -SPACING;
		for (LayoutEntity root : roots) {
			forestWidth += subtreeWidths.get(root) + SPACING;
		}
		// The height argument is never used: levels sit a fixed gap apart. A forest wider than the
		// area starts at x and runs past the right edge. Zest's TreeLayoutAlgorithm instead fits
		// the tree into the whole area it is given.
		double left = x + Math.max(0, (width - forestWidth) / 2);
		for (LayoutEntity root : roots) {
			place(root, left, y, 0);
			left += subtreeWidths.get(root) + SPACING;
		}
	}

	private void build(LayoutEntity entity, Map<LayoutEntity, List<LayoutEntity>> targets, Set<LayoutEntity> placed,
			int level) {
		placed.add(entity);
		if (levelHeights.size() <= level) {
			levelHeights.add(0.0);
		}
		levelHeights.set(level, Math.max(levelHeights.get(level), entity.getHeightInLayout()));
		List<LayoutEntity> own = new ArrayList<>();
		for (LayoutEntity target : targets.get(entity)) {
			if (placed.add(target)) {
				own.add(target);
			}
		}
		children.put(entity, own);
		double childrenWidth = -SPACING;
		for (LayoutEntity child : own) {
			build(child, targets, placed, level + 1);
			childrenWidth += subtreeWidths.get(child) + SPACING;
		}
		subtreeWidths.put(entity, Math.max(entity.getWidthInLayout(), childrenWidth));
	}

	private void place(LayoutEntity entity, double left, double top, int level) {
		double subtreeWidth = subtreeWidths.get(entity);
		entity.setLocationInLayout(left + (subtreeWidth - entity.getWidthInLayout()) / 2, top);
		double childrenWidth = -SPACING;
		for (LayoutEntity child : children.get(entity)) {
			childrenWidth += subtreeWidths.get(child) + SPACING;
		}
		double childLeft = left + (subtreeWidth - childrenWidth) / 2;
		double childTop = top + levelHeights.get(level) + 2 * SPACING;
		for (LayoutEntity child : children.get(entity)) {
			place(child, childLeft, childTop, level + 1);
			childLeft += subtreeWidths.get(child) + SPACING;
		}
	}
}
