/*
 * Builds the view editor: a toolbar above a vertical split, with the source graph on top and a
 * details area below, all sharing one view model and one selection manager. Before any widget is
 * created, it puts the model, the selection manager, itself and the actions into the Eclipse
 * context. The actions and the menu manager are created by injection from that same context. A
 * virtual schema that is selected when the editor opens becomes the model's schema.
 */
package com.tellenia.dv.gui.admin.studio.ui.viewseditor;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Schemas.VirtualSchema;
import com.tellenia.dv.gui.admin.studio.NotificationService;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.viewseditor.model.ViewModel;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class ViewBuilder {
	
	private final ViewModel model = new ViewModel();
	private IEclipseContext context;
	private final ViewBuilderSelectionManager selectionManager = new ViewBuilderSelectionManager();
	
	public static enum Place {
		COLUMNS,
		JOINS,
		SQL
	}
	
	private final ViewBuilderActions actions;
	private ViewBuilderGraph graph;
	private ViewBuilderDetails viewBuilderDetails;
	private final NotificationService notificitonService;
	
	@Inject
	public ViewBuilder(Composite parent, IEclipseContext context, NotificationService notificitonService) {
		this.context = context;
		this.notificitonService = notificitonService;
		// Only a VirtualSchema selection is used; any other selection leaves the model's schema
		// unset.
		Object selection = context.get("org.eclipse.ui.output.selection");
		if (selection instanceof VirtualSchema) {
			model.setSchema((VirtualSchema) selection);
		}
		this.context.set(ViewModel.class, getModel());
		this.context.set(ViewBuilderSelectionManager.class, selectionManager);
		this.context.set(ViewBuilder.class, this);
		// This must follow the context.set calls above, because ViewBuilderActions injects the
		// builder and the model from this context.
		actions = ContextInjectionFactory.make(ViewBuilderActions.class, context);
		this.context.set(ViewBuilderActions.class, actions);
		Composite rootPanel = new Composite(parent, SWT.NONE);
		rootPanel.setLayout(UiTools.createZeroMarginGridLayout(1));
		// The toolbar is created after the actions exist, because it receives them.
		createToolbar(rootPanel);
		SashForm sashForm = new SashForm(rootPanel, SWT.VERTICAL | SWT.SMOOTH);
		sashForm.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.FILL_BOTH));
		createGraphView(sashForm);
		createDetailsView(sashForm);
		// Weights apply to children in creation order, so the graph gets three quarters of the
		// height and the details one quarter.
		sashForm.setWeights(new int[] { 3, 1 });
	}
	
	private void createToolbar(Composite parent) {
		ViewBuilderToolbar toolbar = new ViewBuilderToolbar(parent, model, selectionManager, actions, notificitonService);
		toolbar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}
	
	public ViewBuilderActions getActions() {
		return actions;
	}
	
	public ViewModel getModel() {
		return model;
	}
	
	public IBackEnd getBackEnd() {
		return actions.getBackEnd();
	}
	
	/**
	 * Relies on the details view, which exists once the constructor has finished.
	 */
	public void goTo(Place place) {
		viewBuilderDetails.goTo(place);
	}
	
	@Focus
	public void onFocus() {
		graph.setFocus();
	}
	
	private void createDetailsView(SashForm sashForm) {
		viewBuilderDetails = new ViewBuilderDetails(sashForm, model, selectionManager);
	}
	
	private void createGraphView(SashForm sashForm) {
		ViewBuilderMenuManager menuManager = ContextInjectionFactory.make(ViewBuilderMenuManager.class, context);
		graph = new ViewBuilderGraph(sashForm, model, menuManager, selectionManager, actions);
	}
}
