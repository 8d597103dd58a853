/*
 * Abstract base for a view that picks a target data source and a target table name for
 * replication. Subclasses build their UI inside rootPanel and call createTableNameControls to add
 * a read-only, case-insensitively sorted data source combo and a table name field. Combo
 * selections and table name edits both go through updateModel into validate, which does nothing
 * here and is meant to be overridden. Validation results are published through setError as an
 * "error" property change on the DomainBean.
 */
package com.tellenia.dv.gui.admin.studio.ui.dialogs.job;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.backend.utils.DomainBean;
import com.tellenia.dv.gui.admin.studio.ui.error.ExceptionUtils;

import java.beans.PropertyChangeEvent;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

@SuppressWarnings({ "nls" })
public  abstract class AbstractReplicationView extends DomainBean {

    private static final String STORAGE_NEW_TABLE = "new_table";
    private static final String ERROR_PROPERTY = "error";

    private String error;

    // Stays empty until the user picks an entry in the combo, because setting the combo input does
    // not select anything.
    protected String selectedDs = "";
    protected Text newTableNameText;
    protected ComboViewer dsListViewer;
    protected Composite rootPanel;

    private IBackEnd backEnd;

    private List<String> targetDataSources;

    // Attached to the table name field, so every edit re-runs updateModel and therefore validate.
    protected ModifyListener modifyListener = new ModifyListener() {

        @Override
        public void modifyText(ModifyEvent e) {
            updateModel();
        }
    };

    // Leaves backEnd, targetDataSources and rootPanel null.
    public AbstractReplicationView() {

    }

    /**
     * Create a new instance of this class.
     */
    public AbstractReplicationView(Composite parent, IBackEnd backEnd,
            List<String> targetDataSources) {
        this.backEnd = backEnd;
        this.targetDataSources = targetDataSources;
        // Only the root container is created here; the input controls are added later by
        // createTableNameControls.
        this.rootPanel = new Composite(parent, SWT.NONE);
    }

    public String getError() {
        return this.error;
    }

    // Listeners receive the previous message as the old value and the given one as the new value.
    protected void setError(String error) {
        String error1 = this.error;
        this.error = error;

        firePropertyChange(new PropertyChangeEvent(this, ERROR_PROPERTY,
                error1, error));
    }

    protected void updateModel() {
        validate();
    }

    protected void validate() {

    }

    // Called from the combo listener; the selection is stored before updateModel so that validate
    // sees the new data source.
    protected void selectDs(String ds) {
        selectedDs = ds;
        updateModel();
    }

    /**
     * Creates the controls for the target data source and the target table name.
     * 
     * @param parent the container
     */
    protected void createTableNameControls(Composite parent) {
        try {
            Label l = new Label(parent, SWT.NONE);

            l.setText("Target data source");

            dsListViewer = new ComboViewer(parent, SWT.READ_ONLY);
            dsListViewer.getCombo().setLayoutData(
                    new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
            dsListViewer.setContentProvider(new ArrayContentProvider());
            dsListViewer.setInput(targetDataSources);
            dsListViewer.addSelectionChangedListener(new ISelectionChangedListener() {
                @Override
                public void selectionChanged(SelectionChangedEvent event) {
                    // The combo holds the String entries of targetDataSources, so the first
                    // selected element is cast back to String.
                    selectDs((String) ((StructuredSelection) event
                            .getSelection()).getFirstElement());
                }
            });

            // Sorts entries ignoring case, e.g. "beta" and "Alpha" are shown as "Alpha", "beta".
            dsListViewer.setComparator(new ViewerComparator((str1, str2) -> {
                return str1.toLowerCase().compareTo(str2.toLowerCase());
            }));

            l = new Label(parent, SWT.NONE);
            l.setText("Target table");
            l.setToolTipText("Target table in the Analytical Storage");

            newTableNameText = new Text(parent, SWT.BORDER);
            newTableNameText.setLayoutData(new GridData(SWT.FILL, SWT.TOP,
                    true, false, 1, 1));

            // The default name is set before the modify listener is attached, so filling it in
            // does not trigger updateModel.
            newTableNameText.setText(STORAGE_NEW_TABLE);

            newTableNameText.addModifyListener(modifyListener);

        } catch (Exception ex) {
            // Any failure while building the controls is reported to the user instead of
            // propagating. The server version for the report is supplied lazily.
            ExceptionUtils.handleException(
                    ex,
                    "An error occurred",
                    "Not possible to open this dialog due to the following error: "
                            + ex.getMessage(),
                    () -> ServerVersion.getServerVersion(backEnd));
        }
    }

}
