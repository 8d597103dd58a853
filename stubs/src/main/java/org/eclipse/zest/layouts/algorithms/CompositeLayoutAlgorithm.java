// Stand-in for Zest's org.eclipse.zest.layouts.algorithms.CompositeLayoutAlgorithm (not served by any
// registry): runs its algorithms one after the other, each on the result of the one before.
package org.eclipse.zest.layouts.algorithms;

import org.eclipse.zest.layouts.LayoutAlgorithm;
import org.eclipse.zest.layouts.LayoutEntity;
import org.eclipse.zest.layouts.LayoutRelationship;

public class CompositeLayoutAlgorithm extends AbstractLayoutAlgorithm {

	private final LayoutAlgorithm[] algorithms;

	public CompositeLayoutAlgorithm(int style, LayoutAlgorithm[] algorithms) {
		super(style);
		this.algorithms = algorithms;
	}

	@Override
	public void applyLayout(LayoutEntity[] entities, LayoutRelationship[] relationships, double x, double y,
			double width, double height) {
		for (LayoutAlgorithm algorithm : algorithms) {
			algorithm.applyLayout(entities, relationships, x, y, width, height);
		}
	}
}
