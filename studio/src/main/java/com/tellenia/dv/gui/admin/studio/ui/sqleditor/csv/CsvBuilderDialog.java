/*
 * Hosts the CSV import form in a resizable title-area dialog and keeps its OK button in step with
 * the import model. The constructor creates the model and a RequestManager bound to the back end.
 * It also registers a listener so that each model property change re-checks validity and passes
 * the source's request limit to the RequestManager as its rate limit. createDialogArea builds a
 * CsvForm over that shared model and manager, and createContents then hooks a shell resize
 * listener that sizes the preview panel from the columns panel. Callers read the configured model
 * back through getCsvSourceModel.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor.csv;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.help.IHelpService;
import com.tellenia.dv.gui.admin.studio.IAppConstants;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.wizard.RequestManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

public class CsvBuilderDialog extends TitleAreaDialog {

    private final IHelpService helpService;
    private final CsvImportModel model;
    private CsvForm csvForm;
    private RequestManager requestManager;
    /**
     * Extra pixels added to half the columns panel height to get the preview panel's minimum
     * height.
     */
    private static final int HEIGH_DELTA = 50;

    public CsvBuilderDialog(Shell parentShell, IHelpService helpService, IBackEnd backEnd) {
        super(parentShell);
        this.helpService = helpService;
        model = new CsvImportModel();
        setShellStyle(SWT.RESIZE | SWT.MAX | SWT.MIN);  //Enable maximizing
        this.requestManager = new RequestManager(backEnd);
        model.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // OK is enabled only when both the CSV settings and the underlying source settings
                // validate, so a change to either one re-checks both.
                setCanFinish(model.isValid() && model.getSourceModel().isValid());
                requestManager.setRateLimit(model.getSourceModel().getRequestLimit());
            }
        });
    }

    public CsvImportModel getCsvSourceModel() {
        return model;
    }

    /**
     * getButton returns null until the button bar exists, so model events fired before
     * createButtonBar are ignored here.
     */
    private void setCanFinish(boolean canFinish) {
        if (getButton(IDialogConstants.OK_ID) != null) {
            getButton(IDialogConstants.OK_ID).setEnabled(canFinish);
        }
    }

    @Override
    protected void initializeBounds() {
        super.initializeBounds();
        // The initial size becomes the floor: the user can enlarge the dialog but not shrink it
        // below the generic large dialog size.
        getShell().setMinimumSize(getInitialSize());
    }

    @Override
    protected Control createContents(Composite parent) {
        Control contents = super.createContents(parent);
        // Registered after super.createContents, by which point createDialogArea has built
        // csvForm, so the resize handler can use it safely.
        getShell().addListener(SWT.Resize, this::adjustPreviewMinHeight);
        return contents;
    }

    private void adjustPreviewMinHeight(Event e) {
        int columnsHeight = csvForm.getColumnsPanel().getClientArea().height;
        GridData gridData = (GridData) csvForm.getPreviewPanel().getLayoutData();
        // Example: a columns panel whose client area is 300 pixels tall gives the preview a
        // minimum height of 300/2+50 = 200.
        gridData.minimumHeight = columnsHeight/2+HEIGH_DELTA;
    }

    @Override
    protected Control createDialogArea( Composite parent ) {
        helpService.handleDialogHelpEvent(CsvBuilderDialog.this);
        getShell().setText("CSV query builder");
        setTitle("CSV query builder");
        setTitleImage(UiTools.getPNGImage("csv-import64"));
        setMessage("Configure CSV input");

        Composite area = new Composite(parent, SWT.NONE);
        area.setLayoutData(new GridData(GridData.FILL_BOTH));
        GridLayout gl_area = new GridLayout(3, false);
        gl_area.horizontalSpacing = 0;
        gl_area.verticalSpacing = 0;
        area.setLayout(gl_area);


        // The form shares this dialog's model and RequestManager, so edits in the form reach the
        // model listener set up in the constructor.
        csvForm = new CsvForm(area, SWT.NONE, getCsvSourceModel(), requestManager);
        csvForm.setLayoutData(new GridData(GridData.FILL_BOTH));
        csvForm.layout(true,true);
        csvForm.setParentDialog(CsvBuilderDialog.this);

        return area;
    }

    @Override
    protected Control createButtonBar(Composite parent) {
        Control createButtonBar = super.createButtonBar(parent);

        Button ok = getButton(IDialogConstants.OK_ID);
        // Starts disabled; only the model listener enables OK, once the configuration validates.
        ok.setEnabled(false);

        return createButtonBar;

    }

    @Override
    protected Point getInitialSize() {
        return IAppConstants.Sizes.getGenericLargeDialog();
    }

}
