/*
 * Builds a wizard page for entering or editing the connection settings of a MongoDB data source
 * and turns them into a DatasourceTemplate. createControl lays out the alias, host, port,
 * database, authentication source, login, password, read mode and free-text parameter widgets,
 * then calls initFields, which in edit mode fills them from the existing schema.
 * createTemplateInternal later reads the same widgets into a comma-joined connection string, and
 * getChangedPropsInternal checks them under their property keys. All three share the key
 * constants, and both later methods rely on createControl having created the widgets first.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource.nosql;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.Schemas.DatasourceTemplate;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.DatasourceParameters;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.DatasourceParametersUtils;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.IDatasourceWizard;
import com.google.common.base.Joiner;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class DatasourceMongoDbParameters extends DatasourceParameters {

	
    /**
     * Property keys used both to read the edited data source's connection properties in initFields
     * and to tag entries in the connection string and the change set; note that the host field is
     * stored under the key server.
     */
    private static final String DATABASE = "database";
	private static final String AUTH_SOURCE = "authSource";
	private static final String LOGIN = "login";
	private static final String MONGODB_DATA_SOURCE = "Enter MongoDB connection parameters";
	private static final String PASSWORD = "password"; 
    private static final String PORT = "port"; 
	private static final String SERVER = "server";
	private static final String READ_MODE = "readMode"; 

	private Text dbField;

	private Text authSourceField;

	private Text hostField;

	private Text loginField;

	private Text passwordField;

	private Text portField;

	private Combo readModeField;

	public DatasourceMongoDbParameters(IDatasourceWizard owner) {
        super(MONGODB_DATA_SOURCE, owner);
    }

    
    public DatasourceMongoDbParameters(IDatasourceWizard owner, Schema datasource){    	
    	super(MONGODB_DATA_SOURCE, owner, datasource);
    }
	
	/**
	 * @see IDialogPage#createControl(Composite)
	 */
	public void createControl(Composite parent) {
		super.setImageDescriptor(UiTools.getPNGImageDescriptor("connect64"));
		Composite area = new Composite(parent, SWT.NONE);
		area.setLayout(new GridLayout(1, false));
				
		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Three columns: a label in the first and each input spanning the other two, so every row
		// holds one labelled field.
		container.setLayout(new GridLayout(3, false));

		Label l = new Label(container, SWT.NONE);
		l.setText("Alias");
		alias = new Text(container, SWT.BORDER);
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2;
		alias.setLayoutData(layoutData);
		alias.addModifyListener(aliasNameListener);
		alias.setToolTipText("Enter the alias the data source will have on the CData Virtuality Server");

		l = new Label(container, SWT.NONE);
		l.setText("Host");
		hostField = new Text(container, SWT.BORDER);
		hostField.setLayoutData(layoutData);
		// These defaults stand only in create mode; initFields, called after all widgets exist,
		// copies stored values over them when editing.
		hostField.setText("localhost");
		hostField.setToolTipText("Enter the host address of the data source");

		l = new Label(container, SWT.NONE);
		l.setText("Port");
		portField = new Text(container, SWT.BORDER);
		portField.setLayoutData(layoutData);
		portField.setText("27017");
		portField.setToolTipText("Enter the port number to connect to");
		
		l = new Label(container, SWT.NONE);
		l.setText("Database");
		dbField = new Text(container, SWT.BORDER);
		dbField.setLayoutData(layoutData);
		dbField.setToolTipText("Enter the name of the Database in the data source");

		l = new Label(container, SWT.NONE);
		l.setText("Authentication source");
		authSourceField= new Text(container, SWT.BORDER);
		authSourceField.setLayoutData(layoutData);
		authSourceField.setToolTipText("Enter the name of the authentication source in the data source");

		l = new Label(container, SWT.NONE);
		l.setText("Login");
		loginField= new Text(container, SWT.BORDER);
		loginField.setLayoutData(layoutData);
		loginField.setToolTipText("Enter the username that will be used to connect to the data source");

		l = new Label(container, SWT.NONE);
		l.setText("Password");
		passwordField= new Text(container, SWT.PASSWORD| SWT.BORDER);
		passwordField.setLayoutData(layoutData);
		passwordField.setToolTipText("Enter the password that will be used to connect to the data source");

		l = new Label(container, SWT.NONE);
		l.setText("Read mode");
		readModeField= new Combo(container, SWT.READ_ONLY);
		// The five items are the read preference names sent under the readMode key; index 0,
		// primary, is preselected.
		readModeField.setItems(new String[]{"primary", "primaryPreferred", "secondary", "secondaryPreferred", "nearest"}); 
		readModeField.select(0);
		readModeField.setText("GET");
		readModeField.setLayoutData(layoutData);
		readModeField.setToolTipText("Mongo DB read mode option");

		l = new Label(container, SWT.NONE);
		l.setText("Data source parameters");
		datasourceParameters = new Text(container, SWT.WRAP | SWT.BORDER | SWT.V_SCROLL);
		datasourceParameters.setText("importer.useFullSchemaName=false"); 
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2;
		layoutData.verticalSpan = 5;
		layoutData.verticalAlignment = SWT.FILL;
		// Five text lines tall, matching the five grid rows the box spans.
		layoutData.heightHint = 5 * datasourceParameters.getLineHeight();
		UiTools.enableCtrlAfor(datasourceParameters);
		datasourceParameters.setLayoutData(layoutData);
		// With three columns, the parameter box covers columns two and three for five rows, so the
		// four rows below its label leave only the first cell free; these four empty labels fill
		// those cells so the next section starts on a fresh row.
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		datasourceParameters.setToolTipText("Enter the additional data source parameters (see Help F1 for examples)");
		
		createAdvancedSettingsSection(container);
		createTestConnectionButtonWithDivider(container, 2);		

		// Must run after every field is created, since it writes stored values into them; called
		// earlier it would reach null fields.
		initFields();
		setControl(area);
		// The page counts as complete from the start, so the wizard does not wait for any field to
		// be filled.
		setPageComplete(true);
		// Added to the outer area after the form container, so the warning sits below the whole
		// form.
		CLabel notice = new CLabel(area, SWT.NONE);		
		notice.setText("Non-existing database will be created by Mongo");
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2;
		notice.setImage(UiTools.getPNGImage("warning"));
		notice.setLayoutData(layoutData);
	}
	

	@Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        // Title, description and message are rebuilt each time the page is shown, from the type
        // name the owning wizard reports at that moment.
        setTitle("Enter data source parameters (" + owner.getDatasourceType().getName() + ")");
        setDescription(String.format("Please enter the %s connection parameters.", owner.getDatasourceType().getName()));
        setMessage(String.format("Please enter the %s connection parameters.", owner.getDatasourceType().getName()));
    }

	@Override
	protected DatasourceTemplate createTemplateInternal(boolean skipValidation) throws BackEndException {
		DatasourceTemplate template = new DatasourceTemplate();
		// The order here fixes the order of entries in the connection string: server, port,
		// database, authSource, login, password, readMode.
		String[] connectionparamsArr = {DatasourceParametersUtils.getText(hostField, SERVER), DatasourceParametersUtils.getText(portField, PORT), DatasourceParametersUtils.getText(dbField, DATABASE), DatasourceParametersUtils.getText(authSourceField, AUTH_SOURCE), DatasourceParametersUtils.getText(loginField, LOGIN), DatasourceParametersUtils.getText(passwordField, PASSWORD), DatasourceParametersUtils.getText(readModeField, READ_MODE)};
		// skipNulls drops any null entry instead of writing "null", so a field the helper yields
		// null for leaves no gap; with only host and port giving entries, the result is those two
		// joined by a single comma.
		String connectionParams = Joiner.on(",").skipNulls().join(connectionparamsArr);
		// The alias becomes the JNDI name; in edit mode it holds the existing source's name and is
		// locked.
		template.setJndiName(alias.getText());
		template.setConnectionOrResourceAdapterProperties(connectionParams);
        template.setJbossCliTemplateName(owner.getDatasourceType().getConnectionTemplateName());
		template.setTranslatorName(owner.getDatasourceType().getTranslatorName());
		// Model and translator properties are passed as the raw text of their boxes, not parsed
		// here.
		template.setModelProperties(datasourceParameters.getText());
		template.setTranslatorProperties(translatorParameters.getText());
		return template;
	}
	
	@Override
	protected Set<String> getChangedPropsInternal() {
		// A set, so a key reported more than once appears only once.
		Set<String> changedProps = new HashSet<String>();
		
		checkAndAddChangedProp(changedProps, hostField, SERVER);
		checkAndAddChangedProp(changedProps, portField, PORT);
		checkAndAddChangedProp(changedProps, dbField, DATABASE);
		checkAndAddChangedProp(changedProps, authSourceField, AUTH_SOURCE);
		checkAndAddChangedProp(changedProps, loginField, LOGIN);
		checkAndAddChangedProp(changedProps, passwordField, PASSWORD);
		checkAndAddChangedProp(changedProps, readModeField, READ_MODE);
		// The free-text boxes can hold several properties each, so they go through the plural
		// helper instead of a single key.
		checkAndAddChangedProps(changedProps, datasourceParameters.getText());
		checkAndAddChangedProps(changedProps, translatorParameters.getText());
		
		return changedProps;
	}
	
	
	
	
	/**
	 * Fills the fields from the edited data source and initializes the advanced connection properties.
	 */
	private void initFields() {
		// In create mode nothing is copied, so the widgets keep the defaults set in createControl.
		if (isEditMode()) {
		    alias.setText(getDatasource().getName());
            // The alias names the existing data source, so it cannot be changed while editing.
            alias.setEnabled(false);
		    
            // Map.get returns null for any key the stored source lacks, and each copyValue call
            // receives that null as is.
            Map<String, String> dsProps = getDatasource().getAllConnectionProperties();
            DatasourceParametersUtils.copyValue(dsProps.get(SERVER), hostField);
            DatasourceParametersUtils.copyValue(dsProps.get(PORT), portField);
            DatasourceParametersUtils.copyValue(dsProps.get(DATABASE), dbField);
            DatasourceParametersUtils.copyValue(dsProps.get(AUTH_SOURCE), authSourceField);
            DatasourceParametersUtils.copyValue(dsProps.get(LOGIN), loginField);
            DatasourceParametersUtils.copyValue(dsProps.get(PASSWORD), passwordField);
            DatasourceParametersUtils.copyValue(dsProps.get(READ_MODE), readModeField);

            // model properties
            DatasourceParametersUtils.copyValue(getDatasource().getAllModelProperties(), datasourceParameters);

            // translator properties
            DatasourceParametersUtils.copyValue(getDatasource().getAllTranslatorProperties(), translatorParameters);
        }		
		// Runs in both modes, after any edit-mode copying.
		initAdvancedConnectionProperties();
	}


}
