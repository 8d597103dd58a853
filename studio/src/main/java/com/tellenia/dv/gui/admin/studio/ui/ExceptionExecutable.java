/*
 * A unit of work that may throw any exception, as run by CancellableProgressMonitorDialog.
 */
package com.tellenia.dv.gui.admin.studio.ui;

public interface ExceptionExecutable {
    public void run() throws Exception;
}
