/*
 * Shows the backend's schemas as a tree with four top-level groups: analytical storage, virtual
 * schemas, data sources and system schemas. Once the backend reports it is initialized, initInput
 * builds the root list and wires a lazy content provider; DataExplorerTopLevelObservableFactory
 * then supplies each node's children on demand, and HideSystemSchemasFilter decides which of them
 * are shown. Schema beans that get children also get a property listener that refreshes the
 * viewer, and destroy removes these listeners. UI events and the system-namespace preference
 * trigger refreshTree, which reloads the tree but keeps the user's expanded nodes.
 */
package com.tellenia.dv.gui.admin.studio.ui.view;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.backend.Schemas.VirtualSchema;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.backend.utils.DomainBean;
import com.tellenia.dv.gui.admin.studio.handlers.KeyBindingHandler;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.WeakHashMap;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.databinding.beans.BeanProperties;
import org.eclipse.core.databinding.observable.IObservable;
import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.databinding.observable.list.WritableList;
import org.eclipse.core.databinding.observable.masterdetail.IObservableFactory;
import org.eclipse.core.databinding.property.Properties;
import org.eclipse.core.databinding.property.list.IListProperty;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.databinding.viewers.ObservableListTreeContentProvider;
import org.eclipse.jface.databinding.viewers.TreeStructureAdvisor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeNodeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("deprecation")
public class DataExplorer {

    private static Logger LOG = LoggerFactory.getLogger(DataExplorer.class);
    
    /**
     * Titles of the top-level containers; the analytical storage container builds its own title in
     * initInput.
     */
    public static final String DATA_SOURCES ="Data sources" ;
    public static final String ANALYTICAL_STORAGE ="Analytical Storage" ;
    public static final String VIRTUAL_SCHEMA ="Virtual schemas" ;
    public static final String SYSTEM_SCHEMAS ="System schemas" ;
    /**
     * Passed to expandToLevel after the input is set, so the top-level containers open and their
     * direct children show.
     */
    private static final int EXPAND_LEVEL = 2;

    @Inject
    private IBackEnd backEnd;

    @Inject
    private ECommandService commandService;
    
    @Inject
    private IEclipseContext context;

    /**
     * Created in createControls; handlers that arrive before that, or after disposal, must check
     * for null or a disposed control.
     */
    private TreeViewer dataViewer;

    @Inject
    private EHandlerService handlerService;
    private Composite parentComposite;

    private ViewerFilter schemaFilter;

    @Inject
    private ESelectionService selectionService;
    
    /**
     * Mirrors the "ui.general.showSystemNamespaces" preference; HideSystemSchemasFilter reads it
     * to hide or show the system schemas container.
     */
    private boolean showSystemNS;
    
    /**
     * The three analytical storage children are created once and reused, so refreshDwhTreeItem can
     * point them at a new DWH schema without rebuilding the tree nodes.
     */
    private SchemaChild dwhProcChild;

    private SchemaChild dwhTableChild;
    private SchemaChild dwhFuncChild;

    @Inject
    public DataExplorer() {
        // Reads the preference directly, with true as the default, so the filter has a value
        // before any injection takes place.
        IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode("com.tellenia.dv.gui.admin.studio");
        showSystemNS = prefs.getBoolean("ui.general.showSystemNamespaces", true);
    }

    @Focus
    public void setFocus() {
        // Focus can be requested before createControls runs or after the tree is disposed; in both
        // cases there is nothing to focus.
        if (dataViewer == null || dataViewer.getControl().isDisposed()) {
            return;
        }
        dataViewer.getControl().setFocus();
    }
    

