/*
 * Builds a wizard page that collects connection settings for one JDBC-backed data source type,
 * fills several fields with defaults, and turns the entries into a DatasourceTemplate.
 * createControl lays out every widget and then calls initFields. In edit mode, initFields copies
 * the stored connection properties of the existing data source into those widgets, so the widgets
 * must exist before it runs. createTemplateInternal can check the required fields, then joins the
 * field values into one comma-separated connection property string keyed by the constants below.
 * getChangedPropsInternal reports which of those keys changed, and setVisible refreshes the page
 * header from the selected data source type.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource.netsuite;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.Schemas.DatasourceTemplate;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.DatasourceParametersUtils;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.IDatasourceWizard;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.jdbc.DatasourceJDBCParameters;
import com.google.common.base.Joiner;

import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class DatasourceNetsuiteParameters extends DatasourceJDBCParameters {

	/**
	 * Property keys used in three places: each field's value is written into the connection string
	 * under its key, read back from the stored connection properties in edit mode, and reported
	 * under the same key when it changes.
	 */
	private static final String SERVER_DATA_SOURCE = "serverDataSource";
	private static final String ACCOUNT_ID = "accountID";
	private static final String ROLE_ID = "roleID";
	private static final String CIPHERSUITES = "ciphersuites";
	private static final String ENCRYPTED = "encrypted";
	private static final String SERVER_HOST = "serverHost";
	/**
	 * Prefix of the page title; setVisible appends the data source type name in parentheses.
	 */
	private static final String NETSUITE_DATA_SOURCE = "Netsuite data source";

	/**
	 * Widgets specific to this type; the alias, port, login, password, validation query and
	 * parameter widgets are inherited fields that createControl fills in.
	 */
	protected Text accountId;

	protected Text roleId;

	protected Text serverDataSource;

	protected Text cipherSuites;

	protected Text encrypted;

	protected Text serverHost;

	/**
	 * Constructor for DatasourceNetsuiteParameters.
	 *
	 * @param owner
	 */
	public DatasourceNetsuiteParameters(IDatasourceWizard owner) {
		super(owner);
	}

	public DatasourceNetsuiteParameters(IDatasourceWizard owner,
			Schema datasource) {
		super(owner, datasource);
	}

	/**
	 * Builds its own grid instead of calling super.createControl, so every inherited widget this
	 * page uses (alias, portField, usernameField, passwordField, checkValidConnectionSql,
	 * datasourceParameters) must be created here.
	 */
	@Override
	public void createControl(Composite parent) {

		// create the top level composite for the page
		Composite area = new Composite(parent, SWT.NONE);
		area.setLayoutData(new GridData(GridData.FILL_BOTH));
		area.setLayout(new GridLayout(1, false));

		// create a composite to subdivide area into columns
		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Four columns: a label plus a field spanning three makes one full row, while Host with
		// Port and Login with Password each put two label-field pairs (1+1+1+1 columns) on a
		// single row.
		container.setLayout(new GridLayout(4, false));

		// alias Line
		Label l = new Label(container, SWT.NONE);
		l.setText("Alias");
		GridData layoutData = new GridData();
		l.setLayoutData(layoutData);
		alias = new Text(container, SWT.BORDER);
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 3;
		alias.setLayoutData(layoutData);
		alias
		.setToolTipText("Enter the alias the data source will have on the CData Virtuality Server");

		// host
		l = new Label(container, SWT.NONE);
		l.setText("Host");

		serverHost = new Text(container, SWT.BORDER);
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		serverHost.setLayoutData(layoutData);
		// Host, port, role ID, cipher suite, encrypted flag and data source parameters start with
		// default values; in edit mode initFields runs afterwards and copies the stored values
		// into these fields.
		serverHost.setText("odbcserver.sandbox.netsuite.com");
		serverHost.setFocus();
		serverHost
		.setToolTipText("Enter the host address of the data source");

		l = new Label(container, SWT.NONE);
		l.setText("Port");

		portField = new Text(container, SWT.BORDER);
		portField.setText("1708");
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		portField.setLayoutData(layoutData);
		portField
		.setToolTipText("Enter the port number to connect to");

		// data source
		l = new Label(container, SWT.NONE);
		l.setText("Data Source");

		serverDataSource = new Text(container, SWT.BORDER);
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 3;
		serverDataSource.setLayoutData(layoutData);
		serverDataSource
		.setToolTipText("Enter the name of the Server data source");

		// login
		l = new Label(container, SWT.NONE);
		l.setText("Login");

		usernameField = new Text(container, SWT.BORDER);
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		usernameField.setLayoutData(layoutData);
		usernameField
		.setToolTipText("Enter the username that will be used to connect to the data source");

		// password
		l = new Label(container, SWT.NONE);
		l.setText("Password");

		passwordField = new Text(container, SWT.PASSWORD | SWT.BORDER);
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		passwordField.setLayoutData(layoutData);
		passwordField
		.setToolTipText("Enter the password that will be used to connect to the data source");

		// accountId
		l = new Label(container, SWT.NONE);
		l.setText("Account ID");

		accountId = new Text(container, SWT.BORDER);
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 3;
		accountId.setLayoutData(layoutData);
		accountId
		.setToolTipText("Enter the Account Id of the data source");

		// roleId Line
		l = new Label(container, SWT.NONE);
		l.setText("Role ID");

		roleId = new Text(container, SWT.BORDER);
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 3;
		roleId.setText("3");
		roleId.setLayoutData(layoutData);
		roleId
		.setToolTipText("Enter the Role Id of the data source");

		// cipherSuites Line
		l = new Label(container, SWT.NONE);
		l.setText("Ciphersuites");

		cipherSuites = new Text(container, SWT.BORDER);
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 3;
		cipherSuites.setText("TLS_RSA_WITH_AES_128_CBC_SHA");
		cipherSuites.setLayoutData(layoutData);
		cipherSuites
		.setToolTipText("Enter the Ciphersuites that need to be used. supported values are: SSL_RSA_WITH_3DES_EDE_CBC_SHA, TLS_RSA_WITH_AES_128_CBC_SHA, SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA, TLS_DHE_RSA_WITH_AES_128_CBC_SHA");

		// encrypted
		l = new Label(container, SWT.NONE);
		l.setText("Encrypted");

		encrypted = new Text(container, SWT.BORDER);
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 3;
		// The encrypted value is free text, so any string is accepted; the tooltip describes 1 as
		// enabled and 0 as disabled, and createTemplateInternal only checks that it is not blank.
		encrypted.setText("1");
		encrypted.setLayoutData(layoutData);
		encrypted
		.setToolTipText("Enter the Encrypted value. 1 stands for enabled and 0 stands for disabled");

		// validation query
		l = new Label(container, SWT.NONE);
		l.setText("Validation query");

		checkValidConnectionSql = new Text(container, SWT.BORDER);
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 3;
		checkValidConnectionSql.setLayoutData(layoutData);
		checkValidConnectionSql
		.setToolTipText("Enter the additional JDBC parameters");
		// Advt connection props
		l = new Label(container, SWT.NONE);
		l.setText("Data source parameters");
		datasourceParameters = new Text(container, SWT.BORDER);
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 3;
		datasourceParameters.setLayoutData(layoutData);
		datasourceParameters
		.setText("importer.useFullSchemaName=false");
		datasourceParameters
		.setToolTipText("Enter the additional data source parameters (see Help F1 for examples)");

		// Advt JDBC connection props
		createAdvancedSettingsSection(container, 4);

		// test connection setting
		createTestConnectionButton(container);

		// Must run after every widget above exists, since initFields reads and writes them.
		initFields();

		setControl(area);
		// The page counts as complete at once; required fields are enforced only later, in
		// createTemplateInternal when validation is not skipped.
		setPageComplete(true);
	}

	@Override
	protected boolean shouldcreateJDBCControls() {
		return true;
	}

	/**
	 * Runs the base initialization first, then in edit mode copies the stored values for the six
	 * type-specific keys into their widgets. The advanced connection properties are initialized
	 * last, whether or not an existing data source is being edited.
	 */
	@Override
	public void initFields() {
		super.initFields();
		if (isEditMode()) {

			Map<String, String> dsProps = getDatasource()
					.getAllConnectionProperties();

			DatasourceParametersUtils.copyValue(dsProps.get(SERVER_DATA_SOURCE), serverDataSource);
			DatasourceParametersUtils.copyValue(dsProps.get(ACCOUNT_ID), accountId);
			DatasourceParametersUtils.copyValue(dsProps.get(ROLE_ID), roleId);
			DatasourceParametersUtils.copyValue(dsProps.get(CIPHERSUITES), cipherSuites);
			DatasourceParametersUtils.copyValue(dsProps.get(ENCRYPTED), encrypted);
			DatasourceParametersUtils.copyValue(dsProps.get(SERVER_HOST), serverHost);

		}
		// Initialize advanced settings
		initAdvancedConnectionProperties();
	}

	/**
	 * With validation on, checks alias, server data source, user name, password, account ID and
	 * encrypted, in that order, and throws on the first one that is blank after trimming, so only
	 * one error is reported at a time. For example, an alias of three spaces yields "Alias not
	 * defined." before any other field is looked at.
	 */
	@Override
	protected DatasourceTemplate createTemplateInternal(boolean skipValidation) throws BackEndException {
		if (!skipValidation) {
			if (alias.getText().trim().isEmpty()) {
				throw new BackEndException("Alias not defined.");
			}
			if (serverDataSource.getText().trim().isEmpty()) {
				throw new BackEndException(
						"Server Data Source not defined.");
			}
			if (usernameField.getText().trim().isEmpty()) {
				throw new BackEndException("User-name not defined.");
			}
			if (passwordField.getText().trim().isEmpty()) {
				throw new BackEndException("Password not defined.");
			}
			if (accountId.getText().trim().isEmpty()) {
				throw new BackEndException("accountID not defined.");
			}

			if (encrypted.getText().trim().isEmpty()) {
				throw new BackEndException("encrypted not defined.");
			}
		}
		DatasourceTemplate template = new DatasourceTemplate();

		// Each entry pairs a widget with the key its value is stored under; the array order sets
		// the order of the entries in the resulting string.
		String[] connectionparamsArr = new String[] {
				DatasourceParametersUtils.getText(serverHost, SERVER_HOST),
				DatasourceParametersUtils.getText(portField, "port"),
				DatasourceParametersUtils.getText(usernameField, "user-name"),
				DatasourceParametersUtils.getText(passwordField, "password"),
				DatasourceParametersUtils.getText(serverDataSource, SERVER_DATA_SOURCE),
				DatasourceParametersUtils.getText(accountId, ACCOUNT_ID),
				DatasourceParametersUtils.getText(roleId, ROLE_ID),
				DatasourceParametersUtils.getText(cipherSuites, CIPHERSUITES),
				DatasourceParametersUtils.getText(encrypted, ENCRYPTED),
				DatasourceParametersUtils.getText(checkValidConnectionSql, CHECK_VALID_CONNECTION_SQL),
				DatasourceParametersUtils.getText(jdbcParameters, "jdbc-properties") };

		// skipNulls drops null entries instead of writing them out, so joining "a", null, "b"
		// gives "a,b" with no empty slot.
		String connectionParams = (Joiner.on(",").skipNulls()
				.join(connectionparamsArr));

		// The alias text is used untrimmed, although validation trims it when checking.
		template.setJndiName(alias.getText());
		template.setJbossCliTemplateName(owner
				.getDatasourceType().getConnectionTemplateName());
		template.setTranslatorName(owner.getDatasourceType().getTranslatorName());
		template.setConnectionOrResourceAdapterProperties(connectionParams);
		template.setJbossCliTemplateName(owner
				.getDatasourceType().getConnectionTemplateName());
		template.setTranslatorName(owner.getDatasourceType().getTranslatorName());

		// Model and translator properties are passed on as the raw text of their fields, separate
		// from the connection string.
		template.setModelProperties(datasourceParameters.getText());
		template.setTranslatorProperties(translatorParameters.getText());

		return template;
	}

	@Override
	protected Set<String> getChangedPropsInternal() {
		// Starts from the set the JDBC base class collects, then adds the Netsuite-only keys.
		Set<String> changedProps = super.getChangedPropsInternal();
		checkAndAddChangedProp(changedProps, serverHost, SERVER_HOST);
		checkAndAddChangedProp(changedProps, serverDataSource, SERVER_DATA_SOURCE);
		checkAndAddChangedProp(changedProps, accountId, ACCOUNT_ID);
		checkAndAddChangedProp(changedProps, roleId, ROLE_ID);
		checkAndAddChangedProp(changedProps, cipherSuites, CIPHERSUITES);
		checkAndAddChangedProp(changedProps, encrypted, ENCRYPTED);
		return changedProps;
	}

	/**
	 * The title, description and message are written after the base call, so they replace any
	 * header the base page set.
	 */
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// The title, description and message are set only when a data source type is present.
		if (owner.getDatasourceType() != null) {
			// For a type named X, the title is the fixed prefix followed by " (X)"; the
			// description and message carry the same prompt.
			setTitle(NETSUITE_DATA_SOURCE + " ("
					+ owner.getDatasourceType().getName() + ")");
			setDescription(String.format(
					"Please enter the %s connection parameters.",
					owner.getDatasourceType().getName()));
			setMessage(String.format(
					"Please enter the %s connection parameters.",
					owner.getDatasourceType().getName()));
		}
	}
}
