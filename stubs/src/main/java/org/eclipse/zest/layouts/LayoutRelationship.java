// Stand-in for Zest's org.eclipse.zest.layouts.LayoutRelationship (not served by any registry): a
// connection as a layout algorithm sees it, from its source to its destination.
package org.eclipse.zest.layouts;

public interface LayoutRelationship {

	LayoutEntity getSourceInLayout();

	LayoutEntity getDestinationInLayout();
}
