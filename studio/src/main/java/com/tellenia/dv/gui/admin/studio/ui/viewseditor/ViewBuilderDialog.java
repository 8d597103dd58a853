/*
 * Hosts a ViewBuilder in a modal, resizable dialog, optionally preloaded with the tables passed to
 * open(List). Every property change on the builder's model reruns checkModel, which enables or
 * disables both the OK and "Create view" buttons and shows the validation error. "Create view"
 * first asks the backend whether a table with the view's name exists, then sets shouldCreateView
 * and goes through okPressed so model warnings still need confirmation. After the dialog closes,
 * the caller reads shouldCreateView() to choose between creating the view and opening it in the
 * SQL editor.
 */
package com.tellenia.dv.gui.admin.studio.ui.viewseditor;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.Schemas.Table;
import com.tellenia.dv.gui.admin.help.IHelpService;
import com.tellenia.dv.gui.admin.studio.IAppConstants;
import com.tellenia.dv.gui.admin.studio.NotificationService;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.viewseditor.model.ViewModel;
import com.google.common.base.Joiner;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog that wraps the ViewBuilder and lets the user open the built view in the SQL editor or create it.
 * 
 */
public class ViewBuilderDialog extends TitleAreaDialog {

    /***************************************************************************
     * Instance variables
     **************************************************************************/

    private IEclipseContext context;
    /**
     * Stays null until createBuilder runs; the "Create view" listener, okPressed and checkModel
     * all dereference it.
     */
    private ViewModel model;

    private ViewBuilder viewBuilder;
    /**
     * Set by open(List) before the dialog is built and consumed once in createBuilder; null means
     * the builder starts empty.
     */
    private List<Table> tables;
    private IHelpService helpService;
    private NotificationService notificationService;
    private Button createViewButton;
    /**
     * Set to true only by the "Create view" button and reset to false when the user declines the
     * warning confirmation.
     */
    private boolean shouldCreateView;

    /***************************************************************************
     * Public
     **************************************************************************/

    @Inject
    public ViewBuilderDialog(@Named("activeShell") Shell parentShell, IEclipseContext context, IHelpService helpService, NotificationService notificationService) {
        super(parentShell);
        this.context = context;
        this.helpService = helpService;
        this.notificationService = notificationService;
        setShellStyle(SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE | SWT.MAX);
    }

    @Override
    public void create() {
        // checkModel must come after super.create because it needs both the model from
        // createDialogArea and the buttons from the button bar.
        super.create();
        checkModel();
    }

    public ViewModel getModel() {
        return viewBuilder.getModel();
    }

    /**
     * Tables must be stored before open() builds the contents, since createBuilder reads them
     * there.
     */
    public int open(final List<Table> tables) {
        this.tables = tables;
        return open();
    }

    /***************************************************************************
     * Protected
     **************************************************************************/

