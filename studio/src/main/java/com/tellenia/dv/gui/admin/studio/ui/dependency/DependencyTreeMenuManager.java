/*
 * Context-menu manager for the dependency tree, built on DatasourceSchemaMenuManager. onShowMenu
 * adds edit, lineage or source table items depending on the type of the selected Table, then
 * copies the selection into selectionService. getSelected turns the selected TreeElement into a
 * backend procedure or table wrapped in a StructuredSelection. Commands therefore receive schema
 * objects rather than tree nodes. Backend errors are reported through ExceptionUtils together with
 * the server version.
 */
package com.tellenia.dv.gui.admin.studio.ui.dependency;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.backend.Schemas.Table;
import com.tellenia.dv.gui.admin.backend.dependecy.Dependency;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.backend.utils.JDBCUtils;
import com.tellenia.dv.gui.admin.studio.ui.error.ExceptionUtils;
import com.tellenia.dv.gui.admin.studio.ui.schema.ds.DatasourceSchemaMenuManager;
import com.tellenia.dv.gui.admin.studio.ui.utils.SelectionUtils;

import javax.inject.Inject;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;

public class DependencyTreeMenuManager extends DatasourceSchemaMenuManager {
    
    /**
     * Filled by field injection after the constructor runs, separately from the instance passed to
     * super. onShowMenu and getSelected use this field.
     */
    @Inject
    private IBackEnd backEnd;
    
    @Inject
    public DependencyTreeMenuManager(IBackEnd backEnd) {
        super(backEnd);
    }
    
    @Override
    public void onShowMenu(Object selection) {
        // Assumes the selection is a StructuredSelection; any other type throws
        // ClassCastException.
        Object firstElement = ((StructuredSelection)selection).getFirstElement();
        if (firstElement instanceof Table) {
            Table table = (Table)firstElement;
            // Procedures and functions get an edit item only when their schema is virtual. A null
            // schema returns without adding items and without copying the selection.
            if (table.getType() == Table.Type.PROCEDURE || table.getType() == Table.Type.FUNCTION) {
                try {
                    Schema schema = backEnd.getSchemaService().getVirtualSchema(table.getSchemaName());
                    if (null == schema) {
                        return;
                    }
                    createHandledMenuItem("Edit procedure", "com.tellenia.dv.gui.admin.studio.alterVirtualElementCommand");
                } catch (BackEndException e) {
                    // After the error is reported, control continues to the selection copy below.
                    ExceptionUtils.handleException(e, "Error while create the Menu Item.", () -> ServerVersion.getServerVersion(backEnd));
                }
            } else if (table.getType() == Table.Type.VIRTUAL_VIEW) {
                createHandledMenuItem("Edit view", "com.tellenia.dv.gui.admin.studio.alterVirtualElementCommand");
                // Virtual views get both an edit item and a lineage menu.
                createLineageMenu(table);
            } else if (table.getType() == Table.Type.TABLE) {
                createSourceTableMenu(table);
            } else {
                // Other table types add nothing and leave the selection uncopied.
                return;
            }
            SelectionUtils.copySelection(selectionService, (IStructuredSelection)selection);
        }
    }
    
    @Override
    public Object getSelected() {
        Object selectionElement = selectionService.getSelection();
        if (selectionElement instanceof TreeElement) {
            TreeElement selection = (TreeElement)selectionElement;
            try {
                // The qualified resource name is split into schema and simple name by JDBCUtils.
                String resourceName = selection.getResource().getName();
                // Procedures are looked up with getProcedure; views and tables are looked up with
                // getTable and the matching Table.Type.
                if(selection.getType() == Dependency.Type.PROC){
                    return new StructuredSelection(backEnd.getSchemaService().getProcedure(
                        JDBCUtils.getSchemaName(resourceName),
                                                                                             JDBCUtils.getTableSimpleName(resourceName)));
                } else if (selection.getType() == Dependency.Type.VIEW) {
                    return new StructuredSelection(backEnd.getSchemaService().getTable(
                        JDBCUtils.getSchemaName(resourceName),
                                                                                             JDBCUtils.getTableSimpleName(resourceName), Table.Type.VIRTUAL_VIEW));
                } else if (selection.getType() == Dependency.Type.TABLE) {
                    return new StructuredSelection(backEnd.getSchemaService().getTable(
                        JDBCUtils.getSchemaName(resourceName),
                                                                                             JDBCUtils.getTableSimpleName(resourceName), Table.Type.TABLE));
                }
            } catch (BackEndException e) {
                ExceptionUtils.handleException(e, "Error while handling the Menu Item.", () -> ServerVersion.getServerVersion(backEnd));
            }
        }
        // Reached for other dependency types, non-TreeElement selections and backend failures, and
        // wraps the raw selection unchanged.
        return new StructuredSelection(selectionElement);
    }
    
}
