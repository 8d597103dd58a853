/*
 * Builds an SWT group where the user edits the output column definitions of an XML import model in
 * a table, with a toolbar above it. The constructor first builds the toolbar, the table and its
 * seven editable columns, and only then wires the bindings, because initDataBindings uses the
 * viewer and toolbar items that createColumnsPanel stores in fields. The table shows the model's
 * column list through an ObservableListContentProvider, and each cell editor goes through
 * XmlEditingSupport, which binds an editor widget value to a bean property of XmlColumnDefinition
 * in the one shared DataBindingContext. The toolbar buttons and a double-click on empty table
 * space call the model to add, remove and reorder columns, and a selection listener decides which
 * of the remove and move buttons are enabled.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor.xml.wizard;

import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.DataType;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.csv.SpinnerCellEditor;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.wizard.RequestManager;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.xml.model.XmlColumnDefinition;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.xml.model.XmlImportModel;
import com.tellenia.dv.gui.admin.studio.ui.viewseditor.CellEditorViewerProperty;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.beans.BeanProperties;
import org.eclipse.core.databinding.beans.BeansObservables;
import org.eclipse.core.databinding.beans.IBeanValueProperty;
import org.eclipse.core.databinding.observable.map.IObservableMap;
import org.eclipse.core.databinding.property.value.IValueProperty;
import org.eclipse.jface.databinding.swt.WidgetProperties;
import org.eclipse.jface.databinding.viewers.CellEditorProperties;
import org.eclipse.jface.databinding.viewers.ObservableListContentProvider;
import org.eclipse.jface.databinding.viewers.ObservableMapLabelProvider;
import org.eclipse.jface.databinding.viewers.ViewerProperties;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ComboBoxViewerCellEditor;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class XmlColumnsForm extends Group {

    /**
     * Shared by every cell editor binding made in createColumns, since each XmlEditingSupport
     * receives this same context.
     */
    private DataBindingContext bindingContext;
    /**
     * Adds a new column through xmlModel.createColumn and scrolls the table to it.
     */
    private ToolItem addColumnBtn;
    /**
     * Disabled by the model listener whenever the model already reports an ordinality column.
     */
    private ToolItem addOrdinalityColumnBtn;
    /**
     * Enabled only while a row is selected; removes the first selected column.
     */
    private ToolItem removeColumnBtn;
    /**
     * Supplies the column list used as the viewer input, and every toolbar action changes it.
     */
    private XmlImportModel xmlModel;
    private TableViewer columnsViewer;
    /**
     * Set on the table's parent panel so it can share the table width among the columns by their
     * weights.
     */
    private TableColumnLayout columnLayout;
    /**
     * Enabled only when the selected column is not the last one.
     */
    private ToolItem moveDownColumnBtn;
    /**
     * Enabled only when the selected column is not the first one.
     */
    private ToolItem moveUpColumnBtn;

    public XmlColumnsForm(Composite parent, final int style, XmlImportModel xmlModel,
                          RequestManager requestManager) {
        // Nothing here uses the requestManager argument; only the parent, style and model are
        // kept.
        super(parent, style);
        setText("Manage output columns");
        this.xmlModel = xmlModel;
        bindingContext = new DataBindingContext();
        // FillLayout makes the single inner composite fill the whole group.
        setLayout(new FillLayout(SWT.HORIZONTAL));
        createColumnsPanel(this);

        // Must follow createColumnsPanel, since it dereferences columnsViewer and the ToolItem
        // fields, which are null until the panel is built.
        initDataBindings();

    }

    /**
     * Creates seven columns in a fixed order: name, type, default, path, precision, scale and date
     * format. The order must match the property names passed to observeMaps in initDataBindings,
     * because ObservableMapLabelProvider fills column i from the i-th observed map; adding or
     * moving a column here needs the same change there.
     */
    private void createColumns() {

        // name column
        TableViewerColumn nameCol = new TableViewerColumn(columnsViewer, SWT.NONE);
        // Every column gets weight 2, so with seven columns each gets 2/14, one seventh of the
        // table width.
        columnLayout.setColumnData(nameCol.getColumn(), new ColumnWeightData(2));
        nameCol.getColumn().setAlignment(SWT.LEFT);
        nameCol.getColumn().setText("Column name");
        nameCol.getColumn().setToolTipText("Column name");
        nameCol.getColumn().setResizable(true);
        UiTools.setMinimumColumnWidth(nameCol.getColumn());
        // Editor side of the binding is the text of the TextCellEditor control, observed on every
        // SWT.Modify event.
        IValueProperty nameEditorControl = CellEditorProperties.control()
                .value(WidgetProperties.text(SWT.Modify));
        // Model side is the "name" bean property of the row's XmlColumnDefinition.
        IBeanValueProperty nameProperty = BeanProperties.value(XmlColumnDefinition.class,
                "name");

        // Passing true keeps the name editable on ordinality rows as well.
        nameCol.setEditingSupport(XmlEditingSupport.createXmlColumnEditingSupport(columnsViewer,
                                                                bindingContext,
                                                                new TextCellEditor(columnsViewer.getTable()),
                                                                nameEditorControl,
                                                                nameProperty,
                                                                true));

        // type column
        TableViewerColumn typeCol = new TableViewerColumn(columnsViewer, SWT.NONE);
        columnLayout.setColumnData(typeCol.getColumn(), new ColumnWeightData(2));
        typeCol.getColumn().setAlignment(SWT.LEFT);
        typeCol.getColumn().setText("Type");
        typeCol.getColumn().setToolTipText("Type");
        typeCol.getColumn().setResizable(true);
        UiTools.setMinimumColumnWidth(typeCol.getColumn());

        // READ_ONLY means the user can only choose one of the listed values and cannot type free
        // text.
        ComboBoxViewerCellEditor dataTypeCellEditor = new ComboBoxViewerCellEditor(columnsViewer.getTable(),
                                                                                   SWT.READ_ONLY);
        dataTypeCellEditor.setContentProvider(new ArrayContentProvider());
        dataTypeCellEditor.setLabelProvider(new LabelProvider());

        // The input is every DataType constant, and the plain LabelProvider shows each one through
        // its toString.
        dataTypeCellEditor.setInput(DataType.values());
        // Editor side is the single selected element of the combo viewer, so the bound value is a
        // DataType object, not text.
        IValueProperty typeEditorProperty = new CellEditorViewerProperty().value(ViewerProperties.singleSelection());
        IBeanValueProperty typeProperty = BeanProperties.value(XmlColumnDefinition.class,
                                                               "dataType");

        // True here too, so the type of an ordinality row can still be changed.
        typeCol.setEditingSupport(XmlEditingSupport.createXmlColumnEditingSupport(columnsViewer,
                                                                bindingContext,
                                                                dataTypeCellEditor,
                                                                typeEditorProperty,
                                                                typeProperty,
                                                                true));

        // default value column
        TableViewerColumn defaultCol = new TableViewerColumn(columnsViewer, SWT.NONE);
        columnLayout.setColumnData(defaultCol.getColumn(), new ColumnWeightData(2));
        defaultCol.getColumn().setAlignment(SWT.LEFT);
        defaultCol.getColumn().setText("Default");
        defaultCol.getColumn().setToolTipText("Default");
        defaultCol.getColumn().setResizable(true);
        UiTools.setMinimumColumnWidth(defaultCol.getColumn());
        IValueProperty defaultEditorControl = CellEditorProperties.control()
                .value(WidgetProperties.text(SWT.Modify));
        IBeanValueProperty defaultProperty = BeanProperties.value(XmlColumnDefinition.class,
                                                                  "defaultValue");

        // False: on ordinality rows the default value cannot be edited.
        defaultCol.setEditingSupport(XmlEditingSupport.createXmlColumnEditingSupport(columnsViewer,
                                                                   bindingContext,
                                                                   new TextCellEditor(columnsViewer.getTable()),
                                                                   defaultEditorControl,
                                                                   defaultProperty,
                                                                   false));

        // path column
        TableViewerColumn pathCol = new TableViewerColumn(columnsViewer, SWT.NONE);
        columnLayout.setColumnData(pathCol.getColumn(), new ColumnWeightData(2));
        pathCol.getColumn().setAlignment(SWT.LEFT);
        pathCol.getColumn().setText("Path");
        pathCol.getColumn().setToolTipText("Path");
        pathCol.getColumn().setResizable(true);
        UiTools.setMinimumColumnWidth(pathCol.getColumn());
        IValueProperty pathEditorControl = CellEditorProperties.control()
                .value(WidgetProperties.text(SWT.Modify));
        IBeanValueProperty pathProperty = BeanProperties.value(XmlColumnDefinition.class,
                                                               "path");

        // False: on ordinality rows the path cannot be edited.
        pathCol.setEditingSupport(XmlEditingSupport.createXmlColumnEditingSupport(columnsViewer,
                                                                bindingContext,
                                                                new TextCellEditor(columnsViewer.getTable()),
                                                                pathEditorControl,
                                                                pathProperty,
                                                                false));

        // precision field
        TableViewerColumn precisionCol = new TableViewerColumn(columnsViewer, SWT.NONE);
        columnLayout.setColumnData(precisionCol.getColumn(), new ColumnWeightData(2));
        precisionCol.getColumn().setAlignment(SWT.LEFT);
        precisionCol.getColumn().setText("Precision");
        precisionCol.getColumn().setToolTipText("Precision");
        precisionCol.getColumn().setResizable(true);
        UiTools.setMinimumColumnWidth(precisionCol.getColumn());
        // Observes the spinner's integer selection instead of text, so the model receives a
        // number.
        IValueProperty precisionEditorControl = CellEditorProperties.control()
                .value(WidgetProperties.selection());
        IBeanValueProperty precisionProperty = BeanProperties.value(XmlColumnDefinition.class,
                                                                    "precision");
        // The spinner range is set to 0 through Integer.MAX_VALUE, so a negative precision cannot
        // be entered.
        SpinnerCellEditor spinnerCellEditor = new SpinnerCellEditor(columnsViewer.getTable());
        ((Spinner) spinnerCellEditor.getControl()).setMaximum(Integer.MAX_VALUE);
        ((Spinner) spinnerCellEditor.getControl()).setMinimum(0);
        // The cell opens for editing only when the row's isPrecisionSetable returns true.
        precisionCol.setEditingSupport(XmlEditingSupport.createXmlColumnPrecisionEditingSupport(columnsViewer,
                                                                              bindingContext,
                                                                              spinnerCellEditor,
                                                                              precisionEditorControl,
                                                                              precisionProperty));

        // scale field
        TableViewerColumn scaleCol = new TableViewerColumn(columnsViewer, SWT.NONE);
        columnLayout.setColumnData(scaleCol.getColumn(), new ColumnWeightData(2));
        scaleCol.getColumn().setAlignment(SWT.LEFT);
        scaleCol.getColumn().setToolTipText("Scale");
        scaleCol.getColumn().setText("Scale");
        scaleCol.getColumn().setResizable(true);
        UiTools.setMinimumColumnWidth(scaleCol.getColumn());
        IValueProperty scaleEditorControl = CellEditorProperties.control().value(WidgetProperties.selection());
        IBeanValueProperty scaleProperty = BeanProperties.value(XmlColumnDefinition.class,
                                                                "scale");
        // Same 0 through Integer.MAX_VALUE range as precision, using a separate spinner instance.
        SpinnerCellEditor scaleSpinnerCellEditor = new SpinnerCellEditor(columnsViewer.getTable());
        ((Spinner) scaleSpinnerCellEditor.getControl()).setMaximum(Integer.MAX_VALUE);
        ((Spinner) scaleSpinnerCellEditor.getControl()).setMinimum(0);

        // Editable only when the row's isScaleSetable returns true.
        scaleCol.setEditingSupport(XmlEditingSupport.createXmlColumnScaleEditingSupport(columnsViewer,
                                                                      bindingContext,
                                                                      scaleSpinnerCellEditor,
                                                                      scaleEditorControl,
                                                                      scaleProperty));

        // dateTime format column
        TableViewerColumn dateFormatCol = new TableViewerColumn(columnsViewer, SWT.NONE);
        columnLayout.setColumnData(dateFormatCol.getColumn(), new ColumnWeightData(2));
        dateFormatCol.getColumn().setAlignment(SWT.LEFT);
        dateFormatCol.getColumn().setText("Date format");
        dateFormatCol.getColumn().setToolTipText("Date format");
        dateFormatCol.getColumn().setResizable(true);
        UiTools.setMinimumColumnWidth(dateFormatCol.getColumn());
        IValueProperty dateFormatEditorControl = CellEditorProperties.control()
                .value(WidgetProperties.text(SWT.Modify));
        IBeanValueProperty dateFormatProperty = BeanProperties.value(XmlColumnDefinition.class,
                                                                     "dateTimeFormat");

        // Editable only when the row's isDateTimeFormatSetable returns true.
        dateFormatCol.setEditingSupport(XmlEditingSupport.createXmlColumnDateTimeFormatEditingSupport(columnsViewer,
                                                                                    bindingContext,
                                                                                    new TextCellEditor(columnsViewer.getTable()),
                                                                                    dateFormatEditorControl,
                                                                                    dateFormatProperty));

    }

    /**
     * Lays out a one-column grid: the toolbar at its natural size on top, then a panel that fills
     * the rest and holds only the table. The table sits in its own panel because TableColumnLayout
     * must be the layout of the composite that contains the table.
     */
    private void createColumnsPanel( Composite parent ) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(1, false));

        ToolBar toolBar = new ToolBar(composite, SWT.FLAT | SWT.RIGHT | SWT.HORIZONTAL);
        toolBar.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));

        // Both add buttons start enabled, while remove and both move buttons start disabled until
        // a row is selected.
        addColumnBtn = new ToolItem(toolBar, SWT.PUSH);
        addColumnBtn.setImage(UiTools.getPNGImage("adddatasource")); //$NON-NLS-1$

        addOrdinalityColumnBtn = new ToolItem(toolBar, SWT.PUSH);
        addOrdinalityColumnBtn.setImage(UiTools.getPNGImage("add-ordinality"));//$NON-NLS-1$
        
        // With SWT.NONE style a ToolItem acts as a push item, the same as SWT.PUSH.
        removeColumnBtn = new ToolItem(toolBar, SWT.NONE);
        removeColumnBtn.setImage(UiTools.getPNGImage("remove"));//$NON-NLS-1$
        removeColumnBtn.setEnabled(false);

        moveUpColumnBtn = new ToolItem(toolBar,  SWT.NONE);
        moveUpColumnBtn.setImage(UiTools.getPNGImage("move-up"));//$NON-NLS-1$
        moveUpColumnBtn.setEnabled(false);

        moveDownColumnBtn = new ToolItem(toolBar,  SWT.NONE);
        moveDownColumnBtn.setImage(UiTools.getPNGImage("move-down"));//$NON-NLS-1$
        moveDownColumnBtn.setEnabled(false);
                
        Composite columnsPanel = new Composite(composite, SWT.NONE);
        columnsPanel.setLayoutData(new GridData(GridData.FILL_BOTH));
        columnLayout = new TableColumnLayout();
        columnsPanel.setLayout(columnLayout);

        // FULL_SELECTION selects and highlights the whole row, not just the first cell.
        columnsViewer = new TableViewer(columnsPanel, SWT.FULL_SELECTION | SWT.BORDER);
        Table table = columnsViewer.getTable();
        table.setHeaderVisible(true);
        table.setLinesVisible(true);

        // Runs last, because createColumns needs columnsViewer and columnLayout, which are
        // assigned just above.
        createColumns();
    }

    /**
     * Without this empty override the Group constructor would throw SWT.ERROR_INVALID_SUBCLASS for
     * this subclass.
     */
    @Override
    protected void checkSubclass() {
        // Disable the check that prevents subclassing of SWT components
    }

    /**
     * Connects the viewer to the model and adds the listeners for the toolbar buttons, table
     * selection, model changes and double-clicks.
     */
    protected void initDataBindings() {
        // Its known elements are the rows currently shown; observeMaps watches the seven bean
        // properties on them, so a cell label refreshes when its property changes.
        ObservableListContentProvider listContentProvider = new ObservableListContentProvider();
        IObservableMap[] observeMaps = BeansObservables.observeMaps(listContentProvider.getKnownElements(),
                                                                    XmlColumnDefinition.class,
                                                                    new String[] {"name",
                                                                                  "dataType",
                                                                                  "defaultValue",
                                                                                  "path",
                                                                                  "precision",
                                                                                  "scale",
                                                                                  "dateTimeFormat"});
        // Draws an image only in column 0: the key image for the ordinality column and a blank
        // image for the others. Every name cell therefore gets an image, and the names stay in
        // line.
        columnsViewer.setLabelProvider(new ObservableMapLabelProvider(observeMaps) {
            @Override
            public Image getColumnImage( Object element, int columnIndex ) {
                if (columnIndex == 0 && (element instanceof XmlColumnDefinition))
                    return ((XmlColumnDefinition) element).isForOrdinality() ? UiTools.getPNGImage("primarykey") : UiTools.getPNGImage("empty");
                return null;
            }
        });
        columnsViewer.setContentProvider(listContentProvider);

        // Set only after the content provider, because the provider has to be in place when the
        // input arrives; the input is the model's own column list.
        columnsViewer.setInput(xmlModel.getColumns());
        // Creates a column in the model, which the content provider adds as a row; reveal then
        // scrolls that row into view.
        addColumnBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected( SelectionEvent e ) {
                XmlColumnDefinition col = xmlModel.createColumn("name",
                                                                DataType.STRING,
                                                                "name");
                columnsViewer.reveal(col);
            }
        });

        addOrdinalityColumnBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected( SelectionEvent e ) {
                xmlModel.createOrdinalityColumn();
            }
        });
        
        // Turns all three buttons off, then turns each back on by the first selected row's
        // position. With three columns, index 0 enables down and remove, index 2 enables up and
        // remove, and index 1 enables all three; an empty selection leaves all off.
        columnsViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged( SelectionChangedEvent event ) {
                removeColumnBtn.setEnabled(false);
                moveDownColumnBtn.setEnabled(false);
                moveUpColumnBtn.setEnabled(false);
               if (!event.getSelection().isEmpty()) {
                // Reads the viewer's current selection, which holds the same elements as the
                // event's.
                XmlColumnDefinition col = (XmlColumnDefinition) ((IStructuredSelection) columnsViewer.getSelection()).getFirstElement();
                List<XmlColumnDefinition> columns = xmlModel.getColumns();
                int colIndex = columns.indexOf(col);
                if (colIndex > 0) {
                    moveUpColumnBtn.setEnabled(true);
                }
                if (colIndex < columns.size() - 1) {
                    moveDownColumnBtn.setEnabled(true);
                }
                removeColumnBtn.setEnabled(true);
               }
            }
        });
        removeColumnBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected( SelectionEvent e ) {
                XmlColumnDefinition col = (XmlColumnDefinition) ((IStructuredSelection) columnsViewer.getSelection()).getFirstElement();
               xmlModel.removeColumn(col);
            }
        });
        
        // After the move the same column is selected again; setSelection fires this viewer's
        // selection listener, which sets the move buttons again for the column's new index.
        moveUpColumnBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected( SelectionEvent e ) {
                XmlColumnDefinition col = (XmlColumnDefinition) ((IStructuredSelection) columnsViewer.getSelection()).getFirstElement();
                xmlModel.moveUp(col);
                columnsViewer.setSelection(new StructuredSelection(col));
            }
        });

        // Same as moving up: reselecting the column makes the selection listener update the
        // buttons for its new position.
        moveDownColumnBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected( SelectionEvent e ) {
                XmlColumnDefinition col = (XmlColumnDefinition) ((IStructuredSelection) columnsViewer.getSelection()).getFirstElement();
                xmlModel.moveDown(col);
                columnsViewer.setSelection(new StructuredSelection(col));
            }
        });
        
        // Recomputed on every model property change, so the button is off while
        // hasOrdinalityColumn is true and on again once the model reports none. Until the first
        // event it keeps its initial enabled state.
        xmlModel.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange( PropertyChangeEvent evt ) {
               addOrdinalityColumnBtn.setEnabled(!xmlModel.hasOrdinalityColumn());
            }});
        
        // Only double-clicks are handled; the press and release handlers are left empty on
        // purpose.
        columnsViewer.getControl().addMouseListener(new MouseListener() {
            
            @Override
            public void mouseUp( MouseEvent e ) {
            }
            
            @Override
            public void mouseDown( MouseEvent e ) {
            }
            
            @Override
            public void mouseDoubleClick( MouseEvent e ) {
                // getCell returns null when the point is over no cell, such as the blank space
                // below the last row. Double-clicks on existing cells therefore go to cell
                // editing, not to adding a column.
                if (columnsViewer.getCell(new Point(e.x, e.y)) == null) {
                    XmlColumnDefinition col = xmlModel.createColumn("name",
                                                                    DataType.STRING,
                                                                    "name");
                    columnsViewer.reveal(col);
                    // Refreshes the whole viewer after the new column is added.
                    columnsViewer.refresh();
                }
            }
        });
    }
}
