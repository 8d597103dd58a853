/*
 * Builds and fills the wizard page for an Oracle data source reached by host and port, on top of
 * the shared JDBC parameter page. createControl lays out the fields, adds a test connection
 * button, and calls initFields. In edit mode initFields copies the stored service name, SID and
 * model properties back into those fields. createTemplateInternal requires a SID or a service
 * name, lets the parent build the template, and appends the service name to its connection
 * properties. getConnectionParams gives the parent the host, port, SID, credential, validation
 * query and JDBC property entries.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.Schemas.DatasourceTemplate;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.jdbc.DatasourceJDBCParameters;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Page to create Oracle data sources
 * 
 */
public class DatasourceOraclePage extends DatasourceJDBCParameters {

	/**
	 * These keys are used when writing the template, when reporting changes, and when reading
	 * stored connection properties back.
	 */
	protected static final String SERVICENAME = "service-name";
	protected static final String SID = "sid";

	protected Text serviceNameField;

	private Text datasourceSchemaParameters;
	private SchemaParamsSynchronizer schemaParamsSynchronizer;

	public DatasourceOraclePage(IDatasourceWizard owner, Schema datasource) {
		super(owner, datasource);
	}

	public DatasourceOraclePage(IDatasourceWizard owner) {
		super(owner);

	}

	@Override
	public void createControl(Composite parent) {
		Composite area = new Composite(parent, SWT.NONE);
		area.setLayout(new GridLayout(1, false));

		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		container.setLayout(new GridLayout(3, false));

		// Alias
		Label l = new Label(container, SWT.NONE);
		l.setText("Alias");

		alias = new Text(container, SWT.BORDER);
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2;
		alias.setLayoutData(layoutData);
		alias.setFocus();
		alias.addModifyListener(aliasNameListener);
		alias.setToolTipText("Enter the alias the data source will have on the CData Virtuality Server");

		// Host
		l = new Label(container, SWT.NONE);
		l.setText("Host");

		hostField = new Text(container, SWT.BORDER);
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2;

		hostField.setLayoutData(layoutData);
		// localhost is only the default for a new data source; initFields runs later and may
		// overwrite it.
		hostField.setText("localhost");
		hostField.setToolTipText("Enter the host address of the data source");

		// Port
		l = new Label(container, SWT.NONE);
		l.setText("Port");

		portField = new Text(container, SWT.BORDER);
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2;
		portField.setLayoutData(layoutData);
		portField.setToolTipText("Enter the port number to connect to");

		// Service name
		l = new Label(container, SWT.NONE);
		l.setText("Service name");

		serviceNameField = new Text(container, SWT.BORDER);
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2;
		serviceNameField.setLayoutData(layoutData);
		serviceNameField.setToolTipText("Enter the Service name of the data source");

		// SSL
		sslCheck = new Button(container, SWT.CHECK);
		sslCheck.setText("SSL");
		sslCheck.setToolTipText("Enable encrypted connection via SSL");

		// The SSL check box exists but is hidden and excluded from the grid. It takes no cell, so
		// the SID label starts the next row.
		layoutData = new GridData();
		layoutData.exclude = true;
		sslCheck.setLayoutData(layoutData);
		sslCheck.setVisible(false);

		// DB
		dbLabel = new Label(container, SWT.NONE);
		// dbField holds the SID. Its value is stored, reported and read back under the sid key.
		dbLabel.setText("SID");

		dbField = new Text(container, SWT.BORDER);

		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2;
		dbField.setLayoutData(layoutData);
		dbField.setToolTipText("Enter the name of the schema in the data source");

		// User
		l = new Label(container, SWT.NONE);
		l.setText("User name");
		usernameField = new Text(container, SWT.BORDER);
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2;
		usernameField.setLayoutData(layoutData);
		usernameField.setToolTipText("Enter the username that will be used to connect to the data source");

		// Password
		l = new Label(container, SWT.NONE);
		l.setText("Password");
		passwordField = new Text(container, SWT.PASSWORD | SWT.BORDER);
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2;
		passwordField.setLayoutData(layoutData);
		passwordField.setToolTipText("Enter the password that will be used to connect to the data source");

		// Sql
		l = new Label(container, SWT.NONE);
		l.setText("Validation query");
		checkValidConnectionSql = new Text(container, SWT.BORDER);
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2;
		checkValidConnectionSql.setLayoutData(layoutData);
		checkValidConnectionSql.setToolTipText("Enter the additional JDBC parameters");
		// Custom connection parameters
		l = new Label(container, SWT.NONE);
		l.setText("Data source parameters");
		datasourceParameters = new Text(container, SWT.BORDER);
		datasourceParameters.setText("importer.useFullSchemaName=false");
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2;
		datasourceParameters.setLayoutData(layoutData);
		datasourceParameters.setToolTipText("Enter the additional data source parameters (see Help F1 for examples)");
		// Custom schema parameters
		l = new Label(container, SWT.NONE);
		l.setText("Schema parameters");
		datasourceSchemaParameters = new Text(container, SWT.BORDER);
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2;
		datasourceSchemaParameters.setLayoutData(layoutData);
		datasourceSchemaParameters.setToolTipText("Enter the additional data source parameters (see Help F1 for examples)");

		// This is created before initFields, which uses it in edit mode. Unlike the ADWC page,
		// setSchemaUpper is not called here.
		schemaParamsSynchronizer = new SchemaParamsSynchronizer(usernameField, datasourceParameters, datasourceSchemaParameters);

		// Advance Section
		createAdvancedSettingsSection(container);
		// Test Connection
		createTestConnectionButton(container);

		// initFields runs once every field exists because it writes into them. The page is marked
		// complete at once, and the checks are left to createTemplateInternal.
		initFields();
		setControl(area);
		setPageComplete(true);
	}

	
	@Override
	protected boolean shouldcreateJDBCControls() {
		return true;
	}

