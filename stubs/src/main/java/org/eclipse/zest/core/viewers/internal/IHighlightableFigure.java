// Stand-in for Zest's org.eclipse.zest.core.viewers.internal.IHighlightableFigure (not served by any
// registry): a node figure that draws its own selected state.
package org.eclipse.zest.core.viewers.internal;

public interface IHighlightableFigure {

	void setHighLighted(boolean highlighted);
}
