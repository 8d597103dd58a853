/*
 * Warning dialog with a fixed apology text and a single OK button, used by the status reporter to
 * show failures. Beneath the message it adds a link that copies the technical details given to the
 * constructor onto the clipboard. The shell can be resized but never shrinks below its first
 * computed size.
 */
package com.tellenia.dv.gui.admin.studio.handlers.error;

import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

public class StudioErrorDialog extends MessageDialog {
  
  private static final String TITILE = "Ooops!";
  private static final String MESSAGE =
      "Sorry, current operation can not be completed. \n" + "\n"
          + "This may be the result of the temporary glitch. Please, try restarting the application. \n"
          + "If this behavior persists, please, contact the support.";
  private String techDetails;

  public StudioErrorDialog(Shell parentShell, String pTechDetails) {

    // The final 0 makes OK, the only button, the default.
    super(parentShell, TITILE, null, MESSAGE, MessageDialog.WARNING,
        new String[] {IDialogConstants.OK_LABEL}, 0);
    this.techDetails = pTechDetails;
    this.setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.RESIZE);
  }

  /*
   * (non-Javadoc)
   * @see org.eclipse.jface.dialogs.MessageDialog#getImage()
   */
  public Image getImage() {
    return UiTools.getPNGImage("tellenia-48");
  }

  @Override
  protected void initializeBounds() {
    super.initializeBounds();
    // Runs after the base class sizes the shell, so the initial size is known and becomes the
    // minimum.
    getShell().setMinimumSize(getInitialSize());
  }

  @Override
  protected Control createCustomArea(Composite parent) {
    Link l = new Link(parent, SWT.NONE);
    l.setText("<a href=\"\">Copy technical details to clipboard</a>");
    GridData gd = new GridData();
    gd.grabExcessHorizontalSpace = true;
    gd.horizontalAlignment = SWT.END;

    l.setLayoutData(gd);
    
    // Each click copies the same text captured at construction.
    l.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        UiTools.copyToClipBoard(techDetails);
      }
    });
    
    // Returns the parent rather than the link as the custom area control.
    return parent;
  }
}
