package com.tellenia.dv.gui.admin.studio.ui.view.plan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.eclipse.zest.layouts.LayoutEntity;
import org.eclipse.zest.layouts.LayoutRelationship;
import org.eclipse.zest.layouts.algorithms.AbstractLayoutAlgorithm;

/**
 * Second layout step of the plan graph: nodes on the same row (same y) that overlap are pushed to
 * the right, keeping their order; then, if the leftmost node lies closer than SPACING to the left
 * edge of the area, the whole graph is shifted right to leave that margin.
 */
public class HorizontalCustomShift extends AbstractLayoutAlgorithm {

	public HorizontalCustomShift(int style) {
		super(style);
	}

	@Override
	public void applyLayout(LayoutEntity[] entities, LayoutRelationship[] relationships, double x, double y,
			double width, double height) {
		if (entities.length == 0) {
			return;
		}
		List<LayoutEntity> sorted = new ArrayList<LayoutEntity>(Arrays.asList(entities));
		// Sorting by y, then by x, places each row's nodes next to each other from left to right,
		// so each node is compared only with its left neighbour.
		sorted.sort(Comparator.comparingDouble(LayoutEntity::getYInLayout)
				.thenComparingDouble(LayoutEntity::getXInLayout));
		LayoutEntity previous = null;
		double minX = Double.MAX_VALUE;
		for (LayoutEntity entity : sorted) {
			// Rows are matched by exact double equality, so nodes whose y differs slightly are
			// never pushed apart.
			if (previous != null && previous.getYInLayout() == entity.getYInLayout()) {
				// Example: with SPACING 10, a neighbour at x 0 with width 50 gives free = 60, so a
				// node at x 40 moves to 60; that move can push the next node too.
				double free = previous.getXInLayout() + previous.getWidthInLayout() + SPACING;
				if (entity.getXInLayout() < free) {
					entity.setLocationInLayout(free, entity.getYInLayout());
				}
			}
			minX = Math.min(minX, entity.getXInLayout());
			previous = entity;
		}
		// Example: area x 0, SPACING 10 and a leftmost node at 4 give a shift of 6; a shift of
		// zero or less leaves positions unchanged.
		double shift = x + SPACING - minX;
		if (shift <= 0) {
			return;
		}
		for (LayoutEntity entity : entities) {
			entity.setLocationInLayout(entity.getXInLayout() + shift, entity.getYInLayout());
		}
	}
}
