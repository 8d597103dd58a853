/*
 * Builds an SWT panel for editing recommended indexes: an index-creation policy combo, a Redshift
 * distribution-style combo, and a sortable, editable table of index rows with a toolbar to add,
 * remove, enable and disable rows. The constructor builds the settings panel, then the table
 * panel, then wires data binding, and this order matters because the binding step uses widgets the
 * earlier steps create. The table's rows come from the model's index list through an observable
 * content provider, and toolbar and menu actions call the model's add and remove methods or change
 * a row's status directly. A JFace data-binding setup keeps both combos in step with model
 * properties and lets the status column be edited in place.
 */
package com.tellenia.dv.gui.admin.studio.ui.view.indexes;

import com.tellenia.dv.gui.admin.backend.Jobs.Optimization;
import com.tellenia.dv.gui.admin.backend.Jobs.Optimization.IndexCreationByStatus;
import com.tellenia.dv.gui.admin.backend.Jobs.RecommendedIndex;
import com.tellenia.dv.gui.admin.backend.Jobs.RecommendedIndex.Kind;
import com.tellenia.dv.gui.admin.backend.Jobs.RecommendedIndex.Status;
import com.tellenia.dv.gui.admin.backend.Jobs.RedshitDistStyle;
import com.tellenia.dv.gui.admin.help.IHelpService;
import com.tellenia.dv.gui.admin.studio.ui.AutoDropComboBoxViewerCellEditor;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.viewseditor.CellEditorViewerProperty;

import java.util.List;

import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.beans.BeanProperties;
import org.eclipse.core.databinding.beans.BeansObservables;
import org.eclipse.core.databinding.beans.IBeanValueProperty;
import org.eclipse.core.databinding.observable.map.IObservableMap;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.databinding.property.value.IValueProperty;
import org.eclipse.jface.databinding.viewers.ObservableListContentProvider;
import org.eclipse.jface.databinding.viewers.ObservableMapLabelProvider;
import org.eclipse.jface.databinding.viewers.ObservableValueEditingSupport;
import org.eclipse.jface.databinding.viewers.ViewerProperties;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * The composite is split into two equal grid columns: the two settings groups sit side by side,
 * and the index group below spans both.
 */
public class RecommendedIndexesForm extends Composite {
	private IHelpService helpService;

	private ToolItem addSingleIndexBtn;
	private ToolItem removeColumnBtn;
	/**
	 * Set up by createColumnsPanel, and used by createColumns, updateControls and
	 * initDataBindings, so it must exist before any of them run.
	 */
	private TableViewer indexViewer;
	private TableColumnLayout columnLayout;
	/**
	 * Supplies the index list shown in the table, the feature flags that enable menu items, and
	 * the bean properties bound to both combos.
	 */
	private RecommendedIndexModel model;
	/**
	 * Only the status cell editor binds through this context; the combo bindings are made in a
	 * separate local context in initDataBindings.
	 */
	private DataBindingContext bindingContext;
	/**
	 * One instance serves both as the table's comparator and as the source of each header's click
	 * listener, so header clicks change the order this comparator applies.
	 */
	private RecIndexComparator recIndexComaparator;
	private ComboViewer policyViewer;
	private ToolItem enableBtn;
	private ToolItem disableBtn;
	private MenuItem addSingleIndexItem;
	private MenuItem addDistkeyItem;
	private MenuItem addSortkeyItem;
	private MenuItem addMultiIndexItem;
	private MenuItem addExpressionIndexItem;
	private ComboViewer diststyleViewer;

	/**
	 * @wbp.parser.constructor
	 */
	public RecommendedIndexesForm(Composite parent, RecommendedIndexModel model, IHelpService helpService) {
		// The binding context and comparator must be created before the panels, because
		// createColumns passes both to column setup.
		super(parent, SWT.NONE);
		this.model = model;
		this.helpService = helpService;
		setLayout(new GridLayout(2, true));
		this.bindingContext = new DataBindingContext();
		this.recIndexComaparator = new RecIndexComparator();
		createSettingsPanel(this);
		createColumnsPanel(this);

		initDataBindings();

	}

