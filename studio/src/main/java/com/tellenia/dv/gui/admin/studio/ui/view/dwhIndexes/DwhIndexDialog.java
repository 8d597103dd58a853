/*
 * Shows the table-index editor in a resizable title-area dialog and commits the edits on OK.
 * Changes to the model's "valid" property set the OK button state and the error text in the title
 * area. The embedded DwhIndexesForm edits the same model instance. Pressing OK sends pending
 * creations and removals to the back end through model.flush(). The dialog closes only if that
 * call succeeds; otherwise the failure is reported and the dialog stays open so the user can
 * correct the edits and retry.
 */
package com.tellenia.dv.gui.admin.studio.ui.view.dwhIndexes;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.help.IHelpService;
import com.tellenia.dv.gui.admin.studio.IAppConstants;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.error.ExceptionUtils;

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

public class DwhIndexDialog extends TitleAreaDialog {

	private DwhIndexModel model;
	private IHelpService helpService;

	public DwhIndexDialog(final Shell parentShell, final DwhIndexModel model,
			IHelpService helpService) {
		super(parentShell);
		this.model = model;
		this.helpService = helpService;
		setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.RESIZE);
		// Keeps OK in step with validation: on each "valid" change from the model, OK is enabled
		// only while the model is valid, and the first collected error is shown in the title area.
		model.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if ("valid".equals(evt.getPropertyName())) {
					getButton(OK).setEnabled(model.isValid());
					// An invalid model with an empty error list clears the message instead of
					// failing on get(0).
					if (!model.isValid() && model.getErrors().size() > 0) {
						setErrorMessage(model.getErrors().get(0));
					} else {
						setErrorMessage(null);
					}
				}
			}
		});
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.eclipse.jface.window.Window#initializeBounds()
	 */
	@Override
	protected void initializeBounds() {
		super.initializeBounds();
		// Uses the generic initial size as the floor, so the user can enlarge the dialog but never
		// shrink it below the size it opened with.
		getShell().setMinimumSize(getInitialSize());
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitleImage(UiTools.getPNGImage("index-64"));
		helpService.handleDialogHelpEvent(this);
		getShell().setText("Table indexes");
		setTitle("Index management dialog");
		setMessage("Manage table indexes");
		Composite container = (Composite) super.createDialogArea(parent);

		// The form shares this model, so the edits made in it are exactly what okPressed later
		// flushes.
		DwhIndexesForm form = new DwhIndexesForm(container, model, helpService);
		form.setLayoutData(new GridData(GridData.FILL_BOTH));

		return container;

	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// OK is the default button, so pressing Enter commits.
		createButton(parent, OK, IDialogConstants.OK_LABEL, true);
		createButton(parent, CANCEL, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected void okPressed() {
		try {
			// flush runs before super.okPressed so that a back-end failure skips the close. The
			// handler reports the failure, passing a supplier that reads the server version from
			// the model's back end, and the edits stay in place.
			model.flush();
			super.okPressed();
		} catch (BackEndException e) {
			ExceptionUtils.handleException(
					e,
					"Can't update indexes",
					() -> ServerVersion.getServerVersion(model.getBackEnd()));
		}
	}

	@Override
	protected Point getInitialSize() {
		return IAppConstants.Sizes.getGenericDialog();
	}
}
