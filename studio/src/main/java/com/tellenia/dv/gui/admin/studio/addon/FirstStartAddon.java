/*
 * Configures the studio workbench once startup completes, and adds behaviour to part stacks that
 * sit in windows detached from the main window. At construction it sets the default window image
 * and subscribes to widget, renderer and selection model events. These give each later detached
 * stack a shell title that follows the selected tab, extra context-menu entries, its own save and
 * close handlers, transparency while inactive, and double-click handling. The first
 * APP_STARTUP_COMPLETE event runs a one-shot pass: it opens the schema view in windows tagged
 * FirstStart, sets shell icons and hooks the macOS About item, then queues SQL editor warm-up and
 * the menu and mouse wiring on the main editostack.
 */
package com.tellenia.dv.gui.admin.studio.addon;

import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.help.DesktopApiUtils;
import com.tellenia.dv.gui.admin.help.IHelpService;
import com.tellenia.dv.gui.admin.studio.IAppConstants;
import com.tellenia.dv.gui.admin.studio.handlers.AboutDialog;
import com.tellenia.dv.gui.admin.studio.handlers.AbstractHandler;
import com.tellenia.dv.gui.admin.studio.handlers.CloseEditorPartsHandler;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.SQLEditor;

import java.util.Arrays;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.internal.workbench.renderers.swt.SWTRenderersMessages;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.MElementContainer;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.model.application.ui.basic.MTrimmedWindow;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.model.application.ui.basic.impl.PartImpl;
import org.eclipse.e4.ui.model.application.ui.basic.impl.PartStackImpl;
import org.eclipse.e4.ui.model.application.ui.basic.impl.TrimmedWindowImpl;
import org.eclipse.e4.ui.model.application.ui.menu.MHandledMenuItem;
import org.eclipse.e4.ui.workbench.UIEvents;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.ISaveHandler;
import org.eclipse.e4.ui.workbench.modeling.IWindowCloseHandler;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Extends AbstractHandler, which supplies the backEnd field used here for the server version
 * lookup and for the About dialog.
 */
public class FirstStartAddon extends AbstractHandler {

    /**
     * Marks a trimmed window that still needs the schema view opened; onAppStarted removes the tag
     * from each window it opens the view in.
     */
    public static final String FIRST_START_TAG = "FirstStart";

    @Inject
    IEventBroker eventBroker;
    @Inject
    private MApplication application;
    @Inject
    private EModelService modelService;
    @Inject
    private IHelpService helpService;
    @Inject
    @Preference("ui.detached.window.transparency")
    private int transparency;

    /**
     * One-shot handler: it runs the startup work on the first APP_STARTUP_COMPLETE event and then
     * unsubscribes itself, so later events on that topic do nothing.
     */
    private final EventHandler activePartHandler = new EventHandler() {
        @Override
        public void handleEvent(Event event) {
            onAppStarted();
            eventBroker.unsubscribe(activePartHandler);
        }
    };

    /**
     * Detached-window subscriptions are made here at addon creation so they see widget events from
     * then on, while the startup work waits for the lifecycle event.
     */
    @PostConstruct
    void init(IEclipseContext context) {
        Window.setDefaultImage(UiTools.getPNGImage("logo-20"));

        eventBroker.subscribe(UIEvents.UILifeCycle.APP_STARTUP_COMPLETE,
                activePartHandler);

        initDetachedTabs();
    }

    @PreDestroy
    void removeListeners() {
        // Covers the case where the addon is destroyed before startup completed and the one-shot
        // handler is still subscribed.
        eventBroker.unsubscribe(activePartHandler);
    }

    private void onAppStarted() {
        // Without an application model, all the startup work is skipped, including the icons and
        // the About item.
        if (application == null)
            return;

        // Open "DWH Schema List" view on the first time window is opened
        List<MTrimmedWindow> trimmedWindows = modelService.findElements(
                application, null, MTrimmedWindow.class, null);
        // Only windows that still carry the tag get the view opened, and the tag is removed in the
        // same step.
        for (MTrimmedWindow window : trimmedWindows) {
            if (window.getTags().contains(FIRST_START_TAG)) {
                window.getTags().remove(FIRST_START_TAG);
                openPart(window, application,
                        "com.tellenia.dv.gui.admin.studio.editostack",
                        "com.tellenia.dv.gui.admin.studio.part.DWHSchemaView");
            }
        }

        Shell shell = Display.getCurrent().getActiveShell();
        // Icons are set only when the active shell has none, so images already assigned are kept;
        // three sizes let the platform choose a 16, 32 or 48 pixel version.
        if (shell != null && shell.getImages().length == 0) {
            shell.setImages(new Image[] {
                    UiTools.getPNGImage("tellenia-16"),
                    UiTools.getPNGImage("tellenia-32"),
                    UiTools.getPNGImage("tellenia-48") });
        }

        initMacOSAboutMenuItem();

        init();
    }

