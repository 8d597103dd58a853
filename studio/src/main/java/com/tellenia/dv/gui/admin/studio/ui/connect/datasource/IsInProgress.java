/*
 * Lets callers read and set an object's in-progress flag.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource;

public interface IsInProgress {
    boolean isInProgress();
    void setInProgress(boolean isInProgress);
}
