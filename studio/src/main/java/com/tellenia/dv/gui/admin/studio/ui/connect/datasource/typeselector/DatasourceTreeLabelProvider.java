/*
 * Supplies the icons, labels, gray foreground and tooltips for a tree of data source categories
 * and data sources. Each data source is checked against a DatasourceTreeModel, which says whether
 * the license permits it. Data sources that are not permitted are drawn in gray, and their tooltip
 * points to the license limit. The tooltip appears at once and stays visible for a long time.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource.typeselector;

import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;

final class DatasourceTreeLabelProvider extends ColumnLabelProvider {

    /**
     * One gray shared by every row whose data source the license does not permit, built once for
     * the class.
     */
    private static final Color GRAY_COLOR = new Color(null, 128, 128, 128);
    private static final String NOT_ALLOWED_DATASOURCE = 
            "This data source is not included in your %s.\n" + 
            "If you want to try this connector, please request it <a href=\"https://click.vendor.example/request-connector-ldw-trial\">here</a>.";
    
    /**
     * Formatted once in the constructor, so the wording reflects the model's trial flag at
     * construction time.
     */
    private final String notAllowedTooltip;
    private final DatasourceTreeModel model;
    
    DatasourceTreeLabelProvider(DatasourceTreeModel model) {
        this.model = model;
        // The %s becomes "trial license" for a trial license and "license" otherwise.
        this.notAllowedTooltip = String.format(NOT_ALLOWED_DATASOURCE, model.isTrialLicense() ? "trial license" : "license");
    }
    
	@Override
	public Image getImage(Object element) {
		// The identity check against MORE must come before the instanceof test, because MORE is
		// itself a Datasource and would otherwise get the single-source icon.
		if(element == Datasource.MORE) {
			return UiTools.getPNGImage("datasources");
		} else if(element instanceof Datasource) {
			return UiTools.getPNGImage("datasource");
		} else if(element instanceof DatasourceCategory) {
		    return UiTools.getPNGImage("catalog");
		} else {
		    // Any element that is neither a data source nor a category gets the table icon.
		    return UiTools.getPNGImage("table");
		}
	}
	
	@Override
	public void update(ViewerCell cell) {
	    // super.update sets the cell's text, image, font and colors first, so the gray must be
	    // applied afterwards or the default foreground would replace it.
	    super.update(cell);
	    
        if(cell.getElement() instanceof Datasource) {
            Datasource datasource = (Datasource)cell.getElement();
            if (!model.isDatasourceAllowed(datasource)) {
                Widget item = cell.getViewerRow().getItem();
                // Only rows backed by a TreeItem are recolored; other item kinds keep the colors
                // set by super.update.
                if (item instanceof TreeItem) {
                    ((TreeItem) item).setForeground(GRAY_COLOR);
                }
            }
        }
	}
	
	@Override
	public int getToolTipTimeDisplayed(Object object) {
	    // The tooltip stays visible for 20 000 ms.
	    return 20000; //20s
	}
    
    @Override
    public int getToolTipDisplayDelayTime(Object object) {
        // A zero delay shows the tooltip as soon as the pointer rests on the row.
        return 0;
    }
    
    @Override
    public String getToolTipText(Object element) {
        if(element instanceof Datasource) {
            Datasource ds = (Datasource)element;
            if (!model.isDatasourceAllowed(ds)) {
                return notAllowedTooltip;
            }
        }
        // Null means no tooltip, which covers permitted data sources, categories and all other
        // elements.
        return null;
    }
        
	@Override
	public String getText(Object element) {
		if(element instanceof Datasource) {
			return ((Datasource)element).getName();
		} else if(element instanceof DatasourceCategory) {
			return ((DatasourceCategory)element).getName();
		}
		// Falls back to the default text, which is the element's toString.
		return super.getText(element);
	}
}