    private void init() {
        // asyncExec defers the component setup until after the current event dispatch; safeExecute
        // is given the setup action, an error message and a supplier that asks for the server
        // version of backEnd.
        Display.getDefault().asyncExec(() -> UiTools.safeExecute(
                this::initComponents,
                "Can`t perform components initialization.", () -> ServerVersion
                        .getServerVersion(backEnd)));
    }

    /**
     * Order: SQL editor warm-up, then context-menu wiring on the editostack, then double-click
     * handling on it. The cast needs the editostack to be found and already rendered as a
     * CTabFolder.
     */
    private void initComponents() {
        initSqlEditor();
        addMenus();
        final MPartStack editorStack = (MPartStack) modelService.find(
                "com.tellenia.dv.gui.admin.studio.editostack", application);
        final CTabFolder tabFolder = (CTabFolder) editorStack.getWidget();
        initMouseListener(tabFolder);
    }

    /**
     * Each subscription is made once; four of them listen on the same widget SET topic and each
     * filters the events on its own.
     */
    private void initDetachedTabs() {
        configureTitleListener();
        configureDetachedMenu();
        configureDetachedShell();
        configureDetachedHandler();
        configureDetachedRemoval();
        configureDetachedMouseListener();

    }

    private void configureTitleListener() {
        eventBroker.subscribe("org/eclipse/e4/ui/model/ui/UIElement/widget/SET",
                this::initTitleListener);
    }

    private void configureDetachedMenu() {
        eventBroker.subscribe("org/eclipse/e4/ui/model/ui/UIElement/widget/SET",
                this::initDetachedMenu);
    }

    private void configureDetachedShell() {
        // Reacts when a Shell becomes the widget of a trimmed window whose id is not the main
        // window id, i.e. a detached window.
        eventBroker.subscribe("org/eclipse/e4/ui/model/ui/UIElement/widget/SET", event -> {
            final Object widget = event
                    .getProperty(UIEvents.EventTags.WIDGET);
            final Object changedElement = event
                    .getProperty(UIEvents.EventTags.ELEMENT);
            if (widget instanceof Shell
                    && changedElement instanceof TrimmedWindowImpl) {
                final TrimmedWindowImpl trimmedWindow = (TrimmedWindowImpl) changedElement;
                if (!"com.tellenia.dv.gui.window".equals(trimmedWindow
                        .getElementId())) {
                    final Shell shell = (Shell) widget;
                    // Deferred so the minimum size and the listener are applied after the current
                    // model event has been handled.
                    Display.getDefault().asyncExec(() -> {
                        shell.setMinimumSize(IAppConstants.Sizes
                                .getDetachedShellSize());
                        setShellTransparency(shell);
                    });
                }
            }
        });
    }

    /**
     * Alpha switches between 255 while active and a reduced value while inactive. Example:
     * transparency 20 gives 255*20/100 = 51, so alpha 204 while inactive.
     */
    private void setShellTransparency(final Shell shell) {

        shell.addShellListener(new ShellAdapter() {

            @Override
            public void shellActivated(ShellEvent e) {
                shell.setAlpha(255);
            }

            @Override
            public void shellDeactivated(ShellEvent e) {
                // The division is integer arithmetic, so it is truncated before Math.round sees
                // it: 30 gives 7650/100 = 76, alpha 179.
                int transparencyPercent = Math.round(((255 * transparency) / 100));
                shell.setAlpha(255 - transparencyPercent);
            }
        });
    }

    private void configureDetachedRemoval() {
        // this event is triggered when the selected element has changed
        eventBroker.subscribe(
                "org/eclipse/e4/ui/model/ui/ElementContainer/selectedElement/SET", event -> {
                    final Object widget = event
                            .getProperty(UIEvents.EventTags.WIDGET);
                    final Object changedElement = event
                            .getProperty(UIEvents.EventTags.ELEMENT);
                    final Object selectedElement = event
                            .getProperty(UIEvents.EventTags.NEW_VALUE);
                    // Only parts selected inside a detached stack get the tag; selections in other
                    // stacks are ignored.
                    if (isDetachedEvent(widget, changedElement)
                            && selectedElement instanceof PartImpl) {
                        final PartImpl part = (PartImpl) selectedElement;
                        // make sure detached parts will be removed when hidden
                        part.getTags().add("removeOnHide");
                    }
                });
    }

