/*
 * Shows optimizations in a tree viewer next to a properties panel inside a sash form, and reloads
 * the tree when the backend reports that it is initialized or gone. createControls builds the
 * controls and then applies the current backend state. While a load runs, the controls are
 * disabled and the part label says "loading", until the list is applied or the fetch fails. A
 * selected optimization is forwarded to the selection service for handlers and menus, and the
 * static helpers delegate to OptimizationTreeViewer so other code can build filter strings.
 */
package com.tellenia.dv.gui.admin.studio.ui.view;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Jobs.Optimization;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.Notification;
import com.tellenia.dv.gui.admin.studio.NotificationService;
import com.tellenia.dv.gui.admin.studio.handlers.KeyBindingHandler;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.viewers.DomainViewer;
import com.tellenia.dv.gui.admin.studio.ui.viewers.OptimizationTreeViewer;

import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class OptimizationsView {

    private static final String OPTS = "Optimizations";
    private static final String OPTS_LOADING = OPTS + " (loading)";

    /**
     * Used for loading, refreshing and by the tree viewer.
     */
    @Inject
    IBackEnd backEnd;

    @Inject
    private IEclipseContext context;

    @Inject
    private NotificationService notificationService;

    @Inject
    private IEventBroker eventBroker;

    public static String createOptiIdQuery(long id) {
        return OptimizationTreeViewer.createOptiIdQuery(id);
    }

    public static String createOptiIdQuery(List<Long> ids) {
        return OptimizationTreeViewer.createOptiIdQuery(ids);
    }
    public static String createTableNameQuery(String tableFullName) {
        return OptimizationTreeViewer.createTableNameQuery(tableFullName);
    }

    public static String createDwhTableQuery(String dwhTableSimpleName) {
        return OptimizationTreeViewer.createDwhTableQuery(dwhTableSimpleName);
    }

    public DomainViewer<Optimization> optimizationTableViewer;

    private Composite parentComposite;

    private SashForm sashForm;

    /**
     * Read once for the initial sash orientation; setOrientation tracks later changes.
     */
    @Inject
    @Preference(nodePath = "optimizations.priority" , value = "ui.optimizationview.orientation.horizontal")
    private boolean sashHorizontalOrientation;


    @Inject
    private ESelectionService selectionService;

    /**
     * Kept so the label can show and clear the loading state.
     */
    private MPart part;

    @PostConstruct
    public void createControls(Composite parent, MPart part) {
        parentComposite = parent;
        this.part = part;
        createViewPanel(parent);
        // Called directly with the current state, so the part loads even if no initialization
        // event arrives later.
        backEndInitializedHandler(backEnd.isInitialized());
    }

    /**
     * Delegates to the viewer, so createControls must have run first.
     */
    public void setFilter(String param) {
        optimizationTableViewer.setFilter(param);
    }

    @Focus
    public void setFocus() {
        optimizationTableViewer.getControl().setFocus();
    }

    /**
     * Applies the sash form orientation whenever the orientation preference changes.
     *
     * @param newVal true for a horizontal orientation, false for a vertical one
     */
    @Inject
    public void setOrientation(@Preference(nodePath = "optimizations.priority" , value = "ui.optimizationview.orientation.horizontal")
    boolean newVal) {

        //sashForm is created and disposed at the viewer level.
        //It's possible for this handler to be called when
        //sashForm is disposed and we should therefore check for that.
        if (sashForm == null || sashForm.isDisposed()) {
            return;
        }
        sashForm.setOrientation(newVal ? SWT.HORIZONTAL : SWT.VERTICAL);
        //update the variable that holds the value
        sashHorizontalOrientation = newVal;
    }

    @Inject
    @Optional
    void backEndInitializedHandler(@UIEventTopic("EVENTTOPIC_BACKEND_INITIALIZED") Boolean initiazed) {
        // The event can arrive after the part's controls have been disposed.
        if (parentComposite.isDisposed()) {
            return;
        }
        // Controls stay disabled until the list arrives or fetching it fails, and also remain
        // disabled when the backend is gone.
        UiTools.deepEnable(parentComposite, false);
         if (initiazed) {
            part.setLabel(OPTS_LOADING);
            UiTools.safeExecute(new ExceptionExecutable() {

                @Override
                public void run() throws Exception {
                    final List<Optimization> optimizations;
                    try {
                        // The fetch runs in the thread that called this handler, inside
                        // safeExecute.
                        optimizations = backEnd.getJobService().getOptimizations();
                    } catch (Exception exc) {
                        // Restores the label and the controls on failure so "loading" does not
                        // linger.
                        part.setLabel(OPTS);
                        UiTools.deepEnable(parentComposite, true);
                        throw exc;
                    }
                    // The input, the enabled state and the label are applied later through
                    // asyncExec on the current display.
                    Display.getCurrent().asyncExec(new Runnable() {
                        @Override
                        public void run() {
                            optimizationTableViewer.setInput(optimizations);
                            UiTools.deepEnable(parentComposite, true);
                            part.setLabel(OPTS);
                        }
                    });
                }
            },"Can`t read the list of Optimizations.", () -> ServerVersion.getServerVersion(backEnd));
        } else {
            // Backend gone: clears the tree and drops the loading suffix from the label.
            optimizationTableViewer.setInput(null);
            part.setLabel(OPTS);
        }
    }

    protected void createViewPanel(Composite composite) {
        // The orientation comes from the injected preference; SMOOTH is added to the style.
        sashForm = new SashForm(composite, (sashHorizontalOrientation ? SWT.HORIZONTAL : SWT.VERTICAL) | SWT.SMOOTH);
        GridData sashFormGridData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
        sashFormGridData.grabExcessVerticalSpace = true;
        sashFormGridData.grabExcessHorizontalSpace = true;
        sashForm.setLayoutData(sashFormGridData);

        // Created first, so the tree occupies the first sash pane.
        optimizationTableViewer = new OptimizationTreeViewer(sashForm, backEnd, eventBroker);

		// do some cleanup
        optimizationTableViewer.getControl().addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                // Clearing the selection leaves no selection pointing into a disposed tree.
                selectionService.setSelection(null);
            }
        });

        // The Delete key runs the same delete command as the context menu.
        ContextInjectionFactory.make(KeyBindingHandler.class, context).bind(optimizationTableViewer.getControl(), KeyBindingHandler.Key.DEL, "com.tellenia.dv.gui.admin.studio.deleteOptimization");

        // On refresh, the user is told first when a filter is active, then the job service is
        // refreshed.
        optimizationTableViewer.setRefreshDelegate(new ExceptionExecutable() {

            @Override
            public void run() throws Exception {
                if (optimizationTableViewer.isFilteringEnabled()) {
                    notificationService.info(Notification.Info.FILTER_ENABLED);
                }
                backEnd.getJobService().refresh();
            }
        });
        
        // selection cleanup
        selectionService.setSelection(null);

        optimizationTableViewer.addSelectionChangedListener(new ISelectionChangedListener() {

            @Override
            public void selectionChanged(SelectionChangedEvent event) {

                if (event.getSelection() instanceof IStructuredSelection) {
                	IStructuredSelection selection = (IStructuredSelection) event.getSelection();
                	// Only a selection whose first element is an Optimization is forwarded; any
                	// other selection leaves the previous one in the service.
                	if (selection.getFirstElement() instanceof Optimization) {
                        selectionService.setSelection(selection);
					}
                }
            }

        });

        // Created through context injection so the menu manager gets its injected fields.
        optimizationTableViewer.setMenuManager(ContextInjectionFactory.make(OptimizationsMenuManager.class, context));
        
        
        // configure the properties display
        PropertiesView propertiesView = new PropertiesView(sashForm, SWT.NONE);
        propertiesView.setParentView(optimizationTableViewer);
        
        // With weights 10 and 4, the tree gets about 10/14 (71%) of the space and the properties
        // panel the rest.
        sashForm.setWeights(new int[] { 10, 4 });
    }

    /**
     * Errors from the refresh are reported through safeExecute with this message.
     */
    public void refresh() {
        UiTools.safeExecute(new ExceptionExecutable() {
            @Override
            public void run() throws Exception {
                backEnd.getJobService().refresh();
            }
        }, "Unable to refresh the list of optimizations", () -> ServerVersion.getServerVersion(backEnd));
    }

}