	/**
	 * Adds seven columns in a fixed order, and the label provider in initDataBindings relies on
	 * these positions (0 kind icon, 1 expression, 2 type, 3 status, 4 frequency, 5 parent ID, 6
	 * parent title). The first column has a fixed 24-pixel width; the others share the remaining
	 * width in proportion to their weights (4, 2, 2, 1, 1, 1).
	 */
	private void createColumns() {
		// ===========================
		// EXPRESSION KIND
		// ===========================
		TableViewerColumn expressionKindCol = new TableViewerColumn(indexViewer, SWT.NONE);
		columnLayout.setColumnData(expressionKindCol.getColumn(), new ColumnPixelData(24));
		expressionKindCol.getColumn().setAlignment(SWT.LEFT);
		expressionKindCol.getColumn().setText("K");
		expressionKindCol.getColumn().setToolTipText("Index expression kind (Single column, multi columns, dist key, sort key or expression)");
		expressionKindCol.getColumn().setResizable(true);
		// The integer passed with each header is the column index the comparator uses to pick its
		// sort key when that header is clicked.
		expressionKindCol.getColumn().addSelectionListener(recIndexComaparator.getColumnSelectionAdapter(indexViewer, expressionKindCol.getColumn(), 0));
		UiTools.setMinimumColumnWidth(expressionKindCol.getColumn());
		// ===========================
		// EXPRESSION VALUE
		// ===========================
		TableViewerColumn columnNameCol = new TableViewerColumn(indexViewer, SWT.NONE);
		columnLayout.setColumnData(columnNameCol.getColumn(), new ColumnWeightData(4));
		columnNameCol.getColumn().setAlignment(SWT.LEFT);
		columnNameCol.getColumn().setText("Value");
		columnNameCol.getColumn().setToolTipText("Value");
		columnNameCol.getColumn().setResizable(true);
		columnNameCol.getColumn().addSelectionListener(recIndexComaparator.getColumnSelectionAdapter(indexViewer, columnNameCol.getColumn(), 1));
		UiTools.setMinimumColumnWidth(columnNameCol.getColumn());
		// Editing the expression is handled by a separate editor factory that is given the model's
		// column list and the help service.
		columnNameCol.setEditingSupport(RecommendedIndexEditingSupport.createExpressionEditor(indexViewer, model.getColumns(), helpService));
		// ===========================
		// RECOMMENDATION TYPE
		// ===========================
		TableViewerColumn typeCol = new TableViewerColumn(indexViewer, SWT.NONE);
		columnLayout.setColumnData(typeCol.getColumn(), new ColumnWeightData(2));
		typeCol.getColumn().setAlignment(SWT.LEFT);
		typeCol.getColumn().setText("Type");
		typeCol.getColumn().setToolTipText("Type");
		typeCol.getColumn().setResizable(true);
		typeCol.getColumn().addSelectionListener(recIndexComaparator.getColumnSelectionAdapter(indexViewer, typeCol.getColumn(), 2));
		UiTools.setMinimumColumnWidth(typeCol.getColumn());
		// =========================
		// RECOMENDATION STATUS
		// =========================
		TableViewerColumn statusCol = new TableViewerColumn(indexViewer, SWT.NONE);
		columnLayout.setColumnData(statusCol.getColumn(), new ColumnWeightData(2));
		statusCol.getColumn().setAlignment(SWT.LEFT);
		statusCol.getColumn().setText("Status");
		statusCol.getColumn().setToolTipText("Recommended index status");
		statusCol.getColumn().setResizable(true);
		statusCol.getColumn().addSelectionListener(recIndexComaparator.getColumnSelectionAdapter(indexViewer, statusCol.getColumn(), 3));
		UiTools.setMinimumColumnWidth(statusCol.getColumn());
		// A combo cell editor lets the user change a row's status in place, limited to the two
		// choices set as its input.
		AutoDropComboBoxViewerCellEditor statusCellEditor = new AutoDropComboBoxViewerCellEditor(indexViewer.getTable());
		statusCellEditor.setContentProvider(new ArrayContentProvider());
		statusCellEditor.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				// The cast assumes the editor's input holds only Status values, which the array
				// below guarantees.
				return ((Status) element).getDisplayName();
			}
		});
		statusCellEditor.setInput(new Status[] { Status.ACCEPTED, Status.REJECTED });
		// Links the combo's single selection to the row's "status" bean property, so a value
		// chosen in the editor is written to the TransientIndex through the shared binding
		// context.
		IValueProperty cellEditorProperty = new CellEditorViewerProperty().value(ViewerProperties.singleSelection());
		IBeanValueProperty valueProperty = BeanProperties.value(TransientIndex.class, "status");
		statusCol.setEditingSupport(ObservableValueEditingSupport.create(indexViewer, bindingContext, statusCellEditor, cellEditorProperty, valueProperty));
		// =========================
		// RECOMENDATION FREQUENCY
		// =========================
		TableViewerColumn freqCol = new TableViewerColumn(indexViewer, SWT.NONE);
		columnLayout.setColumnData(freqCol.getColumn(), new ColumnWeightData(1));
		freqCol.getColumn().setAlignment(SWT.LEFT);
		freqCol.getColumn().setText("Frequency");
		freqCol.getColumn().setToolTipText("Recommended index frequency");
		freqCol.getColumn().setResizable(true);
		freqCol.getColumn().addSelectionListener(recIndexComaparator.getColumnSelectionAdapter(indexViewer, freqCol.getColumn(), 4));
		// Frequency has no custom text case in the label provider; its text comes from the
		// observed "freq" property.
		UiTools.setMinimumColumnWidth(freqCol.getColumn());
		// =========================
		// PARENT RECOMENDATION ID
		// =========================
		TableViewerColumn parentRecoptIDCol = new TableViewerColumn(indexViewer, SWT.NONE);
		columnLayout.setColumnData(parentRecoptIDCol.getColumn(), new ColumnWeightData(1));
		parentRecoptIDCol.getColumn().setAlignment(SWT.LEFT);
		parentRecoptIDCol.getColumn().setText("Parent recopt ID");
		parentRecoptIDCol.getColumn().setToolTipText("Recommended parent recopt ID");
		parentRecoptIDCol.getColumn().setResizable(true);
		parentRecoptIDCol.getColumn().addSelectionListener(recIndexComaparator.getColumnSelectionAdapter(indexViewer, parentRecoptIDCol.getColumn(), 5));
		UiTools.setMinimumColumnWidth(parentRecoptIDCol.getColumn());
		// =========================
		// PARENT RECOMENDATION TITLE
		// =========================
		TableViewerColumn parentRecoptTitleCol = new TableViewerColumn(indexViewer, SWT.NONE);
		columnLayout.setColumnData(parentRecoptTitleCol.getColumn(), new ColumnWeightData(1));
		parentRecoptTitleCol.getColumn().setAlignment(SWT.LEFT);
		parentRecoptTitleCol.getColumn().setText("Parent recopt title");
		parentRecoptTitleCol.getColumn().setToolTipText("Recommended parent recopt");
		parentRecoptTitleCol.getColumn().setResizable(true);
		parentRecoptTitleCol.getColumn().addSelectionListener(recIndexComaparator.getColumnSelectionAdapter(indexViewer, parentRecoptTitleCol.getColumn(), 5));
		UiTools.setMinimumColumnWidth(parentRecoptTitleCol.getColumn());

	}

	/**
	 * The toolbar holds a drop-down add button, a remove button and enable/disable buttons, and
	 * the table sits below it. The table's columns are created here, and the button states are set
	 * once before any selection exists.
	 */
	private void createColumnsPanel(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setText("Recommended indexes");
		group.setLayout(new GridLayout(2, false));
		GridData layoutData = new GridData(GridData.FILL_BOTH);
		layoutData.horizontalSpan = 2;
		group.setLayoutData(layoutData);

		final ToolBar leftToolBar = new ToolBar(group, SWT.FLAT | SWT.RIGHT);
		leftToolBar.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false, 1, 1));
		addSingleIndexBtn = new ToolItem(leftToolBar, SWT.DROP_DOWN);
		addSingleIndexBtn.setImage(UiTools.getPNGImage("new-single-column"));

		addSingleIndexBtn.setToolTipText("Add new recommended index");
		// The pop-up menu is owned by the shell rather than the toolbar, and is shown by hand when
		// the drop-down arrow is clicked.
		final Menu menu = new Menu(parent.getShell(), SWT.POP_UP);

		addSingleIndexItem = new MenuItem(menu, SWT.PUSH);
		addSingleIndexItem.setText("Add single index");
		// Menu items are enabled from model flags only once, at creation; later changes to those
		// flags do not update them.
		addSingleIndexItem.setEnabled(!model.isRedshiftDwh());
		addSingleIndexItem.setImage(UiTools.getPNGImage("new-single-column"));


		addMultiIndexItem = new MenuItem(menu, SWT.PUSH);
		addMultiIndexItem.setText("Add multi index");
		addMultiIndexItem.setEnabled(!model.isRedshiftDwh());
		addMultiIndexItem.setImage(UiTools.getPNGImage("new-multi-column"));

		addExpressionIndexItem = new MenuItem(menu, SWT.PUSH);
		addExpressionIndexItem.setText("Add expression index");
		addExpressionIndexItem.setEnabled(model.isExpressionSupported());
		addExpressionIndexItem.setImage(UiTools.getPNGImage("new-expression"));

		new MenuItem(menu, SWT.SEPARATOR);

		addDistkeyItem = new MenuItem(menu, SWT.PUSH);
		addDistkeyItem.setText("Add dist key (Redshift)");
		addDistkeyItem.setEnabled(model.isDistkeySupported());
		addDistkeyItem.setImage(UiTools.getPNGImage("new-distkey"));


		new MenuItem(menu, SWT.SEPARATOR);
		addSortkeyItem = new MenuItem(menu, SWT.PUSH);
		addSortkeyItem.setText("Add sort key (Redshift)");
		addSortkeyItem.setEnabled(model.isDistkeySupported());
		addSortkeyItem.setImage(UiTools.getPNGImage("new-multi-column"));

		// SWT sends a Selection event with detail ARROW when the drop-down part is clicked. The
		// button's bounds are relative to the toolbar, so the point just below the button is
		// converted to display coordinates before placing the menu.
		addSingleIndexBtn.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				if (event.detail == SWT.ARROW) {
					Rectangle rect = addSingleIndexBtn.getBounds();
					Point pt = new Point(rect.x, rect.y + rect.height);
					pt = leftToolBar.toDisplay(pt);
					menu.setLocation(pt.x, pt.y);
					menu.setVisible(true);
				}
			}
		});

		removeColumnBtn = new ToolItem(leftToolBar, SWT.PUSH);
		removeColumnBtn.setImage(UiTools.getPNGImage("remove"));
		removeColumnBtn.setToolTipText("Remove selected recommended index(es)");
		new ToolItem(leftToolBar, SWT.SEPARATOR);
		enableBtn = new ToolItem(leftToolBar, SWT.PUSH);
		enableBtn.setImage(UiTools.getPNGImage("jobenable"));
		enableBtn.setToolTipText("Enable selected recommended index(es)");
		disableBtn = new ToolItem(leftToolBar, SWT.PUSH);
		disableBtn.setImage(UiTools.getPNGImage("jobdisable"));
		disableBtn.setToolTipText("Disable selected recommended index(es)");

		Composite indexPanel = new Composite(group, SWT.NONE);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.horizontalSpan = 2;
		indexPanel.setLayoutData(gridData);
		columnLayout = new TableColumnLayout();
		indexPanel.setLayout(columnLayout);
		// MULTI selection lets the remove, enable and disable actions work on several rows at
		// once.
		indexViewer = new TableViewer(indexPanel, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
		indexViewer.setComparator(recIndexComaparator);
		Table table = indexViewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		createColumns();
		// At this point nothing is selected, so all three selection-dependent buttons start
		// disabled.
		updateControls();

	}

	/**
	 * Builds the policy group and the Redshift options group; each fills one of the two columns of
	 * the parent's grid.
	 */
	private void createSettingsPanel(Composite parent) {

		Group byStatusGroup = new Group(parent, SWT.NONE);
		byStatusGroup.setText("Index creation policy");
		byStatusGroup.setLayout(new GridLayout(2, false));
		byStatusGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Label label = new Label(byStatusGroup, SWT.NONE);
		label.setText("Create indexes : ");
		policyViewer = new ComboViewer(byStatusGroup, SWT.READ_ONLY);
		policyViewer.getCombo().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		policyViewer.setContentProvider(new ArrayContentProvider());
		policyViewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				return getDisplayName((IndexCreationByStatus) element);
			}

			// Display names for the policies. The default branch shows DEFAULT together with the
			// model's default policy; for example, if the model's default is ACCEPTED, the label
			// reads "Default (Enabled)". When the model's default is itself DEFAULT, the label is
			// just "Default", which also ends the recursion.
			private String getDisplayName(IndexCreationByStatus policy) {
				switch (policy) {
				case NEW_ACCEPTED:
					return "New and Enabled";
				case ACCEPTED:
					return "Enabled";
				case NONE:
					return "None";
				default: // DEFAULT
					IndexCreationByStatus defPolicy = model.getDefaultIdxMaterialization();
					return defPolicy != IndexCreationByStatus.DEFAULT ? String.format("Default (%s)", getDisplayName(defPolicy)): "Default" ;
				}
			}
		});
		policyViewer.setInput(IndexCreationByStatus.values());
		// Sets the starting selection from the model. The two-way binding created later keeps the
		// combo and the model in step after that.
		policyViewer.setSelection(new StructuredSelection(model.getIndexCreationByStatus()));

		Group distStyleGroup = new Group(parent, SWT.NONE);
		distStyleGroup.setText("Redshift specific options");
		distStyleGroup.setLayout(new GridLayout(2, false));
		distStyleGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		label = new Label(distStyleGroup, SWT.NONE);
		label.setText("Distribution style : ");
		diststyleViewer = new ComboViewer(distStyleGroup, SWT.READ_ONLY);
		diststyleViewer.getCombo().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		diststyleViewer.setContentProvider(new ArrayContentProvider());
		diststyleViewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				return ((RedshitDistStyle) element).getDisplayName();
			}
		});
		diststyleViewer.setInput(RedshitDistStyle.values());
		// The whole distribution-style group, including its label and combo, is enabled only when
		// the model reports a Redshift warehouse.
		UiTools.deepEnable(distStyleGroup, model.isRedshiftDwh());

	}

	/**
	 * The unchecked conversion assumes every table element is a TransientIndex, which holds as
	 * long as the model's index list contains only that type.
	 */
	private List<TransientIndex> getSelectedIndexes() {
		IStructuredSelection selection = (IStructuredSelection) indexViewer.getSelection();
		List<TransientIndex> list = selection.toList();
		return list;
	}

	private void initDataBindings() {
		ObservableListContentProvider listContentProvider = new ObservableListContentProvider();
		// These six property maps line up with columns 0 to 5, so a change to any of these bean
		// properties on a known element updates that row's labels. Column 6 has no map and is
		// handled explicitly in getColumnText.
		IObservableMap[] observeMaps = BeansObservables.observeMaps(listContentProvider.getKnownElements(), TransientIndex.class, new String[] { "kind", "columnName", "type", "status", "freq", "parentOptimization" });
		indexViewer.setLabelProvider(new ObservableMapLabelProvider(observeMaps) {
			// Only the kind column has an icon. A row that is not yet persisted gets a "new-"
			// variant of its kind's icon; persisted rows get the plain icon. Any kind not listed
			// in these switches gets no image.
			public Image getColumnImage(Object element, int columnIndex) {
				if (columnIndex == 0) {
					TransientIndex idx = (TransientIndex) element;
					if (!idx.isPersisted()) {
						switch (idx.getKind()) {
						case SINGLE:
							return UiTools.getPNGImage("new-single-column");
						case MULTIPLE:
							return UiTools.getPNGImage("new-multi-column");
						case EXPRESSION:
							return UiTools.getPNGImage("new-expression");
						case DISTKEY:
							return UiTools.getPNGImage("new-distkey");
						default:
							break;
						}
					}
					switch (idx.getKind()) {
					case SINGLE:
						return UiTools.getPNGImage("single-column");
					case MULTIPLE:
						return UiTools.getPNGImage("multi-column");
					case EXPRESSION:
						return UiTools.getPNGImage("expression");
					case DISTKEY:
						return UiTools.getPNGImage("distkey");
					default:
						break;
					}
				}
				return null;
			}

			@Override
			public String getColumnText(Object element, int columnIndex) {
				// The base text from the observed maps is computed first and is used only for
				// columns that have no case below, such as frequency at index 4.
				String columnText = super.getColumnText(element, columnIndex);
				switch (columnIndex) {
				case 0:
					return null;// returns kind through Image for icon
				case 1://IDX_EXPRESSION
					return ((TransientIndex) element).getDisplayExpression();
				case 2: {// IDX TYPE
					return ((RecommendedIndex) element).getType().getDisplayName();
				}
				case 3: {// IDX STATUS
					return ((RecommendedIndex) element).getStatus().getDisplayName();
				}
				case 5: {// PARENT RECOPT ID
					long parentRecOptID = ((RecommendedIndex) element).getParentRecOptID();
					// A parent ID of 0 means the row has no parent and shows as an empty cell; for
					// example, an ID of 42 is shown as "42".
					return parentRecOptID == 0 ? "" : parentRecOptID + "";
				}
				case 6: {// PARENT RECOPT TITLE
					Optimization parentOptimization = ((RecommendedIndex) element).getParentOptimization();
					// The title is read from the parent optimization's properties under the
					// "Title" key; rows without a parent show an empty cell.
					return parentOptimization == null ? "" : parentOptimization.getProperties().get("Title") + "";
				}
				}
				return columnText;
			}
		});

		// The content provider must be set before the input, and its known-elements set is the one
		// observed by the label maps above.
		indexViewer.setContentProvider(listContentProvider);
		indexViewer.setInput(model.getIndexes());

		// This second listener on the same button handles clicks on the button body. It adds a
		// single-column index only when the matching menu item is enabled, so on a Redshift
		// warehouse clicking the body does nothing.
		addSingleIndexBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (e.detail != SWT.ARROW && addSingleIndexItem.getEnabled()) {
					model.addIndex(Kind.SINGLE);
				}
			}
		});

		addExpressionIndexItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				model.addIndex(Kind.EXPRESSION);
			}
		});

		addMultiIndexItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				model.addIndex(Kind.MULTIPLE);
			}
		});
		addSingleIndexItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				model.addIndex(Kind.SINGLE);
			}
		});

		addDistkeyItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				model.addIndex(Kind.DISTKEY);
			}
		});
		addSortkeyItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Sort keys are added as MULTIPLE-kind entries, the same kind the multi-index item
				// creates.
				model.addIndex(Kind.MULTIPLE);// TODO set sort order
			}
		});

		// Keeps the remove, enable and disable buttons in step with whether any row is selected.
		indexViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			public void selectionChanged(SelectionChangedEvent event) {
				updateControls();

			}
		});

		removeColumnBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Removes each selected row through the model, which owns the list shown in the
				// table.
				for (TransientIndex idx : getSelectedIndexes()) {
					model.removeIndex(idx);
				}
			}
		});

		enableBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				for (TransientIndex idx : getSelectedIndexes()) {
					// Status is changed directly on each row object; the label provider observes
					// "status", so the status column refreshes when the row fires its property
					// change.
					idx.setStatus(RecommendedIndex.Status.ACCEPTED);
				}
			}
		});

		disableBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				for (TransientIndex idx : getSelectedIndexes()) {
					idx.setStatus(RecommendedIndex.Status.REJECTED);
				}
			}
		});

		// A separate, local context from the field used by the status cell editor; it binds the
		// two combos to the model.
		DataBindingContext bindingContext = new DataBindingContext();
		IObservableValue observeSingleSelectionPolicyViewer = ViewerProperties.singleSelection().observe(policyViewer);
		IObservableValue indexCreationByStatusModelObserveValue = BeanProperties.value("indexCreationByStatus").observe(model);

		// With null update strategies, the binding updates in both directions with default
		// conversion, and the model's value is pushed to the combo when the binding is made.
		bindingContext.bindValue(observeSingleSelectionPolicyViewer, indexCreationByStatusModelObserveValue, null, null);

		IObservableValue observeSingleSelectionDiststyleViewer = ViewerProperties.singleSelection().observe(diststyleViewer);
		// The property name comes from the model's constant, so the combo follows whatever
		// property the model publishes under that name.
		IObservableValue indexDiststyleModelObserveValue = BeanProperties.value(RecommendedIndexModel.DIST_STYLE_PROPERTY).observe(model);
		bindingContext.bindValue(observeSingleSelectionDiststyleViewer, indexDiststyleModelObserveValue, null, null);

	}

	/**
	 * Called once during construction and again on every selection change; it reads the current
	 * selection each time rather than tracking it.
	 */
	private void updateControls() {
		boolean idxSelected = !getSelectedIndexes().isEmpty();
		removeColumnBtn.setEnabled(idxSelected);
		enableBtn.setEnabled(idxSelected);
		disableBtn.setEnabled(idxSelected);
	}

	@Override
	protected void checkSubclass() {
	}
}
