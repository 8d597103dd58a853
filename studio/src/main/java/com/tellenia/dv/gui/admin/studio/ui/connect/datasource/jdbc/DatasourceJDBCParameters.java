/*
 * Builds a wizard page that collects JDBC connection settings in a three-column SWT grid, where
 * each row is a label plus a field spanning two columns. The entries are then turned into a
 * DatasourceTemplate and a set of changed property names. createControl creates the controls in a
 * fixed order, calls initFields to load an existing datasource in edit mode, and marks the page
 * complete. Subclasses and callers adjust the page through useSchema, an ISpecificSettings hook,
 * createWarning, the DB key, the schema label, the mandatory-schema flag and SSL visibility. The
 * validation query row can be removed and later restored in place.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource.jdbc;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.Schemas.DatasourceTemplate;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.DatasourceParameters;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.DatasourceParametersUtils;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.IDatasourceWizard;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.dwh.ISpecificSettings;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Wizard page for entering the JDBC data source parameters
 */
public class DatasourceJDBCParameters extends DatasourceParameters {

	// Datasource property names
	protected static final String HOST = "host";

	/**
	 * These names are keys into the datasource's stored connection properties and also the names
	 * passed to getText and the change tracking, so reading, writing and diffing use the same
	 * keys.
	 */
	protected static final String JDBC_PROPERTIES = "jdbc-properties";
	protected static final String PASSWORD = "password";
	protected static final String CHECK_VALID_CONNECTION_SQL = "check-valid-connection-sql";
	protected static final String PORT = "port";
	protected static final String USER_NAME = "user-name";
	protected static final String SSL = "ssl";

	/**
	 * Not a constant: setDb can replace it, and the new key is then used for loading, building and
	 * diffing the schema value alike.
	 */
	protected String DB = "db";

	// SWT controls
	protected Text hostField;
	protected Text dbField;

	protected Label dbLabel;
	protected Label hostLabel;
	protected Label portLabel;
	/**
	 * When set before createControl it replaces the default "Schema" label; after that,
	 * setDbLabelText updates the label directly.
	 */
	private String dbLabelText;
	

	

	protected Text portField;
	protected Text usernameField;
	protected Text passwordField;
	protected Button sslCheck;

	/**
	 * Set only by setSslEnabled; createTemplateInternal appends the SSL entry only while this is
	 * true.
	 */
	protected boolean hasSSL = false;

	/**
	 * Read only by createTemplateInternal, and only when the schema row exists.
	 */
	protected boolean isDBMandatory = false;



	public DatasourceJDBCParameters(IDatasourceWizard owner) {
		super("Enter data source parameters", owner);
	}
	
	public DatasourceJDBCParameters(IDatasourceWizard owner, Schema datasource) {
		super("Enter data source parameters", owner, datasource);
	}

	/**
	 * Position of the validation query field among its parent's children, recorded by
	 * disposeCheckValidConnectionSql and read back by addCheckValidConnectionSql to reinsert the
	 * row.
	 */
	private int indexCheckValidConnectionSql = 0;
	
	public void disposeCheckValidConnectionSql() {
		Text checkValidConnectionSql = getCheckValidConnectionSql();
		// The instanceof test also rules out null. An already disposed field is left alone, so a
		// second call does nothing.
		if (checkValidConnectionSql instanceof Text && !checkValidConnectionSql.isDisposed()) {
			Composite container = checkValidConnectionSql.getParent();
			Control[] children = container.getChildren();
			// index of the field; its label sits just before it
			int index = Arrays.asList(children).indexOf(checkValidConnectionSql);
			indexCheckValidConnectionSql = index;
			// The label goes along with the field so the grid's label-field pairing stays intact.
			children[index - 1].dispose();
			children[index].dispose();	
			container.layout();
		}
	}
		
		
	public void addCheckValidConnectionSql() {
		Text checkValidConnectionSql = getCheckValidConnectionSql();
		// Acts only after a dispose, when the old field object is disposed; otherwise the existing
		// row is kept.
		if (checkValidConnectionSql instanceof Text && checkValidConnectionSql.isDisposed()) {
			Composite container = getPortField().getParent();
			// The snapshot is taken after the disposal and before the new controls exist, so
			// children[index - 1] is the control that used to follow the removed field. With index
			// 14 it is the data source parameters label.
			Control[] children = container.getChildren();
			
			checkValidConnectionSql = new Text(container, SWT.BORDER);
			setCheckValidConnectionSql(checkValidConnectionSql);
			
			// New controls are appended at the end. Moving the label and then the field above the
			// same sibling puts them back, in label-then-field order, at their old position.
			Label l = new Label(container, SWT.NONE);
			l.setText("Validation query");
			l.moveAbove(children[indexCheckValidConnectionSql - 1]);		
			checkValidConnectionSql = getCheckValidConnectionSql();
			checkValidConnectionSql.moveAbove(children[indexCheckValidConnectionSql - 1]);
			GridData data = new GridData(GridData.FILL_HORIZONTAL);
			data.horizontalSpan = 2;
			checkValidConnectionSql.setLayoutData(data);
			checkValidConnectionSql.setToolTipText("Enter the additional JDBC parameters"); //$NON-NLS-1$		
			container.layout();
		}
	}

