/*
 * Builds a wizard page for XMLA OLAP data sources and converts its fields into a
 * DatasourceTemplate. createControl places the widgets on a four-column grid where host and port
 * share one row and every other field spans three columns. It then calls initFields to copy stored
 * values back in edit mode. createTemplateInternal joins host, port, path, db-config, credentials
 * and the inherited jdbcParameters text into one comma-separated connection string.
 * getChangedPropsInternal and initFields use the same seven keys, so a key rename must be carried
 * through all three methods.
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

/**
 * The Class DatasourceOLAPXMLAParameters.
 */
public class DatasourceOLAPXMLAParameters extends  DatasourceParameters {

    /**
     * Connection-property keys shared by template building, change checks and edit-mode loading.
     */
    private static final String JDBC_PROPERTIES = "jdbc-properties";
    private static final String PATH = "path";
    private static final String PORT = "port";
    private static final String HOST = "host";
    private static final String PASSWORD = "password";
    private static final String USER_NAME = "user-name";
    private static final String DB_CONFIG = "db-config";
    
    /**
     * Assigned only in createControl, so null before it runs.
     */
    private Text dbConfigField;
    private Text hostField;
    private Text pathField;
    private Text passwordField;
    private Text portField;
    private Text usernameField;
    
    public DatasourceOLAPXMLAParameters(IDatasourceWizard owner) {
        super("Enter data source parameters", owner);
    }

    public DatasourceOLAPXMLAParameters(IDatasourceWizard owner, Schema datasource) {
        super("Enter data source parameters", owner, datasource);
    }

    
    @Override
    public void createControl(Composite parent) {

        // Canvas.
        Composite area = new Composite(parent, SWT.NONE);
        area.setLayout(new GridLayout(1, false));

        // Container for content.
        Composite container = new Composite(area, SWT.NONE);
        container.setLayoutData(new GridData(GridData.FILL_BOTH));
        // Four columns so host and port fit one row: Host label, host field, Port label, port
        // field; every other row is a label plus a field spanning the remaining three.
        container.setLayout(new GridLayout(4, false));

        // Alias.
        Label label = new Label(container, SWT.NONE);
        label.setText("Alias");
        alias = new Text(container, SWT.BORDER);
        GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = 3;
        alias.setLayoutData(layoutData);
        alias.setFocus();
        alias.addModifyListener(aliasNameListener);
        alias.setToolTipText("Enter the alias the data source will have on the CData Virtuality Server");

        // Host address.
        label = new Label(container, SWT.NONE);
        label.setText("Host");
        hostField = new Text(container, SWT.BORDER);
        layoutData = new GridData(GridData.FILL_HORIZONTAL);
        // No span here: the host field takes one column so the Port label and field can follow on
        // the same row.
        hostField.setLayoutData(layoutData);
        hostField.setText("localhost");
        hostField.setToolTipText("Enter the host address of the data source");

        // Port.
        label = new Label(container, SWT.NONE);
        label.setText("Port");
        portField = new Text(container, SWT.BORDER);
        layoutData = new GridData(GridData.FILL_HORIZONTAL);
        portField.setLayoutData(layoutData);
        // Default port for a new source; edit mode may overwrite it with the stored value.
        portField.setText("8080");
        portField.setToolTipText("Enter the port number to connect to");

        // Path.
        label = new Label(container, SWT.NONE);
        label.setText("Path");
        pathField = new Text(container, SWT.BORDER);
        layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = 3;
        pathField.setLayoutData(layoutData);
        // Path starts empty for a new source.
        pathField.setText("");
        pathField.setToolTipText("Enter the application path of the data source");

        // db-config.
        label = new Label(container, SWT.NONE);
        label.setText("DB-config");
        dbConfigField = new Text(container, SWT.BORDER);
        layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = 3;
        dbConfigField.setLayoutData(layoutData);
        dbConfigField.setToolTipText("Enter the data source configuration");
        
        // User name
        label = new Label(container, SWT.NONE);
        label.setText("User name");
        usernameField = new Text(container, SWT.BORDER);
        layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = 3;
        usernameField.setLayoutData(layoutData);
        usernameField.setToolTipText("Enter the username that will be used to connect to the data source");
        
        // Password.
        label = new Label(container, SWT.NONE);
        label.setText("Password");
        passwordField = new Text(container, SWT.BORDER | SWT.PASSWORD);
        layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = 3;
        passwordField.setLayoutData(layoutData);
        passwordField.setToolTipText("Enter the password that will be used to connect to the data source");

        // datasourceParameters
        label = new Label(container, SWT.NONE);
        label.setText("Data source parameters");
        datasourceParameters = new Text(container, SWT.BORDER);
        datasourceParameters.setText("importer.useFullSchemaName=false");
        layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = 3;
        datasourceParameters.setLayoutData(layoutData);
        datasourceParameters.setToolTipText("Enter the additional data source parameters (see Help F1 for examples)");

        
        // Passes the column count 4 to match this page's grid, unlike the three-column pages,
        // which use the overload without it.
        createAdvancedSettingsSection(container, 4);
        
        createTestConnectionButton(container);

        // initFields runs after every widget above exists, since it writes into them.
        initFields();

        setControl(area);

        // The page counts as complete at once; nothing is validated here.
        setPageComplete(true);
    }

