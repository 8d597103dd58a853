/*
 * Lets the user edit the owner attribute of a selected table, column, or list of either through a
 * small input dialog. Each execute overload reads the current owner and opens a CustomInputDialog.
 * When OK is pressed with a changed value, it writes the new owner to the data catalog through the
 * schema service and then updates the in-memory element. For list selections, sameOwner decides
 * whether the dialog is prefilled with the common owner or with the MULTIPLE_VALUES placeholder.
 */
package com.tellenia.dv.gui.admin.studio.handlers.datasources;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Schemas.Column;
import com.tellenia.dv.gui.admin.backend.Schemas.Table;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.utils.ColumnList;
import com.tellenia.dv.gui.admin.studio.ui.utils.TableList;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;

public class SetOwnerHandler {

	/**
	 * Shown when the selected elements do not share one owner; because the change check compares
	 * against it, submitting the placeholder unchanged writes nothing.
	 */
	private static String MULTIPLE_VALUES = "<multiple values>";

	@Inject
	private IBackEnd backend;

	@Execute
	public void execute(final @Named("activeShell") Shell shell,
			@Named(IServiceConstants.ACTIVE_SELECTION) final Table table) {
		String initVal = table.getAttribute("owner");
		InputDialog dlg = new CustomInputDialog(shell, "Set owner", "Enter new owner:", initVal);
		if (dlg.open() == InputDialog.OK) {
			if (!dlg.getValue().equals(initVal)) {
				UiTools.safeExecute(() -> {
					// The catalog is written first; if that call throws, the local attribute is
					// left as it was, so the element still matches the server.
					this.backend.getSchemaService().setDataCatalogAttribute(table.getFullName(), "owner", dlg.getValue());
					table.setAttribute("owner", dlg.getValue());
				}, "Can't set owner for the given table", () -> ServerVersion.getServerVersion(backend));
			}
		}
	}

	@Execute
	public void execute(final @Named("activeShell") Shell shell,
			@Named(IServiceConstants.ACTIVE_SELECTION) final TableList tables) {

		// Example: owners {etl, etl} give one distinct value, so etl is prefilled. {etl, sales} or
		// an empty list give a count other than one, so the placeholder is shown and get(0) is
		// never reached on an empty list.
		String initVal = sameOwner(tables) ? tables.get(0).getAttribute("owner") : MULTIPLE_VALUES;
		InputDialog dlg = new CustomInputDialog(shell, "Set owner", "Enter new owner:", initVal);
		if (dlg.open() == InputDialog.OK) {
			if (!dlg.getValue().equals(initVal)) {
				UiTools.safeExecute(() -> {
					// Elements are written and updated locally one at a time, so if one backend
					// call fails, the earlier ones stay changed and the remaining ones are not
					// attempted.
					for (Table table : tables) {
						this.backend.getSchemaService().setDataCatalogAttribute(table.getFullName(), "owner", dlg.getValue());
						table.setAttribute("owner", dlg.getValue());
					}
				}, "Can't set owner for the given tables", () -> ServerVersion.getServerVersion(backend));
			}
		}
	}

	@Execute
	public void execute(final @Named("activeShell") Shell shell,
			@Named(IServiceConstants.ACTIVE_SELECTION) final Column column) {
		String initVal = column.getAttribute("owner");
		InputDialog dlg = new CustomInputDialog(shell, "Set owner", "Enter new owner:", initVal);
		if (dlg.open() == InputDialog.OK) {
			if (!dlg.getValue().equals(initVal)) {
				UiTools.safeExecute(() -> {
					this.backend.getSchemaService().setDataCatalogAttribute(column.getFullName(), "owner", dlg.getValue());
					column.setAttribute("owner", dlg.getValue());
				}, "Can't set owner for the given column", () -> ServerVersion.getServerVersion(backend));
			}
		}
	}

	@Execute
	public void execute(final @Named("activeShell") Shell shell,
			@Named(IServiceConstants.ACTIVE_SELECTION) final ColumnList columns) {
		String initVal = sameOwner(columns) ? columns.get(0).getAttribute("owner") : MULTIPLE_VALUES;
		InputDialog dlg = new CustomInputDialog(shell, "Set owner", "Enter new owner:", initVal);
		if (dlg.open() == InputDialog.OK) {
			if (!dlg.getValue().equals(initVal)) {
				UiTools.safeExecute(() -> {
					for (Column column : columns) {
						this.backend.getSchemaService().setDataCatalogAttribute(column.getFullName(), "owner", dlg.getValue());
						column.setAttribute("owner", dlg.getValue());
					}
				}, "Can't set owner for the given columns", () -> ServerVersion.getServerVersion(backend));
			}
		}
	}

	/**
	 * Counts distinct owner values, with null counted as a value of its own; returns true only
	 * when exactly one remains.
	 */
	private boolean sameOwner(TableList tables) {
		if (tables.stream().map(t -> t.getAttribute("owner")).distinct().count() == 1) {
			return true;
		}
		return false;
	}

	private boolean sameOwner(ColumnList columns) {
		if (columns.stream().map(t -> t.getAttribute("owner")).distinct().count() == 1) {
			return true;
		}
		return false;
	}

	private class CustomInputDialog extends InputDialog {

		CustomInputDialog(Shell parentShell, String dialogTitle, String dialogMessage, String initialValue) {
			// No validator is passed, so any text, including an empty one, is accepted.
			super(parentShell, dialogTitle, dialogMessage, initialValue, null);

			this.setShellStyle(SWT.TITLE | SWT.CLOSE | SWT.RESIZE);
		}

		@Override
		protected void initializeBounds() {
			super.initializeBounds();

			// Pinning the minimum to the initial size stops the user from shrinking the dialog
			// below its first layout, while RESIZE still allows growing it.
			getShell().setMinimumSize(getInitialSize());
		}

		@Override
		protected Point getInitialSize() {
			Point initialSize = super.getInitialSize();

			// Only the width is capped: a computed size of 850x200 becomes 600x200, so a long
			// initial value cannot make the dialog very wide.
			if (initialSize.x > 600) {
				initialSize.x = 600;
			}

			return initialSize;
		}
	}

}
