/*
 * Builds an SWT preference page for the SQL editor, fills its controls from stored preference
 * values, and writes the control states back to the instance-scope node under the studio's node
 * name when the dialog is confirmed. Some start values come from fields injected through
 * @Preference; createContents reads others straight from the node and replaces any injected value.
 * createContents must run before performDefaults or performOk, because both use the controls it
 * creates. performOk checks wasShown, so confirming the dialog without ever opening this page
 * writes nothing. updateSqlEditorRatioControls keeps the editor-size scale and its two percentage
 * labels in step.
 */
package com.tellenia.dv.gui.admin.studio.ui.preferences;

import com.tellenia.dv.gui.admin.studio.IAppConstants;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.nio.charset.Charset;
import java.util.Set;

import javax.inject.Inject;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.osgi.service.prefs.BackingStoreException;

/**
 * SQL editor common preferences
 */
class SQLEditorPage extends PreferencePage {

    /**
     * Percent bounds that updateSqlEditorRatioControls clamps the scale to whenever the user moves
     * it. The scale itself spans 0 to 100, so for example 95 is pulled back to 90 and shown as
     * editor 90% and results 10%.
     */
    private static final int MIN_SQL_EDITOR_RATIO = 10;
    private static final int MAX_SQL_EDITOR_RATIO = 90;

    /**
     * Set from the node in createContents and used only as the check box's starting state. It is a
     * boxed Boolean that is unboxed when passed to setSelection.
     */
    private Boolean autoCompleteSelection;

    /**
     * Node used for the direct reads in createContents; performOk fetches the same node again into
     * a local of the same name before writing.
     */
    private IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode("com.tellenia.dv.gui.admin.studio");
    /**
     * Start value for the page size spinner; createContents lifts anything under 20 to 20, the
     * spinner's minimum.
     */
    @Inject @Preference("ui.sqleditor.pagesize")
    private int pageSize;
    /**
     * createContents replaces a value below 20 with 1000, not with the spinner minimum.
     */
    @Inject @Preference("ui.sqleditor.historysize")
    private int historySize;
    /**
     * Passed to the spinner unchanged; SWT adjusts a selection outside the spinner's range into
     * it.
     */
    @Inject @Preference("ui.sqleditor.undoredohistorysize")
    private int undoRedoHistorySize;
    /**
     * A null or empty value falls back to the two-character sequence shown in the field.
     */
    @Inject @Preference("ui.sqleditor.separator")
    private String separator;
    @Inject @Preference("ui.sqleditor.copyDelimiter")
    private String copyDelimiter;
    /**
     * createContents overwrites this with a direct read of the same key, defaulting to 200, before
     * showing it.
     */
    @Inject @Preference("ui.sqleditor.columnwidth")
    private int columnWidth;
    /**
     * These three flags seed the three radio buttons; if all are false, createContents turns on
     * fit to contents. performOk stores each button's state under its own key.
     */
    @Inject @Preference("ui.sqleditor.resizecolumns")
    private boolean resizeColumns;
    @Inject @Preference("ui.sqleditor.fitContent")
    private boolean fitToContent;
    @Inject @Preference("ui.sqleditor.fitTable")
    private boolean fitToTable;
    @Inject @Preference("ui.sqleditor.exportSeparator")
    private String exportSeparator;
    @Inject @Preference("ui.sqleditor.exportQuoteCharacter")
    private String quoteCharacter;
    /**
     * Start value for the encoding combo; null or empty falls back to UTF-8.
     */
    @Inject @Preference("ui.sqleditor.exportEncoding")
    private String exportEncoding;
    /**
     * The three export check box states are read from the node in createContents with
     * IAppConstants defaults; they are not injected.
     */
    private boolean enableQuoteCharacter;
    private boolean includeColumnHeaders;
    private boolean exportNewLineCharacter;
    /**
     * Seeds both the file name field and the Select dialog's initial name. The dialog uses this
     * value, not the field's current text.
     */
    @Inject @Preference("ui.sqleditor.exportFileName")
    private String exportFileName;

