/*
 * Collects where an exported script should go, plus two options, and then writes the script there.
 * createControl builds check boxes for purging and for maintenance mode, and three radio buttons
 * for a file, the clipboard or a new SQL editor. Their listeners store each choice in fields that
 * export reads later. The page is complete once a non-empty file name is set in file mode, or as
 * soon as the clipboard or editor is picked. export may first add purge statements through the
 * backend's export service, then hands the builder to the chosen destination, which reports one
 * unit of progress and queues an information dialog on the UI thread.
 */
package com.tellenia.dv.gui.admin.studio.ui.wizards.export;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Text;

public class SaveExportPage extends WizardPage implements ExportWizard.IExportWizardPage {

	/**
	 * Separator passed to the backend when it writes the purge statements.
	 */
	private static final String SEPARATOR = ";;";

	/**
	 * The command and handler services run the open-SQL-editor command, and backEnd supplies the
	 * purge export; all three are filled in by injection.
	 */
	@Inject
	protected ECommandService commandService;

	@Inject
	protected EHandlerService handlerService;

	@Inject
	private IBackEnd backEnd;

    /**
     * Empty until the user types or picks a file; file-mode completeness is based on it.
     */
    private String fileName = "";

    /**
     * These fields are volatile, so a value written by a UI listener is visible to whichever
     * thread later calls export.
     */
    private volatile ExportDestination exportDestination = ExportDestination.FILE;

    private volatile boolean purgeSystem = false;

    private volatile boolean isMaintenanceModeExport = true;

	public SaveExportPage() {
		super("Save exported script");
		this.setTitle("Save exported script");
		this.setDescription("Define export destination");
		// The page starts incomplete because the default destination is a file and no name has
		// been entered yet.
		this.setPageComplete(false);
	}

    public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		setControl(container);
		// Three columns: the check boxes and the clipboard and editor radios span the whole row,
		// while the file row holds radio, text field and Select button.
		container.setLayout(new GridLayout(3, false));

