/*
 * A modeless dialog that collects CSV export settings and writes either the result of an SQL query
 * or a given list of rows to a file through the backend query service. The constructor that is
 * used picks the source: with a query, an SQL editor is shown; with rows, no editor is built.
 * Widgets are filled from Eclipse instance preferences and checked on every edit. On Export, the
 * file name preference is saved right away, while other changed settings are saved only after a
 * confirmation. The export then runs on a worker thread that shares canceledFlag with the backend
 * call and reports back to the UI thread through syncExec.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor.csv;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.help.IHelpService;
import com.tellenia.dv.gui.admin.studio.IAppConstants;
import com.tellenia.dv.gui.admin.studio.Notification;
import com.tellenia.dv.gui.admin.studio.NotificationService;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.ProgressLabel;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.error.ExceptionUtils;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.SQLEditor;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.configuration.SQLContentProvider;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.osgi.service.prefs.BackingStoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CsvExportDialog extends TitleAreaDialog {

    private static Logger logger = LoggerFactory.getLogger(CsvExportDialog.class);

    /**
     * Name proposed in the Select file chooser only; the field's initial text comes from the
     * preference default instead.
     */
    private static final String DEFAULT_FILE_NAME = "export.csv";

    private IBackEnd backEnd;

    private IHelpService helpService;

    /**
     * SQL text to export in query mode; stays null in the rows constructor and is replaced by the
     * editor's text when Export is pressed.
     */
    private String query;

    /**
     * A non-null value selects rows mode: no SQL editor is created and these rows, with
     * columnheaders, are exported directly.
     */
    private List<List<String>> objects = null;

    private String[] columnheaders = null;

    private Text fileNameField;

    private Text quoteCharWidget;

    private Button enableQuoteWidget;

    private Combo encodingCombo;

    private Button exportHeadersWidget;

    private Text separatorCharWidget;

    private ProgressLabel progressLabel;

    private Composite dialogArea;

    /**
     * Worker of the most recent export; cancelPressed checks whether it is still alive to decide
     * between stopping the export and closing the dialog.
     */
    private Thread thread;

    /**
     * Shared with the backend export call: reset to false at each export start, set to true by
     * cancelPressed while the worker runs, and read by the worker after the call returns to choose
     * between canceled and finished.
     */
    private AtomicBoolean canceledFlag = new AtomicBoolean(false);

    private NotificationService notificationService;

    private Button exportNewLineWidget;

    /**
     * Non-null only in query mode; okPressed and getScript depend on this to know whether an
     * editor exists.
     */
    private StyledText queryText;

    /**
     * This flag and the five below are set by areSettingsChanged and read by savePreferences,
     * which writes only the settings whose flag is true.
     */
    private boolean encodingChanged;

    private boolean quoteCharacterEnablingChanged;

    private boolean quoteCharacterChanged;

    private boolean separatorChanged;

    /**
     * Set and used only inside savePreferencesWithoutConfirmation; the file name does not take
     * part in the confirmed save.
     */
    private boolean fileNameChanged;

    private boolean includeColumnHeadersChanged;

    private boolean exportNewLineCharacterChanged;

    private IEclipseContext context;

    public CsvExportDialog(Shell parentShell, String query, IHelpService helpService, IBackEnd backEnd,
            NotificationService notificationService, IEclipseContext context) {
        super(parentShell);
        // MODELESS together with setBlockOnOpen(false) makes open() return at once, so the caller
        // and other windows stay usable while an export runs.
        super.setShellStyle(SWT.CLOSE | SWT.MODELESS | SWT.BORDER | SWT.TITLE | SWT.MIN | SWT.RESIZE);
        setBlockOnOpen(false);
        this.query = query;
        this.helpService = helpService;
        this.backEnd = backEnd;
        this.notificationService = notificationService;
        this.context = context;
    }

    public CsvExportDialog(Shell parentShell, List<List<String>> objects, String[] columnheaders,
            IHelpService helpService, IBackEnd backEnd, NotificationService notificationService, IEclipseContext context) {
        super(parentShell);
        super.setShellStyle(SWT.CLOSE | SWT.MODELESS | SWT.BORDER | SWT.TITLE | SWT.MIN | SWT.RESIZE);
        setBlockOnOpen(false);
        this.objects = objects;
        this.columnheaders = columnheaders;
        this.helpService = helpService;
        this.backEnd = backEnd;
        this.notificationService = notificationService;
        this.context = context;
    }

    /**
     * Uses the initial size as the minimum, so the window can grow but cannot be made smaller than
     * it first opened.
     */
    @Override
    protected void initializeBounds() {
        super.initializeBounds();
        getShell().setMinimumSize(getInitialSize());
    }

    /**
     * Widgets fill a four-column grid in creation order, so moving a widget changes which cell it
     * lands in. initDefaults runs before bindValidator, so the preference values set there fire no
     * validation while the Export button, which JFace creates after the dialog area, does not
     * exist yet.
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        helpService.handleDialogHelpEvent(this);
        setTitle("CSV export");
        setTitleImage(UiTools.getPNGImage("csv-import64"));
        setMessage("This dialog allows to export the table, view or the result of the query to CSV file");
        dialogArea = new Composite(parent, SWT.NONE);
        dialogArea.setLayoutData(new GridData(GridData.FILL_BOTH));
        dialogArea.setLayout(new GridLayout(4, false));
        Label label = new Label(dialogArea, SWT.NONE);
        label.setText("File name");
        GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = 3;
        Composite panel = new Composite(dialogArea, SWT.NONE);
        panel.setLayoutData(layoutData);
        panel.setLayout(UiTools.createZeroMarginGridLayout(2));
        fileNameField = new Text(panel, SWT.BORDER);
        fileNameField.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        Button selectFile = new Button(panel, SWT.NONE);
        selectFile.setImage(UiTools.getPNGImage("open"));
        selectFile.setText("Select");
        selectFile.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                FileDialog fileDialog = new FileDialog(getShell(), SWT.SAVE | SWT.APPLICATION_MODAL);
                // The save dialog asks before overwriting an existing file; a null result means
                // the user cancelled, and then the field keeps its text.
                fileDialog.setOverwrite(true);
                fileDialog.setText("Select file");
                fileDialog.setFilterExtensions(new String[] { "*.csv" });
                fileDialog.setFilterNames(new String[] { "CSV file (*.csv)" });
                fileDialog.setFileName(DEFAULT_FILE_NAME);
                String fileName = fileDialog.open();
                if (fileName != null) {
                    fileNameField.setText(fileName);
                }
            }
        });
        label = new Label(dialogArea, SWT.NONE);
        label.setText("Encoding");
        encodingCombo = new Combo(dialogArea, SWT.READ_ONLY);
        // The encoding list is every charset name known to the running JVM, so the backend
        // receives a name Charset can resolve.
        Set<String> endogings = Charset.availableCharsets().keySet();
        encodingCombo.setItems(endogings.toArray(new String[endogings.size()]));
        encodingCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        exportHeadersWidget = new Button(dialogArea, SWT.CHECK);
        exportHeadersWidget.setText("Include column headers");
        exportHeadersWidget.setLayoutData(new GridData());

        exportNewLineWidget = new Button(dialogArea, SWT.CHECK);
        exportNewLineWidget.setText("Export newline as \\n");
        exportNewLineWidget.setLayoutData(new GridData());

        label = new Label(dialogArea, SWT.NONE);
        label.setText("Separator");
        separatorCharWidget = new Text(dialogArea, SWT.BORDER);
        separatorCharWidget.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        enableQuoteWidget = new Button(dialogArea, SWT.CHECK);
        enableQuoteWidget.setText("Quote character");
        enableQuoteWidget.setLayoutData(new GridData());
        quoteCharWidget = new Text(dialogArea, SWT.BORDER);
        quoteCharWidget.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // Greys out the quote text whenever quoting is switched off; a second listener added in
        // bindValidator also revalidates on the same click.
        enableQuoteWidget.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                quoteCharWidget.setEnabled(enableQuoteWidget.getSelection());
            }
        });
        if (objects == null) {
            Label source = new Label(dialogArea, SWT.NONE);
            source.setText("Source");
            SQLEditor sqlSourceViewer = SQLEditor.getFullEditor(dialogArea, SWT.BORDER, false);
            sqlSourceViewer.initialize(true, true, true);
            sqlSourceViewer.setContentProvider(ContextInjectionFactory.make(SQLContentProvider.class, context));
            queryText = sqlSourceViewer.getTextWidget();
            layoutData = new GridData(GridData.FILL_BOTH);
            layoutData.horizontalSpan = 3;
            queryText.setLayoutData(layoutData);
            // The same GridData instance is used for both the text widget and the editor control,
            // so both span three columns and fill the remaining space.
            sqlSourceViewer.getControl().setLayoutData(layoutData);
            UiTools.enableCtrlAfor(queryText);
            if (query != null)
                queryText.setText(query);
        }

        // Created on parent rather than dialogArea, so the deepEnable calls that disable the
        // inputs during an export leave the progress label alone.
        progressLabel = new ProgressLabel(parent);
        progressLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        initDefaults();
        bindValidator();
        return dialogArea;
    }

    /**
     * Revalidates on each edit of the four text-like inputs and on the quote toggle; the header
     * and newline checkboxes cannot make the input invalid and are not bound.
     */
    private void bindValidator() {
        ModifyListener validator = new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {
                validate();
            }
        };
        encodingCombo.addModifyListener(validator);
        quoteCharWidget.addModifyListener(validator);
        separatorCharWidget.addModifyListener(validator);
        fileNameField.addModifyListener(validator);
        enableQuoteWidget.setEnabled(true);
        enableQuoteWidget.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                validate();
            }
        });
    }

    /**
     * The checks run in order and stop at the first failure, which shows its message and disables
     * Export. Only the file name is trimmed, so a single space is accepted as separator or quote.
     * The separator may be one character or the two-character text backslash-t: ";" and "\t" pass,
     * ";;" fails.
     */
    private void validate() {
        if (fileNameField.getText().trim().isEmpty()) {
            setErrorMessage("File name is empty.");
            setCanExport(false);
            return;
        }
        if (encodingCombo.getText().trim().isEmpty()) {
            setErrorMessage("No encoding specified.");
            setCanExport(false);
            return;
        }
        if (enableQuoteWidget.getSelection()) {
            String quote = quoteCharWidget.getText();
            if (quote.isEmpty()) {
                setErrorMessage("No quote character specified.");
                setCanExport(false);
                return;
            }
            if (quote.length() > 1) {
                setErrorMessage("Illegal quote character specified. Only a single character.");
                setCanExport(false);
                return;
            }
        }
        if (separatorCharWidget.getText().isEmpty()) {
            setErrorMessage("No separator character specified.");
            setCanExport(false);
            return;
        }
        if (separatorCharWidget.getText().length() > 1
                && !separatorCharWidget.getText().equalsIgnoreCase("\\t")) {
            setErrorMessage("Illegal separator character specified. Only a single character or '\\t' allowed.");
            setCanExport(false);
            return;
        }

        setErrorMessage(null);
        setCanExport(true);
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        super.createButtonsForButtonBar(parent);
        // The OK button id is kept, so setCanExport and finished still address it as OK.
        getButton(OK).setText("Export");
    }

    // The two-character text "\t" stands for a tab
    private char parseCharString(String charString) {
        if (charString.equals("\\t"))
            return '\t';
        // Callers rely on validate having rejected empty text, since charAt(0) on an empty string
        // throws.
        return charString.charAt(0);
    }

    /**
     * Does not close the dialog. It locks the inputs, saves settings, and starts the worker; the
     * dialog closes only when the worker reports success in finished.
     */
    @Override
    protected void okPressed() {
        // A previous cancelled run leaves the flag true, so it has to be cleared or the new export
        // would stop at once.
        canceledFlag.set(false);
        // Cancel stays enabled during the export because cancelPressed then acts as a stop
        // request.
        getButton(CANCEL).setEnabled(true);
        UiTools.deepEnable(dialogArea, false);
        progressLabel.setProgress();
        setCanExport(false);
        if (queryText != null)
            query = getScript();

        // All widget values are read here on the UI thread into finals, because SWT widgets must
        // not be touched from the worker thread.
        final String fileName = fileNameField.getText();
        final String encoding = encodingCombo.getText();
        // For example, ";" gives ';' and the text "\t" gives a tab character.
        final Character separatorChar = parseCharString(separatorCharWidget.getText());
        // A null quote character tells the backend that quoting is switched off.
        final Character quoteChar = enableQuoteWidget.getSelection() ? parseCharString(quoteCharWidget.getText())
                : null;
        final boolean exportHeaders = exportHeadersWidget.getSelection();
        final boolean exportNewLine = exportNewLineWidget.getSelection();

        // The file name is stored on every export without asking; a failure only reports an error
        // and does not stop the export.
        UiTools.safeExecute(new ExceptionExecutable() {

            @Override
            public void run() throws Exception {
                savePreferencesWithoutConfirmation();
            }
        }, "Unable to save the settings.", () -> ServerVersion.getServerVersion(backEnd));

        // The previous answer to the save-settings confirmation, kept under the notifications
        // node, is passed as the default for the notification service, and the new answer is
        // stored back under the same key.
        if (areSettingsChanged()) {
            IEclipsePreferences prefs = InstanceScope.INSTANCE
                    .getNode("com.tellenia.dv.gui.admin.studio.notifications");
            boolean confirm = prefs.getBoolean("ui.sqleditor.saveExportPreferencesLastDesion", false);

            confirm = notificationService.confirm(Notification.Confirm.EXPORT_SAVE_SETTINGS, confirm);
            prefs.putBoolean("ui.sqleditor.saveExportPreferencesLastDesion", confirm);
            if (confirm) {
                UiTools.safeExecute(new ExceptionExecutable() {

                    @Override
                    public void run() throws Exception {
                        savePreferences();

                    }
                }, "Unable to save the settings.", () -> ServerVersion.getServerVersion(backEnd));
            }
        }
        // Exactly one of the two backend overloads runs, chosen by whether the dialog was built
        // with rows.
        thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (objects == null) {
                        backEnd.getQueryService().exportDataToCsv(query, fileName, encoding,
                                separatorChar, quoteChar, exportHeaders, canceledFlag, exportNewLine);
                    } else {
                        backEnd.getQueryService().exportDataToCsv(objects, columnheaders, fileName,
                                encoding, separatorChar, quoteChar, exportHeaders, canceledFlag, exportNewLine);
                    }

                } catch (final Exception e) {
                    // Any exception is handed to error on the UI thread, and the return keeps the
                    // worker from also calling canceled or finished.
                    Display.getDefault().syncExec(new Runnable() {

                        @Override
                        public void run() {
                            error(e);
                        }
                    });
                    return;
                }
                // The flag is checked only after the backend call returns, so a cancel that
                // arrives late still leads to canceled, even if the file was fully written.
                if (canceledFlag.get()) {
                    Display.getDefault().syncExec(new Runnable() {

                        @Override
                        public void run() {
                            canceled();
                        }
                    });
                } else {
                    Display.getDefault().syncExec(new Runnable() {

                        @Override
                        public void run() {
                            finished();
                        }
                    });
                }
            }
        });
        thread.start();
    }

    /**
     * Compares the field with the stored value (or the default when nothing is stored) and writes
     * and flushes only when they differ.
     */
    private void savePreferencesWithoutConfirmation() throws BackingStoreException {
        IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode("com.tellenia.dv.gui.admin.studio");

        fileNameChanged = !prefs.get("ui.sqleditor.exportFileName",
                IAppConstants.DEFAULT_SQLEDITOR_EXPORT_FILE_NAME).equals(fileNameField.getText());

        if (fileNameChanged) {
            prefs.put("ui.sqleditor.exportFileName", fileNameField.getText());
            prefs.flush();
        }
    }

    /**
     * Must run after areSettingsChanged has set the flags it reads. The quote character is written
     * only while quoting is on, so a disabled quote text never replaces the saved one. One flush
     * at the end persists everything.
     */
    private void savePreferences() throws BackingStoreException {
        IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode("com.tellenia.dv.gui.admin.studio");

        if (separatorChanged) {
            prefs.put("ui.sqleditor.exportSeparator", separatorCharWidget.getText());
        }
        if (quoteCharacterChanged && enableQuoteWidget.getSelection()) {
            prefs.put("ui.sqleditor.exportQuoteCharacter", quoteCharWidget.getText());
        }
        if (encodingChanged) {
            prefs.put("ui.sqleditor.exportEncoding", encodingCombo.getText());
        }
        if (quoteCharacterEnablingChanged) {
            prefs.putBoolean("ui.sqleditor.exportEnableQuoteCharacter",
                    enableQuoteWidget.getSelection());
        }
        if (includeColumnHeadersChanged) {
            prefs.putBoolean("ui.sqleditor.exportIncludeColumnHeaders",
                    exportHeadersWidget.getSelection());
        }
        if (exportNewLineCharacterChanged) {
            prefs.putBoolean("ui.sqleditor.saveExportNewLineCharacter",
                    exportNewLineWidget.getSelection());
        }
        prefs.flush();
    }

    /**
     * Runs on the UI thread. After showing the file statistics, super.okPressed closes the dialog
     * with the OK return code.
     */
    private void finished() {
        progressLabel.setLabel("");
        String fileStats = UiTools.getGeneratedFileStats(fileNameField.getText());
        MessageDialog.openInformation(getParentShell(), "Export successful",
                "Data has been successfully exported into the CSV file '" + fileNameField.getText() + "'. "
                        + fileStats);
        super.okPressed();
    }

    /**
     * While the worker is alive this only raises the stop flag and leaves the dialog open; the
     * worker later calls canceled. Otherwise it closes the dialog as usual.
     */
    @Override
    protected void cancelPressed() {
        if (thread != null && thread.isAlive()) {
            canceledFlag.set(true);
        } else {
            super.cancelPressed();
        }
    }

    @Override
    protected void handleShellCloseEvent() {
        // Closing the window behaves like Cancel, so a running export is stopped first.
        cancelPressed();
    }

    /**
     * Shows the error and then restores the inputs and the Export button, so the user can correct
     * the settings and retry in the same dialog.
     */
    private void error(Exception e) {
        ExceptionUtils.handleException(e, "Unable to export data to CSV.",
                () -> ServerVersion.getServerVersion(backEnd));
        getButton(CANCEL).setEnabled(true);
        UiTools.deepEnable(dialogArea, true);
        progressLabel.setLabel("");
        setCanExport(true);
    }

    /**
     * Restores the same state as error, without a message, so another export can be started.
     */
    private void canceled() {
        getButton(CANCEL).setEnabled(true);
        UiTools.deepEnable(dialogArea, true);
        progressLabel.setLabel("");
        setCanExport(true);
    }

    /**
     * Each key and default here must match the ones areSettingsChanged compares against; otherwise
     * unchanged settings would be seen as changed and the user asked to save them.
     */
    private void initDefaults() {
        IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode("com.tellenia.dv.gui.admin.studio");
        encodingCombo.setText(prefs.get("ui.sqleditor.exportEncoding", "UTF-8"));
        enableQuoteWidget.setSelection(prefs.getBoolean(
                "ui.sqleditor.exportEnableQuoteCharacter",
                IAppConstants.DEFAULT_SQLEDITOR_EXPORT_ENABLE_QUOTE_CHARACTER));
        quoteCharWidget.setText(prefs.get("ui.sqleditor.exportQuoteCharacter", "\""));
        separatorCharWidget.setText(prefs.get("ui.sqleditor.exportSeparator", ","));
        fileNameField.setText(prefs.get("ui.sqleditor.exportFileName",
                IAppConstants.DEFAULT_SQLEDITOR_EXPORT_FILE_NAME));
        exportHeadersWidget.setSelection(prefs.getBoolean(
                "ui.sqleditor.exportIncludeColumnHeaders",
                IAppConstants.DEFAULT_SQLEDITOR_EXPORT_INCLUDE_COLUMN_HEADERS));
        exportNewLineWidget.setSelection(prefs.getBoolean(
                "ui.sqleditor.saveExportNewLineCharacter",
                IAppConstants.DEFAULT_SQLEDITOR_EXPORT_NEWLINE_CHARACTER));
    }

    /**
     * Boolean settings use XOR, which is true only when the stored value and the checkbox differ.
     * For example, a stored separator "," with ";" in the field sets separatorChanged, and the
     * method returns true.
     */
    private boolean areSettingsChanged() {
        IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode("com.tellenia.dv.gui.admin.studio");
        encodingChanged = !prefs.get("ui.sqleditor.exportEncoding", "UTF-8").equals(encodingCombo.getText());
        quoteCharacterEnablingChanged = prefs.getBoolean(
                "ui.sqleditor.exportEnableQuoteCharacter",
                IAppConstants.DEFAULT_SQLEDITOR_EXPORT_ENABLE_QUOTE_CHARACTER)
                ^ enableQuoteWidget.getSelection();
        // Recomputed only while quoting is on; otherwise the flag keeps its value from an earlier
        // call, and savePreferences still skips the quote character because it also requires
        // quoting to be on.
        if (enableQuoteWidget.getSelection()) {
            quoteCharacterChanged = !prefs.get("ui.sqleditor.exportQuoteCharacter", "\"")
                    .equals(quoteCharWidget.getText());
        }

        separatorChanged = !prefs.get("ui.sqleditor.exportSeparator", ",").equals(separatorCharWidget.getText());
        includeColumnHeadersChanged = prefs.getBoolean(
                "ui.sqleditor.exportIncludeColumnHeaders",
                IAppConstants.DEFAULT_SQLEDITOR_EXPORT_INCLUDE_COLUMN_HEADERS)
                ^ exportHeadersWidget.getSelection();
        exportNewLineCharacterChanged = prefs.getBoolean(
                "ui.sqleditor.saveExportNewLineCharacter",
                IAppConstants.DEFAULT_SQLEDITOR_EXPORT_NEWLINE_CHARACTER)
                ^ exportNewLineWidget.getSelection();

        if (encodingChanged || quoteCharacterEnablingChanged || quoteCharacterChanged
                || separatorChanged || includeColumnHeadersChanged || exportNewLineCharacterChanged) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected Point getInitialSize() {
        // Also used as the minimum size through initializeBounds.
        return IAppConstants.Sizes.getGenericDialog();
    }

    /**
     * Only the Export button is toggled; Cancel is left as it is.
     */
    private void setCanExport(boolean canFinish) {
        getButton(OK).setEnabled(canFinish);
    }

    /**
     * Only valid in query mode, because queryText is null when the dialog was built with rows.
     */
    public String getScript() {
        return queryText.getText();
    }
}