    @Inject @Preference("ui.sqleditor.exportEncoding")
    private String encoding;

    /**
     * Size in megabytes, as the label states; createContents shows anything under 20 as 20.
     */
    @Inject @Preference("ui.sqleditor.maximumCopyToClipBoardSize")
    private int maxCopyToClipBoardSize;

    /**
     * The next three fields are replaced in createContents by direct node reads, so their injected
     * values are not what the controls show.
     */
    @Inject @Preference("ui.sqleditor.durationTimerStep")
    private int durationTimerStep;

    @Inject @Preference("ui.sqleditor.showQueryInfoBar")
    private boolean showQueryInfoBar;

    @Inject @Preference("ui.sqleditor.saveContentOnClosing")
    private boolean askToSaveContentOnClosing;

    /**
     * Set at the end of createContents. performOk writes only when it is true, because the control
     * fields stay null until the page is built.
     */
    private boolean wasShown = false;

    /**
     * Controls created in createContents. performDefaults and performOk read and set them
     * directly, so both depend on createContents having run first.
     */
    private Spinner pageSizeSpinner;
    private Spinner historySpinner;
    private Spinner undoRedoHistorySpinner;
    private Spinner columnWidthSpinner;
    private Spinner maxCopySizeSpinner;

    private Button fixedColumnLengthRadioButton;
    private Button fitToContentRadioButton;
    private Button fitTableWidthRadioButton;
    private Button autoCompleteQuotesButton;

    private Text separatorField;
    private Text delimiterField;

    private Text exportSeparatorField;
    private Text exportQuoteCharacterField;
    private Button exportIncludeColumnHeadersButton;
    private Button exportEnableQuoteButton;
    private Combo exportEncodingCombo;
    private Text exportFileNameField;
    private Button exportNewLineButton;
    private Spinner durationStepSpinner;
    private Button showQueryInfoBarButton;
    private Button askToSaveContentOnClosingButton;
    private Label sqlEditorSizeRatioLabel;
    private Label sqlResultSizeRatioLabel;
    private Scale sqlEditorSizeRatioScale;

    /**
     * The title passed to super is the page label; the icon is a PNG descriptor that UiTools looks
     * up by name.
     */
    @Inject
    public SQLEditorPage() {
        super("SQL editor");
        setImageDescriptor(UiTools.getPNGImageDescriptor("sqleditor"));
    }

