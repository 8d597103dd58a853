// Stand-in for Zest's org.eclipse.zest.core.viewers.IConnectionStyleProvider (not served by any
// registry): a label provider that styles connections.
package org.eclipse.zest.core.viewers;

import org.eclipse.draw2d.IFigure;
import org.eclipse.swt.graphics.Color;

public interface IConnectionStyleProvider {

	/** Style bits of GraphConnection: DIRECTED, DASH, DOT. */
	int getConnectionStyle(Object rel);

	Color getColor(Object rel);

	Color getHighlightColor(Object rel);

	int getLineWidth(Object rel);

	IFigure getTooltip(Object entity);
}
