// Stand-in for Zest's org.eclipse.zest.core.viewers.IGraphEntityContentProvider (not served by any
// registry): gives a GraphViewer its nodes and, for each node, the nodes it connects to.
package org.eclipse.zest.core.viewers;

import org.eclipse.jface.viewers.IStructuredContentProvider;

public interface IGraphEntityContentProvider extends IStructuredContentProvider {

	/** The elements the entity has a connection to, or null. */
	Object[] getConnectedTo(Object entity);
}
