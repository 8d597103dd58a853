/*
 * Lets a table viewer cell edit the "owner" attribute of tables and columns in place. One
 * TextCellEditor, built on the viewer's table, serves every row. getValue reads the owner from the
 * element's attributes. setValue writes it first to the data catalog through the backend schema
 * service, then to the local element, and then refreshes the viewer.
 */
package com.tellenia.dv.gui.admin.studio.ui.schema;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Schemas.Column;
import com.tellenia.dv.gui.admin.backend.Schemas.Table;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;

public class OwnerEditingSupport extends EditingSupport {

    private final TableViewer tableViewer;
    private final IBackEnd backend;
    private final CellEditor cellEditor;

    public OwnerEditingSupport(TableViewer tableViewer, IBackEnd backend) {
        super(tableViewer);
        this.tableViewer = tableViewer;
        this.backend = backend;
        this.cellEditor = new TextCellEditor(tableViewer.getTable());
    }

    @Override
    protected CellEditor getCellEditor(Object element) {
        return cellEditor;
    }

    @Override
    protected boolean canEdit(Object element) {
        // Every row is editable, including ones that are neither Table nor Column. For those rows,
        // getValue gives an empty string and setValue writes nothing but still refreshes the
        // viewer.
        return true;
    }

    @Override
    protected Object getValue(Object element) {
        // Tables and columns show their stored owner; other rows show an empty value.
        if (element instanceof Table) {
            final Table table = (Table)element;
            return table.getAttribute("owner"); //$NON-NLS-1$
        } else if (element instanceof Column) {
            final Column column = (Column)element;
            return column.getAttribute("owner"); //$NON-NLS-1$
        } else {
            return ""; //$NON-NLS-1$
        }
    }

    @Override
    protected void setValue(final Object element, final Object value) {
        // Failures are handled by UiTools.safeExecute with the given message, and the server
        // version supplier is passed along to it. If the backend call throws, the later lines in
        // the lambda do not run, so the local owner attribute stays unchanged.
        UiTools.safeExecute(() -> {
            // The cast relies on the text cell editor handing back a String.
            final String val = (String)value;
            if(element instanceof Table){
                final Table table = (Table)element;
                // The catalog entry is addressed by the element's full name rather than its short
                // name.
                backend.getSchemaService().setDataCatalogAttribute(table.getFullName(), "owner", val); //$NON-NLS-1$
                table.setAttribute("owner", val); //$NON-NLS-1$
            } else if (element instanceof Column) {
                final Column column = (Column)element;
                backend.getSchemaService().setDataCatalogAttribute(column.getFullName(), "owner", val); //$NON-NLS-1$
                column.setAttribute("owner", val); //$NON-NLS-1$
            }
            tableViewer.refresh();
            }, "Error while setting owner value", () -> ServerVersion.getServerVersion(backend));
    }

}
