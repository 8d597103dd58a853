/*
 * Shows a RecommendedIndexesForm, bound to a RecommendedIndexModel, in a resizable title-area
 * dialog with OK and Cancel buttons. The form edits the model. A listener registered in the
 * constructor follows the model's "valid" property, enabling OK only while the model is valid and
 * showing its first error message otherwise. The dialog's minimum size is held equal to its
 * initial generic dialog size.
 */
package com.tellenia.dv.gui.admin.studio.ui.view.indexes;

import com.tellenia.dv.gui.admin.help.IHelpService;
import com.tellenia.dv.gui.admin.studio.IAppConstants;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class RecommendedIndexDialog extends TitleAreaDialog {
	private RecommendedIndexModel model;
	private IHelpService helpService;

    public RecommendedIndexDialog(Shell parentShell,
			RecommendedIndexModel model, IHelpService helpService) {
		super(parentShell);
		this.model = model;
		this.helpService = helpService;
		setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.RESIZE);
		model.addPropertyChangeListener(new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// Only "valid" changes are handled. Other model properties do not affect the
				// button or the message.
				if ("valid".equals(evt.getPropertyName())) {
					getButton(IDialogConstants.OK_ID).setEnabled(model.isValid());
					// When the model is invalid, the first error is shown. If it is valid, or
					// invalid with no errors listed, the message is cleared.
					if (!model.isValid() && model.getErrors().size() > 0) {
						setErrorMessage(model.getErrors().get(0));
					} else {
						setErrorMessage(null);
					}
				}
			}
		});
	}
	
	/*
	 * This ensures that dialog's minimum size and initial size will be equal.
	 */
	@Override
	protected void initializeBounds() {
		super.initializeBounds();
		// Stops the shell from being resized smaller than its initial size.
		getShell().setMinimumSize(getInitialSize());
	}

    @Override
    protected Control createDialogArea(Composite parent) {
    	setTitleImage(UiTools.getPNGImage("index-64"));

        helpService.handleDialogHelpEvent(this);

        getShell().setText("Recommended indexes and options");
        setTitle("Index management dialog");
        setMessage("It allows to define, update and delete recommended indexes and related options");

        Composite container = (Composite) super.createDialogArea(parent);
        RecommendedIndexesForm form = new RecommendedIndexesForm(container, model, helpService);
        form.setLayoutData(new GridData(GridData.FILL_BOTH));

        return container;
    }

	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// OK is created as the default button, so pressing Enter triggers it while it is enabled.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
				true);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
	}

	
    @Override
    protected Point getInitialSize() {
        return IAppConstants.Sizes.getGenericDialog();
    }
}
