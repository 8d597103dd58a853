// Stand-in for Zest's org.eclipse.zest.layouts.algorithms.AbstractLayoutAlgorithm (not served by any
// registry): the base of the layout algorithms. They never resize nodes, the one LayoutStyles flag the
// studio passes, so they keep no flags.
package org.eclipse.zest.layouts.algorithms;

import org.eclipse.zest.layouts.LayoutAlgorithm;

public abstract class AbstractLayoutAlgorithm implements LayoutAlgorithm {

	/** Space left between neighbouring nodes. */
	protected static final double SPACING = 20;

	public AbstractLayoutAlgorithm(int style) {
	}
}
