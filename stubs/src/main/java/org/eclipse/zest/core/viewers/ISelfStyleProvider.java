// Stand-in for Zest's org.eclipse.zest.core.viewers.ISelfStyleProvider (not served by any registry): a
// label provider that styles each node and connection itself once the viewer has made it.
package org.eclipse.zest.core.viewers;

import org.eclipse.zest.core.widgets.GraphConnection;
import org.eclipse.zest.core.widgets.GraphNode;

public interface ISelfStyleProvider {

	void selfStyleConnection(Object element, GraphConnection connection);

	void selfStyleNode(Object element, GraphNode node);
}
