// Stand-in for Zest's org.eclipse.zest.layouts.LayoutStyles (not served by any registry): the layout
// style flag the studio passes to its layout algorithms.
package org.eclipse.zest.layouts;

public interface LayoutStyles {

	/** The layout moves nodes but keeps their sizes. */
	int NO_LAYOUT_NODE_RESIZING = 1;
}
