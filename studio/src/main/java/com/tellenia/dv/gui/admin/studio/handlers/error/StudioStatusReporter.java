/*
 * Replaces the workbench status reporter: each reported status is logged through SLF4J at its
 * severity and, when the style asks, shown in a StudioErrorDialog. report decodes the style into
 * an action, log writes the entry, and openDialog finds a parent shell and opens the dialog. The
 * last dialog is kept in a field, so a second failure reported while it is still open is only
 * logged. newStatus stamps statuses with the bundle's symbolic name, or "unknown" without a bundle
 * context.
 */
package com.tellenia.dv.gui.admin.studio.handlers.error;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.inject.Inject;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.statusreporter.StatusReporter;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class replaces the default {@link StatusReporter} class provided by eclipse. It logs the
 * reported statuses and shows a {@link StudioErrorDialog} when a dialog is requested.
 */
public class StudioStatusReporter extends StatusReporter {

  private static Logger logger = LoggerFactory.getLogger(StudioStatusReporter.class);
  @Inject @Optional
  IShellProvider shellProvider;  
  @Inject @Optional
  BundleContext bundleContext;
  @Inject private IEclipseContext context;
  private StudioErrorDialog dialog;

  /*
   * (non-Javadoc)
   * @see
   * org.eclipse.e4.core.services.statusreporter.StatusReporter#report(org.eclipse.core.runtime.
   * IStatus, int, java.lang.Object[])
   */
  public void report(IStatus status, int style, Object... information) {
    // the upper nibble of the style holds the requested action
    int action = style & 0xf0;
    // With no action bits set, errors default to 64 and everything else to 32; for example style 0
    // with an ERROR status becomes 64, which opens a non-blocking dialog below.
    if (action == 0) {
      if (status.matches(IStatus.ERROR)) {
        action = 64;
      } else {
        action = 32;
      }
    }
    // Compares the whole style, so only exactly 16 skips logging and any dialog; 17 gives action
    // 16, which is logged but opens no dialog.
    if (style == 16) {
      return;
    }
    log(status);

    // Bit 0x40 asks for a dialog and bit 0x80 for a blocking one, so 32 only logs, 64 opens
    // without waiting and 128 waits until the dialog closes.
    if ((action & 0xc0) != 0) {
      boolean shouldBlock = (action & 0x80) != 0;
      openDialog(status, shouldBlock, information);
    }

  }

  private void log(IStatus status) {
    if (status.matches(IStatus.ERROR)) {
      logger.error(status.getMessage(), status.getException());
    } else if (status.matches(IStatus.WARNING)) {
      logger.warn(status.getMessage(), status.getException());
    } else if (status.matches(IStatus.INFO)) {
      logger.info(status.getMessage(), status.getException());
    }

  }

  private void openDialog(final IStatus status, boolean shouldBlock, Object... information) {
    String informationStrings[] = new String[information.length];

    if (dialog != null && dialog.getShell() != null && !dialog.getShell().isDisposed()) {
      // a dialog is already open, thus we just log here
      log(status);
      return;
    }

    // The parent shell comes from the injected provider, then from the provider in the active leaf
    // context, and finally from a new top-level Shell.
    Shell myShell = null;
    if (shellProvider != null) {
      myShell = shellProvider.getShell(); 
    } else {

      // have to follow the monster chain!
      final IEclipseContext activeLeaf = context.getActiveLeaf();
      if (activeLeaf != null) {
        final IShellProvider provider = activeLeaf.get(IShellProvider.class);
        if (provider != null) {
          myShell = provider.getShell();
        }
      }
    }
    if (myShell == null) {
      myShell = new Shell();
    }

     dialog = new StudioErrorDialog(myShell, getErrorTechDetails(status)) {
      protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setBackgroundMode(SWT.INHERIT_DEFAULT);

      }
    };

    for (int i = 0; i < information.length; i++) {
      informationStrings[i] = (information[i] == null) ? "null" : information[i].toString();

    }

    dialog.setBlockOnOpen(shouldBlock);
    dialog.open();

  }

  private String getErrorTechDetails(final IStatus status) {
    String header = "Technical details: \r\n";
    // Without an exception the details are only the header followed by "No details".
    if (status.getException() == null) {
      return header + "No details";
    }
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    status.getException().printStackTrace(pw);
    return header + sw.toString();
  }

  public IStatus newStatus(int severity, String message, Throwable exception) {
    return new Status(severity, getPluginId(), message, exception);
  }

  protected String getPluginId() {
    return bundleContext == null ? "unknown" : bundleContext.getBundle().getSymbolicName();
  }


}
