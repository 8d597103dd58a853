// Stand-in for Zest's org.eclipse.zest.core.viewers.IEntityStyleProvider (not served by any registry):
// a label provider that styles the standard node box.
package org.eclipse.zest.core.viewers;

import org.eclipse.draw2d.IFigure;
import org.eclipse.swt.graphics.Color;

public interface IEntityStyleProvider {

	Color getNodeHighlightColor(Object entity);

	Color getBorderColor(Object entity);

	Color getBorderHighlightColor(Object entity);

	int getBorderWidth(Object entity);

	Color getBackgroundColour(Object entity);

	Color getForegroundColour(Object entity);

	IFigure getTooltip(Object entity);

	/** This stand-in draws no fisheye view: the answer is not used. */
	boolean fisheyeNode(Object entity);
}
