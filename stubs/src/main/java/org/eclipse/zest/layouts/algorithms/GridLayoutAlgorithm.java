// Stand-in for Zest's org.eclipse.zest.layouts.algorithms.GridLayoutAlgorithm (not served by any
// registry): puts the nodes row by row into a near-square grid whose cells fit the largest node and
// share out the area.
package org.eclipse.zest.layouts.algorithms;

import org.eclipse.zest.layouts.LayoutEntity;
import org.eclipse.zest.layouts.LayoutRelationship;

public class GridLayoutAlgorithm extends AbstractLayoutAlgorithm {

	public GridLayoutAlgorithm(int style) {
		super(style);
	}

	@Override
	public void applyLayout(LayoutEntity[] entities, LayoutRelationship[] relationships, double x, double y,
			double width, double height) {
		if (entities.length == 0) {
			return;
		}
		int cols = (int) Math.ceil(Math.sqrt(entities.length));
		int rows = (entities.length + cols - 1) / cols;
		double maxWidth = 0;
		double maxHeight = 0;
		for (LayoutEntity entity : entities) {
			maxWidth = Math.max(maxWidth, entity.getWidthInLayout());
			maxHeight = Math.max(maxHeight, entity.getHeightInLayout());
		}
		double cellWidth = Math.max(maxWidth + SPACING, width / cols);
		double cellHeight = Math.max(maxHeight + SPACING, height / rows);
		for (int i = 0; i < entities.length; i++) {
			LayoutEntity entity = entities[i];
			double cellX = x + (i % cols) * cellWidth;
			double cellY = y + (i / cols) * cellHeight;
			entity.setLocationInLayout(cellX + (cellWidth - entity.getWidthInLayout()) / 2,
					cellY + (cellHeight - entity.getHeightInLayout()) / 2);
		}
	}
}
