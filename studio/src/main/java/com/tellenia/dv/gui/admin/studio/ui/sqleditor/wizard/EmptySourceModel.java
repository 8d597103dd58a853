/*
 * Placeholder source that is never valid: it always reports the single error "Source is empty" and
 * gives empty FROM, WHERE and data-column text.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor.wizard;

import java.util.Arrays;
import java.util.List;

public class EmptySourceModel extends SourceModel {

    public EmptySourceModel(com.tellenia.dv.gui.admin.studio.ui.sqleditor.wizard.SourceModel.ContentType contentType) {
        super("", Integer.MAX_VALUE, contentType);
    }

    @Override
    public List<String> getErrors() {
        // Arrays.asList returns a fixed-size list, so callers cannot add to this error list.
        return Arrays.asList("Source is empty");
    }

    @Override
    public String getFromClause() {
        return "";
    }

    @Override
    public String getWhereClause() {
        return "";
    }

    @Override
    public String getDataColumn() {
        return "";
    }

    @Override
    public boolean isValid() {
        return false;
    }

    @Override
    protected boolean validateInternal() {
        return false;
    }

}
