/*
 * Builds the wizard page that collects a data source's alias, user, password, security token, two
 * timeouts, an optional URL and extra model parameters. createControl lays the widgets out in a
 * three-column grid and then calls initFields, which fills them from the stored datasource when
 * editing. createTemplateInternal reads the same widgets back into one comma-joined connection
 * property string plus the model and translator text. getChangedPropsInternal reports which of
 * those keys were edited. Both of these read widget fields, so createControl must have run before
 * either is called.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.Schemas.DatasourceTemplate;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

public class DatasourceSalesForceParameters extends DatasourceParameters {
	/**
	 * Property keys used both when writing the template and when reading stored properties in
	 * initFields; changing one breaks loading of values saved under the old key.
	 */
	private static final String PASSWORD = "password";
	private static final String SECURITYTOKEN = "securityToken";

	private static final String URL="url";
	
	private static final String USER_NAME = "user-name";
	private static final String CONN_TIMEOUT="connectTimeout";
	private static final String REQUEST_TIMEOUT="requestTimeout";
	
	/**
	 * Only prefills urlField; the value is sent only when the Sandbox box is checked.
	 */
	private static final String DEFAULT_ENDPOINT="https://test.salesforce.com/services/Soap/u/34.0";

    private Text passwordField;
    private Text securityTokenField;

    private Text urlField;
    private Text userField;
    private Spinner connectionTimoutSpinner;
    private Spinner requestTimoutSpinner;
        
    /**
     * Sandbox checkbox that both shows urlField and decides whether the URL goes into the
     * connection properties.
     */
    private Button urlEnabled;

	protected DatasourceSalesForceParameters(IDatasourceWizard owner) {
		super("Enter data source parameters", owner);
	}

	protected DatasourceSalesForceParameters(IDatasourceWizard owner, Schema datasource) {
		super("Enter data source parameters", owner, datasource);
	}

	@Override
	public void createControl(Composite parent) {
		Composite area = new Composite(parent, SWT.NONE);
		// One-column outer area that holds the three-column container below.
		area.setLayout(new GridLayout(1, false));
		
		/**
		 * Composite
		 */

		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Each row is a label in column one and a field spanning columns two and three, except the
		// Sandbox row, where the checkbox and urlField take one column each.
		container.setLayout(new GridLayout(3, false));

		Label label = new Label(container, SWT.NONE);
		label.setText("Alias");
		alias = new Text(container, SWT.BORDER | SWT.SINGLE);
		GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		layoutData.horizontalSpan = 2;
		alias.setLayoutData(layoutData);
		alias.setFocus();
		alias.addModifyListener(aliasNameListener);
		alias.setToolTipText("Enter the alias the data source will have on the CData Virtuality Server");

		/**
		 * Username
		 */

		label = new Label(container, SWT.NONE);
		label.setText("User");

		userField = new Text(container, SWT.BORDER | SWT.SINGLE);
		layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		layoutData.horizontalSpan = 2;
		userField.setLayoutData(layoutData);
		userField.setToolTipText("Enter the username that will be used to connect to the data source");

		/**
		 * Password
		 */

		label = new Label(container, SWT.NONE);
		label.setText("Password");

		passwordField = new Text(container, SWT.PASSWORD | SWT.BORDER);
		layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		layoutData.horizontalSpan = 2;
		passwordField.setLayoutData(layoutData);
		passwordField.setToolTipText("Enter the password that will be used to connect to the data source");

		/**
		 * Security Token
		 */

		label = new Label(container, SWT.NONE);
		label.setText("Security Token");

		securityTokenField = new Text(container, SWT.BORDER | SWT.SINGLE);
		layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		layoutData.horizontalSpan = 2;
		securityTokenField.setLayoutData(layoutData);
		securityTokenField.setToolTipText("Enter the Security token that will be used to connect to the data source");

		/**
		 * Sandbox
		 */

		label = new Label(container, SWT.NONE);
		label.setText("Sandbox");
		urlEnabled = new Button(container, SWT.CHECK);
		urlEnabled.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Only visibility changes; the typed text is kept, so unchecking and checking
				// again brings back the same URL.
				urlField.setVisible(urlEnabled.getSelection());
			}

		});

		urlField = new Text(container, SWT.BORDER | SWT.SINGLE);
		layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		// Span of one because the checkbox already fills the second column of this row.
		layoutData.horizontalSpan = 1;
		// Starts hidden to match the unchecked box; initFields shows it when a stored URL exists.
		urlField.setVisible(false);
		urlField.setText(DEFAULT_ENDPOINT);
		urlField.setLayoutData(layoutData);
		urlField.setToolTipText("Enter the connection URL of the data source");

		/**
		 * Connection Timeout
		 */
		label = new Label(container, SWT.NONE);
		label.setText("Connection timeout (sec)");

		connectionTimoutSpinner = new Spinner(container, SWT.BORDER);
		// Seconds from 1 to 900 in steps of 10, default 120; createTemplateInternal and initFields
		// both pass a factor of 1000 to the utility for this value.
		connectionTimoutSpinner.setMinimum(1);
		connectionTimoutSpinner.setMaximum(900);
		connectionTimoutSpinner.setIncrement(10);
		connectionTimoutSpinner.setSelection(120);

		layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		layoutData.horizontalSpan = 2;
		connectionTimoutSpinner.setLayoutData(layoutData);
		connectionTimoutSpinner.setToolTipText("Enter the connection timeout in seconds");

		/**
		 * Request Timeout
		 */
		label = new Label(container, SWT.NONE);
		label.setText("Request timeout (sec)");

		requestTimoutSpinner = new Spinner(container, SWT.BORDER);
		requestTimoutSpinner.setMinimum(1);
		requestTimoutSpinner.setMaximum(900);
		requestTimoutSpinner.setIncrement(10);
		// Same range as the connection timeout but defaults to 240 seconds.
		requestTimoutSpinner.setSelection(240);

		layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		layoutData.horizontalSpan = 2;
		requestTimoutSpinner.setLayoutData(layoutData);
		requestTimoutSpinner.setToolTipText("Enter the request timeout in seconds");

		/**
		 * Datasource parameters
		 */
		label = new Label(container, SWT.NONE);
		label.setText("Data source parameters");
		datasourceParameters = new Text(container, SWT.BORDER | SWT.SINGLE);
		// Default model parameter text for a new datasource; initFields overwrites it in edit
		// mode.
		datasourceParameters.setText("importer.useFullSchemaName=false");
		layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		layoutData.horizontalSpan = 2;
		datasourceParameters.setLayoutData(layoutData);
		datasourceParameters.setToolTipText("Enter the additional data source parameters (see Help F1 for examples)");

		createAdvancedSettingsSection(container);

		createTestConnectionButton(container);

		// Must follow creation of every widget, because initFields writes into them.
		initFields();

		setControl(area);
		setPageComplete(true);
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// Title and messages are rebuilt each time the page is shown, so they use the datasource
		// type current at that moment.
		setTitle("Enter data source parameters (" + owner.getDatasourceType().getName() + ")");
		setDescription(String.format("Please enter the %s connection parameters.", owner.getDatasourceType().getName()));
		setMessage(String.format("Please enter the %s connection parameters.", owner.getDatasourceType().getName()));
	}

	@Override
	protected DatasourceTemplate createTemplateInternal(boolean skipValidation) throws BackEndException {
		
		DatasourceTemplate template = new DatasourceTemplate();
		
		List<String> connectionParamsArr = new ArrayList<>();
		
		// A getText result may be null; such entries stay in the list and are dropped by skipNulls
		// when joining.
		connectionParamsArr.addAll(Arrays.asList(new String[] {
				DatasourceParametersUtils.getText(userField, USER_NAME), 
				DatasourceParametersUtils.getText(passwordField, PASSWORD), 
				DatasourceParametersUtils.getText(securityTokenField, SECURITYTOKEN), 
				DatasourceParametersUtils.getText(requestTimoutSpinner, 1 * 1000, REQUEST_TIMEOUT), 
				DatasourceParametersUtils.getText(connectionTimoutSpinner, 1 * 1000, CONN_TIMEOUT) 
		}));
		
		// A hidden URL is never sent: the url property is added only while the Sandbox box is
		// checked.
		if(urlEnabled.getSelection()) {
		connectionParamsArr.add(DatasourceParametersUtils.getText(urlField, URL));
		}
		// Joins the remaining entries with commas, e.g. entries a, null, b give "a,b".
		String connectionParams = Joiner.on(",").skipNulls().join(connectionParamsArr);
		
		// The alias becomes the JNDI name of the datasource.
		template.setJndiName(alias.getText());
		template.setConnectionOrResourceAdapterProperties(connectionParams);
		template.setJbossCliTemplateName(owner.getDatasourceType().getConnectionTemplateName());
		template.setModelProperties(datasourceParameters.getText());
		template.setTranslatorProperties(translatorParameters.getText());
		
		return template;
	}

	@Override
	protected Set<String> getChangedPropsInternal() {
		Set<String> changedProps = new HashSet<>();
		checkAndAddChangedProp(changedProps, userField, USER_NAME);
		checkAndAddChangedProp(changedProps, passwordField, PASSWORD);
		checkAndAddChangedProp(changedProps, securityTokenField,SECURITYTOKEN);
		checkAndAddChangedProp(changedProps, requestTimoutSpinner,REQUEST_TIMEOUT);
		checkAndAddChangedProp(changedProps, connectionTimoutSpinner,CONN_TIMEOUT);
		// urlField is compared whether or not the Sandbox box is checked.
		checkAndAddChangedProp(changedProps, urlField, URL);
		// The model and translator strings are passed whole, so each property inside them can be
		// reported separately.
		checkAndAddChangedProps(changedProps, datasourceParameters.getText());
		checkAndAddChangedProps(changedProps, translatorParameters.getText());
		return changedProps;
	}

	private void initFields() {

		if (isEditMode()) {
			// In edit mode the alias shows the stored name and is locked, so the datasource keeps
			// its name.
			alias.setText(getDatasource().getName());
			alias.setEnabled(false);
			Map<String, String> dsProps = getDatasource().getAllConnectionProperties();
			DatasourceParametersUtils.copyValue(dsProps.get(USER_NAME), userField);
			DatasourceParametersUtils.copyValue(dsProps.get(PASSWORD), passwordField);
			DatasourceParametersUtils.copyValue(dsProps.get(SECURITYTOKEN), securityTokenField);
			// Stored timeouts go through the same factor of 1000 used when saving, so the spinners
			// show seconds again.
			DatasourceParametersUtils.copyValue(dsProps.get(REQUEST_TIMEOUT),1000, requestTimoutSpinner);
			DatasourceParametersUtils.copyValue(dsProps.get(CONN_TIMEOUT),1000, connectionTimoutSpinner);
			DatasourceParametersUtils.copyValue(getDatasource().getAllModelProperties(), datasourceParameters);
			DatasourceParametersUtils.copyValue(getDatasource().getAllTranslatorProperties(), translatorParameters);
			
			// Whether a url property is stored decides the checkbox state, mirroring the save
			// side, which writes url only when checked.
			if (dsProps.get(URL) == null) {
				urlEnabled.setSelection(false);
				urlField.setVisible(false);

			} else {
				urlEnabled.setSelection(true);
				urlField.setVisible(true);
				DatasourceParametersUtils.copyValue(dsProps.get(URL),urlField);
			}

		}

		// Runs in both create and edit mode.
		initAdvancedConnectionProperties();
	}
}
