/*
 * Builds a flat SWT toolbar for the view builder: a schema combo and a view-name field bound
 * two-way to the model's "schema" and "name" properties, followed by buttons for tables, output
 * columns and joins. Each button click reads the shared selection manager's selection, filtered to
 * one model type, and hands it to the actions object. A listener on the selection manager enables
 * only the remove and duplicate buttons that fit the current selection's type. The constructor
 * creates every item before it calls initBindings and selectionChanged, because both use the item
 * fields.
 */
package com.tellenia.dv.gui.admin.studio.ui.viewseditor;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.Schemas.VirtualSchema;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.Notification;
import com.tellenia.dv.gui.admin.studio.NotificationService;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.viewseditor.model.Join;
import com.tellenia.dv.gui.admin.studio.ui.viewseditor.model.OutputColumn;
import com.tellenia.dv.gui.admin.studio.ui.viewseditor.model.Source;
import com.tellenia.dv.gui.admin.studio.ui.viewseditor.model.ViewModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.beans.BeanProperties;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.jface.databinding.swt.WidgetProperties;
import org.eclipse.jface.databinding.viewers.ViewerProperties;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class ViewBuilderToolbar extends ToolBar {
	private final ViewModel model;
	private final Text text;
	private final ToolItem addTableItem;
	private final ToolItem duplicateTableItem;
	private final ToolItem removeTableItem;
	private final ToolItem removeColItem;
	private final ToolItem addColItem;
	private final ToolItem removeJoinItem;
	private final ToolItem addJoinItem;
	private final ViewBuilderActions actions;
	private ViewBuilderSelectionManager selectionManager;
	private ComboViewer comboViewer;
	private NotificationService notificationService;
	
	/**
	 * Without this empty override, SWT's Widget check would reject a ToolBar subclass from outside
	 * the SWT packages.
	 */
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
	
	public ViewBuilderToolbar(Composite parent, final ViewModel model, final ViewBuilderSelectionManager selectionManager, ViewBuilderActions actions, NotificationService notificitonService) {
		super(parent, SWT.FLAT);
		this.model = model;
		this.selectionManager = selectionManager;
		this.actions = actions;
		this.notificationService = notificitonService;
		
		// A separator item serves as a host: setControl embeds the composite in it. 160 is the
		// width that stays if the schema lookup below fails.
		ToolItem toolItem = new ToolItem(this, SWT.SEPARATOR);
		toolItem.setWidth(160);
		
		Composite composite = new Composite(this, 0);
		toolItem.setControl(composite);
	    GridLayout gl = UiTools.createZeroMarginGridLayout(2);
		gl.marginTop = 8;
	    composite.setLayout(gl);
	    Label l = new Label(composite, 0);
	    l.setText(" Schema:");
	    l.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
	    comboViewer = new ComboViewer(composite, SWT.READ_ONLY);
	    comboViewer.setContentProvider(new ArrayContentProvider());
	    GridData gd_combo = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
	    comboViewer.getCombo().setLayoutData(gd_combo);
		// Size the schema item based on the longest schema name
	    try {
	    	// Width grows with the longest schema name, clamped between 5 and 40 characters at 7
	    	// pixels each. For example, a longest name of 12 characters gives 130 + 12 * 7 = 214,
	    	// a 55-character name is capped at 40 for 410, and names of 5 characters or fewer give
	    	// 165.
	    	int max = 5;
	    	for (VirtualSchema vs: actions.getVirtualSchemas()) {
	    		int vsl = vs.getName().length();
	    		if (vsl > max) {
	    			max = (vsl > 40)?40:vsl;
	    		}	    		
	    	}
			toolItem.setWidth(130 + max * 7);
		} catch (BackEndException e) {
			e.printStackTrace();
		}
		
	    // Same hosting pattern for the view-name label and text field, but this item keeps the
	    // fixed width of 160.
	    ToolItem toolItem_1 = new ToolItem(this, SWT.SEPARATOR);
		toolItem_1.setWidth(160);
		
		Composite composite_1 = new Composite(this, 0);
		toolItem_1.setControl(composite_1);
	    GridLayout gl_1 = UiTools.createZeroMarginGridLayout(2);
		gl_1.marginTop = 8;
	    composite_1.setLayout(gl_1);
	    Label l_1 = new Label(composite_1, 0);
	    l_1.setText(" View name:");
	    l_1.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
	    text = new Text(composite_1, SWT.BORDER | SWT.SINGLE);
	    GridData gd_combo_1 = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
	    text.setLayoutData(gd_combo_1);
	    
	    addTableItem = new ToolItem(this, SWT.NONE);
	    addTableItem.setImage(UiTools.getPNGImage("adddatasource"));
	    addTableItem.setText("Table");
	    addTableItem.setToolTipText("Open a table selection dialog");

	    duplicateTableItem = new ToolItem(this, SWT.NONE);
	    duplicateTableItem.setImage(UiTools.getPNGImage("duplicate"));
	    duplicateTableItem.setText("Table");
	    duplicateTableItem.setToolTipText("Duplicate selected table so it can be used in a self-join");

	    removeTableItem = new ToolItem(this, SWT.NONE);
	    removeTableItem.setImage(UiTools.getPNGImage("remove"));
	    removeTableItem.setText("Table");
	    removeTableItem.setToolTipText("Remove selected tables");

	    new ToolItem(this, SWT.SEPARATOR);
	    
	    addColItem = new ToolItem(this, SWT.NONE);
	    addColItem.setImage(UiTools.getPNGImage("adddatasource"));
	    addColItem.setText("Column");
	    // selectionChanged never touches this item, so it stays disabled for the toolbar's
	    // lifetime.
	    addColItem.setEnabled(false);
	    addColItem.setToolTipText("Create new output column (not implemented yet)");

	    removeColItem = new ToolItem(this, SWT.NONE);
	    removeColItem.setImage(UiTools.getPNGImage("remove"));
	    removeColItem.setText("Column");
	    removeColItem.setToolTipText("Remove selected output column");

	    new ToolItem(this, SWT.SEPARATOR);

	    addJoinItem = new ToolItem(this, SWT.NONE);
	    addJoinItem.setImage(UiTools.getPNGImage("adddatasource"));
	    addJoinItem.setText("Join");
	    // This item is left enabled whatever is selected; its click handler checks the selection
	    // instead.
	    addJoinItem.setEnabled(true);
	    addJoinItem.setToolTipText("Create a join between two selected tables");

	    removeJoinItem = new ToolItem(this, SWT.NONE);
	    removeJoinItem.setImage(UiTools.getPNGImage("remove"));
	    removeJoinItem.setText("Join");
	    removeJoinItem.setToolTipText("Remove selected join definition");

	    new ToolItem(this, SWT.SEPARATOR);
	    
	    // Bindings and listeners need all items to exist. The first selectionChanged call sets the
	    // enabled states from any selection already present, since no change event has fired yet.
	    initBindings();
	    selectionChanged();
	}
	
	private PropertyChangeListener modelListener;
	
	private void initBindings() {
		UiTools.safeExecute(new ExceptionExecutable() {
			@Override
			public void run() throws Exception {
				// The schema list is fetched again here as combo input, separately from the sizing
				// loop in the constructor.
				comboViewer.setInput(actions.getVirtualSchemas());
			}
		}, "Unable to retrieve the list of virtual schemas", () -> ServerVersion.getServerVersion(actions.getBackEnd()));
		
		DataBindingContext bindingContext = new DataBindingContext();
		// Observing both Modify and FocusOut pushes the typed name into the model on each edit and
		// again when focus leaves. With null strategies the binding also copies model changes back
		// into the field.
		IObservableValue observeTextTextObserveWidget = WidgetProperties.text(new int[] {SWT.Modify, SWT.FocusOut}).observe(text);
		IObservableValue nameViewBuildergetModelObserveValue = BeanProperties.value("name").observe(model);
		bindingContext.bindValue(observeTextTextObserveWidget, nameViewBuildergetModelObserveValue, null, null);
		// The combo's single selected element is bound to the model's "schema" property in both
		// directions.
		IObservableValue observeSingleSelectionComboViewer = ViewerProperties.singleSelection().observe(comboViewer);
		IObservableValue schemaModelObserveValue = BeanProperties.value("schema").observe(model);
		bindingContext.bindValue(observeSingleSelectionComboViewer, schemaModelObserveValue, null, null);

		addTableItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				actions.openAddTablesDialog();
			}
		});
		
		duplicateTableItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// When the selection is not all Source objects, getTypedSelection returns an empty
				// list, and the actions receive that empty list.
				actions.duplicateSources(selectionManager.getTypedSelection(Source.class));
			}
		});
		
		removeTableItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				actions.removeSources(selectionManager.getTypedSelection(Source.class));
			}
		});
		
		removeColItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				actions.removeColumnDefinitionsByTableColumn(selectionManager.getTypedSelection(OutputColumn.class));
			}
		});
		
		addJoinItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A join needs exactly two Source objects. One, three or a mixed selection (which
				// yields an empty list) shows an info notification instead.
				List<Source> selectedTables = selectionManager.getTypedSelection(Source.class);
				if (selectedTables.size() == 2) {
					actions.createJoin(selectedTables.get(0), selectedTables.get(1));
				} else {
					notificationService.info(Notification.Info.VIEW_BUILDER_JOIN);
				}
			}
		});
		
		removeJoinItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				actions.removeJoins(selectionManager.getTypedSelection(Join.class));
			}
		});
		
		final PropertyChangeListener selectionListener = new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				selectionChanged();
			}
		};
		selectionManager.addPropertyChangeListener(selectionListener);
		// Removing the listener on dispose stops the selection manager from calling
		// selectionChanged on disposed tool items, where setEnabled would throw.
		addDisposeListener(e -> selectionManager.removePropertyChangeListener(selectionListener));
		
		modelListener = new PropertyChangeListener() {
			
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				modelchanged();
			}
		};
		model.addPropertyChangeListener(modelListener);
	}

	private void modelchanged() {
	}

	// When the selection changes
	private void selectionChanged() {
		// Disable all selection-dependent buttons
		removeTableItem.setEnabled(false);
		// Resetting every selection-dependent item first means an empty or mixed selection leaves
		// all of them disabled.
		removeColItem.setEnabled(false);
		removeJoinItem.setEnabled(false);
		duplicateTableItem.setEnabled(false);
		
		// Enable buttons based on selection type
		if (selectionManager.isSelectionOfType(Source.class)) {
			// The type checks run in order and stop at the first match, so at most one group of
			// items is enabled at a time.
			removeTableItem.setEnabled(true);
			duplicateTableItem.setEnabled(true);
		}
		else if (selectionManager.isSelectionOfType(OutputColumn.class)) {
			removeColItem.setEnabled(true);
		}
		else if (selectionManager.isSelectionOfType(Join.class)) {
			removeJoinItem.setEnabled(true);
		}
		
	}
	
}