    /**
     * Lays the page out on a two-column grid. Labels fill the first column and their inputs sit in
     * the second, while the groups, the ask-to-save check box and the ratio row span both columns.
     * The method ends by setting wasShown.
     */
    @Override
    protected Control createContents(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayoutData(new GridData(GridData.FILL_BOTH));
        container.setLayout(new GridLayout(2, false));

        Label lblResultPageSize = new Label(container, SWT.NONE);
        lblResultPageSize.setText("Result page size");
        lblResultPageSize.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        pageSizeSpinner = new Spinner(container, SWT.BORDER);
        pageSizeSpinner.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        pageSizeSpinner.setIncrement(10);
        pageSizeSpinner.setPageIncrement(100);
        pageSizeSpinner.setMaximum(1000);
        pageSizeSpinner.setMinimum(20);
        // A stored value under 20 is shown as 20; for example, 0 becomes 20.
        pageSizeSpinner.setSelection(pageSize<20?20:pageSize);

        Label lblNewLabel = new Label(container, SWT.NONE);
        lblNewLabel.setText("Query history size");
        lblNewLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        historySpinner = new Spinner(container, SWT.BORDER);
        historySpinner.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        historySpinner.setIncrement(20);
        historySpinner.setMaximum(5000);
        historySpinner.setMinimum(20);
        // Here a low value resets to 1000 rather than to the minimum; for example, a stored 5
        // shows as 1000.
        historySpinner.setSelection(historySize<20?1000:historySize);
        historySpinner.setPageIncrement(100);

        Label undoRedoHistoryLabel = new Label(container, SWT.NONE);
        undoRedoHistoryLabel.setText("Undo/redo history size");
        undoRedoHistoryLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        undoRedoHistorySpinner = new Spinner(container, SWT.BORDER);
        undoRedoHistorySpinner.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        undoRedoHistorySpinner.setIncrement(50);
        undoRedoHistorySpinner.setMaximum(5000);
        undoRedoHistorySpinner.setMinimum(200);
        // No fallback is applied; SWT moves an out-of-range selection to the nearest bound, so 0
        // would show as 200 and 9000 as 5000.
        undoRedoHistorySpinner.setSelection(undoRedoHistorySize);
        undoRedoHistorySpinner.setPageIncrement(100);

        Label separatorLabel = new Label(container, SWT.NONE);
        separatorLabel.setText("Statement separator");
        separatorLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        separatorField = new Text(container, SWT.BORDER);
        separatorField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        // An empty stored separator is never shown; the default sequence replaces it.
        separatorField.setText(separator != null && !separator.isEmpty() ? separator : ";;");
        separatorField.setToolTipText("Define a separator sequence between SQL statements in the script");

        Group tableWidthGroup = new Group(container, SWT.NONE);
        tableWidthGroup.setText("Column width:");
        tableWidthGroup.setLayout(new GridLayout(2, false));
        tableWidthGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        
        GridData gridData = new GridData();
        gridData.horizontalSpan = 2;

		// set default column resizing method if none is selected
		if (!fitToContent && !fitToTable && !resizeColumns) {
			// Only the field changes here; nothing is stored unless performOk later saves the
			// radio states.
			fitToContent = true;
		}

		// SWT treats radio buttons with the same parent as one group, so selecting one clears the
		// others. All three must stay in tableWidthGroup.
		fitToContentRadioButton = new Button(tableWidthGroup, SWT.RADIO);
		fitToContentRadioButton.setText("Fit to contents");
		fitToContentRadioButton.setSelection(fitToContent);
		gridData = new GridData();
		gridData.horizontalSpan = 2;
		fitToContentRadioButton.setLayoutData(gridData);

		fitTableWidthRadioButton = new Button(tableWidthGroup, SWT.RADIO);
		fitTableWidthRadioButton.setText("Fit table width");
		fitTableWidthRadioButton.setSelection(fitToTable);
		gridData = new GridData();
		gridData.horizontalSpan = 2;
		fitTableWidthRadioButton.setLayoutData(gridData);


        // Takes the first cell of the group's last row, with the width spinner beside it, so it
        // has no two-column span.
        fixedColumnLengthRadioButton = new Button(tableWidthGroup, SWT.RADIO);
        fixedColumnLengthRadioButton.setSelection(resizeColumns);
        fixedColumnLengthRadioButton.setText("Fixed column length");

        String hint = "Column size in pixels. This size is used if column number is more " +
            "than 50 even if Fixed column length is not chosen";

        // The hint is shown as a decoration tooltip on the fixed-length radio rather than on the
        // spinner.
        UiTools.addDecoratorTooltip(fixedColumnLengthRadioButton, hint);

        columnWidthSpinner = new Spinner(tableWidthGroup, SWT.BORDER);
        columnWidthSpinner.setIncrement(20);
        columnWidthSpinner.setMaximum(500);
        columnWidthSpinner.setMinimum(60);
        // Reads the width straight from the node, with 200 as the default. SWT then adjusts a
        // value outside 60..500 into that range.
        columnWidth = prefs.getInt("ui.sqleditor.columnwidth", 200);
        columnWidthSpinner.setSelection(columnWidth);
        columnWidthSpinner.setPageIncrement(20);
        columnWidthSpinner.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, true, false, 1, 1));

        Group editorStyleGroup = new Group(container, SWT.NONE);
        editorStyleGroup.setText("Style preferences:");
        editorStyleGroup.setLayout(new GridLayout(2, false));
        editorStyleGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        // Read from the node with the IAppConstants default; performOk writes it back under the
        // same key.
        autoCompleteSelection = prefs.getBoolean("ui.sqleditor.autoCompleteQuotes", IAppConstants.DEFAULT_SQLEDITOR_AUTOCOMPLETE_QUOTES);

        autoCompleteQuotesButton = new Button(editorStyleGroup, SWT.CHECK);
        autoCompleteQuotesButton.setSelection(autoCompleteSelection);
        autoCompleteQuotesButton.setText("Auto-complete quotation marks and apostrophes");
        // Reuses the two-column GridData last built for the fit-table-width radio, so this check
        // box spans both columns of its group.
        autoCompleteQuotesButton.setLayoutData(gridData);

        Group copyOrExporterGroup = new Group(container, SWT.NONE);
        copyOrExporterGroup.setText("Copy or export preferences:");
        copyOrExporterGroup.setLayout(new GridLayout(2, false));
        copyOrExporterGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        Label delimiterLabel = new Label(copyOrExporterGroup, SWT.NONE);
        delimiterLabel.setText("Copy delimiter");
        delimiterLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        delimiterField = new Text(copyOrExporterGroup, SWT.BORDER);
        delimiterField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        // The fallback is the two typed characters backslash and t, not a tab character, and the
        // field shows them literally.
        delimiterField.setText(copyDelimiter != null && !copyDelimiter.isEmpty() ? copyDelimiter : "\\t");
        delimiterField.setToolTipText("Define a delimiter to be used between fields of a copied Result set");

        Label exportSeparatorLabel = new Label(copyOrExporterGroup, SWT.NONE);
        exportSeparatorLabel.setText("Export Separator");
        exportSeparatorLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        exportSeparatorField = new Text(copyOrExporterGroup, SWT.BORDER);
        exportSeparatorField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        exportSeparatorField.setText(exportSeparator != null && !exportSeparator.isEmpty() ? exportSeparator : ",");
        exportSeparatorField.setToolTipText("Define a separator to be used between fields of an exported Result set");

        includeColumnHeaders = prefs.getBoolean("ui.sqleditor.exportIncludeColumnHeaders",
            IAppConstants.DEFAULT_SQLEDITOR_EXPORT_INCLUDE_COLUMN_HEADERS);

        exportIncludeColumnHeadersButton = new Button(copyOrExporterGroup, SWT.CHECK);
        exportIncludeColumnHeadersButton.setSelection(includeColumnHeaders);
        exportIncludeColumnHeadersButton.setText("Include column headers during Export");
        gridData = new GridData();
        // A span of 1 puts the column-headers and newline check boxes side by side on one row.
        gridData.horizontalSpan = 1;
        exportIncludeColumnHeadersButton.setLayoutData(gridData);

        // The key name differs from the field name; performOk writes the same
        // saveExportNewLineCharacter key.
        exportNewLineCharacter = prefs.getBoolean("ui.sqleditor.saveExportNewLineCharacter",
                IAppConstants.DEFAULT_SQLEDITOR_EXPORT_NEWLINE_CHARACTER);

        exportNewLineButton = new Button(copyOrExporterGroup, SWT.CHECK);
        exportNewLineButton.setSelection(exportNewLineCharacter);
        exportNewLineButton.setText("Export newline as \\n");
        gridData = new GridData();
        gridData.horizontalSpan = 1;
        exportNewLineButton.setLayoutData(gridData);

        enableQuoteCharacter = prefs.getBoolean("ui.sqleditor.exportEnableQuoteCharacter",
                IAppConstants.DEFAULT_SQLEDITOR_EXPORT_ENABLE_QUOTE_CHARACTER);

        exportEnableQuoteButton = new Button(copyOrExporterGroup, SWT.CHECK);
        exportEnableQuoteButton.setText("Quote character");
        exportEnableQuoteButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        exportEnableQuoteButton.setSelection(enableQuoteCharacter);
        // The listener refers to the quote field created below. It only runs on a user click, and
        // by then the field exists.
        exportEnableQuoteButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                exportQuoteCharacterField.setEnabled(exportEnableQuoteButton.getSelection());
            }
        });

        exportQuoteCharacterField = new Text(copyOrExporterGroup, SWT.BORDER);
        exportQuoteCharacterField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        exportQuoteCharacterField.setText(quoteCharacter != null && !quoteCharacter.isEmpty() ? quoteCharacter : "\"");
        exportQuoteCharacterField.setToolTipText("Define a separator to be used between fields of an exported Result set");
        // Matches the starting enabled state to the check box, since the listener fires only on
        // later changes.
        exportQuoteCharacterField.setEnabled(exportEnableQuoteButton.getSelection());

        Label encodingComboLabel = new Label(copyOrExporterGroup, SWT.NONE);
        encodingComboLabel.setText("Encoding");
        encodingComboLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        exportEncodingCombo = new Combo(copyOrExporterGroup, SWT.READ_ONLY);
        // availableCharsets returns a sorted map, so the read-only combo lists every charset name
        // the running JVM offers in name order.
        Set<String> endogings = Charset.availableCharsets().keySet();
        exportEncodingCombo.setItems(endogings.toArray(new String[endogings.size()]));
        exportEncodingCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        // On a read-only combo, SWT ignores setText for a string that is not in the list, so an
        // unknown stored encoding leaves no item selected.
        exportEncodingCombo.setText(exportEncoding != null && !exportEncoding.isEmpty() ? exportEncoding
                : "UTF-8");

        Label defaultFileNameLabel = new Label(copyOrExporterGroup, SWT.NONE);
        defaultFileNameLabel.setText("Default File Name");

        Button selectFile = new Button(copyOrExporterGroup, SWT.NONE);
        selectFile.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        selectFile.setImage(UiTools.getPNGImage("open"));
        selectFile.setText("Select");
        // Opens a save dialog limited to *.csv that asks before overwriting an existing file.
        // Cancelling returns null and leaves the field's text unchanged.
        selectFile.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                FileDialog fileDialog = new FileDialog(getShell(), SWT.SAVE | SWT.APPLICATION_MODAL);
                fileDialog.setOverwrite(true);
                fileDialog.setText("Select file");
                fileDialog.setFilterExtensions(new String[] { "*.csv" });
                fileDialog.setFilterNames(new String[] { "CSV file (*.csv)" });
                fileDialog.setFileName(exportFileName != null && !exportFileName.isEmpty() ? exportFileName : IAppConstants.DEFAULT_SQLEDITOR_EXPORT_FILE_NAME);
                String fileName = fileDialog.open();
                if (fileName != null) {
                    exportFileNameField.setText(fileName);
                }
            }

        });

        exportFileNameField = new Text(copyOrExporterGroup, SWT.BORDER);
        GridData fileNameLayoutData = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
        // Spans both columns so the path field gets its own row under the label and Select button.
        fileNameLayoutData.horizontalSpan = 2;
        exportFileNameField.setLayoutData(fileNameLayoutData);
        exportFileNameField.setText(exportFileName != null && !exportFileName.isEmpty() ? exportFileName
            : IAppConstants.DEFAULT_SQLEDITOR_EXPORT_FILE_NAME);
        exportFileNameField.setToolTipText("Give the file name be used to export the Result set");

        Label maxCopySizeLabel = new Label(copyOrExporterGroup, SWT.NONE);
        maxCopySizeLabel.setText("Maximum Copy to Clipboard Size (in MB)");
        maxCopySizeLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        maxCopySizeSpinner = new Spinner(copyOrExporterGroup, SWT.BORDER);
        maxCopySizeSpinner.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        maxCopySizeSpinner.setIncrement(1);
        maxCopySizeSpinner.setMaximum(4096);
        // The check runs only when the spinner loses focus. It warns but keeps the chosen value.
        maxCopySizeSpinner.addFocusListener(new FocusListener() {
            @Override
            public void focusLost(FocusEvent e) {
                MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
                final long MEGABYTE = 1L * 1024L * 1024L;
                // The threshold is 75% of the JVM's maximum heap, in whole megabytes. For example,
                // a 4096 MB maximum gives 3072, so a selection of 3072 or more triggers the
                // warning. If getMax reports -1, the threshold becomes 0 and every allowed value
                // triggers it.
                int maximumHeapSize = (int)((memoryBean.getHeapMemoryUsage().getMax() * .75)/MEGABYTE);
                if(maxCopySizeSpinner.getSelection() >= maximumHeapSize) {
                    MessageDialog.openWarning(getShell(), "Exceeding maximum Heapsize",
                        "You are setting the size that is close to the maximum heap size. This may have memory concerns while copying.");
                }
            }
            @Override
            public void focusGained(FocusEvent e) {
            }
        });

        // The minimum is set after the maximum and before the selection; a stored value under 20
        // is shown as 20.
        maxCopySizeSpinner.setMinimum(20);
        maxCopySizeSpinner.setSelection(maxCopyToClipBoardSize<20?20:maxCopyToClipBoardSize);
        maxCopySizeSpinner.setPageIncrement(100);

        Group infoBarGroup = new Group(container, SWT.NONE);
        infoBarGroup.setText("Query information bar preferences:");
        infoBarGroup.setLayout(new GridLayout(2, false));

        // This direct read replaces the injected value before the check box is built.
        showQueryInfoBar = InstanceScope.INSTANCE
            .getNode("com.tellenia.dv.gui.admin.studio")
            .getBoolean("ui.sqleditor.showQueryInfoBar", IAppConstants.DEFAULT_SQLEDITOR_SHOW_QUERY_INFO_BAR);

        showQueryInfoBarButton = new Button(infoBarGroup, SWT.CHECK);
        showQueryInfoBarButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
        showQueryInfoBarButton.setSelection(showQueryInfoBar);
        showQueryInfoBarButton.setText("Show query information bar");
        // Enables the duration spinner only while the info bar check box is ticked.
        showQueryInfoBarButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                durationStepSpinner.setEnabled(showQueryInfoBarButton.getSelection());
            }
        });
        infoBarGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        Label durationStepLabel = new Label(infoBarGroup, SWT.NONE);
        durationStepLabel.setText("Query duration timer step (in ms)");
        durationStepLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // Reads the step in milliseconds from the node, with 1000 as the default; the spinner
        // allows 100 up to Integer.MAX_VALUE.
        durationTimerStep = InstanceScope.INSTANCE.getNode("com.tellenia.dv.gui.admin.studio")
            .getInt("ui.sqleditor.durationTimerStep", 1000);

        durationStepSpinner = new Spinner(infoBarGroup, SWT.BORDER);
        durationStepSpinner.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        durationStepSpinner.setIncrement(100);
        durationStepSpinner.setMaximum(Integer.MAX_VALUE);
        durationStepSpinner.setMinimum(100);
        durationStepSpinner.setSelection(durationTimerStep);
        durationStepSpinner.setPageIncrement(100);
        // Sets the starting enablement to match the check box, since the listener reacts only to
        // clicks.
        durationStepSpinner.setEnabled(showQueryInfoBarButton.getSelection());


        // This direct read replaces the injected value before the check box is built.
        askToSaveContentOnClosing = InstanceScope.INSTANCE
            .getNode("com.tellenia.dv.gui.admin.studio")
            .getBoolean("ui.sqleditor.saveContentOnClosing", IAppConstants.DEFAULT_SQLEDITOR_ASK_TO_SAVE_CONTENT_ON_CLOSING);

        askToSaveContentOnClosingButton = new Button(container, SWT.CHECK);
        askToSaveContentOnClosingButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        askToSaveContentOnClosingButton.setSelection(askToSaveContentOnClosing);
        askToSaveContentOnClosingButton.setText("Ask to save SQL editor content on closing");

        // A three-column row holds the editor label, the scale and the results label, so both
        // percentages stay beside the scale.
        Composite sqlEditorRatioComposite = new Composite(container, SWT.NONE);
        sqlEditorRatioComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        sqlEditorRatioComposite.setLayout(new GridLayout(3, false));

        // The stored ratio defaults to 34 and is not clamped here. A value outside 10..90 shows as
        // stored until the user moves the scale.
        int sqlEditorRatio = prefs.getInt("ui.sqleditor.sizeRatio", 34);

        sqlEditorSizeRatioLabel = new Label(sqlEditorRatioComposite, SWT.NONE);
        sqlEditorSizeRatioLabel.setText(getSqlEditorRatioText(sqlEditorRatio));

        sqlEditorSizeRatioScale = new Scale(sqlEditorRatioComposite, SWT.NONE);
        sqlEditorSizeRatioScale.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        sqlEditorSizeRatioScale.setMinimum(0);
        sqlEditorSizeRatioScale.setMaximum(100);
        sqlEditorSizeRatioScale.setSelection(Math.round(sqlEditorRatio));
        // Each move clamps the scale and refreshes both labels.
        sqlEditorSizeRatioScale.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                updateSqlEditorRatioControls();
            }
        });

        sqlResultSizeRatioLabel = new Label(sqlEditorRatioComposite, SWT.NONE);
        sqlResultSizeRatioLabel.setText(getSqlResultsRatioText(sqlEditorRatio));

        wasShown = true;

        return parent;
    }

    /**
     * Clamps the scale to 10..90 and rebuilds both labels from the clamped value. For example,
     * dragging to 5 snaps back to 10 and the labels read 10% and 90%.
     */
    private void updateSqlEditorRatioControls() {
        if (sqlEditorSizeRatioScale.getSelection() < MIN_SQL_EDITOR_RATIO) {
            sqlEditorSizeRatioScale.setSelection(MIN_SQL_EDITOR_RATIO);
        } else if (sqlEditorSizeRatioScale.getSelection() > MAX_SQL_EDITOR_RATIO) {
            sqlEditorSizeRatioScale.setSelection(MAX_SQL_EDITOR_RATIO);
        }

        sqlEditorSizeRatioLabel.setText(getSqlEditorRatioText(sqlEditorSizeRatioScale.getSelection()));
        sqlResultSizeRatioLabel.setText(getSqlResultsRatioText(sqlEditorSizeRatioScale.getSelection()));
    }

    private String getSqlEditorRatioText(int scale) {
        return new StringBuilder("SQL editor size ").append(scale).append("%").toString();
    }

    /**
     * The results share is the remainder of 100; for example, a scale of 34 yields "SQL results
     * table size 66%".
     */
    private String getSqlResultsRatioText(int scale) {
        return new StringBuilder("SQL results table size ").append(100 - scale).append("%").toString();
    }

    /**
     * Resets controls to built-in values without saving; the store changes only if performOk runs
     * afterwards. The method uses the controls directly, so the page must have been built.
     */
    @Override
    protected void performDefaults() {
        pageSizeSpinner.setSelection(20);
        historySpinner.setSelection(20);
        undoRedoHistorySpinner.setSelection(200);
        separatorField.setText(";;");
        delimiterField.setText("\\t");
        autoCompleteQuotesButton.setSelection(IAppConstants.DEFAULT_SQLEDITOR_AUTOCOMPLETE_QUOTES);
        exportEncodingCombo.setText("UTF-8");
        exportSeparatorField.setText(",");
        exportQuoteCharacterField.setText("\"");
        exportFileNameField.setText(IAppConstants.DEFAULT_SQLEDITOR_EXPORT_FILE_NAME);
        exportEnableQuoteButton.setSelection(IAppConstants.DEFAULT_SQLEDITOR_EXPORT_ENABLE_QUOTE_CHARACTER);
        exportIncludeColumnHeadersButton.setSelection(IAppConstants.DEFAULT_SQLEDITOR_EXPORT_INCLUDE_COLUMN_HEADERS);
        maxCopySizeSpinner.setSelection(64);
        exportNewLineButton.setSelection(IAppConstants.DEFAULT_SQLEDITOR_EXPORT_NEWLINE_CHARACTER);
        durationStepSpinner.setSelection(1000);
        askToSaveContentOnClosingButton.setSelection(IAppConstants.DEFAULT_SQLEDITOR_ASK_TO_SAVE_CONTENT_ON_CLOSING);
        showQueryInfoBarButton.setSelection(IAppConstants.DEFAULT_SQLEDITOR_SHOW_QUERY_INFO_BAR);
        // Programmatic setSelection on the check box fires no selection event, so the spinner's
        // enabled state is set here to match the default.
        durationStepSpinner.setSelection(1000);
        durationStepSpinner.setEnabled(IAppConstants.DEFAULT_SQLEDITOR_SHOW_QUERY_INFO_BAR);
        // Sets the scale and labels directly rather than through updateSqlEditorRatioControls; 34
        // lies inside 10..90, so no clamping is needed and the results label reads 66%.
        sqlEditorSizeRatioScale.setSelection(34);
        sqlEditorSizeRatioLabel.setText(getSqlEditorRatioText(34));
        sqlResultSizeRatioLabel.setText(getSqlResultsRatioText(34));

        super.performDefaults();
    }

    /**
     * Writes each control's state under its key, then flushes the node so the values persist. Text
     * fields are stored as typed, so an emptied separator saves an empty string, which
     * createContents later replaces with its default. A BackingStoreException from flush is caught
     * and discarded, and the result of super is returned either way.
     */
    @Override
    public boolean performOk() {
        if (wasShown) {
            IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode("com.tellenia.dv.gui.admin.studio");

            prefs.putInt("ui.sqleditor.pagesize", pageSizeSpinner.getSelection());
            prefs.putInt("ui.sqleditor.historysize", historySpinner.getSelection());
            prefs.putInt("ui.sqleditor.undoredohistorysize", undoRedoHistorySpinner.getSelection());
            prefs.putInt("ui.sqleditor.columnwidth", columnWidthSpinner.getSelection());
            // The resizecolumns key stores the fixed column length radio, which is the key that
            // seeds it in createContents.
            prefs.putBoolean("ui.sqleditor.resizecolumns", fixedColumnLengthRadioButton.getSelection());
            prefs.putBoolean("ui.sqleditor.fitContent", fitToContentRadioButton.getSelection());
            prefs.putBoolean("ui.sqleditor.fitTable", fitTableWidthRadioButton.getSelection());
            
            prefs.put("ui.sqleditor.separator", separatorField.getText());
            prefs.put("ui.sqleditor.copyDelimiter", delimiterField.getText());
            prefs.putBoolean("ui.sqleditor.autoCompleteQuotes", autoCompleteQuotesButton.getSelection());
            prefs.put("ui.sqleditor.exportSeparator", exportSeparatorField.getText());
            prefs.put("ui.sqleditor.exportQuoteCharacter", exportQuoteCharacterField.getText());
            prefs.put("ui.sqleditor.exportFileName", exportFileNameField.getText());
            // Stores the combo's current text, which is either a listed charset name or empty if
            // no item was selected.
            prefs.put("ui.sqleditor.exportEncoding", exportEncodingCombo.getText());
            prefs.putBoolean("ui.sqleditor.exportEnableQuoteCharacter", exportEnableQuoteButton.getSelection());
            prefs.putBoolean("ui.sqleditor.exportIncludeColumnHeaders", exportIncludeColumnHeadersButton.getSelection());
            prefs.putInt("ui.sqleditor.maximumCopyToClipBoardSize", maxCopySizeSpinner.getSelection());
            prefs.putBoolean("ui.sqleditor.saveExportNewLineCharacter", exportNewLineButton.getSelection());
            prefs.putInt("ui.sqleditor.durationTimerStep", durationStepSpinner.getSelection());
            prefs.putBoolean("ui.sqleditor.showQueryInfoBar", showQueryInfoBarButton.getSelection());
            // Stores the scale position as a whole percent, which createContents reads back with
            // 34 as the default.
            prefs.putInt("ui.sqleditor.sizeRatio", sqlEditorSizeRatioScale.getSelection());
            prefs.putBoolean("ui.sqleditor.saveContentOnClosing", askToSaveContentOnClosingButton.getSelection());

            try {
                // Flushing pushes the puts above to the backing store; until then they exist only
                // in the node in memory.
                prefs.flush();
            } catch (BackingStoreException e) {
            }
        }
        return super.performOk();
    }
}
