/*
 * Extends the generic JDBC parameter page with a certificate fingerprint field and drops the
 * schema row. The fingerprint box is built by an inner specific-settings object, which the
 * parent's createControl invokes right after the password row, so the box exists before the parent
 * calls initFields. In edit mode the fingerprint is loaded from the stored connection properties.
 * When a template is built, its text is appended to the parent's comma-joined connection string,
 * and it is also tracked as a changed property.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource.jdbc;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.Schemas.DatasourceTemplate;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.DatasourceParametersUtils;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.IDatasourceWizard;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.dwh.ISpecificSettings;

import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class DatasourceExasolParameters extends DatasourceJDBCParameters {

    /**
     * Key used to read the stored connection property and to name it in the template and the
     * change set.
     */
    private static final String FINGERPRINT = "fingerprint"; //$NON-NLS-1$

    private Text fingerprintField;

    // No schema field for Exasol
    @Override
    protected boolean useSchema() {
        // Returning false makes the parent skip the schema label and field, and leave the db entry
        // out of connection params and initFields.
        return false;
    }

    public DatasourceExasolParameters(IDatasourceWizard owner, Schema datasource) {
        super(owner, datasource);
        // Installed in both constructors so that createControl, which asks getSpecificSettings for
        // the hook, adds the fingerprint row.
        this.setSpecificSettings(new ExasolSpecificSettingsImpl());
    }

    public DatasourceExasolParameters(IDatasourceWizard owner) {
        super(owner);
        this.setSpecificSettings(new ExasolSpecificSettingsImpl());
    }

    @Override
    protected void initFields() {
        // The parent runs first. fingerprintField is already set here because createControl builds
        // the auth-specific controls before it calls initFields.
        super.initFields();
        if (this.isEditMode()) {
            Map<String, String> dsProps = getDatasource().getAllConnectionProperties();
            DatasourceParametersUtils.copyValue(dsProps.get(FINGERPRINT), fingerprintField);
        }
    }

    @Override
    protected DatasourceTemplate createTemplateInternal(boolean skipValidation) throws BackEndException {
        DatasourceTemplate template = super.createTemplateInternal(skipValidation);

        // The fingerprint entry is appended to the parent's joined string, or used alone when the
        // parent left none.
        String fingerprintText = DatasourceParametersUtils.getText(fingerprintField, FINGERPRINT);
        if (fingerprintText != null) {
            template.setConnectionOrResourceAdapterProperties(template
                    .getConnectionOrResourceAdapterProperties() == null ? fingerprintText : template
                    .getConnectionOrResourceAdapterProperties() + "," + fingerprintText); //$NON-NLS-1$
        }

        return template;
    }

    /**
     * Inner class so it can assign the outer page's fingerprintField; it contributes only to the
     * authentication block.
     */
    private class ExasolSpecificSettingsImpl implements ISpecificSettings {
        @Override
        public void createSpecificControl(Composite container) {
        }

        /**
         * Adds the certificate fingerprint field.
         */
        @Override
        public void createAuthSpecificControl(Composite container) {
            GridData data = new GridData(GridData.FILL_HORIZONTAL);
            data.horizontalSpan = 2;

            Label l = new Label(container, SWT.NONE);
            l.setText("Fingerprint");
            // Sits in the parent's three-column grid: the label takes column one and the text
            // spans the other two.
            fingerprintField = new Text(container, SWT.BORDER);
            data = new GridData(GridData.FILL_HORIZONTAL);
            data.horizontalSpan = 2;
            fingerprintField.setLayoutData(data);
            fingerprintField
                    .setToolTipText("The fingerprint of the certificate currently in use by Exasol can be viewed in EXAoperation");
        }
    }

    @Override
    protected Set<String> getChangedPropsInternal() {
        Set<String> changedProps = super.getChangedPropsInternal();
        checkAndAddChangedProp(changedProps, fingerprintField, FINGERPRINT);
        return changedProps;
    }
}