	@Override
	public void createControl(Composite parent) {
		Composite area = new Composite(parent, SWT.NONE);
		// Single-column outer area holds the field grid and, below it, whatever createWarning
		// adds.
		area.setLayout(new GridLayout(1, false));

		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		container.setLayout(new GridLayout(3, false));

		// Alias field
		Label l = new Label(container, SWT.NONE);
		l.setText("Alias");
		alias = new Text(container, SWT.BORDER);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		alias.setLayoutData(data);
		alias.setFocus();
		alias.addModifyListener(aliasNameListener);
		alias.setToolTipText("Enter the alias the data source will have on the CData Virtuality Server");

		hostLabel = new Label(container, SWT.NONE);
		hostLabel.setText("Host");
		hostField = new Text(container, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		hostField.setLayoutData(data);
		hostField.setText("localhost");
		hostField.setToolTipText("Enter the host address of the data source"); //$NON-NLS-1$

		portLabel = new Label(container, SWT.NONE);
		portLabel.setText("Port");
		portField = new Text(container, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		portField.setLayoutData(data);
		portField.setToolTipText("Enter the port number to connect to"); //$NON-NLS-1$

		sslCheck = new Button(container, SWT.CHECK);
		sslCheck.setText("SSL");
		sslCheck.setToolTipText("Enable encrypted connection via SSL"); //$NON-NLS-1$
		data = new GridData();
		// Excluded and hidden until setSslEnabled shows it in the third column of the port row.
		data.exclude = true;
		sslCheck.setLayoutData(data);
		sslCheck.setVisible(false);

		// Checked while the controls are built, so an override must not depend on state set later.
		if (useSchema()) {
			dbLabel = new Label(container, SWT.NONE);
			dbLabel.setText(dbLabelText != null ? dbLabelText : "Schema");
			dbField = new Text(container, SWT.BORDER);
			data = new GridData(GridData.FILL_HORIZONTAL);
			data.horizontalSpan = 2;
			dbField.setLayoutData(data);
			dbField.setToolTipText("Enter the name of the schema in the data source");
		}

		l = new Label(container, SWT.NONE);
		l.setText("User name");
		usernameField = new Text(container, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		usernameField.setLayoutData(data);
		usernameField.setToolTipText("Enter the username that will be used to connect to the data source"); //$NON-NLS-1$

		l = new Label(container, SWT.NONE);
		l.setText("Password");
		passwordField = new Text(container, SWT.PASSWORD | SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		passwordField.setLayoutData(data);
		passwordField.setToolTipText("Enter the password that will be used to connect to the data source"); //$NON-NLS-1$

		// Authentication extras land between the password row and the validation query row; the
		// instanceof test skips a null hook.
		if (getSpecificSettings() instanceof ISpecificSettings) {
			getSpecificSettings().createAuthSpecificControl(container);
		}

		l = new Label(container, SWT.NONE);
		l.setText("Validation query");
		// Creation order matters: disposeCheckValidConnectionSql expects this field's label to be
		// the child just before it.
		checkValidConnectionSql = new Text(container, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		checkValidConnectionSql.setLayoutData(data);
		checkValidConnectionSql.setToolTipText("Enter the additional JDBC parameters"); //$NON-NLS-1$
		
		l = new Label(container, SWT.NONE);
		l.setText("Data source parameters");
		datasourceParameters = new Text(container, SWT.BORDER);
		// Default model property; initFields may replace it in edit mode.
		datasourceParameters.setText("importer.useFullSchemaName=false");
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		datasourceParameters.setLayoutData(data);
		datasourceParameters.setToolTipText("Enter the additional data source parameters (see Help F1 for examples)"); //$NON-NLS-1$

		if (getSpecificSettings() instanceof ISpecificSettings) {
			getSpecificSettings().createSpecificControl(container);
		}

		createAdvancedSettingsSection(container);
		createTestConnectionButton(container);

		createWarning(area);

		// Called only after every control exists, including those from the specific-settings hook,
		// because it writes into them.
		initFields();
		setControl(area);

		// The page is marked complete without checking field content; the schema requirement is
		// enforced only in createTemplateInternal.
		setPageComplete(true);
	}
	
	@Override
	protected boolean shouldcreateJDBCControls() {
		return true;
	}

	public Text getPortField() {
		return portField;
	}

	public Text getDbField() {
		return dbField;
	}

	public void setDb(String db) {
		this.DB = db;
	}
	
	public void setDbLabelText(String dbLabelText) {
		this.dbLabelText = dbLabelText;
		if ( dbLabel != null) {
			dbLabel.setText(dbLabelText);
			// Example: "Database" gives the tooltip "Enter the name of the Database in the data
			// source". Before createControl only the text is stored, and the default tooltip
			// stays.
			setdbToolTipText("Enter the name of the " + dbLabelText + " in the data source");
			dbLabel.requestLayout();
		}

	}
	
	public void setdbToolTipText(String dbLabelTooltipText) {
		if (dbField != null) {
			dbField.setToolTipText(dbLabelTooltipText);
		}
	}

	/**
	 * @see com.tellenia.dv.gui.admin.studio.ui.connect.datasource.DatasourceParameters#setVisible(boolean)
	 */
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// Without a datasource type, the title and messages are left unchanged.
		if (owner.getDatasourceType() != null) {
			this.setTitle("Enter data source parameters" + " (" + owner.getDatasourceType().getName() + ")");
			this.setDescription(String.format("Please enter the %s connection parameters.", //$NON-NLS-1$
					owner.getDatasourceType().getName()));
			this.setMessage(String.format("Please enter the %s connection parameters.", //$NON-NLS-1$
					owner.getDatasourceType().getName()));
		}
	}

	@Override
	protected DatasourceTemplate createTemplateInternal(boolean skipValidation) throws BackEndException {
		// The error names the label's current text, e.g. "Schema not defined.", or whatever text
		// setDbLabelText set.
		if (useSchema() && isDBMandatory && dbField.getText().trim().isEmpty())
			throw new BackEndException(dbLabel.getText() + " not defined.");

		DatasourceTemplate template = new DatasourceTemplate();
		List<String> connectionParams = getConnectionParams();

		// Entries for which getText returned null are dropped, so no empty slots appear between
		// commas.
		String connectionParamsStr = Joiner.on(",").skipNulls().join(connectionParams);

		if (hasSSL && sslCheck != null) {
			connectionParamsStr += "," + DatasourceParametersUtils.getText(sslCheck, SSL); //$NON-NLS-1$
		}

		template.setJndiName(alias.getText());
		template.setConnectionOrResourceAdapterProperties(connectionParamsStr);
		// The template name and translator come from the wizard's selected datasource type, which
		// must be non-null here.
		template.setJbossCliTemplateName(owner.getDatasourceType().getConnectionTemplateName());
		template.setTranslatorName(owner.getDatasourceType().getTranslatorName());
		template.setModelProperties(datasourceParameters.getText());
		template.setTranslatorProperties(translatorParameters.getText());

		return template;
	}

	protected void createWarning(Composite area) {
	}

	protected boolean useSchema() {
		return true;
	}


	/**
	 * Fixed order: host, port, schema (only with useSchema), user, password, validation query,
	 * then JDBC properties.
	 */
	protected List<String> getConnectionParams() {
		List<String> params = new ArrayList<String>();
		params.add(DatasourceParametersUtils.getText(hostField, HOST));
		params.add(DatasourceParametersUtils.getText(portField, PORT));
		if (useSchema()) {
			params.add(DatasourceParametersUtils.getText(dbField, DB));
		}
		params.add(DatasourceParametersUtils.getText(usernameField, USER_NAME));
		params.add(DatasourceParametersUtils.getText(passwordField, PASSWORD));
		params.add(DatasourceParametersUtils.getText(checkValidConnectionSql, CHECK_VALID_CONNECTION_SQL));
		params.add(DatasourceParametersUtils.getText(jdbcParameters, JDBC_PROPERTIES));
		return params;
	}

	@Override
	protected Set<String> getChangedPropsInternal() {
		Set<String> changedProps = new HashSet<String>();

		checkAndAddChangedProp(changedProps, hostField, HOST);
		checkAndAddChangedProp(changedProps, portField, PORT);
		checkAndAddChangedProp(changedProps, dbField, DB);
		checkAndAddChangedProp(changedProps, usernameField, USER_NAME);
		checkAndAddChangedProp(changedProps, passwordField, PASSWORD);
		checkAndAddChangedProp(changedProps, checkValidConnectionSql, CHECK_VALID_CONNECTION_SQL);
		checkAndAddChangedProp(changedProps, jdbcParameters, JDBC_PROPERTIES);

		// The free-form model and translator strings go to the plural helper, unlike the single
		// fields above.
		checkAndAddChangedProps(changedProps, datasourceParameters.getText());
		checkAndAddChangedProps(changedProps, translatorParameters.getText());

		return changedProps;
	}

	protected void initFields() {
		if (this.isEditMode()) {
			alias.setText(this.getDatasource().getName());
			// The alias names the existing datasource, so it is locked in edit mode.
			alias.setEnabled(false);

			Map<String, String> dsProps = getDatasource().getAllConnectionProperties();
			DatasourceParametersUtils.copyValue(dsProps.get(HOST), hostField);
			if (useSchema()) {
				DatasourceParametersUtils.copyValue(dsProps.get(DB), dbField);
			}
			DatasourceParametersUtils.copyValue(dsProps.get(PORT), portField);
			DatasourceParametersUtils.copyValue(dsProps.get(USER_NAME), usernameField);
			DatasourceParametersUtils.copyValue(dsProps.get(PASSWORD), passwordField);
			DatasourceParametersUtils.copyValue(dsProps.get(SSL), sslCheck);
			DatasourceParametersUtils.copyValue(dsProps.get(CHECK_VALID_CONNECTION_SQL), checkValidConnectionSql);
			DatasourceParametersUtils.copyValue(dsProps.get(JDBC_PROPERTIES), jdbcParameters);
			DatasourceParametersUtils.copyValue(getDatasource().getAllModelProperties(), datasourceParameters);
			DatasourceParametersUtils.copyValue(getDatasource().getAllTranslatorProperties(), translatorParameters);
		}

		// Runs in both create and edit mode.
		initAdvancedConnectionProperties();

	}

	public void setJdbcParametersString(String string) {
		// jdbcParameters is used without a null check, so it must already have been created.
		jdbcParameters.setText(string);
	}

	public void setSslEnabled(boolean visible) {
		// Does nothing, leaving hasSSL unchanged, before the controls exist or after the port
		// field is disposed.
		if (portField != null && !portField.isDisposed() && sslCheck != null) {
			((GridData) portField.getLayoutData()).horizontalSpan = visible ? 1 : 2;
			// With visible true, the port field narrows to one column so the check box fills the
			// third. With false, the two-column span returns and the box is excluded from layout.
			sslCheck.setVisible(visible);
			((GridData) sslCheck.getLayoutData()).exclude = !visible;
			sslCheck.getParent().layout();
			hasSSL = visible;
		}
	}

	public void setDBMandatory(boolean mandatory) {
		this.isDBMandatory = mandatory;
	}

	// Spec settings
	protected ISpecificSettings specificSettings;

	public ISpecificSettings getSpecificSettings() {
		return specificSettings;
	}

	/**
	 * Must be set before createControl, which reads it to add the extra controls.
	 */
	public void setSpecificSettings(ISpecificSettings specificSettings) {
		this.specificSettings = specificSettings;
	}

	public void setHintOnHostLabel(String hint) {
		// hostLabel exists only after createControl.
		UiTools.addDecoratorTooltip(hostLabel, hint);
	}

	public void setHostFieldDefaultValue(String value) {
		// Before createControl this does nothing, and createControl then sets "localhost".
		if (hostField != null) {
			hostField.setText(value);
		}
	}

}