    private void configureDetachedHandler() {
        // When a part stack whose direct parent is a trimmed window gets a non-null renderer, that
        // window's own context receives a save handler and a close handler. These take precedence
        // over the ones it would otherwise look up from parent contexts.
        eventBroker.subscribe("org/eclipse/e4/ui/model/ui/UIElement/renderer/SET", event -> {
            final Object changedElement = event
                    .getProperty(UIEvents.EventTags.ELEMENT);
            final Object attributeName = event
                    .getProperty(UIEvents.EventTags.ATTNAME);
            final Object newValue = event
                    .getProperty(UIEvents.EventTags.NEW_VALUE);

            if (changedElement instanceof PartStackImpl
                    && "renderer".equals(attributeName) && newValue != null) {
                final PartStackImpl partStack = (PartStackImpl) changedElement;
                final MElementContainer<?> parent = partStack
                        .getParent();
                if (parent instanceof TrimmedWindowImpl) {
                    final MWindow window = (MWindow) parent;
                    final IEclipseContext windowContext = window.getContext();

                    // Set the save handler in the detached window's context
                    windowContext.set(ISaveHandler.class,
                            new SaveEditorsHandler(windowContext));

                    // in the same way overwrite the existing
                    // IWindowCloseHandler
                    windowContext
                            .set(IWindowCloseHandler.class,
                                    ContextInjectionFactory.make(
                                            CloseEditorPartsHandler.class,
                                            windowContext));
                }

            }
        });
    }

    /**
     * Copies the selected tab's text into the detached shell's title on each paint; with no
     * selected tab the title is left as it is.
     */
    private void initTitleListener(Event event) {
        final Object widget = event.getProperty(UIEvents.EventTags.WIDGET);
        final Object changedElement = event
                .getProperty(UIEvents.EventTags.ELEMENT);
        if (isDetachedEvent(widget, changedElement)) {
            final CTabFolder tabFolder = (CTabFolder) widget;
            tabFolder.addPaintListener(new PaintListener() {

                @Override
                public void paintControl(PaintEvent e) {
                    final Shell shell = tabFolder.getShell();
                    final CTabItem selectedTab = tabFolder.getSelection();
                    if (selectedTab != null) {
                        shell.setText(selectedTab.getText());
                    }
                }
            });
        }
    }

    private void initDetachedMenu(Event event) {
        final Object widget = event.getProperty(UIEvents.EventTags.WIDGET);
        final Object changedElement = event
                .getProperty(UIEvents.EventTags.ELEMENT);
        if (isDetachedEvent(widget, changedElement)) {
            // The menu-detect listener is added later on the UI thread, not while the widget event
            // is still being handled.
            Display.getDefault()
                    .asyncExec(() -> addDetachedMenus((CTabFolder) widget));
        }
    }

    /**
     * True only for a CTabFolder widget whose PartStackImpl has a TrimmedWindowImpl as its direct
     * parent; a stack nested inside another container returns false.
     */
    private boolean isDetachedEvent(Object widget, Object changedElement) {
        if (widget instanceof CTabFolder
                && changedElement instanceof PartStackImpl) {
            final PartStackImpl partStack = (PartStackImpl) changedElement;
            final MElementContainer<?> parent = partStack
                    .getParent();
            if (parent instanceof TrimmedWindowImpl) {
                return true;
            }
        }
        return false;
    }

    private void addDetachedMenus(final CTabFolder tabFolder) {
        // Each right-click (menu detect) on the detached folder runs createDetachedMenus for the
        // part the menu was opened on.
        tabFolder.addMenuDetectListener(event -> createDetachedMenus(tabFolder));
    }

    /**
     * The menu and its part are read from the data keys shell_close_editors_menu and
     * stack_selected_part, so these must already be set when the menu is detected. Detach is
     * offered only when the folder has more than one tab; with a single tab the menu gets rename
     * (if applicable) and the attach entries.
     */
    private void createDetachedMenus(final CTabFolder tabFolder) {
        final Menu menu = (Menu) tabFolder.getShell().getData(
                "shell_close_editors_menu");
        final MPart part = (MPart) menu
                .getData("stack_selected_part");
        createRenameMenu(tabFolder, menu, part);
        if (tabFolder.getItems().length > 1) {
            createDetachMenu(tabFolder, menu, part, true);
        }
        createAttachMenu(menu, part);
    }