	@Override
	protected DatasourceTemplate createTemplateInternal(boolean skipValidation) throws BackEndException {
		// This check runs even when skipValidation is true. A blank SID together with a blank
		// service name always throws, while either one alone is enough. Both texts are trimmed, so
		// whitespace alone counts as blank.
		if (serviceNameField.getText().trim().isEmpty() && dbField.getText().trim().isEmpty()) {
			throw new BackEndException("Either the SID or the Service name has to be defined.");
		}

		DatasourceTemplate template = super.createTemplateInternal(skipValidation);

		// Service name
		String serviceNameText = DatasourceParametersUtils.getText(serviceNameField, SERVICENAME);
		// The service name is appended after the parent's properties. It stands alone when there
		// are none, or follows a comma otherwise. A null from getText adds nothing.
		if (serviceNameText != null) {
			template.setConnectionOrResourceAdapterProperties(template.getConnectionOrResourceAdapterProperties() == null ? serviceNameText
					: template.getConnectionOrResourceAdapterProperties() + "," + serviceNameText);
		}

		schemaParamsSynchronizer.appendSchemaParams(template);

		return template;
	}

	@Override
	protected List<String> getConnectionParams() {
		// The seven entries are in a fixed order, and getText results go in unchanged, null
		// included. The service name is not among them because createTemplateInternal appends it
		// separately.
		List<String> params = new ArrayList<String>();
		params.add(DatasourceParametersUtils.getText(hostField, "host"));
		params.add(DatasourceParametersUtils.getText(portField, "port"));
		params.add(DatasourceParametersUtils.getText(dbField, SID));
		params.add(DatasourceParametersUtils.getText(usernameField, "user-name"));
		params.add(DatasourceParametersUtils.getText(passwordField, "password"));
		params.add(DatasourceParametersUtils.getText(checkValidConnectionSql, "check-valid-connection-sql"));
		params.add(DatasourceParametersUtils.getText(jdbcParameters, "jdbc-properties"));
		return params;

	}

	@Override
	protected Set<String> getChangedPropsInternal() {
		// Through checkAndAddChangedProp, this adds the service name and SID keys to the changed
		// keys that the parent reports.
		Set<String> changedProps = super.getChangedPropsInternal();

		checkAndAddChangedProp(changedProps, serviceNameField, SERVICENAME);
		checkAndAddChangedProp(changedProps, dbField, SID);

		return changedProps;
	}

	@Override
	protected void initFields() {
		// Oracle-specific values are copied before the parent's initFields, and schema parameters
		// after it. Changing this order changes which values are already in place while the parent
		// initializes.
		initOracleSpecificFields();
		super.initFields();

		if (isEditMode()) {
			schemaParamsSynchronizer.initSchemaParamsField(getDatasource().getAllModelProperties());
		}
	}

	private void initOracleSpecificFields() {
		// This runs only in edit mode. The stored service name and SID are copied into their
		// fields, with dbField holding the SID.
		if (isEditMode()) {
			Map<String, String> dsProps = getDatasource().getAllConnectionProperties();
			DatasourceParametersUtils.copyValue(dsProps.get(SERVICENAME), serviceNameField);
			DatasourceParametersUtils.copyValue(dsProps.get(SID), dbField);
		}
	}

}
