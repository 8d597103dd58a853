/*
 * Supplies a table figure with the table's title and image, its columns, and each column's title,
 * image and type.
 */
package com.tellenia.dv.gui.admin.studio.ui.viewseditor;

import java.util.List;

import org.eclipse.swt.graphics.Image;

public interface ITableFigureProvider<T, C> {
    String getTitle(T table);

    Image getTitleImage(T table);

    List<C> getColumns(T table);

    String getColumnTitle(C column);

    Image getColumnImage(C column);
    
    String getColumnType(C column);
}