    private void createAttachMenu(final Menu menu, final MPart part) {

        new MenuItem(menu, SWT.SEPARATOR);

        createAttachDataExplorerMenu(menu, part);

        final MenuItem menuItemDetach = new MenuItem(menu, SWT.NONE);
        menuItemDetach.setText("Attach to main window");
        menuItemDetach.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                attach(part);
            }
        });

    }

    /**
     * Only the dataExplorer part gets this entry. It moves the part into the stack returned by
     * UiTools.openDataExplorerPartStack; adding it to that stack's children takes it out of its
     * current stack, because a model element has a single parent.
     */
    private void createAttachDataExplorerMenu(final Menu menu, final MPart part) {
        if (!"com.tellenia.dv.gui.admin.studio.part.dataExplorer".equals(part
                .getElementId()))
            return;

        final MenuItem menuItemDetach = new MenuItem(menu, SWT.NONE);
        menuItemDetach.setText("Attach");
        menuItemDetach.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                MPartStack stack = UiTools.openDataExplorerPartStack(
                        application, modelService);
                stack.getChildren().add(part);
                stack.setSelectedElement(part);
            }
        });
    }

    /**
     * Moves the part back into the main editostack and selects it there.
     */
    private void attach(final MPart part) {
        final MPartStack partStack = (MPartStack) modelService.find(
                "com.tellenia.dv.gui.admin.studio.editostack", application);
        partStack.getChildren().add(part);
        partStack.setSelectedElement(part);
    }

    private void addMenus() {
        final MPartStack editorStack = (MPartStack) modelService.find(
                "com.tellenia.dv.gui.admin.studio.editostack", application);
        final CTabFolder tabFolder = (CTabFolder) editorStack.getWidget();
        // On the main editostack, right-click adds rename and detach entries with no separator
        // before detach.
        tabFolder.addMenuDetectListener(event -> createMenus(tabFolder));
    }

    private void createMenus(final CTabFolder tabFolder) {
        final Menu menu = (Menu) tabFolder.getShell().getData(
                "shell_close_editors_menu");
        final MPart part = (MPart) menu
                .getData("stack_selected_part");

        createRenameMenu(tabFolder, menu, part);
        createDetachMenu(tabFolder, menu, part, false);
    }

    private void createDetachMenu(final CTabFolder tabFolder, final Menu menu,
            final MPart part, boolean createSeparator) {
        // The renderer may already show its own detach entry with the localized
        // SWTRenderersMessages.menuDetach label; in that case no second entry is added.
        final boolean detachMenuItemExists = Arrays.stream(menu.getItems())
                .anyMatch(item -> {
                    return SWTRenderersMessages.menuDetach.equals(item
                            .getText());
                });
        if (detachMenuItemExists)
            return;

        if (createSeparator) {
            new MenuItem(menu, SWT.SEPARATOR);
        }

        final MenuItem menuItemDetach = new MenuItem(menu, SWT.NONE);
        menuItemDetach.setText("Detach");
        menuItemDetach.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                detach(part, tabFolder);
            }
        });
    }

    /**
     * The rename entry goes in at index 0 with a separator at index 1, so it stays first whatever
     * the menu already contains. Parts that fail shouldCreateRenameMenu get nothing.
     */
    private void createRenameMenu(final CTabFolder tabFolder, final Menu menu,
            final MPart part) {
        if (!shouldCreateRenameMenu(part))
            return;
        final MenuItem menuItemClose = new MenuItem(menu, SWT.NONE, 0);
        menuItemClose.setText("Change tab name");
        menuItemClose.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                openRenameTabDialog(tabFolder, part);
            }
        });
        new MenuItem(menu, SWT.SEPARATOR, 1);
    }

    private void openRenameTabDialog(final CTabFolder tabFolder,
            final MPart part) {
        final InputDialog dialog = new InputDialog(tabFolder.getShell(),
                "Change tab name", "Enter new name:", part.getLabel(), null);
        dialog.open();
        // Cancel or a blank or whitespace-only value leaves the label unchanged. An accepted name
        // also sets the tooltip to "Sql Editor - " plus the name, for every part type that can be
        // renamed.
        if (dialog.getReturnCode() == Window.OK
                && StringUtils.isNotBlank(dialog.getValue())) {
            part.setLabel(dialog.getValue());
            part.setTooltip(new StringBuilder("Sql Editor - ")
                    .append(dialog.getValue()).toString());
        }
    }

    /**
     * Matches by prefix, so any id that begins with one of the three strings, such as an SQLEditor
     * id with a suffix, is renameable.
     */
    private boolean shouldCreateRenameMenu(MPart part) {
        final String id = part.getElementId();
        if (id
                .startsWith("com.tellenia.dv.gui.admin.studio.part.SQLEditor")
                || id.startsWith("com.tellenia.dv.gui.admin.studio.partdescriptor.datalineage")
                || id.startsWith("com.tellenia.dv.gui.admin.studio.partdescriptor.queryplan")) {
            return true;
        }
        return false;
    }

    /**
     * The new window takes the tab folder's width and height, at the screen point that toDisplay
     * returns for the folder's bounds origin.
     */
    private void detach(final MPart part, final CTabFolder tabFolder) {
        final Rectangle bounds = tabFolder.getBounds();
        final Point display = tabFolder.toDisplay(bounds.x, bounds.y);
        modelService.detach(part, display.x, display.y, bounds.width,
                bounds.height);
    }

    private void initSqlEditor() {
        // Skipped when no shell is active; only the editor's control is disposed.
        Shell shell = Display.getDefault().getActiveShell();
        if (shell != null) {
            // Create a full SQL editor once and dispose it right away
            SQLEditor.getFullEditor(Display.getDefault().getActiveShell())
                    .getControl().dispose();
        }
    }

    private void configureDetachedMouseListener() {
        // Gives each detached stack the same double-click handling as the main editostack.
        eventBroker.subscribe("org/eclipse/e4/ui/model/ui/UIElement/widget/SET", event -> {
            final Object widget = event
                    .getProperty(UIEvents.EventTags.WIDGET);
            final Object changedElement = event
                    .getProperty(UIEvents.EventTags.ELEMENT);
            if (isDetachedEvent(widget, changedElement)) {
                initMouseListener((CTabFolder) widget);
            }
        });
    }

    /**
     * Only double-click is handled. A double-click on empty folder space or on a tab without a
     * modelElement does nothing.
     */
    private void initMouseListener(final CTabFolder tabFolder) {
        tabFolder.addMouseListener(new MouseListener() {

            @Override
            public void mouseUp(MouseEvent e) {
            }

            @Override
            public void mouseDown(MouseEvent e) {
            }

            @Override
            public void mouseDoubleClick(MouseEvent e) {
                CTabItem item = tabFolder.getItem(new Point(e.x, e.y));
                if (item != null) {
                    final MPart part = (MPart) item.getData("modelElement");
                    if (part == null)
                        return;
                    // Skip maximizing when min/max handling is disabled
                    if (!application.getTags().contains(
                            "DisableMinMaxAddon")) {
                        final MUIElement parent = part.getParent();
                        // The folder's current maximized state decides whether the Maximized tag
                        // on the part's parent is removed or added, so each double-click toggles
                        // it.
                        if (tabFolder.getMaximized()) {
                            parent.getTags()
                                    .remove("Maximized");
                        } else {
                            parent.getTags().add(
                                    "Maximized");
                        }
                    }
                    // Runs after the maximize toggle, so double-clicking a renameable tab both
                    // toggles maximize and opens the rename dialog.
                    if (shouldCreateRenameMenu(part)) {
                        openRenameTabDialog(tabFolder, part);
                    }
                }
            }
        });
    }

    private void initMacOSAboutMenuItem() {
        final Menu menu = Display.getDefault().getSystemMenu();
        // On macOS, item 0 of the system menu opens the About dialog, and the About entry in the
        // main window's menu model is hidden so About is reached only from the system menu.
        if (DesktopApiUtils.getOs() == DesktopApiUtils.OS.MACOS && menu != null) {
            menu.getItem(0).addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    new AboutDialog(Display.getCurrent().getActiveShell(),
                            backEnd, helpService).open();
                }
            });
            final MWindow window = (MWindow) modelService.find(
                    "com.tellenia.dv.gui.window", application);
            final MHandledMenuItem aboutMenuItem = (MHandledMenuItem) modelService
                    .find("com.tellenia.dv.gui.admin.studio.handledmenuitem.about",
                            window.getMainMenu());
            aboutMenuItem.setVisible(false);
        }
    }
}
