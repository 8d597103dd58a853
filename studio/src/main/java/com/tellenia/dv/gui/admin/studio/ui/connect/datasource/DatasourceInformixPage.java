/*
 * Builds an SWT wizard page that collects Informix connection settings and turns them into a
 * DatasourceTemplate. createControl lays out labelled text fields on a three-column grid and adds
 * the inherited advanced-settings section and test button. It then calls initFields, which in edit
 * mode fills the fields from the stored datasource. createTemplateInternal,
 * getChangedPropsInternal and initFields all read the same fields under the same property keys, so
 * renaming a key means changing all three. The page's own Text fields are assigned only in
 * createControl, so the other methods depend on it having run first.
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
 * The Class DatasourceInformixPage.
 */
public class DatasourceInformixPage extends DatasourceParameters {

    /**
     * Property keys under which each field's value is written into the connection string and read
     * back from the stored connection properties in edit mode.
     */
    private static final String HOST = "host";
    private static final String PORT = "port";
    private static final String SERVER = "server-name";
    private static final String USER_NAME = "user-name";
    private static final String PASSWORD = "password";
    private static final String JDBC_PROPERTIES = "jdbc-properties";

    /**
     * Unlike the other keys, this one is a protected instance field rather than a static constant,
     * so a subclass can assign a different database key; createTemplateInternal,
     * getChangedPropsInternal and initFields all read it at call time.
     */
    protected String DB = "db";
    
    /**
     * Protected so subclasses can reach the widgets; each stays null until createControl assigns
     * it.
     */
    protected Text hostField;
    protected Text portField;
    protected Text dbField;
    protected Label dbLabel;
    protected Text serverField;
    protected Text passwordField;
    protected Text usernameField;
    
    /**
     * The two constructors differ only in whether an existing Schema is handed to the base class;
     * initFields reads stored values through the base class's isEditMode and getDatasource.
     */
    public DatasourceInformixPage(IDatasourceWizard owner) {
        super("Enter data source parameters", owner);
    }

    public DatasourceInformixPage(IDatasourceWizard owner, Schema datasource) {
        super("Enter data source parameters", owner, datasource);
    }

    
    @Override
    public void createControl(Composite parent) {

        // Canvas.
        Composite area = new Composite(parent, SWT.NONE);
        // The outer one-column composite becomes the page's control (see setControl below); the
        // container inside it holds the form.
        area.setLayout(new GridLayout(1, false));

        // Container for content.
        Composite container = new Composite(area, SWT.NONE);
        container.setLayoutData(new GridData(GridData.FILL_BOTH));
        // Three columns: each row is a label in the first column and a text field spanning the
        // other two, which is why every row below sets horizontalSpan = 2.
        container.setLayout(new GridLayout(3, false));

        // Alias.
        Label label = new Label(container, SWT.NONE);
        label.setText("Alias");
        alias = new Text(container, SWT.BORDER);
        GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = 2;
        alias.setLayoutData(layoutData);
        // Focus starts on the alias, and aliasNameListener is notified on each edit of it.
        alias.setFocus();
        alias.addModifyListener(aliasNameListener);
        alias.setToolTipText("Enter the alias the data source will have on the CData Virtuality Server");

        // Host address.
        label = new Label(container, SWT.NONE);
        label.setText("Host");
        hostField = new Text(container, SWT.BORDER);
        layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = 2;
        hostField.setLayoutData(layoutData);
        // Default host for a new source; in edit mode initFields may overwrite it with the stored
        // value.
        hostField.setText("localhost");
        hostField.setToolTipText("Enter the host address of the data source");

        // Port.
        label = new Label(container, SWT.NONE);
        label.setText("Port");
        portField = new Text(container, SWT.BORDER);
        layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = 2;
        portField.setLayoutData(layoutData);
        portField.setToolTipText("Enter the port number to connect to");
      
        // Database name.
        dbLabel = new Label(container, SWT.NONE);
        dbLabel.setText("Database");
        dbField = new Text(container, SWT.BORDER);
        layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = 2;
        dbField.setLayoutData(layoutData);
        dbField.setToolTipText("Enter the name of the database in the data source");
        
        // Server.
        label = new Label(container, SWT.NONE);
        label.setText("Server name");
        serverField = new Text(container, SWT.BORDER);
        layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = 2;
        serverField.setLayoutData(layoutData);
        serverField.setToolTipText("Enter the name of the Informix server");

        // User name
        label = new Label(container, SWT.NONE);
        label.setText("User name");
        usernameField = new Text(container, SWT.BORDER);
        layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = 2;
        usernameField.setLayoutData(layoutData);
        usernameField.setToolTipText("Enter the username that will be used to connect to the data source");
        
        // Password.
        label = new Label(container, SWT.NONE);
        label.setText("Password");
        passwordField = new Text(container, SWT.BORDER | SWT.PASSWORD);
        layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = 2;
        passwordField.setLayoutData(layoutData);
        passwordField.setToolTipText("Enter the password that will be used to connect to the data source");

        // Parameters
        label = new Label(container, SWT.NONE);
        label.setText("Data source parameters");
        datasourceParameters = new Text(container, SWT.BORDER);
        // Preset model properties; the importer.tableTypes value is quoted because it contains a
        // comma, the same character that separates the entries.
        datasourceParameters.setText("importer.useFullSchemaName=false,importer.tableTypes=\"TABLE,VIEW\"");
        layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = 2;
        datasourceParameters.setLayoutData(layoutData);
        datasourceParameters.setToolTipText("Enter the additional data source parameters (see Help F1 for examples)");

        // The advanced section and test button follow the form rows, so they appear below them in
        // the grid.
        createAdvancedSettingsSection(container);
        
        createTestConnectionButton(container);

        // initFields comes after every widget above has been built, since it writes into them.
        initFields();

        // Registers the outer composite as the page's control, as a JFace wizard page requires.
        setControl(area);

        // Marks the page complete at once; no field is validated here before the wizard may move
        // on or finish.
        setPageComplete(true);
    }

