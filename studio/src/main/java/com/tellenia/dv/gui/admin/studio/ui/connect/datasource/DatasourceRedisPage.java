/*
 * Wizard page that gathers an alias, host, port, password and database plus free-form model
 * parameters, and builds a DatasourceTemplate from them. createControl lays out the fields with
 * defaults, adds the base-class advanced section and a test connection button, then calls
 * initFields. In edit mode, initFields overwrites the defaults from the existing schema and
 * disables the alias. createTemplateInternal joins the four connection fields into a
 * comma-separated name=value string, and getChangedPropsInternal passes the same four keys to the
 * base-class change checks.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.Schemas.DatasourceTemplate;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.google.common.base.Joiner;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class DatasourceRedisPage extends DatasourceParameters {
	
	/**
	 * These keys are used for writing the template, reading stored properties in edit mode and
	 * checking for changes, so renaming one here changes all three consistently.
	 */
	private static final String HOST = "host"; //$NON-NLS-1$
	private static final String PORT = "port"; //$NON-NLS-1$
	private static final String DB = "db"; //$NON-NLS-1$
	private static final String PASSWORD = "password"; //$NON-NLS-1$
	
	private Text hostField;
	/**
	 * Port is a plain Text field rather than a Spinner, so its value is sent as typed, with no
	 * numeric check.
	 */
	private Text portField;
	private Text dbField;
	private Text passwordField;

	
	public DatasourceRedisPage(IDatasourceWizard owner) {
		super("Enter data source parameters", owner);
	}
	
	public DatasourceRedisPage(IDatasourceWizard owner, Schema datasource) {
		super("Enter data source parameters", owner, datasource);
	}

	@Override
	public void createControl(Composite parent) {
		// main container for this page
		Composite area = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1,false);
		area.setLayout(layout);
		
		// container to hold page fields
		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		container.setLayout(new GridLayout(3, false));
		
		Label l;
		GridData layoutData;
		
		// alias widgets
		l = new Label(container, SWT.NONE);
		l.setText("Alias"); 
		
		alias = new Text(container, SWT.BORDER);
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2; 
		alias.setLayoutData(layoutData);
		alias.setFocus();
		alias.addModifyListener(aliasNameListener);
		alias.setToolTipText("Enter the alias the data source will have on the CData Virtuality Server");
		
		// host widgets
		l = new Label(container, SWT.NONE);
		l.setText("Host");
		
		hostField = new Text(container, SWT.BORDER);
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2; 
		hostField.setLayoutData(layoutData);
		hostField.setText("localhost"); //$NON-NLS-1$
		hostField.setToolTipText("Enter the host address of the data source");
		
		// port widgets
		l = new Label(container, SWT.NONE);
		l.setText("Port");
		
		portField = new Text(container, SWT.BORDER);
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2; 
		portField.setLayoutData(layoutData);
		// Defaults such as this port and the "0" database apply only to new data sources.
		// initFields overwrites each one for which a stored value exists.
		portField.setText("6379"); //$NON-NLS-1$
		portField.setToolTipText("Enter the port number to connect to");
		
		// password widgets
		l = new Label(container, SWT.NONE);
		l.setText("Password");
		
		// SWT.PASSWORD masks the typed characters. No default is set, so an empty password is left
		// out of the connection string.
		passwordField = new Text(container, SWT.BORDER | SWT.PASSWORD);
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2; 
		passwordField.setLayoutData(layoutData);
		passwordField.setToolTipText("Enter the password that will be used to connect to the data source");	
		
		// db widgets
		l = new Label(container, SWT.NONE);
		l.setText("Database");
		
		dbField = new Text(container, SWT.BORDER);
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2; 
		dbField.setLayoutData(layoutData);
		dbField.setText("0"); //$NON-NLS-1$
		dbField.setToolTipText("Enter the name of the Database in the data source");
		
		// additional parameters - datasource parameters
		l = new Label(container, SWT.NONE);
		l.setText("Data source parameters"); 
		
		datasourceParameters = new Text(container, SWT.BORDER);
		datasourceParameters.setText("importer.useFullSchemaName=false"); //$NON-NLS-1$
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2; 
		datasourceParameters.setLayoutData(layoutData);
		datasourceParameters.setToolTipText("Enter the additional data source parameters (see Help F1 for examples)"); 
		
		// The advanced section and the test button are created before initFields so that every
		// widget it writes to already exists.
		createAdvancedSettingsSection(container);
		
		// test connection button
		createTestConnectionButton(container);
		
		// initialize fields from model props - change settings 
		initFields();
		
		setControl(area);
		setPageComplete(true);
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// The title is updated only when the wizard has a data source type. Showing the page
		// before a type is chosen keeps the previous title.
		if (owner.getDatasourceType() != null) {
			setTitle("Enter data source parameters (" + owner.getDatasourceType().getName() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
	        setDescription(String.format("Please enter the %s connection parameters.", owner.getDatasourceType().getName())); //$NON-NLS-1$
	        setMessage(String.format("Please enter the %s connection parameters.", owner.getDatasourceType().getName())); //$NON-NLS-1$
		}
	}

	@Override
	protected DatasourceTemplate createTemplateInternal(boolean skipValidation)
			throws BackEndException {
		DatasourceTemplate template = new DatasourceTemplate();
		
		// Array order sets the order of the joined string. With the defaults and no password, the
		// result is host=localhost,port=6379,db=0. A password with a space becomes password="a b".
		String[] connectionparamsArr = new String[] { 
				DatasourceParametersUtils.getText(hostField,HOST),
				DatasourceParametersUtils.getText(portField,PORT),
				DatasourceParametersUtils.getText(dbField,DB),
				DatasourceParametersUtils.getText(passwordField, PASSWORD)
			};
		
		String connectionParams = Joiner.on(",").skipNulls().join(connectionparamsArr); //$NON-NLS-1$

		template.setJndiName(alias.getText());
		template.setConnectionOrResourceAdapterProperties(connectionParams);
		template.setJbossCliTemplateName(owner.getDatasourceType().getConnectionTemplateName());
		template.setTranslatorName(owner.getDatasourceType().getTranslatorName());
		// The model and translator property texts are passed as entered, without getEscapedString.
		template.setModelProperties(datasourceParameters.getText());
		template.setTranslatorProperties(translatorParameters.getText());
		
		return template;
	}

	/**
	 * Checks each connection key against its field, then the model and translator property
	 * strings. The HashSet keeps each reported name once.
	 */
	@Override
	protected Set<String> getChangedPropsInternal() {
		// check for changed props
		Set<String> changedProps = new HashSet<String>();
		
		// connection parameters
		checkAndAddChangedProp(changedProps, hostField, HOST);
		checkAndAddChangedProp(changedProps, portField, PORT);
		checkAndAddChangedProp(changedProps, dbField, DB);
		checkAndAddChangedProp(changedProps, passwordField, PASSWORD);
		
		// model properties 
		checkAndAddChangedProps(changedProps, datasourceParameters.getText());
		
		// translator properties 
		checkAndAddChangedProps(changedProps, translatorParameters.getText());
		return changedProps;
	}

	/** 
	 * Initialize fields with existing data source information. 
	 */
	private void initFields() {
		 // if in edit mode - set fields
	    if (isEditMode()) {
	        // For an existing data source the alias shows the stored name and is disabled, so the
	        // JNDI name in the template cannot change.
	        alias.setText(getDatasource().getName());
	        alias.setEnabled(false);
	        
	        // Each stored value goes through copyValue, which strips surrounding quotes, so a
	        // password stored as "a b" in quotes reappears as a b. A missing key leaves the
	        // default in place.
	        Map<String, String> dsProps = getDatasource().getAllConnectionProperties();
	        DatasourceParametersUtils.copyValue(dsProps.get(HOST), hostField);
	        DatasourceParametersUtils.copyValue(dsProps.get(PORT), portField);
	        DatasourceParametersUtils.copyValue(dsProps.get(DB), dbField);
	        DatasourceParametersUtils.copyValue(dsProps.get(PASSWORD), passwordField);
	        
	        DatasourceParametersUtils.copyValue(getDatasource().getAllModelProperties(), datasourceParameters);
	        DatasourceParametersUtils.copyValue(getDatasource().getAllTranslatorProperties(), translatorParameters);
		}
	    // Advanced connection properties are initialised in both create and edit mode.
	    initAdvancedConnectionProperties();
	}
	
}
