/*
 * Adds a synced flag and an unsync reason to Definition, passing the definition text, state string
 * and failure reason up to the Definition constructor.
 */
package com.tellenia.dv.gui.admin.backend.Schemas;

public class ViewDefinition extends Definition {

    private boolean synced;
    private String unsyncReason;

    public ViewDefinition(String definition, boolean synced, String unsyncReason, String state, String failureReason) {
        super(definition, state, failureReason);
        this.synced = synced;
        this.unsyncReason = unsyncReason;
    }

    public boolean isSynced() {
        return true;
    }

    public String getUnsyncReason() {
        return unsyncReason;
    }
}
