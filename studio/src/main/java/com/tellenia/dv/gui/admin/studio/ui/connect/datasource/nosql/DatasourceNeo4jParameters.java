/*
 * Builds a wizard page for the connection settings of a data source reached by host, port, user
 * name, password and JDBC properties, and converts them into a DatasourceTemplate. createControl
 * creates the widgets and then calls initFields, which in edit mode copies the stored connection,
 * model and translator properties into them. createTemplateInternal and getChangedPropsInternal
 * read the same widgets later, so createControl must have run first. The key constants tie the
 * three together: each widget is filled from, written to and checked under one key. The
 * jdbcParameters widget is inherited and is read here alongside the page's own fields.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource.nosql;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.Schemas.DatasourceTemplate;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.DatasourceParameters;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.DatasourceParametersUtils;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.IDatasourceWizard;
import com.google.common.base.Joiner;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class DatasourceNeo4jParameters extends DatasourceParameters {

    /**
     * Property keys shared by initFields, createTemplateInternal and getChangedPropsInternal;
     * being protected, they are visible to subclasses too.
     */
    protected static final String HOST = "host"; //$NON-NLS-1$
    protected static final String PORT = "port"; //$NON-NLS-1$
    protected static final String USER_NAME = "user-name"; //$NON-NLS-1$
    protected static final String PASSWORD = "password"; //$NON-NLS-1$
	protected static final String JDBC_PROPERTIES = "jdbc-properties"; //$NON-NLS-1$

    protected Text dbField;
	protected Label dbLabel;

	protected Text hostField;

    protected Text passwordField;

	protected Text portField;

    protected Button sslCheck;

	protected Text usernameField;

	
	
	

	public DatasourceNeo4jParameters(IDatasourceWizard owner) {
        super("Enter data source parameters", owner);
    }	
	public DatasourceNeo4jParameters(IDatasourceWizard owner, Schema datasource){    	
    	super("Enter data source parameters", owner, datasource);
    }
	
	/**
	 * @see IDialogPage#createControl(Composite)
	 */
	public void createControl(Composite parent) {

		Composite area = new Composite(parent, SWT.NONE);
		area.setLayout(new GridLayout(1, false));
				
		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		container.setLayout(new GridLayout(3, false));

		Label l = new Label(container, SWT.NONE);
		l.setText("Alias"); 
		alias = new Text(container, SWT.BORDER);
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2;
		alias.setLayoutData(layoutData);
		// Focus starts in the alias box, the first field of the form.
		alias.setFocus();
		alias.addModifyListener(aliasNameListener);
		alias.setToolTipText("Enter the alias the data source will have on the CData Virtuality Server"); 

		l = new Label(container, SWT.NONE);
		l.setText("Host"); 
		this.hostField = new Text(container, SWT.BORDER);
		// Each control gets a fresh GridData spanning two columns, so its label plus the field
		// fill one three-column row.
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2;
		hostField.setLayoutData(layoutData);
		hostField.setText("localhost"); 
		hostField.setToolTipText("Enter the host address of the data source"); 
		
		l = new Label(container, SWT.NONE);
		l.setText("Port"); 
		this.portField = new Text(container, SWT.BORDER);
		// Default port, kept in create mode; in edit mode initFields copies the stored port over
		// it.
		this.portField.setText("7687"); 
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2;
		portField.setLayoutData(layoutData);
		portField.setToolTipText("Enter the port number to connect to"); 
		
		l = new Label(container, SWT.NONE);
		l.setText("User name"); 
		usernameField= new Text(container, SWT.BORDER);
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2;
		usernameField.setLayoutData(layoutData);
		usernameField.setToolTipText("Enter the username that will be used to connect to the data source"); 

		l = new Label(container, SWT.NONE);
		l.setText("Password"); 
		passwordField= new Text(container, SWT.PASSWORD| SWT.BORDER);
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2;
		passwordField.setLayoutData(layoutData);
		passwordField.setToolTipText("Enter the password that will be used to connect to the data source"); 
				
		l = new Label(container, SWT.NONE);
		l.setText("Data source parameters"); 
		// A single-line box, with no wrap or scroll style, even though it may hold several
		// properties.
		datasourceParameters = new Text(container, SWT.BORDER);
		datasourceParameters.setText("importer.useFullSchemaName=false"); 
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2;
		datasourceParameters.setLayoutData(layoutData);
		datasourceParameters.setToolTipText("Enter the additional data source parameters (see Help F1 for examples)"); 
		
		createAdvancedSettingsSection(container);
		createTestConnectionButton(container);		

		// Runs after all widgets exist, because it writes into them.
		initFields();
		setControl(area);
		// The page is complete immediately, so nothing has to be entered before finishing.
		setPageComplete(true);
		
	}
	

	/**
	 * Always returns true here; a subclass may override it to return false.
	 */
	protected boolean shouldcreateJDBCControls()
    {
        return true;
    }


	@Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        // Title, description and message are rebuilt on every show from the type name the owning
        // wizard currently reports.
        setTitle("Enter data source parameters (" + owner.getDatasourceType().getName() + ")");
        setDescription(String.format("Please enter the %s connection parameters.", owner.getDatasourceType().getName()));
        setMessage(String.format("Please enter the %s connection parameters.", owner.getDatasourceType().getName()));
    }

	@Override
	protected DatasourceTemplate createTemplateInternal(boolean skipValidation) throws BackEndException {
		DatasourceTemplate template = new DatasourceTemplate();
		// Entry order is host, port, user-name, password, jdbc-properties; the JDBC box is folded
		// into the connection string under its own key, unlike the model box.
		String[] connectionparamsArr = {DatasourceParametersUtils.getText(hostField, HOST), DatasourceParametersUtils.getText(portField, PORT), DatasourceParametersUtils.getText(usernameField, USER_NAME), DatasourceParametersUtils.getText(passwordField, PASSWORD), DatasourceParametersUtils.getText(jdbcParameters, JDBC_PROPERTIES)};
		// skipNulls drops null entries instead of writing "null", so only the entries the helper
		// returns are joined, separated by single commas.
		String connectionParams = Joiner.on(",").skipNulls().join(connectionparamsArr);
		template.setJndiName(alias.getText());
		template.setConnectionOrResourceAdapterProperties(connectionParams);
        template.setJbossCliTemplateName(owner.getDatasourceType().getConnectionTemplateName());
		template.setTranslatorName(owner.getDatasourceType().getTranslatorName());
		// Model and translator properties go through as the raw text of their boxes.
		template.setModelProperties(datasourceParameters.getText());
		template.setTranslatorProperties(translatorParameters.getText());
		return template;
	}
	
	@Override
	protected Set<String> getChangedPropsInternal() {
		// A set, so a key reported more than once appears only once.
		Set<String> changedProps = new HashSet<String>();
		
		// jdbc-properties is compared like the other connection fields.
		checkAndAddChangedProp(changedProps, hostField, HOST);
		checkAndAddChangedProp(changedProps, portField, PORT);
		checkAndAddChangedProp(changedProps, usernameField, USER_NAME);
		checkAndAddChangedProp(changedProps, passwordField, PASSWORD);
		checkAndAddChangedProp(changedProps, jdbcParameters, JDBC_PROPERTIES);
		// The free-text boxes may hold several properties each, so they use the plural helper
		// instead of one key.
		checkAndAddChangedProps(changedProps, datasourceParameters.getText());
		checkAndAddChangedProps(changedProps, translatorParameters.getText());
		
		return changedProps;
	}
	
	/**
	 * Fills the fields from the edited data source and initializes the advanced connection properties.
	 */
	protected void initFields() {
		// In create mode nothing is copied and the defaults from createControl remain.
		if (isEditMode()) {
		    alias.setText(getDatasource().getName());
            // The alias identifies the existing data source, so it is locked while editing.
            alias.setEnabled(false);
		    
            Map<String, String> dsProps = getDatasource().getAllConnectionProperties();
            DatasourceParametersUtils.copyValue(dsProps.get(HOST), hostField);
            DatasourceParametersUtils.copyValue(dsProps.get(PORT), portField);
            DatasourceParametersUtils.copyValue(dsProps.get(USER_NAME), usernameField);
            DatasourceParametersUtils.copyValue(dsProps.get(PASSWORD), passwordField);
            // The stored jdbc-properties value goes back into the same box createTemplateInternal
            // reads it from, so it round-trips under one key.
            DatasourceParametersUtils.copyValue(dsProps.get(JDBC_PROPERTIES), this.jdbcParameters);

            // model properties
            DatasourceParametersUtils.copyValue(getDatasource().getAllModelProperties(), datasourceParameters);

            // translator properties
            DatasourceParametersUtils.copyValue(getDatasource().getAllTranslatorProperties(), translatorParameters);
        }	
		// Runs in both modes, after any edit-mode copying.
		initAdvancedConnectionProperties();
	}


    
}
