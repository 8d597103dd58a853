// Stand-in for Zest's org.eclipse.zest.layouts.algorithms.AbstractLayoutAlgorithm (not served by any
// registry): the base of the layout algorithms, holding the LayoutStyles flags they were made with.
package org.eclipse.zest.layouts.algorithms;

import org.eclipse.zest.layouts.LayoutAlgorithm;

public abstract class AbstractLayoutAlgorithm implements LayoutAlgorithm {

	/** Space left between neighbouring nodes. */
	protected static final double SPACING = 20;

	protected final int style;

	public AbstractLayoutAlgorithm(int style) {
		this.style = style;
	}
}
