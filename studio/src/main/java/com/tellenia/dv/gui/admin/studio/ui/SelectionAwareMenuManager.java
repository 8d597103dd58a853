/*
 * Base for context menus that rebuild their items from the current selection every time they open.
 * After setMenu, each SWT.Show event restores focus, disposes the previous items and calls the
 * subclass's onShowMenu with the selection of the active part. onShowMenu adds entries through the
 * createHandledMenuItem overloads, createSubMenu and createSeparator. An item that has a command
 * id, when selected, builds a ParameterizedCommand from the id and its parameter map, runs it
 * through the injected handler service, and may then run a Runnable. The SQL editor, optimization
 * and job helpers only fill parameter maps for fixed command ids.
 */
package com.tellenia.dv.gui.admin.studio.ui;

import com.tellenia.dv.gui.admin.studio.NotificationService;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public abstract class SelectionAwareMenuManager {

    @Inject
    protected ESelectionService selectionService;

    @Inject
    protected IEclipseContext context;

    @Inject
    protected ECommandService commandService;
    
    @Inject
    protected EHandlerService handlerService;
    
    @Inject
    @Named(IServiceConstants.ACTIVE_PART)
    protected MPart activePart;
    
    @Inject
    protected NotificationService notificationService;

    @Inject
    @Preference("ui.general.asteriskSqlProjection") 
    private boolean asteriskSqlProjection;
    
    protected Menu menu;

    @Inject
    public SelectionAwareMenuManager() {
        super();
    }

    /**
     * The selection is looked up by the element id of the injected active part, so activePart must
     * be set before the menu is shown.
     */
    public Object getSelected() {
       return selectionService.getSelection(activePart.getElementId()); 
    }

    /**
     * Must be called before the menu first opens; the listener then rebuilds the items on every
     * show: focus is restored, the old items are removed, and new ones are built from the current
     * selection.
     */
    public void setMenu(final Menu menu) {
        this.menu = menu;
        this.menu.addListener(SWT.Show, new Listener() {
            @Override
            public void handleEvent(final Event event) {
                fixActivePartBounce(); // keeps focus on the previously focused control

                disposeElements(); // discard all old menu items

                onShowMenu(getSelected()); //creates the new menu items
            }
        });
    }

    /**
     * Remembers the control that has focus, moves focus to the menu's parent, then forces focus
     * back to the remembered control. If nothing had focus, the parent keeps it.
     */
    private void fixActivePartBounce() {
    	Control focused = Display.getCurrent().getFocusControl();
    	menu.getParent().setFocus();
    	if (focused != null) {
    		focused.forceFocus();
    	}
    }
    
    /**
     * Disposes every item of the top-level menu, so onShowMenu always starts from an empty menu
     * and items from an earlier show do not add up.
     */
    protected void disposeElements() {
        menu.getItems();

        // nuke the old items, prevents ghost items
        for (MenuItem item : menu.getItems()) {
            item.dispose();
        }
    }

    /**
     * Adds a cascade item to the top-level menu and returns its new Menu, which can be passed to
     * the overloads that take a Menu. A null icon name leaves the item without an image.
     */
    protected Menu createSubMenu( final String name, final String iconFilenameWithoutExtension ) {
        MenuItem item = new MenuItem(menu, SWT.CASCADE);
        item.setText(name);
        if (iconFilenameWithoutExtension != null) {
            item.setImage(UiTools.getPNGImage(iconFilenameWithoutExtension));
        }
        Menu subMenu = new Menu(menu);
        item.setMenu(subMenu);
        return subMenu;
    }

    /**
     * Each shorter overload passes on to the six-argument version, using the field menu by default
     * and null for the parameters, icon and runnable it does not take.
     */
    protected void createHandledMenuItem( final String title, final String commandID ) {
        createHandledMenuItem(menu, title, commandID, null, null, null);
    }

    protected void createHandledMenuItem( final String title, final String commandID, final Runnable runAfter ) {
        createHandledMenuItem(menu, title, commandID, null, null, runAfter);
    }

    protected void createHandledMenuItem( final String title,
                                          final String commandID,
                                          final String iconFilenameWithoutExtension ) {
        createHandledMenuItem(menu, title, commandID, null, iconFilenameWithoutExtension, null);

    }
    
    protected void createHandledMenuItem( Menu submenu,
            final String title,
            final String commandID,
            final String iconFilenameWithoutExtension ) {
    	createHandledMenuItem(submenu, title, commandID, null, iconFilenameWithoutExtension, null);
    } 
    
    
    protected void createHandledMenuItem( final String title, final String commandID, final Map<String, Object> parameters ) {
        createHandledMenuItem(menu, title, commandID, parameters, null, null);
    }

    protected void createHandledMenuItem( final String title,
                                          final String commandID,
                                          final Map<String, Object> parameters,
                                          final String iconFilenameWithoutExtension ) {
        createHandledMenuItem(menu, title, commandID, parameters, iconFilenameWithoutExtension, null);
    }

    
    protected void createHandledMenuItem( final Menu subMenu,
                                          final String title,
                                          final String commandID,
                                          final Map<String, Object> parameters,
                                          final String iconFilenameWithoutExtension ) {
        createHandledMenuItem(subMenu, title, commandID, parameters, iconFilenameWithoutExtension, null);
    }

    /**
     * The menu parameter hides the field, so items go into whichever menu is passed. A null
     * commandID gives a disabled item with no listener. The parameters map is read when the item
     * is clicked, not when it is created, and afterExecute runs after callCommand returns.
     */
    protected void createHandledMenuItem( final Menu menu,
            final String title,
            final String commandID,
            final Map<String, Object> parameters,
            final String iconFilenameWithoutExtension, final Runnable afterExecute) {
		MenuItem item = new MenuItem(menu, SWT.NONE);
		item.setText(title);
        item.setEnabled(commandID != null);
		if (iconFilenameWithoutExtension != null) {
			item.setImage(UiTools.getPNGImage(iconFilenameWithoutExtension));
		}
		
        if (commandID != null) {
        	item.addListener(SWT.Selection, new Listener() {
				@Override
				public void handleEvent( final Event event ) {
                    callCommand(commandID, parameters);
                    if(afterExecute != null) {
                    	afterExecute.run();
                    }
                }
            });
        }
    }

    /**
     * Creates the command from its id and parameter map and runs its handler through the handler
     * service; the handler's result is not used.
     */
    public void callCommand( final String commandID, final Map<String, Object> parameters ) {
        ParameterizedCommand command = commandService.createCommand(commandID, parameters);
        handlerService.executeHandler(command);
    }

    /**
     * showquery holds the inverse of run, so run = true stores "false" and run = false stores
     * "true". The custom name travels as a third parameter.
     */
    public void createOpenSqlEditorMenuWithCustomName(final String title, String sql, boolean run, String costomName) {
        Map<String, Object> sqlParams = new HashMap<String, Object>();
        sqlParams.put("com.tellenia.dv.gui.admin.studio.commandparameter.query", sql);
        sqlParams.put("com.tellenia.dv.gui.admin.studio.commandparameter.showquery", String.valueOf(!run));
        sqlParams.put("com.tellenia.dv.gui.admin.studio.commandparameter.customname", costomName);
        createHandledMenuItem(title, "com.tellenia.dv.gui.admin.studio.openSQLEditor", sqlParams);
    }
    
    public void createOpenSqlEditorMenu( final String title, String sql, boolean run ) {
        Map<String, Object> sqlParams = new HashMap<String, Object>();
        sqlParams.put("com.tellenia.dv.gui.admin.studio.commandparameter.query", sql);
        sqlParams.put("com.tellenia.dv.gui.admin.studio.commandparameter.showquery", String.valueOf(!run));
        createHandledMenuItem(title, "com.tellenia.dv.gui.admin.studio.openSQLEditor", sqlParams);
    }
    
    /**
     * 
     * @param title
     * @param sql
     * @param run
     * @param notFailed which will enable or disable the created menu item
     */
    
    public void createOpenSqlEditorMenu( final String title, String sql, boolean run, boolean notFailed ) {
        Map<String, Object> sqlParams = new HashMap<String, Object>();
        sqlParams.put("com.tellenia.dv.gui.admin.studio.commandparameter.query", sql);
        sqlParams.put("com.tellenia.dv.gui.admin.studio.commandparameter.showquery", String.valueOf(!run));
        // When notFailed is false the command id is null, so the item is created but disabled and
        // does nothing when clicked.
        createHandledMenuItem(title, notFailed?"com.tellenia.dv.gui.admin.studio.openSQLEditor":null, sqlParams);
    }

    /**
     * The query string is passed as the filter parameter of the optimizations command.
     */
    public void createOpenOptimizationViewMenu( final String title, String query ) {
        Map<String, Object> optParams = new HashMap<String, Object>();
        optParams.put("com.tellenia.dv.gui.admin.studio.commandparameter.filterOptimizations", query);
        createHandledMenuItem(title, "com.tellenia.dv.gui.admin.studio.showOptimizaitons", optParams);
    }
    
    public void createOpenJobViewMenu( final String title, String query ) {
        Map<String, Object> findJobs = new HashMap<String, Object>();
        findJobs.put("com.tellenia.dv.gui.admin.studio.commandparameter.filterJobs", query);
        createHandledMenuItem(title, "com.tellenia.dv.gui.admin.studio.showJobs", findJobs);
    }

    /**
     * One item per entry, titled by the key and bound to the command id in the value; items appear
     * in the map's iteration order, which is unspecified for a HashMap.
     */
    protected void createHandledMenu( final Map<String, String> items ) {
        for (Entry<String, String> menuItem : items.entrySet()) {
            createHandledMenuItem(menuItem.getKey(), menuItem.getValue());
        }
    }

    /**
     * Adds a separator at the current end of the given menu.
     */
    protected void createSeparator(Menu submenu) {
        new MenuItem(submenu, SWT.SEPARATOR);
    }
    
    protected void createSeparator() {
       createSeparator(menu);
    }

    /**
     * Called on every show with the result of getSelected, after the old items are disposed;
     * subclasses add the new items here.
     */
    public abstract void onShowMenu( final Object target );

    /**
     * Value comes from the injected ui.general.asteriskSqlProjection preference.
     */
    protected boolean isAsteriskSqlProjection() {
        return asteriskSqlProjection;
    }

}
