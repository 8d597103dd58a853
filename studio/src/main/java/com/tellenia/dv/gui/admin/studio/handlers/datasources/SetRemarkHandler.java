/*
 * Edits the description of the selected table or column. Each execute overload opens a resizable
 * input dialog prefilled with the current description and guarded by RemarkLengthValidator. On OK,
 * the text is sent to the schema service through UiTools.safeExecute, even when it was not
 * changed.
 */
package com.tellenia.dv.gui.admin.studio.handlers.datasources;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Schemas.Column;
import com.tellenia.dv.gui.admin.backend.Schemas.Table;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.help.IHelpService;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;

public class SetRemarkHandler {

	@Inject
	IHelpService helpService;

	@Inject
	IBackEnd backend;

	/**
	 * Returning a message makes JFace show it and disable OK, while returning null marks the text
	 * valid; for example, 255 characters pass and 256 produce the error.
	 */
	private final class RemarkLengthValidator implements IInputValidator {
		@Override
		public String isValid(String newText) {
			if (newText.length() > 255) {
				return String.format("Description is too long. It should not exceed %d characters." , 255);
			}

			return null;
		}
	}
	
	@Execute
	public void execute(final @Named("activeShell") Shell shell,
			@Named(IServiceConstants.ACTIVE_SELECTION) final Table table) {
		InputDialog dlg = new CustomInputDialog(shell, "Set description", "Set table description", table.getDescription(), new RemarkLengthValidator());
		// Cancel leaves the description untouched; the validator has already rejected texts over
		// 255 characters, so OK only returns accepted input.
		if (dlg.open() == InputDialog.OK) {
			UiTools.safeExecute(new ExceptionExecutable() {
				@Override
				public void run() throws Exception {
					SetRemarkHandler.this.backend.getSchemaService().setRemark(table, dlg.getValue());
				}
			}, "Can't set description for the given table", () -> ServerVersion.getServerVersion(backend));
		}
	}

	@Execute
	public void execute(final @Named("activeShell") Shell shell,
			@Named(IServiceConstants.ACTIVE_SELECTION) final Column column) {
		InputDialog dlg = new CustomInputDialog(shell, "Set description", "Set column description", column.getDescription(), new RemarkLengthValidator());
		if (dlg.open() == InputDialog.OK) {
			UiTools.safeExecute(new ExceptionExecutable() {
				@Override
				public void run() throws Exception {
					SetRemarkHandler.this.backend.getSchemaService().setRemark(column, dlg.getValue());
				}
			}, "Can't set description for the given column", () -> ServerVersion.getServerVersion(backend));
		}
	}
	
	private class CustomInputDialog extends InputDialog {

		public CustomInputDialog(Shell parentShell, String dialogTitle, String dialogMessage, String initialValue, IInputValidator validator){
	        super(parentShell, dialogTitle, dialogMessage, initialValue, validator);

	        this.setShellStyle(SWT.TITLE | SWT.CLOSE | SWT.RESIZE);
		}

		@Override
		protected void initializeBounds() {
		   super.initializeBounds();

		   // The minimum equals the width-capped initial size, so the dialog can grow but not
		   // shrink below its first layout.
		   getShell().setMinimumSize(getInitialSize());
		}
		
		@Override
		protected Point getInitialSize() {
			Point initialSize = super.getInitialSize();

			// A width above 600 pixels is cut to 600; the height is kept.
			if (initialSize.x > 600) {
			   initialSize.x = 600;
			}

			return initialSize;
		}
	}

}