    @PreDestroy
    private void destroy() {

        // Unregisters modelListener from every bean the factory or refreshDwhTreeItem attached it
        // to; keys may already have been collected, so null keys are skipped.
        for (Entry<DomainBean, PropertyChangeListener> entry : modelListenerParents.entrySet()) {
            if (entry.getKey() != null) {
                entry.getKey().removePropertyChangeListener(entry.getValue());
            }
        }
    }

    
    @Inject
    @Optional
    protected void backEndInitializedHandler(@UIEventTopic("EVENTTOPIC_BACKEND_INITIALIZED") Boolean initiazed) {
        // Enables or disables the whole view to match the backend state before the tree content is
        // rebuilt.
        UiTools.deepEnable(parentComposite, initiazed);
        if (parentComposite.isDisposed()) {
            return;
        }
        if (initiazed) {
            initInput();
        } else {
            // JFace refuses setInput without a content provider, so a plain tree provider is
            // installed when initInput has never run; the null input then empties the tree.
            if (dataViewer.getContentProvider() == null) {
                dataViewer.setContentProvider(new TreeNodeContentProvider());
            }
            dataViewer.setInput(null);
        }
    }
    
    /**
     * Weak keys keep this bookkeeping from holding schema beans alive; it only records which beans
     * need modelListener removed in destroy.
     */
    private Map<DomainBean, PropertyChangeListener> modelListenerParents = new WeakHashMap<DomainBean, PropertyChangeListener>();

