/*
 * Builds the wizard page for a Salesforce connection: user, password, security token, an endpoint
 * URL shown only when the Sandbox box is ticked, and two timeout spinners. createControl lays out
 * the widgets and calls initFields, which in edit mode copies saved connection, model and
 * translator properties back into them. createTemplateInternal reads the widgets into one
 * comma-joined connection string, adding the URL only when the box is ticked.
 * getChangedPropsInternal reports which keys differ. The timeout spinners pass the same factor of
 * 1000 whether they are read or filled, so both directions treat their values alike.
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

public class DatasourceSalesForce41Parameters extends DatasourceParameters {

    /**
     * Connection property keys used when writing the template, checking for changes and reading a
     * saved source. All three must stay in step.
     */
    private static final String PASSWORD = "password"; //$NON-NLS-1$
	private static final String SECURITYTOKEN = "securityToken"; //$NON-NLS-1$
	private static final String URL = "url"; //$NON-NLS-1$
	private static final String USER_NAME = "user-name"; //$NON-NLS-1$
	private static final String CONN_TIMEOUT = "connectTimeout"; //$NON-NLS-1$
	private static final String REQUEST_TIMEOUT = "requestTimeout"; //$NON-NLS-1$
	
	/**
	 * Prefilled into the URL field for new sources; it is only sent when the Sandbox box is
	 * ticked.
	 */
	private final static String DEFAULT_ENDPOINT = "https://test.salesforce.com/services/Soap/u/45.0"; //$NON-NLS-1$

	private Text passwordField;
	private Text securityTokenField;
	private Text urlField;
	private Text userField;
	/**
	 * Timeouts are held as spinner integers, and the factor passed in createTemplateInternal and
	 * initFields is applied when they are read and written.
	 */
	private Spinner connectionTimoutSpinner;
	private Spinner requestTimoutSpinner;
	/**
	 * The Sandbox checkbox; its state alone decides whether the URL field is shown and whether the
	 * URL entry is included.
	 */
	private Button urlEnabled;

	protected DatasourceSalesForce41Parameters(IDatasourceWizard owner) {
		super("Enter data source parameters", owner); //$NON-NLS-1$
	}

	/**
	 * Edit-mode constructor: the schema passed here is what initFields later reads through
	 * getDatasource.
	 */
	protected DatasourceSalesForce41Parameters(IDatasourceWizard owner, Schema datasoruce) {
		super("Enter data source parameters", owner, datasoruce); //$NON-NLS-1$
	}

	@Override
	public void createControl(Composite parent) {
		final Composite area = new Composite(parent, SWT.NONE);
		area.setLayout(new GridLayout(1, false));

		final Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		final GridLayout layout = new GridLayout(3, false);
		container.setLayout(layout);

		Label l = new Label(container, SWT.NONE);
		l.setText("Alias");

		alias = new Text(container, SWT.BORDER);
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2;
		alias.setLayoutData(layoutData);
		// Focus goes to the alias field when the page is built.
		alias.setFocus();
		alias.addModifyListener(aliasNameListener);

		alias.setToolTipText("Enter the alias the data source will have on the Acme Federation Server");

		l = new Label(container, SWT.NONE);
		l.setText("User"); //$NON-NLS-1$

		userField = new Text(container, SWT.BORDER);
		// Each field gets its own GridData spanning the two columns after its label.
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2;
		userField.setLayoutData(layoutData);
		userField.setToolTipText("Enter the username that will be used to connect to the data source");

		l = new Label(container, SWT.NONE);
		l.setText("Password"); //$NON-NLS-1$

		passwordField = new Text(container, SWT.BORDER | SWT.PASSWORD);
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2;
		passwordField.setLayoutData(layoutData);
		passwordField.setToolTipText("Enter the password that will be used to connect to the data source");

		l = new Label(container, SWT.NONE);
		l.setText("Security Token"); //$NON-NLS-1$

		securityTokenField = new Text(container, SWT.BORDER);
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2;
		securityTokenField.setLayoutData(layoutData);
		securityTokenField.setToolTipText("Enter the Security token that will be used to connect to the data source"); //$NON-NLS-1$

		l = new Label(container, SWT.NONE);
		l.setText("Sandbox");
		
		urlEnabled = new Button(container, SWT.CHECK);
		urlEnabled.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				// Toggling only hides or shows the field and keeps its text, so unticking and
				// re-ticking restores whatever was typed.
				urlField.setVisible(urlEnabled.getSelection());
			}
		});		
		urlField = new Text(container, SWT.BORDER);
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		// The URL field takes one column because the checkbox fills the middle column of this row.
		layoutData.horizontalSpan = 1;
		// Hidden at first to match the unticked checkbox. A hidden control still occupies its grid
		// cell, so the row layout does not shift.
		urlField.setVisible(false);
		urlField.setText(DEFAULT_ENDPOINT);
		urlField.setLayoutData(layoutData);
		urlField.setToolTipText("Enter the connection URL of the data source");			 
		
		l = new Label(container, SWT.NONE);
		l.setText("Connection timeout (sec)");

		connectionTimoutSpinner = new Spinner(container, SWT.BORDER);
		// The range is 1 to 900 in steps of 10; the defaults of 120 and 240 fall inside it.
		connectionTimoutSpinner.setMinimum(1);
		connectionTimoutSpinner.setMaximum(900);
		connectionTimoutSpinner.setIncrement(10);
		connectionTimoutSpinner.setSelection(120);
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2;
		connectionTimoutSpinner.setLayoutData(layoutData);
		connectionTimoutSpinner.setToolTipText("Enter the connection timeout in seconds");

		l = new Label(container, SWT.NONE);
		l.setText("Request timeout (sec)");

		requestTimoutSpinner = new Spinner(container, SWT.BORDER);
		requestTimoutSpinner.setMinimum(1);
		requestTimoutSpinner.setMaximum(900);
		requestTimoutSpinner.setIncrement(10);
		requestTimoutSpinner.setSelection(240);
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2;
		requestTimoutSpinner.setLayoutData(layoutData);
		requestTimoutSpinner.setToolTipText("Enter the request timeout in seconds");

		l = new Label(container, SWT.NONE);
		l.setText("Data source parameters");

		datasourceParameters = new Text(container, SWT.BORDER);
		// New sources start with this model property; in edit mode initFields replaces it with the
		// saved model properties.
		datasourceParameters.setText("importer.useFullSchemaName=false"); //$NON-NLS-1$
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2;
		datasourceParameters.setLayoutData(layoutData);
		datasourceParameters.setToolTipText("Enter the additional data source parameters (see Help F1 for examples)");
		createAdvancedSettingsSection(container);		
		createTestConnectionButton(container);
		initFields();
		setControl(area);
		// The page is marked complete at once, so the wizard can move on without further input
		// here.
		setPageComplete(true);

	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// Recomputed each time the page is shown so the title names the type currently chosen in
		// the wizard.
		setTitle("Enter data source parameters" + " (" + owner.getDatasourceType().getName() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		setDescription(String.format("Please enter the %s connection parameters.", owner.getDatasourceType().getName()));
		setMessage(String.format("Please enter the %s connection parameters.", owner.getDatasourceType().getName()));
	}

	@Override
	protected DatasourceTemplate createTemplateInternal(boolean skipValidation) throws BackEndException {
		final DatasourceTemplate template = new DatasourceTemplate();
		// A list rather than a fixed array, because the URL entry is appended only when the box is
		// ticked.
		final List<String> connectionParamsArr = new  ArrayList<String>();
		// The order fixes the order in the joined string, with request timeout before connection
		// timeout. The 1000 passed with each spinner is the same factor initFields uses when
		// filling them.
		connectionParamsArr.addAll(Arrays.asList(
		DatasourceParametersUtils.getText(userField, USER_NAME),
		DatasourceParametersUtils.getText(passwordField, PASSWORD),
		DatasourceParametersUtils.getText(securityTokenField, SECURITYTOKEN),
		DatasourceParametersUtils.getText(requestTimoutSpinner, 1000, REQUEST_TIMEOUT),
		DatasourceParametersUtils.getText(connectionTimoutSpinner, 1000, CONN_TIMEOUT)
		));	
		// With the box unticked the url key is left out, even though the field still holds the
		// default endpoint.
		if(urlEnabled.getSelection()) {		
			connectionParamsArr.add(DatasourceParametersUtils.getText(urlField, URL));
		}
		// Null entries are skipped, so an absent value leaves no empty segment between commas.
		final String connectionParams = Joiner.on(",").skipNulls().join(connectionParamsArr);
		template.setJndiName(alias.getText());
		template.setConnectionOrResourceAdapterProperties(connectionParams);
		template.setJbossCliTemplateName(owner.getDatasourceType().getConnectionTemplateName());
		template.setModelProperties(datasourceParameters.getText());
		template.setTranslatorProperties(translatorParameters.getText());
		return template;
    }

	@Override
	protected Set<String> getChangedPropsInternal() {
		final Set<String> changedProps = new HashSet<String>();
		checkAndAddChangedProp(changedProps, userField, USER_NAME);
		checkAndAddChangedProp(changedProps, passwordField, PASSWORD);
		checkAndAddChangedProp(changedProps, securityTokenField, SECURITYTOKEN);
		checkAndAddChangedProp(changedProps, requestTimoutSpinner, REQUEST_TIMEOUT);
		checkAndAddChangedProp(changedProps, connectionTimoutSpinner, CONN_TIMEOUT);
		// The URL field is checked whether or not the Sandbox box is ticked.
		checkAndAddChangedProp(changedProps, urlField, URL);
		checkAndAddChangedProps(changedProps, datasourceParameters.getText());
		checkAndAddChangedProps(changedProps, translatorParameters.getText());
		return changedProps;
	}

	private void initFields() {
		if (isEditMode()) {
			alias.setText(getDatasource().getName());
			alias.setEnabled(false);

			final Map<String, String> dsProps = getDatasource().getAllConnectionProperties();

			DatasourceParametersUtils.copyValue(dsProps.get(USER_NAME), userField);
			DatasourceParametersUtils.copyValue(dsProps.get(PASSWORD), passwordField);
			DatasourceParametersUtils.copyValue(dsProps.get(SECURITYTOKEN), securityTokenField);
			DatasourceParametersUtils.copyValue(dsProps.get(REQUEST_TIMEOUT), 1000, requestTimoutSpinner);
			DatasourceParametersUtils.copyValue(dsProps.get(CONN_TIMEOUT), 1000, connectionTimoutSpinner);
			DatasourceParametersUtils.copyValue(getDatasource().getAllModelProperties(), datasourceParameters);
			DatasourceParametersUtils.copyValue(getDatasource().getAllTranslatorProperties(), translatorParameters);
			// A saved url key means the source was created with the box ticked, so its presence
			// alone restores the checkbox, the visibility and the field text. Without it the field
			// keeps DEFAULT_ENDPOINT but stays hidden.
			if(dsProps.get(URL) == null ){
				urlEnabled.setSelection(false);
				urlField.setVisible(false);
			} else {
				urlEnabled.setSelection(true);
				urlField.setVisible(true);
				DatasourceParametersUtils.copyValue(dsProps.get(URL), urlField);
			}
		}
		// Runs in both modes so the base-class advanced section is always initialised.
		initAdvancedConnectionProperties();
	}
}
