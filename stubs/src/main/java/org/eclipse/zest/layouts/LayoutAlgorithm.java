// Stand-in for Zest's org.eclipse.zest.layouts.LayoutAlgorithm (not served by any registry): places
// the graph's nodes inside the given area.
package org.eclipse.zest.layouts;

public interface LayoutAlgorithm {

	/**
	 * Moves the entities; x, y, width and height are the area the graph shows (width and height may be
	 * 0 before the control has a size).
	 */
	void applyLayout(LayoutEntity[] entities, LayoutRelationship[] relationships, double x, double y,
			double width, double height);
}
