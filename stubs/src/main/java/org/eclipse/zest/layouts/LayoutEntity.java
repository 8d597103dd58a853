// Stand-in for Zest's org.eclipse.zest.layouts.LayoutEntity (not served by any registry): a node as a
// layout algorithm sees it.
package org.eclipse.zest.layouts;

public interface LayoutEntity {

	double getXInLayout();

	double getYInLayout();

	double getWidthInLayout();

	double getHeightInLayout();

	void setLocationInLayout(double x, double y);
}
