/*
 * Builds the connection page for a standard Oracle JDBC data source. It reuses the base database
 * field as the SID and adds a Service name field to the authentication area. The inner settings
 * object, installed by both constructors, creates that field. initFields refills SID and service
 * name from saved properties in edit mode, and createTemplateInternal requires one of the two and
 * appends the service name to the template's comma-separated connection properties.
 * getChangedPropsInternal reports both values under their keys.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource.dwh;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.Schemas.DatasourceTemplate;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.DatasourceParametersUtils;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.IDatasourceWizard;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class DWHOracleParameters extends DWHJDBCParameters {

	/**
	 * These keys name the saved properties, the changed-property entries and the text passed to
	 * DatasourceParametersUtils.getText; the SID value is held in the base dbField.
	 */
	protected static final String SERVICENAME = "service-name";
	protected static final String SID = "sid";
	private Text serviceNameField;

	public DWHOracleParameters(final IDatasourceWizard owner, final Schema datasource) {
		super(owner, datasource);
		this.setSpecificSettings(new OracleSpecificSettingsImpl());
	}

	public DWHOracleParameters(final IDatasourceWizard owner, final String alias) {
		super(owner, alias);
		this.setSpecificSettings(new OracleSpecificSettingsImpl());
	}

	/**
	 * Adds nothing to the main area; its only control is a Service name row, spanning two columns,
	 * in the authentication area.
	 */
	private class OracleSpecificSettingsImpl implements ISpecificSettings {

		@Override
		public void createSpecificControl(final Composite container) {
			// Nothing is added here
		}

		@Override
		public void createAuthSpecificControl(final Composite parent) {
			GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
			layoutData.horizontalSpan = 2;
			Label label = new Label(parent, SWT.NONE);
			label.setText("Service name");
			DWHOracleParameters.this.serviceNameField = new Text(parent, SWT.BORDER);
			layoutData = new GridData(GridData.FILL_HORIZONTAL);
			layoutData.horizontalSpan = 2;
			DWHOracleParameters.this.serviceNameField.setLayoutData(layoutData);
			DWHOracleParameters.this.serviceNameField.setToolTipText("Enter the Service name of the data source");
		}

	}

	@Override
	protected DatasourceTemplate createTemplateInternal(boolean skipValidation) throws BackEndException {
		// This check runs before the base template is built, whatever skipValidation is. Text is
		// trimmed, so a field of spaces counts as empty, and it fails only when both fields are
		// empty.
		if (this.serviceNameField.getText().trim().isEmpty() && this.dbField.getText().trim().isEmpty()) {
			throw new BackEndException ("Either the SID or the Service name has to be defined.");
		}
		final DatasourceTemplate template = super.createTemplateInternal(skipValidation);
		final String serviceNameText = DatasourceParametersUtils.getText(this.serviceNameField, SERVICENAME);
		if (serviceNameText != null) {
			// With base properties "a" and service-name text S the result is "a,S"; with no base
			// properties it is S alone.
			template.setConnectionOrResourceAdapterProperties(template.getConnectionOrResourceAdapterProperties() == null ? serviceNameText : template.getConnectionOrResourceAdapterProperties() + "," + serviceNameText);
		}
		return template;
	}

	@Override
	protected Set<String> getChangedPropsInternal() {
		final Set<String> changedProps = super.getChangedPropsInternal();
		checkAndAddChangedProp(changedProps, this.serviceNameField, SERVICENAME);
		checkAndAddChangedProp(changedProps, this.dbField, SID);
		return changedProps;
	}

	@Override
	protected List<String> getConnectionParams() {
		final List<String> params = new ArrayList<>();
		params.add(DatasourceParametersUtils.getText(this.hostField, "host"));
		params.add(DatasourceParametersUtils.getText(this.portField, "port"));
		params.add(DatasourceParametersUtils.getText(this.dbField, SID));
		params.add(DatasourceParametersUtils.getText(this.usernameField, "user-name"));
		params.add(DatasourceParametersUtils.getText(this.passwordField, "password"));
		params.add(DatasourceParametersUtils.getText(this.checkValidConnectionSql, "check-valid-connection-sql"));
		params.add(DatasourceParametersUtils.getText(this.jdbcParameters, "jdbc-properties"));
		return params;
	}

	@Override
	protected void initFields() {
		super.initFields();
		if (isEditMode()) {
			final Map<String, String> dsProps = getDatasource().getAllConnectionProperties();
			// In edit mode the saved service-name and sid values refill their fields before the
			// advanced properties are initialised.
			DatasourceParametersUtils.copyValue(dsProps.get(SERVICENAME), this.serviceNameField);
			DatasourceParametersUtils.copyValue(dsProps.get(SID), this.dbField);
		}
		initAdvancedConnectionProperties();
	}
}
