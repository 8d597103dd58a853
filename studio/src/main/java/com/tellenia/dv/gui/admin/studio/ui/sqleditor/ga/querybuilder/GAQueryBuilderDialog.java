/*
 * Builds a resizable dialog where the user picks an analytics datasource, a profile, a date range,
 * sampling and optional parameters, and checks metrics and dimensions in two filtered checkbox
 * trees. Every control writes into one shared query model. Some do this through two-way bindings
 * registered on the dialog's binding context, and others through listeners that call the model's
 * setters directly. Choosing a datasource reloads the profile combo and re-initialises the model
 * from that datasource's metadata, and any property change the model reports refreshes both trees.
 * On OK the model is validated first, and callers read the result through getQueryModel once the
 * dialog has closed.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor.ga.querybuilder;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.google.GAMetadata;
import com.tellenia.dv.gui.admin.backend.google.GAProfile;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.help.IHelpService;
import com.tellenia.dv.gui.admin.studio.IAppConstants;
import com.tellenia.dv.gui.admin.studio.ui.DelayedModifyListener;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.error.ExceptionUtils;
import com.tellenia.dv.gui.admin.studio.ui.schema.SearchFilter;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.beans.BeanProperties;
import org.eclipse.jface.databinding.swt.WidgetProperties;
import org.eclipse.jface.databinding.viewers.ViewerProperties;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog that owns every widget; the profile, sampling and tree controls are built in
 * createDialogArea, and their listeners reach back into this instance's fields.
 */
public class GAQueryBuilderDialog extends TitleAreaDialog {
    /**
     * Indicates that all profiles should be selected.
     */
    private static final GAProfile ALL_PROFILES = new GAProfile(null, "All profiles");

    /**
     * Holds every widget-to-model binding made by the date, sampling, spinner and text helpers;
     * each binding copies the model's current value into its widget when it is created.
     */
    private final DataBindingContext ctx;
    /**
     * Final, so bindings, label providers and listeners all keep the same instance; a datasource
     * switch re-initialises it through init instead of replacing it.
     */
    private final GAQueryModel queryModel;
    private final IHelpService helpService;
    /**
     * Keyed by datasource name; the keys fill the datasource combo and the values supply profiles
     * and the data passed to the model's init.
     */
    private Map<String, GAMetadata> metadata;
    /**
     * Assigned only in createMetricDimensionTrees; the UI-names listener and the model listener
     * use these fields, so both trees must exist before either listener fires.
     */
    private CheckboxTreeViewer metricsTree;
    private CheckboxTreeViewer dimensionsTree;
    /**
     * Used only to look up the server version when an invalid query is reported in okPressed.
     */
    private IBackEnd backEnd;

    // ---------------------------------------------------------------
    /**
     * Constructor.
     * 
     * @param parentShell
     * @param helpService
     * @param metadata
     * @param backEnd
     */
    public GAQueryBuilderDialog(final Shell parentShell, final IHelpService helpService, final Map<String, GAMetadata> metadata,
            IBackEnd backEnd) {
        super(parentShell);
        // Adds maximise, minimise and resize to the default style so the large tree area can be
        // enlarged.
        setShellStyle(getShellStyle() | SWT.MAX | SWT.MIN | SWT.RESIZE);
        this.helpService = helpService;

        // Stored by reference; the profile lists inside it are changed by the loop below, so the
        // caller's map sees the extra entry too.
        this.metadata = metadata;
        this.backEnd = backEnd;
        this.ctx = new DataBindingContext();

        // Created empty here; it is filled later by bindDatasource when the datasource combo
        // selects its first item.
        this.queryModel = new GAQueryModel();
        // Appends the ALL_PROFILES marker to each datasource's profile list, so the profile combo
        // always offers a choice that clears the view id. For example, profiles [A, B] become [A,
        // B, All profiles], and the combo still starts on A.
        for (GAMetadata meta : metadata.values()) {
            meta.getProfiles().add(ALL_PROFILES);
        }
    }