    private PropertyChangeListener modelListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent event) {
            // The refresh is posted to the display thread with asyncExec, so property changes
            // fired from any thread can update the viewer.
            Display.getDefault().asyncExec(new Runnable() {

                @Override
                public void run() {
                    dataViewer.refresh();
                }
            });

        }
    };

    @PostConstruct
    protected void createControls(Composite parent) {
        Image[] images = { UiTools.getPNGImage("tellenia-16"), //$NON-NLS-1$
                UiTools.getPNGImage("tellenia-32"), //$NON-NLS-1$
                UiTools.getPNGImage("tellenia-48") }; //$NON-NLS-1$
        // Sets the shell icons from three sizes of the same PNG before the tree is built.
        parent.getShell().setImages(images);
        this.parentComposite = parent;
        this.dataViewer = new TreeViewer(parent, SWT.FULL_SELECTION);

        this.schemaFilter = new HideSystemSchemasFilter();
        dataViewer.addFilter(schemaFilter);
        
        // Runs the initialization handler once with the current backend state, so the tree is
        // filled even if the initialized event was posted before this part existed.
        backEndInitializedHandler(backEnd.isInitialized());
        
        dataViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                // Publishes the first selected element to the selection service; onDoubleClick
                // later reads it back from the context.
                if (selectionService != null) {
                    Object element = ((IStructuredSelection) event.getSelection()).getFirstElement();
                    selectionService.setSelection(element);
                }
            }
        });

        KeyBindingHandler keyBindingHandler = ContextInjectionFactory.make(KeyBindingHandler.class,
                context);
        // The DEL key on the tree runs the remove data source command with the current selection.
        keyBindingHandler.bind(dataViewer.getControl(), KeyBindingHandler.Key.DEL,
                "com.tellenia.dv.gui.admin.studio.backend.removeDatasource");

        this.dataViewer.addDoubleClickListener(new IDoubleClickListener() {
            @Override
            public void doubleClick(DoubleClickEvent event) {
                onDoubleClick();
            }
        });
    }

    /**
     * Runs each time the backend reports it is initialized. It replaces the label and content
     * providers, builds a new root list and replaces the input, so all of the tree is rebuilt.
     */
    protected void initInput() {
        dataViewer.setLabelProvider(new DataExplorerLabelProvider());

        ColumnViewerToolTipSupport.enableFor(dataViewer, ToolTip.NO_RECREATE);

        // The factory maps each element to an observable list of its children, and the advisor
        // reports whether an element has any, letting the tree load children lazily.
        IObservableFactory factory = new DataExplorerTopLevelObservableFactory();
        
        TreeStructureAdvisor advisor = createStructureAdvisor();
        
        ObservableListTreeContentProvider contentProvider = new ObservableListTreeContentProvider(factory, advisor);
        dataViewer.setContentProvider(contentProvider);

        // Any exception while building the input is routed to safeExecute with the message and a
        // server version supplier instead of escaping this method.
        UiTools.safeExecute(new ExceptionExecutable() {
            @Override
            public void run() throws Exception {
                WritableList topLevelElements = new WritableList();
                List<IBackEnd> backEnds = new ArrayList<IBackEnd>();
                backEnds.add(backEnd);

                // The title is computed on each label request. If the data source service returns
                // alias "DWH", the node reads "Analytical Storage <DWH>"; a null alias or a
                // backend error gives the bare title.
                TopLevelContainer dwhContainer = new TopLevelContainer("Analytical Storage",
                        TopLevelContainerType.ANALYTICAL_STORAGE, new WritableList()) {
                    public String getTitle() {
                        try {
                            String dwhAlias = backEnd.getDatasourceService().getDwhAlias();
                            if (dwhAlias == null) {
                                return "Analytical Storage";
                            }
                            return new StringBuilder("Analytical Storage <").append(dwhAlias)
                                    .append(">").toString();
                        } catch (BackEndException e) {
                            return "Analytical Storage";
                        }
                    };
                };
                // Insertion order fixes the item indexes used by the expand handlers: 0 analytical
                // storage, 1 virtual schemas, 2 data sources, 3 system schemas.
                topLevelElements.add(dwhContainer);
                // The virtual schemas, data sources and system schemas containers hold the backend
                // list, but the factory replaces their children with the schema service's lists.
                TopLevelContainer virtualSchemas = new TopLevelContainer(VIRTUAL_SCHEMA,
                        TopLevelContainerType.VIRTUAL_VIEWS, backEnds);
                topLevelElements.add(virtualSchemas);
                TopLevelContainer availableDatasources = new TopLevelContainer(DATA_SOURCES,
                        TopLevelContainerType.DATASOURCE, backEnds);
                topLevelElements.add(availableDatasources);

                TopLevelContainer localSchemas = new TopLevelContainer(SYSTEM_SCHEMAS,
                        TopLevelContainerType.SYSTEM_SCHEMAS, backEnds);
                topLevelElements.add(localSchemas);

                dataViewer.setInput(topLevelElements);
            }
        }, "Can`t read data sources.", () -> ServerVersion.getServerVersion(backEnd));

        DataExplorerMenuManager menuManager = ContextInjectionFactory.make(
                DataExplorerMenuManager.class, context);
        // The popup menu is created on the tree's shell and handed to the injected menu manager,
        // which fills it.
        final Menu menu = new Menu(dataViewer.getControl().getShell(), SWT.POP_UP);
        dataViewer.getTree().setMenu(menu);
        menuManager.setMenu(menu);

        dataViewer.expandToLevel(EXPAND_LEVEL);
        // After expanding two levels, the analytical storage node is closed again, so only the
        // other three groups start open.
        dataViewer.getTree().getItem(0).setExpanded(false);
    }

    /**
     * Gives an exact answer for the data sources container: it has children only if at least one
     * schema is not a system schema, matching the filter that hides system schemas there, so no
     * expand arrow appears over an empty group.
     */
    private TreeStructureAdvisor createStructureAdvisor() {
        return new TreeStructureAdvisor() {
            @Override
            public Boolean hasChildren(Object element) {
                if (element instanceof TopLevelContainer) {
                    TopLevelContainer<?> container = (TopLevelContainer<?>) element;
                    if (container.getType() == TopLevelContainerType.DATASOURCE) {
                        try {
                            List<Schema> schemas = backEnd.getSchemaService().getSchemas();
                            return schemas.stream().filter(e -> e.isNotSystem()).findFirst().isPresent();
                        } catch (BackEndException e) {
                            // On a backend error the failure is logged and the default advisor
                            // answer is used.
                            LOG.error("Error while trying to find out data sources nesting level in data explorer", e);
                        }
                    }
                }
                return super.hasChildren(element);
            }
        };
    }

    @Inject
    @Optional
    protected void schemaStructureChanged(
            @UIEventTopic("EVENTTOPIC_STRUCTURE_CHANGED") Boolean dwhChanged) {
        // The event value is not used; any structure change reloads the tree while keeping the
        // expansion state.
        refreshTree();
    }

    /**
     * Fetches the current DWH schema, attaches the refresh listener to it and points the three
     * shared analytical storage children at it. If the fetch fails or no DWH exists, the children
     * get a null schema.
     */
    private void refreshDwhTreeItem() {
        Schema dwhSchema = null;
        try {
            dwhSchema = backEnd.getSchemaService().getDwhSchema();
            if (dwhSchema != null) {
                // Removing before adding keeps one registration per schema when this runs
                // repeatedly.
                dwhSchema.removePropertyChangeListener(modelListener);
                dwhSchema.addPropertyChangeListener(modelListener);
                modelListenerParents.put(dwhSchema, modelListener);
            } 
        } catch (BackEndException e) {
            LOG.error("Error while refreshing DWH schema tree item", e);
        }
        // The shared children exist only after the factory has created the analytical storage
        // node; before that there is nothing to update.
        if (dwhTableChild != null && dwhProcChild != null && dwhFuncChild != null) {
            dwhTableChild.setSchema(dwhSchema);
            dwhProcChild.setSchema(dwhSchema);
            dwhFuncChild.setSchema(dwhSchema);
        }
    }

    /**
     * Reloads the tree and restores the expansion state. Non-schema nodes are restored by
     * identity; schemas are matched by upper-cased name, so a schema object that differs after the
     * refresh but has the same name is opened again.
     */
    private void refreshTree() {
        refreshDwhTreeItem();

        List<Object> expandedThen = new ArrayList<Object>();
        List<String> expandedScheams = new ArrayList<String>();
        for (Object object : dataViewer.getExpandedElements()) {
            if (object instanceof Schema) {
                expandedScheams.add(((Schema) object).getName().toUpperCase());
            } else {
                expandedThen.add(object);
            }
        }

        // Redraw stays off during the refresh, expand-all and collapse-all sequence, so these
        // steps are not painted one by one.
        dataViewer.getControl().setRedraw(false);
        dataViewer.refresh();
        // Expanding everything makes the viewer create every node, so schema elements from the
        // refreshed model appear in getExpandedElements and can be matched by name.
        dataViewer.expandAll();

        for (Object object : dataViewer.getExpandedElements()) {
            if (object instanceof Schema) {
                // Example: a schema "Sales" that was open before is saved as "SALES"; after the
                // refresh any schema named "sales" or "SALES" is opened again.
                if (expandedScheams.contains(((Schema) object).getName().toUpperCase())) {
                    expandedThen.add(object);
                }
            }
        }

        // Everything is collapsed, and then only the saved non-schema nodes and the matched
        // schemas are expanded.
        dataViewer.collapseAll();
        dataViewer.setExpandedElements(expandedThen.toArray());
        dataViewer.getControl().setRedraw(true);
    }

    @Inject
    @Optional
    protected void virtualSchemaChanged(
            @UIEventTopic("EVENTTOPIC_VIRTUAL_SCHEMA_CHANGED") String schemaName) {
        refreshTree();
    }

    @Inject
    @Optional
    protected void toggleAscProgress(@UIEventTopic("EVENTTOPIC_DATA_EXPLORER_TOGGLE_PROGRESS") Boolean toggle) {
        // While a progress toggle is true the whole view is disabled, and it is enabled again when
        // false arrives.
        parentComposite.setEnabled(!toggle);
    }
    
    private void onDoubleClick() {
        // Reads the output selection from the part context; the selection listener in
        // createControls sets it through the selection service.
        Object selection = context.get("org.eclipse.ui.output.selection");
        if (selection instanceof TopLevelContainer) {
            // Only the analytical storage container reacts to a double-click among the top-level
            // groups; it opens the DWH schema view.
            if (((TopLevelContainer) selection).getType() == TopLevelContainerType.ANALYTICAL_STORAGE) {
                ParameterizedCommand command = commandService.createCommand(
                        "com.tellenia.dv.gui.admin.studio.showDWHSchemaView", null);
                handlerService.executeHandler(command);
            }
        } else if (selection instanceof SchemaChild || selection instanceof Schema) {
            // same as open editor
            ParameterizedCommand command = commandService.createCommand(
                    "com.tellenia.dv.gui.admin.studio.openEditor", null);
            handlerService.executeHandler(command);
        }
    }
    
    @Inject
    private void preferencesChanged(@Preference("ui.general.showSystemNamespaces") boolean showSystemNS) {
        IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode("com.tellenia.dv.gui.admin.studio");
        showSystemNS = prefs.getBoolean("ui.general.showSystemNamespaces", true);
        if (showSystemNS != this.showSystemNS) {
            this.showSystemNS = showSystemNS;
            // The preference can be injected before the controls exist; the flag is still updated
            // so the filter uses it once the tree is created.
            if (dataViewer == null || dataViewer.getControl().isDisposed()) {
                return;
            }
            refreshTree();
        }
    }

    @Inject
    @Optional
    private void virtualSchemasExpanded(@UIEventTopic("EVENTTOPIC_VIRTUAL_SCHEMAS_EXPANDED") boolean expanded) {
        // Index 1 is the virtual schemas container. Only its direct children are expanded or
        // collapsed.
        Arrays.asList(dataViewer.getTree().getItem(1).getItems()).forEach(i -> i.setExpanded(expanded));
    }
    
    @Inject
    @Optional
    private void datasourcesExpanded(@UIEventTopic("EVENTTOPIC_DATASOURCES_EXPANDED") boolean expanded) {
        // Index 2 is the data sources container. The filter can hide only the last container,
        // system schemas, so indexes 0 to 2 stay fixed.
        Arrays.asList(dataViewer.getTree().getItem(2).getItems()).forEach(i -> i.setExpanded(expanded));
    }
    
    @Inject
    @Optional
    private void systemSchemasExpanded(@UIEventTopic("EVENTTOPIC_SYSTEM_SCHEMAS_EXPANDED") boolean expanded) {
        // Index 3 is the system schemas container, which exists as a tree item only while system
        // namespaces are shown.
        Arrays.asList(dataViewer.getTree().getItem(3).getItems()).forEach(i -> i.setExpanded(expanded));
    }

    private final class DataExplorerLabelProvider extends ColumnLabelProvider {
        @Override
        public Image getImage(Object element) {

            // The analytical storage icon shows the failed variant when no DWH exists, when the
            // DWH schema is marked failed, or when the backend throws.
            if (element instanceof TopLevelContainer) {
                switch (((TopLevelContainer<?>) element).getType()) {
                case ANALYTICAL_STORAGE:
                    try {
                        if (backEnd.getSchemaService().hasDWH() && !backEnd.getSchemaService().getDwhSchema().isFailed()) {
                            return getImage("internaldwh");
                        } else {
                            return getImage("internaldwh-failed");
                        }
                    } catch (BackEndException e) {
                        return getImage("internaldwh-failed");
                    }
                case VIRTUAL_VIEWS:
                    return getImage("virtualviews");
                case DATASOURCE:
                    return getImage("datasources");
                case SYSTEM_SCHEMAS:
                    return getImage("folder");
                }
            } else if (element instanceof IBackEnd) {
                return getImage("datasource");
            } else if (element instanceof VirtualSchema) {
                // A virtual schema with failed resources gets the warning icon, loaded directly
                // through UiTools rather than through the local helper.
                if (((VirtualSchema) element).containsFailedResources()) {
                    return UiTools.getPNGImage("virtual-catalog-warning");
                }
                return getImage("virtual-catalog");
            } else if (element instanceof Schema) {
                Schema schema = ((Schema) element);
                // Checks run in order: failed first, then system, then whether tables can be
                // created; an IOException from that last check is logged and the plain catalog
                // icon is used.
                if (schema.isFailed()) {
                    return getImage("catalog-failed");
                } else if(schema.isSystem()) {
                	return getImage("data-explorer");
                } else {
                    try {
                        if (schema.canSupportCreatingTables()) {
                            return getImage("catalog-editable");
                        }
                    } catch (IOException e) {
                        LOG.error("Error while checking schema editable", e);
                    }
                    return getImage("catalog");
                }
                
            } 
            if (element instanceof SchemaChild) {
                SchemaChild.SchemaChildType type = ((SchemaChild) element).getType();
                if (type == SchemaChild.SchemaChildType.TABLE) {
                    // Table nodes under a virtual schema use the virtual view icon; all other
                    // table nodes use the regular one.
                    boolean virtual = ((SchemaChild) element).getSchema() instanceof VirtualSchema;
                    return getImage(virtual ? "virtual-view" : "tablesview");
                } else if (type == SchemaChild.SchemaChildType.PROCEDURE) {
                    return getImage("storedprocedure");
                } else if (type == SchemaChild.SchemaChildType.FUNCTION) {
                    return getImage("storedfunction");
                }
            }
            return super.getImage(element);
        }

        @Override
        public String getText(Object element) {
            if (element instanceof TopLevelContainer) {
                return ((TopLevelContainer<?>) element).getTitle();
            }
            if (element instanceof Schema) {
                return ((Schema) element).getName();
            }
            return super.getText(element);
        }

        private Image getImage(String name) {
            return UiTools.getPNGImage(name);
        }
        
        /**
         * Only schemas get tooltips: failed ones explain the failure, and editable ones say tables
         * can be created; null means no tooltip.
         */
        @Override
        public String getToolTipText(Object element) {
            if (element instanceof Schema) {
                if (((Schema) element).isFailed()) {
                    return "Data source creation failed";
                } else {
                    try {
                        if (((Schema) element).canSupportCreatingTables()) {
                            return "The data source supports creation of tables";
                        }
                    } catch (IOException e) {
                        LOG.error("Error while checking schema editable", e);
                    }
                }
            }
            return null;
        }
        
        @Override
        public boolean useNativeToolTip(Object object) {
            // Tooltips are shown by the native widget, which goes with the NO_RECREATE style set
            // in initInput.
            return true;
        }
    }

    private final class DataExplorerTopLevelObservableFactory implements IObservableFactory {
        /**
         * Fallback for containers of any other type: reads the bean list property "elements" from
         * the container.
         */
        private final IListProperty topLevel = BeanProperties.list("elements");

        /**
         * Returns the children of an element as an observable list, or null when the element has
         * no children.
         */
        public IObservable createObservable(Object target) {
            // The root input is already a WritableList and is returned unchanged.
            if (target instanceof IObservableList) {
                return (IObservable) target;
            }
            if (target instanceof TopLevelContainer) {
                if (((TopLevelContainer<?>) target).getType() == TopLevelContainerType.ANALYTICAL_STORAGE) {
                    // The shared children are created with no schema the first time;
                    // refreshDwhTreeItem then attaches the current DWH schema.
                    if (dwhTableChild == null || dwhProcChild == null
                            || dwhFuncChild == null) {
                        dwhTableChild = SchemaChild.createTableChild(null);
                        dwhProcChild = SchemaChild.createProcedureChild(null);
                        dwhFuncChild = SchemaChild.createFunctionChild(null);
                    }
                    
                    refreshDwhTreeItem();
                    
                    // A new list object is returned each time, but it holds the same three child
                    // instances.
                    return new WritableList(Arrays.asList(dwhTableChild, dwhProcChild,
                            dwhFuncChild), null);
                }
                if(((TopLevelContainer<?>) target).getType() == TopLevelContainerType.DATASOURCE) {
                    try {
                        // The data sources and system schemas containers observe the same schema
                        // list; HideSystemSchemasFilter shows non-system schemas under the first
                        // and system schemas under the second.
                        return Properties
                                .<Schema>selfList(Schema.class)
                                .observe(
                                        backEnd.getSchemaService().getSchemas());
                    } catch (BackEndException e) {
                        // A backend error yields null, so the container shows no children.
                        return null;
                    }
                }
                if(((TopLevelContainer<?>) target).getType() == TopLevelContainerType.VIRTUAL_VIEWS) {
                    try {
                        IObservableList observer = Properties
                                .<VirtualSchema>selfList(Schema.class)
                                .observe(
                                		backEnd.getSchemaService().getVirtualSchemas());
                        return observer;
                    } catch (BackEndException e) {
                        return null;
                    }
                }
                if(((TopLevelContainer<?>) target).getType() == TopLevelContainerType.SYSTEM_SCHEMAS) {
                    try {
                        return Properties
                                .<Schema>selfList(Schema.class)
                                .observe(
                                		backEnd.getSchemaService().getSchemas());
                    } catch (BackEndException e) {
                        return null;
                    }
                }
                return topLevel.observe(target);

            }
            // Each schema gets three new child nodes for tables, procedures and functions, and is
            // registered with the refresh listener so changes to it reload the viewer.
            if (target instanceof Schema) {
                List<SchemaChild> names = new ArrayList<>();
                names.add(SchemaChild.createTableChild((Schema) target));
                names.add(SchemaChild.createProcedureChild((Schema) target));
                names.add(SchemaChild.createFunctionChild((Schema) target));
                ((Schema) target).removePropertyChangeListener(modelListener);
                ((Schema) target).addPropertyChangeListener(modelListener);
                // Recording the schema lets destroy remove the listener.
                modelListenerParents.put((Schema) target, modelListener);
                return new WritableList(names, null);
            }            
            return null;
        }
    }

    private final class HideSystemSchemasFilter extends ViewerFilter {
        /**
         * Returns false to hide an element. Each rule below checks the parent's container type, so
         * a schema can be hidden under one container and shown under another.
         */
        public boolean select(Viewer viewer, Object parentElement, Object element) {
            //local schemas top item visibility
            if (element instanceof TopLevelContainer) {
                TopLevelContainer<?> container = (TopLevelContainer<?>) element;
                boolean systemSchemas = container.getType() == TopLevelContainerType.SYSTEM_SCHEMAS;
                // With system namespaces turned off, the whole system schemas container is removed
                // from the root.
                if (systemSchemas && !showSystemNS) {
                    return false;
                }
            }
            
            //availalbe schemas child visibility
            if (parentElement instanceof TopLevelContainer && element instanceof Schema) {
                TopLevelContainer<?> container = (TopLevelContainer<?>) parentElement;
                boolean datasources = container.getType() == TopLevelContainerType.DATASOURCE;
                if (datasources) {
                    Schema schema = (Schema) element;
                    // System schemas never appear under data sources, since they have their own
                    // container.
                    if(schema.isSystem()) {
                        return false;
                    }
                }
            }
            
            //local schemas child visibility
            if (parentElement instanceof TopLevelContainer && element instanceof Schema) {
                TopLevelContainer<?> container = (TopLevelContainer<?>) parentElement;
                boolean systemSchemas = container.getType() == TopLevelContainerType.SYSTEM_SCHEMAS;
                if (systemSchemas) {
                    Schema schema = (Schema) element;
                    // The system schemas container shows only system schemas, the complement of
                    // the data sources rule.
                    if(!schema.isSystem()) {
                        return false;
                    }
                }
            }
            
            // The three analytical storage children are shown only when the backend has a DWH; a
            // backend error hides them.
            if (parentElement instanceof TopLevelContainer
                    && ((TopLevelContainer<?>) parentElement).getType() == TopLevelContainerType.ANALYTICAL_STORAGE
                    && element instanceof SchemaChild) {
                try {
                    return backEnd.getSchemaService().hasDWH();
                } catch (BackEndException e) {
                    return false;
                }
            }
            
            // These two checks apply to schemas under any parent.
            if(element instanceof Schema) {
                Schema schema = (Schema) element;
                
                // If fetching the alias fails, it stays null and the alias check is skipped.
                String dwhAlias = null;
                try {
                    dwhAlias = backEnd.getDatasourceService().getDwhAlias();
                } catch (BackEndException e) {
                    // ignore exception
                }
                
                // The comparison ignores case, so alias "dwh" hides a schema named "DWH".
                if (dwhAlias != null && schema.getName().toUpperCase().equals(dwhAlias.toUpperCase())) {
                    //If DWH added as datasource, we don't want its schema in the list,
                    //because we already have 'Analytical Storage' container there
                    return false;
                }
                
                // Schemas whose name ends with this suffix are always hidden, whatever their
                // parent.
                if (schema.getName().endsWith("QNFLH_TEMP")) {
                    //do not show temp schemas
                    return false;
                }
            }
            
            return true;
        }
    }
}