    @Override
    protected void createButtonsForButtonBar(final Composite parent) {
        constructCreateViewButton(parent);
        createButton(parent, IDialogConstants.OK_ID, "Open in SQL editor", true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    /**
     * JFace createButton increments the bar's column count itself; this hand-built button must do
     * the same so all buttons stay on one row.
     */
    private void constructCreateViewButton(final Composite parent) {
        ((GridLayout)parent.getLayout()).numColumns++;        
        createViewButton = new Button(parent, SWT.PUSH);
        createViewButton.setText("Create view");
        // Grabs extra horizontal space and aligns to the end, with a minimum width of 160 pixels.
        GridData layoutData = new GridData(SWT.END, SWT.CENTER, true, false, 1, 1);
        layoutData.minimumWidth = 160;
        createViewButton.setLayoutData(layoutData);
        createViewButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                if (isDuplicateViewName()){
                    MessageDialog.openError(Display.getCurrent().getActiveShell(), "View builder", "The provided view name already exists: " + model.getName());
                    return;
                }
                
                shouldCreateView = true;
                // Goes through okPressed so the warning confirmation still applies; if the user
                // declines, the dialog stays open with shouldCreateView reset to false.
                ViewBuilderDialog.this.okPressed();
            }
        });
    }

    /**
     * Returns true if a table with the view's name already exists in its schema, or if the lookup fails.
     */
	private boolean isDuplicateViewName() {
		try {
			final String schemaName  = model.getSchema().getName();
			final String tableName = model.getName();
			
			// Looks up only objects of type TABLE under the view's schema and name.
			final Table tableWithSameName = this.viewBuilder.getBackEnd().getSchemaService().getTable(schemaName, tableName, Table.Type.TABLE);
			return tableWithSameName != null;
		}catch (BackEndException e) {
			// A failed lookup counts as a duplicate, so the view is not created when the backend
			// cannot confirm the name is free.
			return true;
		}
			
	}

	@Override
    protected Control createDialogArea(final Composite parent) {
        helpService.handleDialogHelpEvent(this);
        setTitle("View builder");
        setTitleImage(UiTools.getPNGImage("view-builder64"));
        setMessage("Add tables, define joins and output columns");
        getShell().setText("View builder");
        getShell().setImage(UiTools.getPNGImage("table-view"));
        helpService.handleDialogHelpEvent(this);

        Composite container = (Composite)super.createDialogArea(parent);
        // A one-column grid with no margins so the builder panel fills the dialog area.
        container.setLayout(UiTools.createZeroMarginGridLayout(1));

        createBuilder(container);

        return container;
    }

    @Override
    protected Point getInitialSize() {
        return IAppConstants.Sizes.getGenericLargeDialog();
    }
    
    @Override
    protected void okPressed() {
        // The warnings become a bullet list; for example, warnings "a" and "b" give "There are
        // some warnings in the model. \n- a\n- b\nWould you like to continue?".
        if (model.hasWarnings()) {
            StringBuilder sb = Joiner.on("\n- ").appendTo(new StringBuilder("There are some warnings in the model. ").append("\n- "),
                                                          model.getWarnings());
            sb.append("\nWould you like to continue?");
            if (!MessageDialog.openConfirm(getShell(), "There are some warnings", sb.toString())) {
                // Clears the flag so a declined "Create view" is not mistaken for a create request
                // if the dialog later closes through OK.
                shouldCreateView = false;
                return;
            }
            super.okPressed();
        }
        super.okPressed();

    }

    /***************************************************************************
     * Private
     **************************************************************************/

    private void checkModel() {
        // Both action buttons are toggled together; a null error message clears any previous one.
        if (model.isValid()) {
            getButton(IDialogConstants.OK_ID).setEnabled(true);
            createViewButton.setEnabled(true);
            setErrorMessage(null);
        } else {
            getButton(IDialogConstants.OK_ID).setEnabled(false);
            createViewButton.setEnabled(false);
            setErrorMessage(model.getValidationErrorMessage());
        }
    }

    private void createBuilder(Composite container) {

        Composite panel = new Composite(container, SWT.NONE);
        panel.setLayoutData(new GridData(GridData.FILL_BOTH));
        panel.setLayout(new FillLayout());

        viewBuilder = new ViewBuilder(panel, context, notificationService);
        // Tables are added after onFocus, and the model is fetched afterwards so the dialog holds
        // the builder's current model.
        viewBuilder.onFocus();
        if (tables != null) viewBuilder.getActions().addAllTables(tables);

        model = viewBuilder.getModel();
        // Revalidates on every model change, whatever the property, keeping the buttons and error
        // message in step with edits.
        model.addPropertyChangeListener(new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent event) {
                checkModel();
            }
        });
    }
    
    /**
     * Meaningful after the dialog closes: true only if it was closed through "Create view" and any
     * warnings were accepted.
     */
    public boolean shouldCreateView() {
		return shouldCreateView;
	}


}
