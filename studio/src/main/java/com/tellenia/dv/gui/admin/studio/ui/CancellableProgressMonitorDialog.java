/*
 * Runs an ExceptionExecutable on a separate thread while a modal progress dialog with a Cancel
 * button is open, and rethrows any exception it threw once the dialog closes. The worker thread is
 * created once in the constructor and started by run, so it can be started only once. The dialog's
 * runnable waits by polling the thread until it ends or is interrupted.
 */
package com.tellenia.dv.gui.admin.studio.ui;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;

public class CancellableProgressMonitorDialog extends ProgressMonitorDialog {

    private Shell parent;
    private Thread thread;
    private Exception exception;

    private String message;

    public CancellableProgressMonitorDialog(Shell parent, String message,
            final ExceptionExecutable executable) {
        super(parent);
        this.parent = parent;
        this.message = message;

        thread = new Thread() {
            @Override
            public void run() {
                try {
                    executable.run();
                } catch (Exception e) {
                    exception = e;
                    // Setting the worker's own interrupt flag makes the polling loop below stop
                    // even before the thread has fully ended.
                    Thread.currentThread().interrupt();
                }
            }
        };
    }

    public void run() throws Exception {
        exception = null;
        ProgressMonitorDialog dlg = new ProgressMonitorDialog(parent);
        dlg.run(true, true, new IRunnableWithProgress() {

            @Override
            public void run(IProgressMonitor monitor)
                    throws InvocationTargetException, InterruptedException {
                monitor.beginTask(message, IProgressMonitor.UNKNOWN);
                thread.start();
                // Cancel only interrupts the worker thread; the executable stops only if it reacts
                // to that interrupt.
                while (thread.isAlive() && !thread.isInterrupted()) {
                    if (monitor.isCanceled())
                        thread.interrupt();
                }
                monitor.done();
            }
        });
        if (exception != null)
            throw exception;
    }
}