    @Override
    protected boolean shouldcreateJDBCControls() {
        // Returns true; this page reads and writes the inherited jdbcParameters field.
        return true;
    }

    @Override
    public void setVisible(boolean visible) {
        // Only when the owner has a selected type are the title, description and message set from
        // its name.
        super.setVisible(visible);
        if (owner.getDatasourceType() != null) {
            setTitle("Enter data source parameters (" + owner.getDatasourceType().getName() + ")");
            setDescription(String.format("Please enter the %s connection parameters.", owner.getDatasourceType().getName()));
            setMessage(String.format("Please enter the %s connection parameters.", owner.getDatasourceType().getName()));
        }

    }

    @Override
    protected DatasourceTemplate createTemplateInternal(boolean srcTest) throws BackEndException {
        
        // A new template is built per call from the current field texts.
        DatasourceTemplate template = new DatasourceTemplate();
                
        // Connection parameters.
        String s[] = new String[] { 
                DatasourceParametersUtils.getText(hostField, HOST), 
                DatasourceParametersUtils.getText(portField, PORT),
                DatasourceParametersUtils.getText(pathField, PATH),
                DatasourceParametersUtils.getText(dbConfigField, DB_CONFIG),
                DatasourceParametersUtils.getText(usernameField, USER_NAME), 
                DatasourceParametersUtils.getText(passwordField, PASSWORD), 
                DatasourceParametersUtils.getText(jdbcParameters, JDBC_PROPERTIES) };
        // Joins in array order with commas. If getText returns null for path and jdbc-properties,
        // skipNulls leaves five entries (host, port, db-config, user-name, password) joined by
        // four commas.
        String connectionParams = Joiner.on(",").skipNulls().join(s);

        // The alias becomes the template's JNDI name.
        template.setJndiName(alias.getText());

        template.setConnectionOrResourceAdapterProperties(connectionParams.toString());

        // Template
        template.setJbossCliTemplateName(owner.getDatasourceType().getConnectionTemplateName());

        // Translator
        template.setTranslatorName(owner.getDatasourceType().getTranslatorName());

        // Model parameters.
        template.setModelProperties(datasourceParameters.getText());

        // Model and translator properties go in as the raw field texts, not split per key.
        template.setTranslatorProperties(translatorParameters.getText());

        return template;
    }

    @Override
    protected Set<String> getChangedPropsInternal() {
        // Each single field is checked against the key it is written under in
        // createTemplateInternal.
        Set<String> changedProps = new HashSet<String>();
        
        // The changed-property check includes the JDBC properties, since the template and edit mode
        // both use them.
        checkAndAddChangedProp(changedProps, hostField, HOST);
        checkAndAddChangedProp(changedProps, portField, PORT);
        checkAndAddChangedProp(changedProps, pathField, PATH);
        checkAndAddChangedProp(changedProps, dbConfigField, DB_CONFIG);
        checkAndAddChangedProp(changedProps, usernameField, USER_NAME);
        checkAndAddChangedProp(changedProps, passwordField, PASSWORD);
        checkAndAddChangedProp(changedProps, jdbcParameters, JDBC_PROPERTIES);

        // The free-text blocks may hold several entries, so their whole text goes to
        // checkAndAddChangedProps.
        checkAndAddChangedProps(changedProps, datasourceParameters.getText());
        checkAndAddChangedProps(changedProps, translatorParameters.getText());
        return changedProps;    

    }

    private void initFields() {
        // In edit mode the alias is set to the stored name and disabled, so it cannot be changed
        // here.
        if (isEditMode()) {
            alias.setText(getDatasource().getName());
            alias.setEnabled(false);

            // Get connection/ra properties from datasource and copy the values to the fields
            Map<String, String> dsProps = getDatasource().getAllConnectionProperties();
            // Stored values are read by the same keys createTemplateInternal writes; a key missing
            // from the map passes null to copyValue.
            DatasourceParametersUtils.copyValue(dsProps.get(HOST), hostField);
            DatasourceParametersUtils.copyValue(dsProps.get(PORT), portField);
            DatasourceParametersUtils.copyValue(dsProps.get(PATH), pathField);
            DatasourceParametersUtils.copyValue(dsProps.get(DB_CONFIG), dbConfigField);
            DatasourceParametersUtils.copyValue(dsProps.get(USER_NAME), usernameField);
            DatasourceParametersUtils.copyValue(dsProps.get(PASSWORD), passwordField);
            DatasourceParametersUtils.copyValue(dsProps.get(JDBC_PROPERTIES), jdbcParameters);

            // Model and translator properties are copied as whole values into their free-text
            // fields.
            DatasourceParametersUtils.copyValue(getDatasource().getAllModelProperties(), datasourceParameters);
            DatasourceParametersUtils.copyValue(getDatasource().getAllTranslatorProperties(), translatorParameters);
        } 
        
        // Runs in both modes, after any edit-mode copying above.
        initAdvancedConnectionProperties();
    }
}
