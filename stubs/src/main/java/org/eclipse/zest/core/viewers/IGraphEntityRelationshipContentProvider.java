// Stand-in for Zest's org.eclipse.zest.core.viewers.IGraphEntityRelationshipContentProvider (not
// served by any registry): gives a GraphViewer its nodes and, for each ordered pair of them, the
// elements drawn as connections from the first to the second.
package org.eclipse.zest.core.viewers;

import org.eclipse.jface.viewers.IStructuredContentProvider;

public interface IGraphEntityRelationshipContentProvider extends IStructuredContentProvider {

	Object[] getRelationships(Object source, Object dest);
}