		final Button purgeSystemButton = new Button(container, SWT.CHECK);
		// The initial widget state mirrors the field defaults: purge off, maintenance mode on.
		purgeSystemButton.setSelection(purgeSystem);
		purgeSystemButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		purgeSystemButton.setText("Purge the system before doing the actual import");
		purgeSystemButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				purgeSystem = purgeSystemButton.getSelection();
			}
		});

		final Button maintenanceModeExportButton = new Button(container, SWT.CHECK);
		maintenanceModeExportButton.setSelection(isMaintenanceModeExport);
		maintenanceModeExportButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		maintenanceModeExportButton.setText("Import in the maintenance mode");
		maintenanceModeExportButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				isMaintenanceModeExport = maintenanceModeExportButton.getSelection();
			}
		});

		final Button toFileButton = new Button(container, SWT.RADIO);
		toFileButton.setSelection(true);
		toFileButton.setText("Save to file");

		final Text fileNameField = new Text(container, SWT.BORDER);
		fileNameField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		fileNameField.setSize(449, 21);
		// Every edit stores the text and completes the page only when it is non-empty.
		fileNameField.addModifyListener((final ModifyEvent e) -> {
			fileName = fileNameField.getText();
			setPageComplete(!fileName.isEmpty());
		});

		final Button selectFile = new Button(container, SWT.NONE);
		selectFile.setSize(43, 25);
		selectFile.setText("Select");
		selectFile.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				FileDialog fileDialog = new FileDialog(getShell(), SWT.SAVE | SWT.APPLICATION_MODAL);
				fileDialog.setOverwrite(true);
				fileDialog.setText("Select file");
				fileDialog.setFilterExtensions(new String[] { "*.sql" });
				fileDialog.setFilterNames(new String[] { "SQL UTF-8 file (*.sql)" });
				fileDialog.setFileName("dv-export.sql");
				// open returns null when the dialog is cancelled, which leaves the field
				// untouched; setText fires the modify listener, which updates fileName and
				// completeness.
				String fileName = fileDialog.open();
				if (fileName != null) {
					fileNameField.setText(fileName);
				}
			}
		});

		toFileButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				// SWT sends a selection event to the radio being deselected as well, so only the
				// newly selected button acts.
				if (hasSelection(e)) {
					exportDestination = ExportDestination.FILE;
					fileNameField.setEnabled(true);
					selectFile.setEnabled(true);
					// Returning to file mode recomputes completeness from the stored name, so an
					// empty name makes the page incomplete again.
					setPageComplete(!fileName.isEmpty());
				}
			}
		});

		final Button toClipboard = new Button(container, SWT.RADIO);
		toClipboard.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));
		toClipboard.setText("Copy to clipboard");
		toClipboard.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				if (hasSelection(e)) {
					exportDestination = ExportDestination.CLIPBOARD;
					updatePageControls(fileNameField, selectFile);
				}
			}
		});

		final Button toEditor = new Button(container, SWT.RADIO);
		toEditor.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));
		toEditor.setText("Open in new SQL editor");
		toEditor.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				if (hasSelection(e)) {
					exportDestination = ExportDestination.EDITOR;
					updatePageControls(fileNameField, selectFile);
				}
			}
		});

	}

	/**
	 * Returns the selection state of the radio button that fired the event, so each handler can
	 * tell selection from deselection.
	 */
	private boolean hasSelection(final SelectionEvent e) {
		final Button radioButton = (Button) e.widget;
		return radioButton.getSelection();
	}

	/**
	 * Clipboard and editor need no file name, so the page is complete at once; the stored name is
	 * kept for a later return to file mode.
	 */
	private void updatePageControls(final Text fileNameField, final Button selectFile) {
		fileNameField.setEnabled(false);
		selectFile.setEnabled(false);
		setPageComplete(true);
	}

	@Override
    public void export(final StringBuilder builder, final IProgressMonitor monitor) throws BackEndException, IOException {
		// Purge statements are inserted at offset 0, ahead of the content already in the builder,
		// so they end up at the start of the exported script.
		if (purgeSystem) {
			backEnd.getExportService().exportPurgeSystemData(builder, SEPARATOR);
		}
        // fileName is passed to all three paths, though only the file path writes to it.
        switch (exportDestination) {
			case FILE:
				exportToFile(fileName, builder, monitor);
				break;
			case CLIPBOARD:
				exportToClipboard(fileName, builder, monitor);
				break;
			case EDITOR:
				exportToEditor(fileName, builder, monitor);
				break;
			default:
				throw new IllegalArgumentException("Export destination is not supported.");
		}
	}

	public boolean isMaintenanceModeExport() {
		return isMaintenanceModeExport;
	}

	/**
	 * If the write throws, no dialog is shown and the IOException reaches the caller.
	 */
	private void exportToFile(final String fileName, final StringBuilder builder, final IProgressMonitor monitor) throws IOException {
		writeToFile(fileName, builder, monitor);
		showFileWriteConfirm(fileName);
	}

	private void writeToFile(final String fileName, final StringBuilder builder, final IProgressMonitor monitor) throws IOException {
		 monitor.beginTask("Write file", 1);

		// Guava writes the whole builder to the file as UTF-8, replacing any content the file
		// already had.
		Files.write(builder, new File(fileName), Charsets.UTF_8);

		monitor.worked(1);
	}

	private void showFileWriteConfirm(final String fileName) {
		final Display display = Display.getDefault();
		// asyncExec returns at once, so export does not wait for the dialog, and timerExec runs on
		// the UI thread to open it 100 ms after that thread picks up the task.
		display.asyncExec(
				() -> {
					display.timerExec(100, () -> {
						MessageDialog dialog = new MessageDialog(display.getActiveShell(), "Export Finished", null,
								"Export file location is:", MessageDialog.INFORMATION, 0, new String[] { IDialogConstants.OK_LABEL }) {
							@Override
							protected Control createCustomArea(Composite parent) {
								Composite composite = new Composite(parent, SWT.NONE);
								composite.setLayoutData(new GridData(GridData.FILL_BOTH));
								GridLayout layout = new GridLayout(1, false);
								layout.marginWidth = 0;
								layout.marginHeight = 0;
								composite.setLayout(layout);
								// A read-only text lets the path be selected and copied, and it
								// wraps long paths inside the fixed 600x200 dialog.
								Text filePath = new Text(composite, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP);
								filePath.setText(fileName);
								GridData gridData = new GridData(SWT.FILL, SWT.TOP, true, false);
								filePath.setLayoutData(gridData);
								composite.setFocus();
								return composite;
							}
							@Override
							protected Point getInitialSize() {
								return new Point(600, 200);
							}
							@Override
							protected boolean isResizable() {
								return true;
							}
						};
						dialog.open();
					});
				});
	}

	private void exportToClipboard(final String fileName, final StringBuilder builder, final IProgressMonitor monitor) {
		copyToClipboard(fileName, builder, monitor);
		showClipboardCopyConfirm();
	}

	private void copyToClipboard(final String fileName, final StringBuilder builder, final IProgressMonitor monitor) {
		 monitor.beginTask("Copy to clipboard", 1);

		// syncExec runs the clipboard work on the UI thread and blocks until the contents are set,
		// so worked(1) only follows the copy.
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				Clipboard cb = new Clipboard(Display.getCurrent());
				TextTransfer textTransfer = TextTransfer.getInstance();
				cb.setContents(new Object[] { builder.toString() },
						new Transfer[] { textTransfer });
			}
		});

		monitor.worked(1);
	}

	private void showClipboardCopyConfirm() {
		showExportConfirm("Export is now available in the clipboard.");
	}

	private void exportToEditor(final String fileName, final StringBuilder builder, final IProgressMonitor monitor) {
		openSqlEditor(fileName, builder, monitor);
	}

	private void openSqlEditor(final String fileName, final StringBuilder builder, final IProgressMonitor monitor) {
		monitor.beginTask("Opening SQL editor", 1);

		final Display display = Display.getDefault();
		// The editor is opened later on the UI thread, so worked(1) and the return from export
		// come before the command runs.
		display.asyncExec(
				() -> {
					display.timerExec(100, () -> {
						Map<String, Object> sqlParams;
						sqlParams = new HashMap<>();
						// All values are strings: the script text, a fixed custom-name value, and
						// two flags given as "true".
						sqlParams.put("com.tellenia.dv.gui.admin.studio.commandparameter.query", builder.toString());
						sqlParams.put("com.tellenia.dv.gui.admin.studio.commandparameter.customname", "IGNORE_CUSTOM_NAME");
						sqlParams.put("com.tellenia.dv.gui.admin.studio.commandparameter.showquery", String.valueOf(true));
						sqlParams.put("com.tellenia.dv.gui.admin.studio.commandparameter.ignorestatementseparator", String.valueOf(true));

						final ParameterizedCommand command = commandService.createCommand("com.tellenia.dv.gui.admin.studio.openSQLEditor", sqlParams);
						handlerService.executeHandler(command);
						// The confirmation is queued only after the handler returns, and unlike
						// the other dialogs it opens without the 100 ms delay.
						showOpenEditorConfirm();
					});
				});

		monitor.worked(1);
	}

	private void showOpenEditorConfirm() {
		final Display display = Display.getDefault();
		display.asyncExec(
				() -> {
					MessageDialog dialog = new MessageDialog(display.getActiveShell(), "Export Finished", null,
							"Export is now available in the SQL editor.", MessageDialog.INFORMATION, 0, new String[] { IDialogConstants.OK_LABEL }) {};
					dialog.open();
				});
	}

	/**
	 * Used by the clipboard path; the dialog opens on the UI thread 100 ms after that thread picks
	 * up the task.
	 */
	private void showExportConfirm(final String message) {
		final Display display = Display.getDefault();
		display.asyncExec(
				() -> {
					display.timerExec(100, () -> {
						MessageDialog dialog = new MessageDialog(display.getActiveShell(), "Export Finished", null,
								message, MessageDialog.INFORMATION, 0, new String[] { IDialogConstants.OK_LABEL }) { };
						dialog.open();
					});
				});
	}

}
