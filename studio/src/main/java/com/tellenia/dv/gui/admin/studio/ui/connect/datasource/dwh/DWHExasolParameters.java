/*
 * Extends the JDBC data-warehouse parameters page for Exasol. It turns off the schema and database
 * options of the base page and adds a Fingerprint field to the auth section. Template creation
 * rejects a blank schema unless validation is skipped, then appends the fingerprint to the
 * connection properties built by the superclass. In edit mode, initFields loads the fingerprint
 * back from the stored connection properties, and getChangedPropsInternal tracks it under the same
 * key.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource.dwh;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.Schemas.DatasourceTemplate;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.DatasourceParametersUtils;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.IDatasourceWizard;

import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * This page is responsible for collecting Exasol connection information.
 */
public class DWHExasolParameters extends DWHJDBCParameters {

	private static final String FINGERPRINT = "fingerprint"; //$NON-NLS-1$

	private Text fingerprintField;

	public DWHExasolParameters(IDatasourceWizard owner, Schema datasource) {
		super(owner, datasource);
		this.setSpecificSettings(new ExasolSpecificSettingsImpl());
	}

	public DWHExasolParameters(IDatasourceWizard owner, String alias) {
		super(owner, alias);
		this.setSpecificSettings(new ExasolSpecificSettingsImpl());
	}

	@Override
	protected boolean useSchema() {
		return false;
	}
	
	@Override
	public boolean isDbVisible() {
		return false;
	}

	@Override
	protected DatasourceTemplate createTemplateInternal(boolean skipValidation)
			throws BackEndException {
		// The check runs before the superclass builds anything, so a blank schema fails early.
		// Because of trim, a whitespace-only schema such as "  " is rejected too.
		if (!skipValidation) {
			String schema = getSchema();
			if (schema.trim().isEmpty()) {
				throw new BackEndException("Please state the Schema that has to be used for the data source."); //$NON-NLS-1$
			}
		}

		DatasourceTemplate template = super
				.createTemplateInternal(skipValidation);

		String fingerprintText = DatasourceParametersUtils.getText(
				fingerprintField, FINGERPRINT);
		// A null fingerprint leaves the connection properties untouched. Otherwise it is used
		// alone or appended after a comma.
		if (fingerprintText != null) {
			template.setConnectionOrResourceAdapterProperties(template
					.getConnectionOrResourceAdapterProperties() == null ? fingerprintText
					: (template.getConnectionOrResourceAdapterProperties()
							+ "," + fingerprintText)); //$NON-NLS-1$
		}

		return template;
	}

	@Override
	protected Set<String> getChangedPropsInternal() {
		Set<String> changedProps = super.getChangedPropsInternal();
		// Uses the same key that createTemplateInternal writes and initFields reads.
		checkAndAddChangedProp(changedProps, this.fingerprintField,
				FINGERPRINT);
		return changedProps;
	}

	@Override
	protected void initFields() {
		super.initFields();

		if (isEditMode()) {
			// The fingerprint is read from the connection properties, matching where
			// createTemplateInternal writes it.
			Map<String, String> dsProps = getDatasource()
					.getAllConnectionProperties();
			DatasourceParametersUtils.copyValue(dsProps.get(FINGERPRINT),
					fingerprintField);
		}
	}
	
	private class ExasolSpecificSettingsImpl implements ISpecificSettings {

		@Override
		public void createSpecificControl(
				Composite container) {
			// no-op
		}

		@Override
		public void createAuthSpecificControl(
				Composite container) {
			GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
			layoutData.horizontalSpan = 2;

			Label label = new Label(container, SWT.NONE);
			label.setText("Fingerprint"); //$NON-NLS-1$

			// Created in the auth section so it exists before initFields and
			// createTemplateInternal read it.
			fingerprintField = new Text(container, SWT.BORDER);
			layoutData = new GridData(GridData.FILL_HORIZONTAL);
			layoutData.horizontalSpan = 2;
			fingerprintField.setLayoutData(layoutData);
			fingerprintField
					.setToolTipText("The fingerprint of the certificate currently in use by Exasol can be viewed in EXAoperation"); //$NON-NLS-1$
		}
		
	}

}
