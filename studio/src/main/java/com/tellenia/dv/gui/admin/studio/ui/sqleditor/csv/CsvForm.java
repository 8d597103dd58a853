/*
 * Builds the SWT form for defining a CSV import. The user picks a file or web-service source,
 * chooses dynamic or fixed-width parsing, edits the output columns and views a result preview and
 * a raw source-data preview. Every option widget is two-way bound to one shared CsvImportModel.
 * Changes to the model's "valid" property call refreshDialog, which sends the first source or
 * model error to the parent dialog and the previews, or otherwise sends the model's query with a
 * row limit to the result preview. The constructor must build all widgets before initDataBindings,
 * because the bindings and listeners refer to them.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor.csv;

import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.DataType;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.SQLEditorPart;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.wizard.FileSourceForm;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.wizard.QueryPreviewPanel;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.wizard.RawPreviewPanel;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.wizard.RequestManager;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.wizard.SourceModel;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.wizard.WebServiceSourceForm;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.xml.model.ISourceModelView;
import com.tellenia.dv.gui.admin.studio.ui.viewseditor.CellEditorViewerProperty;
import com.tellenia.dv.gui.admin.studio.ui.viewseditor.JoinClauseCellEditor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.beans.BeanProperties;
import org.eclipse.core.databinding.beans.IBeanValueProperty;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.databinding.property.Properties;
import org.eclipse.core.databinding.property.value.IValueProperty;
import org.eclipse.jface.databinding.swt.WidgetProperties;
import org.eclipse.jface.databinding.viewers.CellEditorProperties;
import org.eclipse.jface.databinding.viewers.ObservableListContentProvider;
import org.eclipse.jface.databinding.viewers.ObservableMapLabelProvider;
import org.eclipse.jface.databinding.viewers.ObservableValueEditingSupport;
import org.eclipse.jface.databinding.viewers.ViewerProperties;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ComboBoxViewerCellEditor;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class CsvForm extends Composite {

	/**
	 * Shown as the trim-combo and table text for noTrim == true. The column header also uses
	 * TRIM_VALUES_TEXT.
	 */
	private static final String DONT_TRIM_TEXT = "Don't trim"; //$NON-NLS-1$
	private static final String TRIM_VALUES_TEXT = "Trim values"; //$NON-NLS-1$
	private ToolItem addAllColumnsBtn;
	private ToolItem addColumnBtn;
	private TableViewer columnsViewer;
	private Composite columnViewerComposite;
	private QueryPreviewPanel resultPreview;
	/**
	 * Shared with the source forms, the column table and the builder actions. Every binding in
	 * initDataBindings writes into this object.
	 */
	private CsvImportModel model;
	private Text delimiterChar;
	private CsvBuilderDialog dialog;
	private Button dynamicButton;
	private Text escapeChar;
	private Button escapeCharButton;
	/**
	 * Registered on the model in initDataBindings. It ignores every property except "valid", so
	 * other model edits do not trigger a preview refresh by themselves.
	 */
	PropertyChangeListener validationListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			if ("valid".equals(evt.getPropertyName())) { //$NON-NLS-1$
				refreshDialog();
			}
		};
	};
	private Button fixedWidthButton;
	private Group grpDynamicParsing;
	private Group grpFixedWidthParsing;
	private Button headerButton;
	private Spinner headerSpinner;
	private Button noQuoteEscapeButton;
	private Button noRowDelimiterButton;
	private Text quoteChar;
	private Button quoteCharButton;
	private ToolItem removeAllColumnsBtn;
	private ToolItem removeColumnBtn;
	private Button selectorButton;
	private TableViewerColumn selectorCol;
	private Text selectorField;
	private Button skipLinesButton;
	private Spinner skipLinesSpinner;
	private TableColumnLayout tableColumnLayout;
	private ToolBar toolBar;
	private TableViewerColumn trimCol;
	private TableViewerColumn widthCol;
	private RequestManager requestManager;
	private RawPreviewPanel rawPreview;
	private Spinner maxLimitSpinner;
	/**
	 * Set by the limit spinner's modify listener when an edit leaves the selection unchanged. On
	 * focus loss, this resets the spinner to its minimum.
	 */
	private boolean shouldSetDefaultLimitRows;
	/**
	 * Last selection the limit spinner reported, compared against on each modify event.
	 */
	private int prevLimitRows;
	private FileSourceForm fileSourceForm;
	private WebServiceSourceForm webServiceSourceForm;

	private TabItem resultPreviewTab;
	private TabItem rawPreviewTab;
	private Composite columnsPanel;
	private Composite previewPanel;


	/**
	 * Builds the top row (source tabs, then parsing settings) and the bottom area (column table,
	 * then preview tabs). It then binds widgets to the model, applies dynamic-parsing column
	 * visibility and runs a first refresh. The parent dialog is not known yet, so that refresh
	 * only adjusts field enablement.
	 */
	public CsvForm(Composite parent, int style, CsvImportModel csvSourceModel, RequestManager requestManager) {
		super(parent, style);

		model = csvSourceModel;
		this.requestManager = requestManager;
		// These are column spans in the three-column top grid. The source area takes two columns
		// and the parsing panel takes one.
		int leftWeigth = 2;
		int rigtWeigth = 1;
		setLayout(new GridLayout(1, false));

		Composite topPanel = new Composite(this, SWT.NONE);
		topPanel.setLayout(new GridLayout(3, false));
		topPanel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Composite generalPanel = new Composite(topPanel, SWT.NONE);
		generalPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, leftWeigth, 1));
		GridLayout generalPanelLayout = UiTools.createZeroMarginGridLayout(2, false);
		generalPanel.setLayout(generalPanelLayout);
		createSourceGroup(generalPanel);

		Composite parsingPanel = new Composite(topPanel, SWT.NONE);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, false, rigtWeigth, 1);
		// Keeps the parsing options readable when the dialog is narrow. GridLayout will not shrink
		// this cell below 280 pixels.
		layoutData.minimumWidth = 280;
		parsingPanel.setLayoutData(layoutData);
		parsingPanel.setLayout(new GridLayout(1, false));
		createParsingSettingsPanel(parsingPanel);

		Composite bottomPanel = new Composite(this, SWT.NONE);
		bottomPanel.setLayout(new GridLayout(1, false));
		bottomPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		columnsPanel = new Composite(bottomPanel, SWT.NONE);
		columnsPanel.setLayout(new GridLayout(2, false));
		layoutData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		// Reserves at least 150 pixels of height for the column table so the preview tabs cannot
		// squeeze it away.
		layoutData.minimumHeight = 150;
		columnsPanel.setLayoutData(layoutData);
		createColumnsPanel(columnsPanel);

		previewPanel = new Composite(bottomPanel, SWT.NONE);
		previewPanel.setLayout(new GridLayout(2, false));
		previewPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		TabFolder previewTabFolder = new TabFolder(previewPanel, SWT.NONE);
		previewTabFolder.setLayoutData(new GridData(GridData.FILL_BOTH));
		// The copy toolbar belongs to the raw preview only. Switching tabs shows it for the
		// source-data tab and hides it for the result tab.
		previewTabFolder.addSelectionListener(new SelectionAdapter() {
			/* (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			public void widgetSelected(SelectionEvent e) {

				TabItem item = (TabItem)e.item;

				if(item == rawPreviewTab) {
					rawPreview.getCopyToolBar().setVisible(true);
				} else if (item == resultPreviewTab){
					rawPreview.getCopyToolBar().setVisible(false);
				}

			}
		});
		resultPreviewTab = new TabItem(previewTabFolder, SWT.NONE);
		resultPreviewTab.setText("Result preview");
		resultPreview = new QueryPreviewPanel(previewTabFolder, requestManager);
		resultPreviewTab.setControl(resultPreview);

		rawPreviewTab = new TabItem(previewTabFolder, SWT.NONE);
		rawPreviewTab.setText("Source data preview");
		rawPreview = new RawPreviewPanel(previewTabFolder, requestManager);
		rawPreviewTab.setControl(rawPreview);


		// The toolbar sits in the second column of previewPanel's two-column grid, beside the tab
		// folder. It starts hidden because the result tab is the one shown first.
		ToolBar copyToolbar = UiTools.createCopyToolbar(previewPanel, rawPreview);
		copyToolbar.setVisible(false);
		rawPreview.setCopyToolbar(copyToolbar);

		// Order matters. initValues calls setFixedWidth, which uses the table columns and calls
		// refreshDialog. refreshDialog reads buttons whose model-backed state is only synced after
		// binding.
		initDataBindings();
		initValues();
		refreshDialog();
	}

	/**
	 * Keeps a group's enablement in step with a radio button. SWT also sends a selection event to
	 * the radio that loses selection, so each group is disabled as the other is chosen. The final
	 * call syncs the initial state before any click.
	 */
	private void bindEnabledState(Button controller, Composite enabledComposite) {

		controller.addSelectionListener ( new SelectionAdapter() {
			@Override
			public void widgetSelected ( SelectionEvent e ) {
				UiTools.deepEnable(enabledComposite, controller.getSelection());
				refreshDialog();
			}
		});

		//properly set enablement state:
		UiTools.deepEnable(enabledComposite, controller.getSelection());
	}

	/**
	 * SWT's Composite rejects subclasses unless checkSubclass is overridden. The empty body allows
	 * this class to extend it.
	 */
	@Override
	protected void checkSubclass() {
	}

	/**
	 * @return the previewPanel
	 */
	public Composite getPreviewPanel() {
		return previewPanel;
	}
	/**
	 * @return the columnsPanel
	 */
	public Composite getColumnsPanel() {
		return columnsPanel;
	}

	/**
	 * Updates field enablement, then (once a parent dialog is set) shows validation state.
	 * Source-model errors take priority over column/parsing errors. The raw preview is only
	 * refreshed with a valid source. The result preview only runs when both models are valid.
	 */
	private void refreshDialog() {

		// In fixed-width mode the whole dynamic group is already disabled by bindEnabledState.
		// Re-enabling individual fields here would undo that, so this step is skipped.
		if (!fixedWidthButton.getSelection()) {
			headerSpinner.setEnabled(headerButton.getSelection());
			skipLinesSpinner.setEnabled(skipLinesButton.getSelection());
			selectorField.setEnabled(selectorButton.getSelection());
			quoteChar.setEnabled(quoteCharButton.getSelection());
			escapeChar.setEnabled(escapeCharButton.getSelection());
		}

		// dialog stays null until setParentDialog is called. Refreshes triggered during
		// construction therefore never touch the dialog or previews.
		if (dialog != null) {
			if (!model.getSourceModel().isValid()) {
				// Only the first source error is shown, both as the dialog message and in the two
				// preview panels.
				String message = model.getSourceModel().getErrors().get(0);
				dialog.setErrorMessage(message);
				resultPreview.modelError(message);
				rawPreview.modelError(message);

			} else {
				// The source is valid here, so the raw preview gets the source's own preview query
				// even if the column definitions are still invalid.
				rawPreview.modelChanged(model.getSourceModel().getPreviewQuery());
				if (!model.isValid()) {
					String message = model.getErrors().get(0);
					dialog.setErrorMessage(message);
					resultPreview.modelError(message);
				} else {
					dialog.setErrorMessage(null);
					model.setHeaderLine(true);
					// The model's query text is suffixed with the spinner value. For example, a
					// query Q with the spinner at 500 sends "Q Limit 500" to the result preview.
					resultPreview.modelChanged(model.toString() + " Limit " + maxLimitSpinner.getSelection());
				}
			}

		}
	}


	/**
	 * Creates the five table columns (name, data type, width, trim, selector) with weights 2, 2,
	 * 1, 1, 1. Each gets cell-editing support bound through this method's own binding context to a
	 * CsvColumnDefinition bean property.
	 */
	private void createColumns() {
		final DataBindingContext bindingContext = new DataBindingContext();

		TableViewerColumn NameCol = new TableViewerColumn(columnsViewer, SWT.NONE);
		tableColumnLayout.setColumnData(NameCol.getColumn(), new ColumnWeightData(2));
		NameCol.getColumn().setAlignment(SWT.LEFT);
		NameCol.getColumn().setText("Column name"); //$NON-NLS-1$
		NameCol.getColumn().setToolTipText("Column name"); //$NON-NLS-1$
		NameCol.getColumn().setResizable(true);
		UiTools.setMinimumColumnWidth(NameCol.getColumn());

		// The text cell editor pushes its text to the "name" property on every modify event, not
		// only on commit.
		IValueProperty cellEditorControlText = CellEditorProperties.control().value(WidgetProperties.text(SWT.Modify));
		IBeanValueProperty nameProperty = BeanProperties.value(CsvColumnDefinition.class, "name");
		NameCol.setEditingSupport(ObservableValueEditingSupport.create(columnsViewer, bindingContext,
				new TextCellEditor(columnsViewer.getTable()), cellEditorControlText, nameProperty));

		TableViewerColumn typeCol = new TableViewerColumn(columnsViewer, SWT.NONE);
		tableColumnLayout.setColumnData(typeCol.getColumn(),  new ColumnWeightData(2));
		typeCol.getColumn().setAlignment(SWT.LEFT);
		typeCol.getColumn().setText("DataType"); //$NON-NLS-1$
		typeCol.getColumn().setToolTipText("Data type"); //$NON-NLS-1$
		typeCol.getColumn().setResizable(true);
		UiTools.setMinimumColumnWidth(typeCol.getColumn());
		
		// Read-only combo offering every DataType constant. Its single selection is bound to the
		// column's "dataType".
		ComboBoxViewerCellEditor dataTypeCellEditor = new ComboBoxViewerCellEditor(columnsViewer.getTable(), SWT.READ_ONLY);
		dataTypeCellEditor.setContentProvider(new ArrayContentProvider());
		dataTypeCellEditor.setLabelProvider(new LabelProvider());
		dataTypeCellEditor.setInput(DataType.values());
		IValueProperty dataTypeEditorProperty = new CellEditorViewerProperty().value(ViewerProperties.singleSelection());
		IBeanValueProperty dataTypeValueProperty = BeanProperties.value(CsvColumnDefinition.class, "dataType");
		typeCol.setEditingSupport(ObservableValueEditingSupport.create(columnsViewer, bindingContext,
				dataTypeCellEditor, dataTypeEditorProperty, dataTypeValueProperty));

		widthCol = new TableViewerColumn(columnsViewer, SWT.NONE);
		tableColumnLayout.setColumnData(widthCol.getColumn(), new ColumnWeightData(1));
		widthCol.getColumn().setAlignment(SWT.LEFT);
		widthCol.getColumn().setText("Width"); //$NON-NLS-1$
		widthCol.getColumn().setToolTipText("Width"); //$NON-NLS-1$
		widthCol.getColumn().setResizable(true);
		UiTools.setMinimumColumnWidth(widthCol.getColumn());
		// Width is edited with a spinner cell editor whose selection is bound to the integer
		// "width" property.
		IValueProperty cellEditorControlSpinner = CellEditorProperties.control().value(WidgetProperties.selection());
		IBeanValueProperty widthProperty = BeanProperties.value(CsvColumnDefinition.class, "width");
		widthCol.setEditingSupport(ObservableValueEditingSupport.create(columnsViewer, bindingContext,
				new SpinnerCellEditor(columnsViewer.getTable()), cellEditorControlSpinner, widthProperty));

		trimCol = new TableViewerColumn(columnsViewer, SWT.NONE);
		tableColumnLayout.setColumnData(trimCol.getColumn(), new ColumnWeightData(1));
		trimCol.getColumn().setAlignment(SWT.LEFT);
		trimCol.getColumn().setText(TRIM_VALUES_TEXT);
		trimCol.getColumn().setResizable(true);
		trimCol.getColumn().setToolTipText("Trim leading and tailing value whitespace"); //$NON-NLS-1$
		UiTools.setMinimumColumnWidth(trimCol.getColumn());

		ComboBoxViewerCellEditor trimCellEditor = new ComboBoxViewerCellEditor(columnsViewer.getTable(), SWT.READ_ONLY);
		trimCellEditor.setContentProvider(new ArrayContentProvider());
		// The combo holds Boolean values for "noTrim". This maps TRUE to "Don't trim" and FALSE to
		// "Trim values", so the label reads opposite to the property name.
		trimCellEditor.setLabelProvider(new LabelProvider() {

			/* (non-Javadoc)
			 * @see org.eclipse.jface.viewers.LabelProvider#getText(java.lang.Object)
			 */
			public String getText(Object element) {

				if (Boolean.TRUE.equals(element)) {
					return DONT_TRIM_TEXT;
				} else if (Boolean.FALSE.equals(element)) {
					return TRIM_VALUES_TEXT;
				} else {
					return super.getText(element);
				}
			}
		});
		// FALSE comes first, so "Trim values" is the top entry in the combo.
		trimCellEditor.setInput(new Boolean[] {Boolean.FALSE, Boolean.TRUE});
		IValueProperty trimEditorProperty = new CellEditorViewerProperty().value(ViewerProperties.singleSelection());
		IBeanValueProperty trimValueProperty = BeanProperties.value(CsvColumnDefinition.class, "noTrim");
		trimCol.setEditingSupport(ObservableValueEditingSupport.create(columnsViewer, bindingContext,
				trimCellEditor, trimEditorProperty, trimValueProperty));

		selectorCol = new TableViewerColumn(columnsViewer, SWT.NONE);
		tableColumnLayout.setColumnData(selectorCol.getColumn(), new ColumnWeightData(1));
		selectorCol.getColumn().setAlignment(SWT.LEFT);
		selectorCol.getColumn().setText("Selector"); //$NON-NLS-1$
		selectorCol.getColumn().setToolTipText("Selector"); //$NON-NLS-1$
		selectorCol.getColumn().setResizable(true);
		UiTools.setMinimumColumnWidth(selectorCol.getColumn());

		CsvColumnSelectorCellEditor selectorCellEditor = new CsvColumnSelectorCellEditor(columnsViewer.getTable());


		// The selector editor's value is observed through a bean property named "value", looked up
		// on the class given here, and bound to the column's "selector".
		IValueProperty selectorEditorProperty = BeanProperties.value(JoinClauseCellEditor.class, "value");
		IBeanValueProperty selectorValueProperty = BeanProperties.value(CsvColumnDefinition.class, "selector");
		selectorCol.setEditingSupport(ObservableValueEditingSupport.create(columnsViewer, bindingContext,
				selectorCellEditor, selectorEditorProperty, selectorValueProperty));

	}

	/**
	 * Lays out a two-column grid: a label and a filler on the first row, then the column table
	 * beside a vertical toolbar. The toolbar buttons are created here, but their actions are wired
	 * in initDataBindings.
	 */
	private void createColumnsPanel(Composite composite) {
		Label columnsLabel = new Label(composite, SWT.NONE);

		columnsLabel.setText("Columns");

		// The empty label fills the second cell so the table starts on a new row under "Columns".
		new Label(composite, SWT.NONE);

		columnViewerComposite = new Composite(composite, SWT.NONE);
		columnViewerComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		tableColumnLayout = new TableColumnLayout();
		columnViewerComposite.setLayout(tableColumnLayout);

		columnsViewer = new TableViewer(columnViewerComposite, SWT.FULL_SELECTION | SWT.BORDER );
		columnsViewer.getTable().setHeaderVisible(true);
		columnsViewer.getTable().setLinesVisible(true);

		createColumns();

		final ObservableListContentProvider contentProvider = new ObservableListContentProvider();
		columnsViewer.setContentProvider(contentProvider);
		// This order must match the column creation order in createColumns. getColumnText relies
		// on index 3 being "noTrim".
		final String[] propertyNames = new String[] {"name", "dataType", "width", "noTrim", "selector"};
		ObservableMapLabelProvider labelProvider= new ObservableMapLabelProvider(Properties.observeEach(
				contentProvider.getKnownElements(), BeanProperties.values(propertyNames))) {

			@Override
			public String getColumnText(Object element, int columnIndex) {

				String columnText = super.getColumnText(element, columnIndex);

				// Column 3 shows the noTrim Boolean as text. Both cases are matched without regard
				// to letter case, so "true" becomes "Don't trim" and "false" becomes "Trim
				// values". Any other text passes through.
				if(columnIndex == 3) {

					if (columnText.equalsIgnoreCase(Boolean.TRUE.toString())) {
						return DONT_TRIM_TEXT;
					} else if (columnText.equalsIgnoreCase(Boolean.FALSE.toString())) {
						return TRIM_VALUES_TEXT;
					}
				}

				return columnText;
			}

		};
		columnsViewer.setLabelProvider(labelProvider);
		// ObservableListContentProvider expects an observable list as input. Adding or removing
		// columns in the model then updates the table without an explicit refresh.
		columnsViewer.setInput(model.getColumns());

		toolBar = new ToolBar(composite, SWT.FLAT | SWT.RIGHT | SWT.VERTICAL);
		toolBar.setLayoutData(new GridData(SWT.LEFT, 128, false, false, 1, 1));

		addColumnBtn = new ToolItem(toolBar, SWT.PUSH);
		addColumnBtn.setImage(UiTools.getPNGImage("adddatasource")); //$NON-NLS-1$
		addColumnBtn.setToolTipText("Add a column");

		addAllColumnsBtn = new ToolItem(toolBar, SWT.PUSH);
		addAllColumnsBtn.setImage(UiTools.getPNGImage("addColumns")); //$NON-NLS-1$
		addAllColumnsBtn.setToolTipText("Add all detected columns");

		new ToolItem(toolBar, SWT.SEPARATOR);

		removeColumnBtn = new ToolItem(toolBar, SWT.NONE);
		removeColumnBtn.setImage(UiTools.getPNGImage("remove")); //$NON-NLS-1$
		// Starts disabled because nothing is selected yet. The selection listener in
		// initDataBindings enables it when a row is selected.
		removeColumnBtn.setEnabled(false);
		removeColumnBtn.setToolTipText("Remove selected column");

		removeAllColumnsBtn = new ToolItem(toolBar, SWT.NONE);
		removeAllColumnsBtn.setImage(UiTools.getPNGImage("removeColumns")); //$NON-NLS-1$
		removeAllColumnsBtn.setEnabled(true);
		removeAllColumnsBtn.setToolTipText("Remove all columns");

		// Tab traversal reaches the toolbar before the table, skipping the labels.
		Control[] tabList = new Control[2];
		tabList[0] = toolBar;
		tabList[1] = columnViewerComposite;
		composite.setTabList(tabList);

	}

    /**
     * Adds the "Limit rows" spinner whose value is appended to the result-preview query. Valid
     * range is 100 up to Integer.MAX_VALUE, stepped by SQLEditorPart.LIMIT_INCREMENT, with a page
     * step ten times that.
     */
    private void createMaxLimitSizeControls(Composite previewPanel) {

    	Label lbl = new Label(previewPanel, SWT.NONE);
		lbl.setText("Limit rows: ");

		maxLimitSpinner = new Spinner(previewPanel, SWT.BORDER);
		maxLimitSpinner.setMinimum(100);
		maxLimitSpinner.setMaximum(Integer.MAX_VALUE);
		maxLimitSpinner.setPageIncrement(SQLEditorPart.LIMIT_INCREMENT*10);
		maxLimitSpinner.setIncrement(SQLEditorPart.LIMIT_INCREMENT);
		maxLimitSpinner.setSelection(100);
		// Every change re-runs refreshDialog, so the result preview is re-queried with the new
		// limit.
		maxLimitSpinner.addModifyListener(new ModifyListener() {

			/* (non-Javadoc)
			 * @see org.eclipse.swt.events.ModifyListener#modifyText(org.eclipse.swt.events.ModifyEvent)
			 */
			@Override
			public void modifyText(ModifyEvent e) {
				// True when a modify event leaves the selection equal to the previous one. For
				// example, with prev 300, an edit after which getSelection still returns 300 sets
				// the flag, and the next focus loss resets the spinner to 100.
				shouldSetDefaultLimitRows = prevLimitRows == maxLimitSpinner.getSelection();

				prevLimitRows = maxLimitSpinner.getSelection();

				refreshDialog();
			}
		});
		maxLimitSpinner.addFocusListener(new FocusListener() {


			public void focusLost(FocusEvent e) {
				if(shouldSetDefaultLimitRows) {
					maxLimitSpinner.setSelection(maxLimitSpinner.getMinimum());
				}

			}

			public void focusGained(FocusEvent e) {

			}
		});

		maxLimitSpinner.setToolTipText("Adds the limit to the query for result preview. Minimum value is 100");
		// Seeds the comparison value with the initial 100 so the first real change is not taken as
		// a no-op.
		prevLimitRows = maxLimitSpinner.getSelection();

    }

	/**
	 * Offers the same five delimited content types in two source tabs (file and web service). Each
	 * tab owns its own source model. Switching tabs swaps which source model the CSV model uses.
	 */
	private void createSourceGroup(Composite generalPanel) {

		final TabFolder tabFolder = new TabFolder(generalPanel, SWT.NONE);
		tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		final List<ISourceModelView> tabs = new ArrayList<ISourceModelView>();

		SourceModel.ContentType[] supportedContentTypes = new SourceModel.ContentType[] { SourceModel.ContentType.CSV, SourceModel.ContentType.TSV, SourceModel.ContentType.SSV, SourceModel.ContentType.PSV, SourceModel.ContentType.CSV_WITH_OTHER_DELIMITER };
		fileSourceForm = new FileSourceForm(tabFolder, SWT.NONE,requestManager, supportedContentTypes);
		// The source forms get a back reference to this form, through which they can reach
		// getDelimiterChar, getModel and showEmptyDelimiterMessage.
		fileSourceForm.setCsvForm(this);
		tabs.add(fileSourceForm);

		webServiceSourceForm = new WebServiceSourceForm(tabFolder, SWT.NONE,requestManager, supportedContentTypes);
		webServiceSourceForm.setCsvForm(this);
		tabs.add(webServiceSourceForm);

		for (final ISourceModelView view:tabs) {
			final TabItem tabItem = new TabItem(tabFolder, SWT.NONE);
			tabItem.setControl((Control)view);
			// Tab items are created in list order, so a tab's selection index equals its position
			// in tabs.
			tabItem.setText(view.getDisplayName());
		}

		// Tab 0 (the file source) is selected by default, so its source model becomes the initial
		// one to match.
		model.setSourceModel(tabs.get(0).getSourceModel());

		tabFolder.addSelectionListener(new SelectionAdapter() {
			/* (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
			public void widgetSelected(SelectionEvent e) {
				ISourceModelView srcModelView = tabs.get(tabFolder.getSelectionIndex());
				model.setSourceModel(srcModelView.getSourceModel());

				// After the swap, the newly active form applies its delimiter.
				if(srcModelView instanceof FileSourceForm) {
					fileSourceForm.setDelimiterChar();
				}else {
					webServiceSourceForm.setDelimiterChar();
				}

			}
		});

	}

	/**
	 * Builds a one-column stack: a radio with the dynamic-parsing group, a radio with the
	 * fixed-width group, then the row-limit panel. The two radios share this composite as parent,
	 * so SWT makes them mutually exclusive. Dynamic is selected by default.
	 */
	private void createParsingSettingsPanel(Composite composite) {

		dynamicButton = new Button(composite, SWT.RADIO);
		dynamicButton.setLayoutData(new GridData(SWT.LEFT, 128, false, false, 1, 1));
		dynamicButton.setSelection(true);

		grpDynamicParsing = new Group(composite, SWT.NONE);
		grpDynamicParsing.setText("Dynamic parsing");
		grpDynamicParsing.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

		fixedWidthButton = new Button(composite, SWT.RADIO);
		fixedWidthButton.setLayoutData(new GridData(SWT.LEFT, 128, false, false, 1, 1));

		grpFixedWidthParsing = new Group(composite, SWT.NONE);
		grpFixedWidthParsing.setText("Fixed width parsing");
		grpFixedWidthParsing.setLayout(new GridLayout(1, false));
		grpFixedWidthParsing.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

		noRowDelimiterButton = new Button(grpFixedWidthParsing, SWT.CHECK);
		noRowDelimiterButton.setText("No row delimiter");

		// Four columns let each row hold two label/field pairs, such as delimiter and header.
		grpDynamicParsing.setLayout(new GridLayout(4, false));
		grpDynamicParsing.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

		Composite limitPanel = new Composite(composite, SWT.NONE);
		limitPanel.setLayout(new GridLayout(2, false));
		limitPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

		createMaxLimitSizeControls(limitPanel);

		final Label delimiterLable = new Label(grpDynamicParsing, SWT.NONE);
		delimiterLable.setText("Delimiter"); //$NON-NLS-1$

		delimiterChar = new Text(grpDynamicParsing, SWT.BORDER);
		delimiterChar.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 1, 1));
		delimiterChar.setToolTipText("Delimiter is a single char or tab alias \"\\t\" that is used to split line into the set of values"); //$NON-NLS-1$
		headerButton = new Button(grpDynamicParsing, SWT.CHECK);
		headerButton.setText("Header");

		headerSpinner = new Spinner(grpDynamicParsing, SWT.BORDER);
		headerSpinner.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		headerButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Spans two columns and three rows. The quote, escape and no-quote radios have this panel
		// as their own parent, so exactly one of them can be selected, separately from the
		// parsing-mode radios.
		Composite quoteEscapePanel = new Composite(grpDynamicParsing, SWT.NONE);
		GridData quoteEscapelayoutData = new GridData();
		quoteEscapelayoutData.verticalSpan = 3;
		quoteEscapelayoutData.horizontalSpan = 2;
		quoteEscapePanel.setLayoutData(quoteEscapelayoutData);
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		quoteEscapePanel.setLayout(layout);
		quoteCharButton = new Button(quoteEscapePanel, SWT.RADIO);
		quoteCharButton.setText("Quote char");

		quoteChar = new Text(quoteEscapePanel, SWT.BORDER);
		quoteChar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		escapeCharButton = new Button(quoteEscapePanel, SWT.RADIO);
		escapeCharButton.setText("Escape char");

		escapeChar = new Text(quoteEscapePanel, SWT.BORDER);
		final GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		// Measures the width of three characters in the current font, plus a 12-pixel margin, as
		// the escape field's minimum width. The GC holds a native resource, so it is disposed
		// right after measuring.
		final GC gc = new GC(escapeChar.getDisplay());
		layoutData.minimumWidth =gc.textExtent("aaa").x + 12;
		gc.dispose();
		escapeChar.setLayoutData(layoutData);

		noQuoteEscapeButton = new Button(quoteEscapePanel, SWT.RADIO);
		noQuoteEscapeButton.setText("No quote/escape");
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 2;
		noQuoteEscapeButton.setLayoutData(gridData);



		skipLinesButton = new Button(grpDynamicParsing, SWT.CHECK);
		skipLinesButton.setText("Skip lines");

		skipLinesSpinner = new Spinner(grpDynamicParsing, SWT.BORDER);
		skipLinesSpinner.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		selectorButton = new Button(grpDynamicParsing, SWT.CHECK);
		selectorButton.setText("Selector");

		selectorField = new Text(grpDynamicParsing, SWT.BORDER);
		selectorField.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		grpDynamicParsing.layout(true);

		// Tab order runs through the delimiter, the quote/escape panel, then the header, skip and
		// selector pairs.
		Control[] dynamicParsingTabOrder = new Control[] {delimiterChar, quoteEscapePanel, headerButton, headerSpinner, skipLinesButton, skipLinesSpinner, selectorButton, selectorField};
		grpDynamicParsing.setTabList(dynamicParsingTabOrder);

	}

	/**
	 * Wires the toolbar actions and the mode radios, then two-way binds each option widget to its
	 * same-named model property using default update strategies. Finally it registers the model
	 * listeners that drive validation refresh and automatic column building.
	 */
	protected DataBindingContext initDataBindings() {
		DataBindingContext bindingContext = new DataBindingContext();
		columnsViewer.addSelectionChangedListener( new ISelectionChangedListener() {

			public void selectionChanged ( SelectionChangedEvent event ) {
				// Remove is enabled exactly when a row is selected, which lets its handler assume
				// a first element exists.
				removeColumnBtn.setEnabled(!event.getSelection().isEmpty());
			}
		});

		addAllColumnsBtn.addSelectionListener(new SelectionAdapter() {

			@Override
			public synchronized void widgetSelected(SelectionEvent e) {
				// Runs the column builder on the model through UiTools.safeExecute, with "Can't
				// create columns" as the failure text. The server version is supplied lazily from
				// the request manager's back end.
				UiTools.safeExecute(new CsvColumnBuilderAction(requestManager, model), "Can't create columns", () ->
					ServerVersion.getServerVersion(requestManager.getBackEnd())		);
			}
		});
		addColumnBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The model creates and adds the column, and the observable input shows it. reveal
				// then scrolls it into view.
				CsvColumnDefinition col = model.createColumn();
				columnsViewer.reveal(col);
			}
		});
		removeColumnBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				CsvColumnDefinition column = (CsvColumnDefinition)((StructuredSelection)columnsViewer.getSelection()).getFirstElement();
				model.removeColumn(column);
			}
		});
		removeAllColumnsBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				model.removeAllColumns();
			}
		});

		// Each radio enables only its own group. Because deselected radios also get events,
		// clicking one group's radio disables the other.
		bindEnabledState(fixedWidthButton, grpFixedWidthParsing);
		bindEnabledState(dynamicButton, grpDynamicParsing);

		// The fixed-width radio also gets an event when it is deselected. This single listener
		// therefore switches the table columns in both directions.
		fixedWidthButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setFixedWidth ( fixedWidthButton.getSelection() );
			}
		});


		IObservableValue observeSelectionDynamicButtonObserveWidget = WidgetProperties.selection().observe(dynamicButton);
		IObservableValue dynamicCsvSourceModelObserveValue = BeanProperties.value("dynamic").observe(model);
		bindingContext.bindValue(observeSelectionDynamicButtonObserveWidget, dynamicCsvSourceModelObserveValue, null, null);

		IObservableValue observeSelectionFixedWidthButtonObserveWidget = WidgetProperties.selection().observe(fixedWidthButton);
		IObservableValue fixedWidthCsvSourceModelObserveValue = BeanProperties.value("fixedWidth").observe(model);
		bindingContext.bindValue(observeSelectionFixedWidthButtonObserveWidget, fixedWidthCsvSourceModelObserveValue, null, null);

		IObservableValue observeTextDelimiterCharObserveWidget = WidgetProperties.text(SWT.Modify).observe(delimiterChar);
		IObservableValue delimiterCsvSourceModelObserveValue = BeanProperties.value("delimiter").observe(model);
		bindingContext.bindValue(observeTextDelimiterCharObserveWidget, delimiterCsvSourceModelObserveValue, null, null);

		IObservableValue observeSelectionHeaderButtonObserveWidget = WidgetProperties.selection().observe(headerButton);
		IObservableValue headerEnabledCsvSourceModelObserveValue = BeanProperties.value("headerEnabled").observe(model);
		bindingContext.bindValue(observeSelectionHeaderButtonObserveWidget, headerEnabledCsvSourceModelObserveValue, null, null);

		IObservableValue observeSelectionSpinnerObserveWidget = WidgetProperties.selection().observe(headerSpinner);
		IObservableValue valueCsvSourceModelObserveValue = BeanProperties.value("header").observe(model);
		bindingContext.bindValue(observeSelectionSpinnerObserveWidget, valueCsvSourceModelObserveValue, null, null);

		IObservableValue observeSelectionQuoteButtonObserveWidget = WidgetProperties.selection().observe(quoteCharButton);
		IObservableValue quoteEnabledCsvSourceModelObserveValue = BeanProperties.value("quoteEnabled").observe(model);
		bindingContext.bindValue(observeSelectionQuoteButtonObserveWidget, quoteEnabledCsvSourceModelObserveValue, null, null);

		IObservableValue observeTextQuoteCharObserveWidget = WidgetProperties.text(SWT.Modify).observe(quoteChar);
		IObservableValue quoteCsvSourceModelObserveValue = BeanProperties.value("quote").observe(model);
		bindingContext.bindValue(observeTextQuoteCharObserveWidget, quoteCsvSourceModelObserveValue, null, null);

		IObservableValue observeSelectionSelectorObserveWidget = WidgetProperties.selection().observe(selectorButton);
		IObservableValue selectorEnabledCsvSourceModelObserveValue = BeanProperties.value("selectorEnabled").observe(model);
		bindingContext.bindValue(observeSelectionSelectorObserveWidget, selectorEnabledCsvSourceModelObserveValue, null, null);

		IObservableValue observeTextSelectorObserveWidget = WidgetProperties.text(SWT.Modify).observe(selectorField);
		IObservableValue selectorCsvSourceModelObserveValue = BeanProperties.value("selector").observe(model);
		bindingContext.bindValue(observeTextSelectorObserveWidget, selectorCsvSourceModelObserveValue, null, null);

		IObservableValue observeSelectionSkipButtonObserveWidget = WidgetProperties.selection().observe(skipLinesButton);
		IObservableValue skipEnabledCsvSourceModelObserveValue = BeanProperties.value("skipEnabled").observe(model);
		bindingContext.bindValue(observeSelectionSkipButtonObserveWidget, skipEnabledCsvSourceModelObserveValue, null, null);

		IObservableValue observeSelectionSkipSpinnerObserveWidget = WidgetProperties.selection().observe(skipLinesSpinner);
		IObservableValue skipCsvSourceModelObserveValue = BeanProperties.value("skip").observe(model);
		bindingContext.bindValue(observeSelectionSkipSpinnerObserveWidget, skipCsvSourceModelObserveValue, null, null);

		IObservableValue observeSelectionEscapeButtonObserveWidget = WidgetProperties.selection().observe(escapeCharButton);
		IObservableValue escapeEnabledCsvSourceModelObserveValue = BeanProperties.value("escapeEnabled").observe(model);
		bindingContext.bindValue(observeSelectionEscapeButtonObserveWidget, escapeEnabledCsvSourceModelObserveValue, null, null);


		IObservableValue observeSelectionNoQuoteEscapeButtonObserveWidget = WidgetProperties.selection().observe(noQuoteEscapeButton);
		IObservableValue noquoteEscapeCsvSourceModelObserveValue = BeanProperties.value("noQuoteNorEscape").observe(model);
		bindingContext.bindValue(observeSelectionNoQuoteEscapeButtonObserveWidget, noquoteEscapeCsvSourceModelObserveValue, null, null);


		IObservableValue observeTextEscapeCharObserveWidget = WidgetProperties.text(SWT.Modify).observe(escapeChar);
		IObservableValue escapeCsvSourceModelObserveValue = BeanProperties.value("escape").observe(model);
		bindingContext.bindValue(observeTextEscapeCharObserveWidget, escapeCsvSourceModelObserveValue, null, null);

		IObservableValue observeSelectionNoRowDelimiterButtonObserveWidget = WidgetProperties.selection().observe(noRowDelimiterButton);
		IObservableValue noRowDelimiterCsvSourceModelObserveValue = BeanProperties.value("noRowDelimiter").observe(model);
		bindingContext.bindValue(observeSelectionNoRowDelimiterButtonObserveWidget, noRowDelimiterCsvSourceModelObserveValue, null, null);

		// Model listeners are added after the bindings, so the initial value pushes made by
		// bindValue happen before they are registered.
		model.addPropertyChangeListener(validationListener);
		model.addPropertyChangeListener(new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if("needsRefresh".equalsIgnoreCase(evt.getPropertyName())) {//$NON-NLS-1$
					// A missing value counts as true. The builder runs only on a change from
					// needing a refresh to not needing one. For example, old null or TRUE with new
					// FALSE runs it, while FALSE to TRUE does not.
					boolean needRefresh = evt.getNewValue() == null ? true : ((Boolean)evt.getNewValue()).booleanValue();
					boolean oldNeedRefresh = evt.getOldValue() == null ? true : ((Boolean)evt.getOldValue()).booleanValue();

					if(!needRefresh && oldNeedRefresh) {
						UiTools.safeExecute(new CsvColumnBuilderAction(requestManager, model), "Can't create columns",  () ->
						ServerVersion.getServerVersion(requestManager.getBackEnd()));
					}

				}

			}
		});

		// The returned context is not kept by the constructor. It is returned for callers or
		// subclasses that want it.
		return bindingContext;
	}

	/**
	 * Starts the column table in dynamic-parsing layout, matching the default radio selection.
	 */
	private void initValues() {
		setFixedWidth ( false );
	}

	/**
	 * Dynamic parsing shows the selector column and hides width and trim by giving them zero
	 * pixels and making them non-resizable. Fixed-width parsing does the reverse. The table is
	 * then re-laid out and the dialog refreshed.
	 */
	protected void setFixedWidth(boolean fixedParsing) {
		if (!fixedParsing) {
			tableColumnLayout.setColumnData(selectorCol.getColumn(), new ColumnWeightData(1, true)  );
			tableColumnLayout.setColumnData(widthCol.getColumn(), new ColumnPixelData(0,false)    );
			tableColumnLayout.setColumnData(trimCol.getColumn(), new ColumnPixelData(0,false)    );
			selectorCol.getColumn().setResizable(true);
			trimCol.getColumn().setResizable(false);
			widthCol.getColumn().setResizable(false);

		} else {
			tableColumnLayout.setColumnData(selectorCol.getColumn(), new ColumnPixelData(0, false)  );
			tableColumnLayout.setColumnData(widthCol.getColumn(), new ColumnWeightData(1, true)   );
			tableColumnLayout.setColumnData(trimCol.getColumn(), new ColumnWeightData(1, true)  );
			selectorCol.getColumn().setResizable(false);
			trimCol.getColumn().setResizable(true);
			widthCol.getColumn().setResizable(true);
		}
		// TableColumnLayout applies new column data only on layout, so without this the old widths
		// would stay visible.
		columnViewerComposite.layout();
		refreshDialog();
	}

	/**
	 * Shows a single-button notice about the empty delimiter. SWT.SHEET is added so platforms that
	 * support it attach the notice to the parent shell.
	 */
	public void showEmptyDelimiterMessage() {
	    MessageDialog dialog = new MessageDialog(
	      getShell(), "Delimiter is empty", null,
	      "Delimiter field cannot be empty. Please, enter delimiter or change file format.",
	      MessageDialog.QUESTION, 0,
	      new String[] {IDialogConstants.OK_LABEL}
	    ) {
	      @Override
	      protected int getShellStyle() {
	        return super.getShellStyle() | SWT.SHEET;
	      }
	    };
	    dialog.open();
	 }

	/**
	 * Until this is called, refreshDialog only updates field enablement. It does not refresh by
	 * itself, so the next model or widget change shows the current errors or preview.
	 */
	public void setParentDialog(CsvBuilderDialog dialog) {
		this.dialog = dialog;
	}

	public CsvImportModel getModel() {
		return model;
	}

	/**
	 * Gives the source forms access to the delimiter field.
	 */
	public Text getDelimiterChar() {
		return delimiterChar;
	}
}