    @Override
    protected boolean shouldcreateJDBCControls() {
        // Returns true, whereas DatasourceOLAPMondrianParameters does not override this hook; this
        // page reads and writes the inherited jdbcParameters field.
        return true;
    }

    @Override
    public void setVisible(boolean visible) {
        // The base call runs first. Then, only when the owner wizard has a selected type, its name
        // goes into the title, description and message; with no type, the previous texts stay.
        super.setVisible(visible);
        if (owner.getDatasourceType() != null) {
            setTitle("Enter data source parameters (" + owner.getDatasourceType().getName() + ")");
            setDescription(String.format("Please enter the %s connection parameters.", owner.getDatasourceType().getName()));
            setMessage(String.format("Please enter the %s connection parameters.", owner.getDatasourceType().getName()));
        }

    }

    @Override
    protected DatasourceTemplate createTemplateInternal(boolean srcTest) throws BackEndException {

        // A fresh template is built on each call from the current field texts.
        DatasourceTemplate template = new DatasourceTemplate();

        // Connection parameters.
        String s[] = new String[] { 
                DatasourceParametersUtils.getText(hostField, HOST), 
                DatasourceParametersUtils.getText(portField, PORT),
                DatasourceParametersUtils.getText(dbField, DB),
                DatasourceParametersUtils.getText(serverField, SERVER), 
                DatasourceParametersUtils.getText(usernameField, USER_NAME), 
                DatasourceParametersUtils.getText(passwordField, PASSWORD), 
                DatasourceParametersUtils.getText(jdbcParameters, JDBC_PROPERTIES) };
        // Joins the entries in array order with commas. skipNulls drops any entry for which
        // getText returned null: if port and jdbc-properties give null, the result holds the other
        // five entries joined by four commas, with no empty slots.
        String connectionParams = Joiner.on(",").skipNulls().join(s);

        // The alias becomes the template's JNDI name.
        template.setJndiName(alias.getText());

        template.setConnectionOrResourceAdapterProperties(connectionParams);

        // Template
        template.setJbossCliTemplateName(owner.getDatasourceType().getConnectionTemplateName());

        // Translator
        template.setTranslatorName(owner.getDatasourceType().getTranslatorName());

        // Model parameters.
        template.setModelProperties(datasourceParameters.getText());

        // Model and translator properties are passed as the raw field texts, not split per key
        // like the connection entries.
        template.setTranslatorProperties(translatorParameters.getText());

        return template;
    }

    @Override
    protected Set<String> getChangedPropsInternal() {
        // Each single field is checked against the key it is written under in
        // createTemplateInternal.
        Set<String> changedProps = new HashSet<String>();

        checkAndAddChangedProp(changedProps, hostField, HOST);
        checkAndAddChangedProp(changedProps, portField, PORT);
        checkAndAddChangedProp(changedProps, dbField, DB);
        checkAndAddChangedProp(changedProps, serverField, SERVER);
        checkAndAddChangedProp(changedProps, usernameField, USER_NAME);
        checkAndAddChangedProp(changedProps, passwordField, PASSWORD);
        checkAndAddChangedProp(changedProps, jdbcParameters, JDBC_PROPERTIES);

        // The two free-text parameter fields can hold several entries each, so their whole text
        // goes to checkAndAddChangedProps instead of being paired with one key.
        checkAndAddChangedProps(changedProps, datasourceParameters.getText());
        checkAndAddChangedProps(changedProps, translatorParameters.getText());
        return changedProps;
    }

    protected void initFields() {
        // In edit mode the alias is set to the stored name and disabled, so it cannot be changed
        // from this page.
        if (isEditMode()) {
            alias.setText(getDatasource().getName());
            alias.setEnabled(false);

            // Get connection/ra properties from datasource and copy the values to the fields
            Map<String, String> dsProps = getDatasource().getAllConnectionProperties();
            // Stored connection properties are read by the same keys createTemplateInternal
            // writes, so each saved value returns to its own field; a key absent from the map
            // passes null to copyValue.
            DatasourceParametersUtils.copyValue(dsProps.get(HOST), hostField);
            DatasourceParametersUtils.copyValue(dsProps.get(PORT), portField);
            DatasourceParametersUtils.copyValue(dsProps.get(DB), dbField);
            DatasourceParametersUtils.copyValue(dsProps.get(SERVER), serverField);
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

    public void setJdbcParametersString(String parameters) {
        // Replaces the text of the inherited jdbcParameters widget, which must already exist when
        // this is called.
        jdbcParameters.setText(parameters);    
    }

}