    @Override
    protected void initializeBounds() {
        super.initializeBounds();
        // The initial size becomes the minimum, so the user can enlarge the dialog but never
        // shrink it below the generic large size.
        getShell().setMinimumSize(getInitialSize());
    }

    /**
     * Returns the query model
     * 
     * @return the an initialized query model that can be queried for information and generate the final query.
     */
    public GAQueryModel getQueryModel() {
        // Returns the live model the widgets have been writing into; it holds the final settings
        // only after the dialog returned OK.
        return queryModel;
    }

    @Override
    protected Control createDialogArea(final Composite parent) {
        // Registers the dialog with the help service before any content is built.
        helpService.handleDialogHelpEvent(this);
        setTitle("Google Analytics query builder");
        setTitleImage(UiTools.getPNGImage("ganalyticslogo64"));
        setMessage("Please enter the Google Analytics query parameters");
        final Composite area = new Composite(parent, SWT.NONE);
        area.setLayoutData(new GridData(GridData.FILL_BOTH));
        // Two columns with no spacing: the general options sit on the left with a fixed width
        // hint, and the tree area fills the rest.
        final GridLayout gl_area = new GridLayout(2, false);
        gl_area.horizontalSpacing = 0;
        gl_area.verticalSpacing = 0;
        area.setLayout(gl_area);
        // Order matters here. createGeneralOptions selects the first datasource and initialises
        // the model. Only after that does createMetricDimensionTrees read the metric and dimension
        // category lists from the model as tree input.
        createGeneralOptions(area);
        createMetricDimensionTrees(area);
        return area;
    }

    @Override
    protected Point getInitialSize() {
        return IAppConstants.Sizes.getGenericLargeDialog();
    }

    @Override
    protected void okPressed() {
        try {
            // validate reports a bad configuration by throwing IllegalArgumentException, so
            // super.okPressed is skipped and the dialog stays open with the user's entries intact.
            // The server version for the error report is passed as a lambda.
            queryModel.validate();
            super.okPressed();
        } catch (final IllegalArgumentException e) {
            ExceptionUtils.handleException(e, "Illegal query settings", () -> ServerVersion.getServerVersion(backEnd));
        }
    }

    /**
     * Adds a label and a drop-down date picker bound two-way to the named model property. The name
     * must match a GAQueryModel bean property, because BeanProperties resolves it by name at
     * runtime.
     */
    private void createDateWithLabel(final Composite dataComposite, final String title, final String dateBeanPropertyName) {
        createLabel(dataComposite, title, 1);
        final DateTime dateTime = new DateTime(dataComposite, SWT.BORDER | SWT.CHECK | SWT.DROP_DOWN);
        dateTime.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        ctx.bindValue(WidgetProperties.selection().observe(dateTime),
                BeanProperties.value(GAQueryModel.class, dateBeanPropertyName).observe(queryModel));
    }

    /**
     * Creates an unchecked check button with the given text; callers pair it with a control whose
     * enabled state follows the check through CheckButtonListener.
     */
    private Button createDisabledCheck(final Composite dataComposite, final String title) {
        final Button checkButton = new Button(dataComposite, SWT.CHECK);
        checkButton.setText(title);
        checkButton.setSelection(false);
        return checkButton;
    }

