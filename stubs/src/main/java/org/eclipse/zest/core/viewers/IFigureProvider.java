// Stand-in for Zest's org.eclipse.zest.core.viewers.IFigureProvider (not served by any registry): a
// label provider that draws a node with a draw2d figure of its own.
package org.eclipse.zest.core.viewers;

import org.eclipse.draw2d.IFigure;

public interface IFigureProvider {

	/** The node's figure, or null for the standard box. */
	IFigure getFigure(Object element);
}
