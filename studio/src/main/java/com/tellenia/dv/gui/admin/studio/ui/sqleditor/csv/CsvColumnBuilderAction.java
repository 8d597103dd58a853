/*
 * Runs header-based column detection under a cancellable progress dialog and then replaces the
 * model's columns with the result. The worker lambda fills a local list through
 * CsvColumnBuilder.parseHeader, declaring MAX_COLUMN_NUMBER placeholder columns in the probe
 * query. run applies that list with setColumns only if the dialog returns without an exception.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor.csv;

import com.tellenia.dv.gui.admin.studio.ui.CancellableProgressMonitorDialog;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.wizard.RequestManager;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Display;

public class CsvColumnBuilderAction implements ExceptionExecutable {
    /**
     * Number of placeholder columns declared in the probe query that CsvColumnBuilder builds.
     */
    private static final int MAX_COLUMN_NUMBER = 1000;
    private RequestManager requestManager;
    private CsvImportModel model;

    public CsvColumnBuilderAction(RequestManager requestManager, CsvImportModel model) {
        this.requestManager = requestManager;
        this.model = model;
    }

    @Override
    public void run() throws Exception {
        List<CsvColumnDefinition> columns = retrieveColumns();
        model.setColumns(columns);
    }

    private List<CsvColumnDefinition> retrieveColumns() throws InvocationTargetException, InterruptedException {
        List<CsvColumnDefinition> newColumns = new ArrayList<>();
        CancellableProgressMonitorDialog progressDialog =
                new CancellableProgressMonitorDialog(Display.getDefault().getActiveShell(),
                                                     "Analyzing source data...",
                                                     () -> newColumns.addAll(CsvColumnBuilder.parseHeader(requestManager, model, MAX_COLUMN_NUMBER)));

        try {
            progressDialog.run();
        } catch (Exception e) {
            throw new InvocationTargetException(e);
        }
        return newColumns;
    }

}
