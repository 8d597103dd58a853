/*
 * Offers a table as a field-assist proposal. The table name is both the inserted content and the
 * label, there is no description, and the cursor lands after the inserted name.
 */
package com.tellenia.dv.gui.admin.studio.ui.schema;

import com.tellenia.dv.gui.admin.backend.Schemas.Table;

import org.eclipse.jface.fieldassist.IContentProposal;

public class TableContentProposal implements IContentProposal {

    private Table table;

    public TableContentProposal(Table table) {
        this.table = table;
    }

    @Override
    public String getContent() {
        return table.getName();
    }

    @Override
    public int getCursorPosition() {
        // For a name such as "ORDERS", this gives position 6, which is the end of the inserted
        // text.
        return table.getName().length();
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public String getLabel() {
        return table.getName();
    }

}
