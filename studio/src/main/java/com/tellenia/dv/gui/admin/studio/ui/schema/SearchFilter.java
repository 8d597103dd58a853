/*
 * Base for viewer filters whose match text is set from outside.
 */
package com.tellenia.dv.gui.admin.studio.ui.schema;

import org.eclipse.jface.viewers.ViewerFilter;

public abstract class SearchFilter extends ViewerFilter {

    public abstract void setSearchText(String s);

}