    /**
     * Builds the left column in a two-column grid, so the order of calls here is the visual row
     * order. Each helper puts a label or check in the first column and its control in the second,
     * or gives a control both columns.
     */
    private void createGeneralOptions(final Composite parent) {
        final Composite dataComposite = new Composite(parent, SWT.NONE);
        final GridData gd_dataComposite = new GridData(SWT.FILL, SWT.FILL, false, true);
        gd_dataComposite.widthHint = 300;
        dataComposite.setLayoutData(gd_dataComposite);
        dataComposite.setLayout(new GridLayout(2, false));
        createLabel(dataComposite, "General options", 2);
        final Combo datasourceCombo = createDatasourcesCombo(dataComposite);
        // The profile combo is built after the datasource combo because it reads that combo's
        // current selection to pick its profile list.
        final ComboViewer profilesCombo = createProfilesCombo(dataComposite, datasourceCombo);
        // Switching datasource swaps the profile list first and then re-initialises the model from
        // the new datasource's metadata and records its name.
        datasourceCombo.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                setProfiles(datasourceCombo, profilesCombo);
                bindDatasource(datasourceCombo);
            }
        });
        // Initial fill for the datasource selected by createDatasourcesCombo. Without it the
        // profile combo would stay empty until the user changed datasource; the selection it sets
        // also writes the first profile's id into the model.
        setProfiles(datasourceCombo, profilesCombo);
        createDateWithLabel(dataComposite, "Start date", GAQueryModel.START_DATE_PROPERTY);
        createDateWithLabel(dataComposite, "End date", GAQueryModel.END_DATE_PROPERTY);
        createSamplingCombo(dataComposite);
        createUseUiNamesCheck(dataComposite);
        createSpinnerWithCheck(dataComposite, "Start index", GAQueryModel.START_INDEX_ENABLED_PROPERTY,
                GAQueryModel.START_INDEX_PROPERTY);
        createSpinnerWithCheck(dataComposite, "Max results", GAQueryModel.MAX_RESULTS_ENABLED_PROPERTY,
                GAQueryModel.MAX_RESULTS_PROPERTY);
        createTextWithCheck(dataComposite, "Filter", "Comma-separated list, like\n\"ga:visitCount==12,ga:visitLength>10\"",
                GAQueryModel.FILTER_ENABLED_PROPERTY, GAQueryModel.FILTER_PROPERTY);
        createTextWithCheck(dataComposite, "Sort fields", "Use comma-separated list, like\n\"ga:browser,ga:country\"",
                GAQueryModel.SORT_ENABLED_PROPERTY, GAQueryModel.SORT_PROPERTY);
        createTextWithCheck(dataComposite, "Segment", "A segment like\n\"gaid::-10\"", GAQueryModel.SEGMENT_ENABLED_PROPERTY,
                GAQueryModel.SEGMENT_PROPERTY);
        // Starts keyboard focus on the datasource combo, the first choice the user makes.
        datasourceCombo.setFocus();
    }

    private void createUseUiNamesCheck(final Composite dataComposite) {
        // Spans both grid columns and carries an information decoration whose hover text explains
        // the option.
        final Button useUiNamesButton = createDisabledCheck(dataComposite, "Use UI names");
        final GridData layoutData = new GridData();
        layoutData.horizontalSpan = 2;
        useUiNamesButton.setLayoutData(layoutData);
        final ControlDecoration deco = new ControlDecoration(useUiNamesButton, SWT.TOP | SWT.RIGHT);
        final Image image = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_INFORMATION)
                .getImage();
        deco.setDescriptionText("UI names will be used instead of API names\nfor Metrics and Dimensions");
        deco.setImage(image);

        // The UI-names flag is set through a listener, not a binding. Both trees are refreshed
        // afterwards so their labels are recomputed by the label provider, which holds the same
        // model.
        useUiNamesButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                queryModel.setUseUiNames(useUiNamesButton.getSelection());
                metricsTree.refresh();
                dimensionsTree.refresh();
            }
        });
    }

    /**
     * Lists every value of the Sampling enum; ArrayContentProvider turns the array into elements
     * and the default LabelProvider shows each value's toString. The single selection is bound to
     * the model's sampling property.
     */
    private void createSamplingCombo(final Composite dataComposite) {
        createLabel(dataComposite, "Sampling", 1);
        final ComboViewer comboViewer = new ComboViewer(dataComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
        comboViewer.getCombo().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        comboViewer.setContentProvider(new ArrayContentProvider());
        comboViewer.setInput(GAQueryModel.Sampling.values());
        ctx.bindValue(ViewerProperties.singleSelection().observe(comboViewer),
                BeanProperties.value(GAQueryModel.class, GAQueryModel.SAMPLING_PROPERTY).observe(queryModel));
    }

    /**
     * Datasource names come from the metadata keys in the map's iteration order. Index 0 is
     * selected and the model is initialised immediately. Precondition: the map must have at least
     * one entry, because bindDatasource reads the item at the selection index.
     */
    private Combo createDatasourcesCombo(final Composite dataComposite) {
        createLabel(dataComposite, "Datasource", 1);
        final List<String> analyticsDatasources = new ArrayList<String>();
        analyticsDatasources.addAll(metadata.keySet());
        final Combo datasourceCombo = createCombo(dataComposite, "", analyticsDatasources, 1);
        datasourceCombo.select(0);
        bindDatasource(datasourceCombo);
        return datasourceCombo;
    }

    /**
     * Re-initialises the model with the selected datasource's metadata and then records its name;
     * it requires a valid selection index in the combo.
     */
    private void bindDatasource(final Combo datasourceCombo) {
        final String selectedDatasource = datasourceCombo.getItem(datasourceCombo.getSelectionIndex()).toString();
        queryModel.init(metadata.get(selectedDatasource));
        queryModel.setDatasourceName(selectedDatasource);
    }

    /**
     * Profile combo showing GAProfile objects. Labels read "id - name", or only the name when the
     * id is null, which is how the ALL_PROFILES marker appears. For example, id "123" and name
     * "Site" shows "123 - Site".
     */
    private ComboViewer createProfilesCombo(final Composite dataComposite, final Combo datasourceCombo) {
        createLabel(dataComposite, "Profile ID", 1);
        final ComboViewer comboViewer = new ComboViewer(dataComposite);
        comboViewer.setContentProvider(ArrayContentProvider.getInstance());
        comboViewer.setLabelProvider(new LabelProvider() {
            @Override
            public String getText(final Object element) {
                final GAProfile gap = (GAProfile) element;
                return (gap.getId() != null ? gap.getId() + " - " : "") + gap.getName();
            }
        });
        comboViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(final SelectionChangedEvent event) {
                // An empty selection is ignored, which leaves the model's current view id
                // unchanged.
                if (!event.getSelection().isEmpty()) {
                    final GAProfile sgap = (GAProfile) (((IStructuredSelection) event.getSelection()).getFirstElement());
                    // The ALL_PROFILES marker maps to a null view id; any other profile passes its
                    // own id to the model.
                    if (sgap.equals(ALL_PROFILES)) {
                        queryModel.setViewId(null);
                    } else {
                        queryModel.setViewId(sgap.getId());
                    }
                }
            }
        });
        final Combo profilesCombo = comboViewer.getCombo();
        profilesCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        return comboViewer;
    }

    /**
     * Replaces the combo input with the selected datasource's profile list and selects its first
     * element. Because the viewer fires selectionChanged on this setSelection, the profile
     * listener writes the new view id into the model. Since ALL_PROFILES is appended last, it is
     * selected only when the datasource had no other profiles.
     */
    private void setProfiles(final Combo datasourceCombo, final ComboViewer profilesComboViewer) {
        final String selectedDatasource = datasourceCombo.getItem(datasourceCombo.getSelectionIndex()).toString();
        final List<GAProfile> profiles = metadata.get(selectedDatasource).getProfiles();
        profilesComboViewer.setInput(profiles);
        profilesComboViewer.setSelection(new StructuredSelection(profilesComboViewer.getElementAt(0)), true);
    }

    /**
     * Creates a left-aligned label that spans the given number of grid columns in a single row.
     */
    private Label createLabel(final Composite dataComposite, final String title, final int horizontalSpan) {
        final Label label = new Label(dataComposite, SWT.NONE);
        label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, horizontalSpan, 1));
        label.setText(title);
        return label;
    }

    /**
     * Creates a read-only combo filled with the given values.
     * 
     * @param dataComposite
     * @param selectedValue text initially shown in the combo
     * @param values
     * @param horizontalSpan
     * @return the created combo
     */
    private Combo createCombo(final Composite dataComposite, final String selectedValue, final List<String> values,
            final int horizontalSpan) {
        // READ_ONLY restricts the user to the listed values; the items come from the list in its
        // own order.
        final Combo combo = new Combo(dataComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
        combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, horizontalSpan, 1));
        combo.setText(selectedValue);
        combo.setItems(values.toArray(new String[values.size()]));
        return combo;
    }

    /**
     * Keeps tree elements whose name contains the search text, ignoring case. Category nodes
     * always pass, so hiding categories is left to HideEmptyCategoryFilter. For example, typing
     * "Visit" is stored as "visit" and matches "ga:visitCount".
     */
    private class TableSearchFilter extends SearchFilter {
        /**
         * Held in lower case so that select only has to lower-case the element name before
         * comparing.
         */
        private String searchString = "";

        @Override
        public boolean select(final Viewer viewer, final Object parentElement, final Object element) {
            if (element instanceof GAElement) {
                final String name = ((GAElement) element).getName();
                return name.toLowerCase().contains(searchString);
            }
            return true;
        }

        /**
         * Only stores the lower-cased text; the viewer must be refreshed for it to take effect, as
         * filterSetup does.
         */
        @Override
        public void setSearchText(final String s) {
            // Search must be a substring of the existing value
            this.searchString = s.toLowerCase();
        }
    }

    /**
     * Right column holding the metrics and dimensions trees. The model listener refreshes both
     * trees after any property change the model reports, keeping labels and check states in step
     * with it.
     */
    private void createMetricDimensionTrees(final Composite parent) {
        final Composite area = new Composite(parent, SWT.NONE);
        area.setLayoutData(new GridData(GridData.FILL_BOTH));
        // Equal-width columns give the metrics and dimensions trees half the area each; all
        // margins are zeroed so the area lines up with the left column.
        final GridLayout layout = new GridLayout(2, true);
        layout.verticalSpacing = 0;
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.marginLeft = 0;
        layout.marginRight = 0;
        layout.marginBottom = 0;
        layout.marginTop = 0;
        area.setLayout(layout);
        metricsTree = createTree(area, "Metrics options", queryModel.getMetricCategories());
        dimensionsTree = createTree(area, "Dimensions options", queryModel.getDimensionCategories());
        queryModel.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(final PropertyChangeEvent evt) {
                metricsTree.refresh();
                dimensionsTree.refresh();
            }
        });
    }

    /**
     * Wires one search field to one tree through its own TableSearchFilter instance, so filtering
     * metrics never affects dimensions.
     */
    private void filterSetup(final CheckboxTreeViewer treeView, final Text searchField) {
        final TableSearchFilter searchFilter = new TableSearchFilter();
        treeView.addFilter(searchFilter);
        searchField.addModifyListener(new DelayedModifyListener() {
            @Override
            protected void onModifyText(final ModifyEvent e) {
                // Redraw is switched off while the filter text is updated, the tree refreshed and
                // fully expanded, so matches inside collapsed categories appear in a single
                // repaint.
                treeView.getTree().setRedraw(false);
                searchFilter.setSearchText(searchField.getText());
                treeView.refresh();
                treeView.expandAll();
                treeView.getTree().setRedraw(true);
            }
        });
        searchField.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
            }

            @Override
            public void widgetDefaultSelected(final SelectionEvent e) {
                // A click on the cancel icon of an SWT.SEARCH field arrives as a default selection
                // with detail ICON_CANCEL; the filter is cleared directly so the full expanded
                // tree returns.
                if (e.detail == SWT.ICON_CANCEL) {
                    searchFilter.setSearchText("");
                    treeView.refresh();
                    treeView.expandAll();
                }
            }
        });
    }

    /**
     * Builds a check plus spinner row whose two values bind to separate model properties: the
     * integer and its enabled flag.
     */
    private void createSpinnerWithCheck(final Composite parent, final String title, final String enableBeanProperyName,
            final String integerBeanPropertyName) {
        final Button checkButton = createDisabledCheck(parent, title);
        final Spinner spinner = new Spinner(parent, SWT.BORDER);
        // The spinner accepts 0 to 1000, stepping by 1, or by 100 per page. The 0 set here is
        // replaced by the model's value when the binding below is created.
        spinner.setMinimum(0);
        spinner.setMaximum(1000);
        spinner.setSelection(0);
        spinner.setIncrement(1);
        spinner.setPageIncrement(100);
        spinner.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // Added before the bindings; its constructor disables the spinner at once because the
        // check starts unchecked.
        checkButton.addSelectionListener(new CheckButtonListener(checkButton, spinner));

        ctx.bindValue(WidgetProperties.selection().observe(spinner),
                BeanProperties.value(GAQueryModel.class, integerBeanPropertyName).observe(queryModel));
        ctx.bindValue(WidgetProperties.selection().observe(checkButton),
                BeanProperties.value(GAQueryModel.class, enableBeanProperyName).observe(queryModel));
    }

    /**
     * Check plus multi-line text row. The text spans two columns and two rows, so it cannot sit
     * beside its check and wraps onto the rows below it.
     */
    private void createTextWithCheck(final Composite dataComposite, final String title, final String tooltip,
            final String enableBeanProperyName, final String textBeanPropertyName) {
        final Button checkButton = createDisabledCheck(dataComposite, title);
        final Text textField = new Text(dataComposite, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
        UiTools.enableCtrlAfor(textField);
        textField.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 2));
        checkButton.addSelectionListener(new CheckButtonListener(checkButton, textField));

        // Information decoration on the check shows the format example passed in as the tooltip.
        final ControlDecoration deco = new ControlDecoration(checkButton, SWT.TOP | SWT.RIGHT);
        final Image image = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_INFORMATION)
                .getImage();
        deco.setDescriptionText(tooltip);
        deco.setImage(image);

        // Binding on SWT.Modify pushes every keystroke into the model, not just the value when
        // focus leaves the field.
        ctx.bindValue(WidgetProperties.text(SWT.Modify).observe(textField),
                BeanProperties.value(GAQueryModel.class, textBeanPropertyName).observe(queryModel));
        ctx.bindValue(WidgetProperties.selection().observe(checkButton),
                BeanProperties.value(GAQueryModel.class, enableBeanProperyName).observe(queryModel));
    }

    /**
     * Builds a titled search field above a checkbox tree for one category list. Check states are
     * read from the model objects by CheckStateProvider and written back by CheckStateListener,
     * and labels come from a label provider that shares the query model.
     */
    private CheckboxTreeViewer createTree(final Composite parent, final String title, final List<GACategory> data) {
        final Composite treeComposite = new Composite(parent, SWT.NONE);
        treeComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        treeComposite.setLayout(new GridLayout(1, true));
        final Label titleLable = new Label(treeComposite, SWT.NONE);
        titleLable.setText(title);
        GridData gd = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
        gd.horizontalAlignment = SWT.BEGINNING;
        titleLable.setLayoutData(gd);
        final Text searchField = new Text(treeComposite, SWT.SEARCH | SWT.ICON_CANCEL | SWT.ICON_SEARCH | SWT.BORDER);
        searchField.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        UiTools.enableCtrlAfor(searchField);
        final CheckboxTreeViewer treeViewer = new CheckboxTreeViewer(treeComposite, SWT.CHECK | SWT.H_SCROLL
                | SWT.V_SCROLL | SWT.BORDER);
        ColumnViewerToolTipSupport.enableFor(treeViewer, ToolTip.NO_RECREATE);
        treeViewer.setContentProvider(new GATreeContentProvider());
        treeViewer.setLabelProvider(new GAElementsLabelProvider(queryModel));
        treeViewer.setCheckStateProvider(new CheckStateProvider());
        treeViewer.addCheckStateListener(new CheckStateListener());
        treeViewer.addFilter(new HideEmptyCategoryFilter());

        // editor support

        treeViewer.setCellEditors(new CellEditor[] { new GAParamCellEditor(treeViewer.getTree()) });
        // Column property "name" is the identifier the cell modifier receives for column 0, the
        // only column with an editor.
        treeViewer.setColumnProperties(new String[] { "name" });
        treeViewer.setCellModifier(new GAParamCellModifier());

        // Editors open only programmatically through editElement; mouse and keyboard events never
        // activate them. The callers are EditorSupportListener on selection and CheckStateListener
        // after a check change.
        TreeViewerEditor.create(treeViewer, new ColumnViewerEditorActivationStrategy(treeViewer) {
            @Override
            protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
                if (event.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC) {
                    return true;
                }
                return false;
            }
        }, ColumnViewerEditor.TABBING_HORIZONTAL);

        treeViewer.getTree().addSelectionListener(new EditorSupportListener(treeViewer));

        // Input is set after the providers, filters and editor support are installed, so the first
        // rendering already uses them.
        treeViewer.setInput(data);

        treeViewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        treeViewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // Filtering is wired last, after the input is set; the viewer's filter list then holds
        // HideEmptyCategoryFilter and the search filter.
        filterSetup(treeViewer, searchField);
        return treeViewer;
    }

    /**
     * On every tree selection, asks the viewer to edit column 0 of the first selected element;
     * whether an editor actually opens is up to the cell modifier.
     */
    private final class EditorSupportListener extends SelectionAdapter {
        private final CheckboxTreeViewer treeViewer;

        private EditorSupportListener(CheckboxTreeViewer treeViewer) {
            this.treeViewer = treeViewer;
        }

        /**
         * If Selection is changed, try to activate a cell editor for the selected element.
         */
        @Override
        public void widgetSelected(SelectionEvent e) {
            Object firstElement = ((StructuredSelection) treeViewer.getSelection()).getFirstElement();
            treeViewer.editElement(firstElement, 0);
        }
    }

    /**
     * Hides categories whose element list in the model is empty. It counts the model list, not the
     * elements left visible by the search filter.
     */
    private final class HideEmptyCategoryFilter extends ViewerFilter {
        @Override
        public boolean select(final Viewer viewer, final Object parentElement, final Object element) {
            if (element instanceof GACategory) {
                return !((GACategory) element).getElements().isEmpty();
            }
            return true;
        }
    }

    /**
     * This can be used to selectively enable/disable the managedControl depending on a check button state.
     */
    public static class CheckButtonListener extends SelectionAdapter {
        /**
         * Check whose selection decides whether the managed control is enabled.
         */
        private final Button checkButton;
        private Control managedControl;

        /**
         * Calls widgetSelected once with null so the managed control's enabled state matches the
         * check at creation; the event argument is never read. For example, an unchecked check
         * leaves the control disabled.
         */
        private CheckButtonListener(final Button checkButton, final Control managedControl) {
            this.checkButton = checkButton;
            this.managedControl = managedControl;
            widgetSelected(null);
        }

        @Override
        public void widgetSelected(final SelectionEvent e) {
            // Enables the control exactly when the check is selected, on every user click.
            managedControl.setEnabled(checkButton.getSelection());
        }
    }

    /**
     * Writes the new check state into the element or category, then opens the editor for it just
     * as a selection would.
     */
    private final class CheckStateListener implements ICheckStateListener {
        @Override
        public void checkStateChanged(final CheckStateChangedEvent event) {
            if (event.getElement() instanceof GAElement) {
                final GAElement gaElement = (GAElement) event.getElement();
                gaElement.setChecked(event.getChecked());
            } else if (event.getElement() instanceof GACategory) {
                final GACategory gaCategory = (GACategory) event.getElement();
                gaCategory.setChecked(event.getChecked());
            }
            ((TreeViewer) (Object) event.getCheckable()).editElement(event.getElement(), 0);
        }
    }

    /**
     * Reads check state from the model. A category counts as checked in any state other than NONE
     * and as grayed only in PARTIAL, so a partial category shows checked and grayed, while a full
     * one shows checked only. Objects of any other type are shown unchecked and never grayed.
     */
    private final class CheckStateProvider implements ICheckStateProvider {
        @Override
        public boolean isChecked(final Object element) {
            if (element instanceof GAElement) {
                return ((GAElement) element).isChecked();
            } else if (element instanceof GACategory) {
                if (((GACategory) element).getChecked() == GACategory.CheckState.NONE) {
                    return false;
                } else {
                    return true;
                }
            } else {
                return false;
            }
        }

        @Override
        public boolean isGrayed(final Object element) {
            if (element instanceof GACategory) {
                if (((GACategory) element).getChecked() == GACategory.CheckState.PARTIAL) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    }
}
