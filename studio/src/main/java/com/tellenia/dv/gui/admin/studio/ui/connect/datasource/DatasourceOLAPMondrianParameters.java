/*
 * Builds a wizard page for Mondrian OLAP data sources, with an alias, a db-config text,
 * credentials and free-text model parameters, and converts these into a DatasourceTemplate.
 * createControl builds the widgets on a three-column grid, then calls initFields, which in edit
 * mode copies stored values back into them. createTemplateInternal writes the db-config, user-name
 * and password entries as one comma-separated connection string, and getChangedPropsInternal
 * checks the same three keys. Unlike the Informix and XMLA pages, this page neither writes nor
 * compares a jdbc-properties entry.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.Schemas.DatasourceTemplate;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.typeselector.Datasource;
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
 * The Class DatasourceOLAPMondrianParameters.
 */
public class DatasourceOLAPMondrianParameters extends  DatasourceParameters {

    /**
     * Connection-property keys, each used for writing the template, comparing changes and reading
     * stored values, so the three uses must stay in step.
     */
    private static final String PASSWORD = "password";
    private static final String USER_NAME = "user-name";
    private static final String DB_CONFIG = "db-config";
    
    /**
     * Assigned only in createControl, so null before it runs.
     */
    private Text dbConfigField;
    private Text passwordField;
    private Text usernameField;
    
    public DatasourceOLAPMondrianParameters(IDatasourceWizard owner) {
        super("Enter data source parameters", owner);
    }

    public DatasourceOLAPMondrianParameters(IDatasourceWizard owner, Schema datasource) {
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
        // Each row is a label in the first column and a field spanning the other two, hence
        // horizontalSpan = 2 throughout.
        container.setLayout(new GridLayout(3, false));

        // Alias.
        Label label = new Label(container, SWT.NONE);
        label.setText("Alias");
        alias = new Text(container, SWT.BORDER);
        GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = 2;
        alias.setLayoutData(layoutData);
        alias.setFocus();
        alias.addModifyListener(aliasNameListener);
        alias.setToolTipText("Enter the alias the data source will have on the CData Virtuality Server");

        // db-config.
        label = new Label(container, SWT.NONE);
        label.setText("DB-config");
        dbConfigField = new Text(container, SWT.BORDER);
        layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = 2;
        dbConfigField.setLayoutData(layoutData);
        dbConfigField.setToolTipText("Enter the data source configuration");
        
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

        // datasourceParameters
        label = new Label(container, SWT.NONE);
        label.setText("Data source parameters");
        datasourceParameters = new Text(container, SWT.BORDER);
        // Default model properties for a new source; unlike the Informix page, no table-type list
        // is preset.
        datasourceParameters.setText("importer.useFullSchemaName=false");
        layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = 2;
        datasourceParameters.setLayoutData(layoutData);
        datasourceParameters.setToolTipText("Enter the additional data source parameters (see Help F1 for examples)");

        
        // Uses the overload without a column count; the XMLA page, with its four-column grid,
        // passes 4.
        createAdvancedSettingsSection(container);
        
        createTestConnectionButton(container);

        // initFields runs after every widget above exists, since it writes into them.
        initFields();

        setControl(area);

        // The page counts as complete at once; nothing is validated here.
        setPageComplete(true);
    }
    
    @Override
    public void setVisible(boolean visible) {
        // Only when the owner has a selected type are the title, description and message set from
        // its name; otherwise the earlier texts remain.
        super.setVisible(visible);
        if (owner.getDatasourceType() != null) {
            setTitle("Enter data source parameters (" + owner.getDatasourceType().getName() + ")");
            setDescription(String.format("Please enter the %s connection parameters.", owner.getDatasourceType().getName()));
            setMessage(String.format("Please enter the %s connection parameters.", owner.getDatasourceType().getName()));
        }

    }

    /**
     * In edit mode, fixes and disables the alias, then copies the three connection values and the
     * two free-text parameter blocks into their fields; initAdvancedConnectionProperties runs in
     * every case.
     */
    private void initFields() {
        if (isEditMode()) {
            alias.setText(getDatasource().getName());
            alias.setEnabled(false);

            // Get connection/ra properties from datasource and copy the values to the fields
            Map<String, String> dsProps = getDatasource().getAllConnectionProperties();
            // A key missing from the stored map passes null to copyValue.
            DatasourceParametersUtils.copyValue(dsProps.get(DB_CONFIG), dbConfigField);
            DatasourceParametersUtils.copyValue(dsProps.get(USER_NAME), usernameField);
            DatasourceParametersUtils.copyValue(dsProps.get(PASSWORD), passwordField);

            DatasourceParametersUtils.copyValue(getDatasource().getAllModelProperties(), datasourceParameters);
            DatasourceParametersUtils.copyValue(getDatasource().getAllTranslatorProperties(), translatorParameters);
        } 
        
        initAdvancedConnectionProperties();
    }

    @Override
    protected DatasourceTemplate createTemplateInternal(boolean srcTest) throws BackEndException {
        
        // A new template is built per call from the current field texts.
        DatasourceTemplate template = new DatasourceTemplate();
                
        boolean isMySource =  owner.getDatasourceType().getConnectionTemplateName().equalsIgnoreCase(Datasource.TELLENIA.getConnectionTemplateName());
        
        // Connection parameters.
        String s[] = new String[] { 
                DatasourceParametersUtils.getText(dbConfigField, DB_CONFIG),
                DatasourceParametersUtils.getText(usernameField, USER_NAME), 
                DatasourceParametersUtils.getText(passwordField, PASSWORD)};
        // Joins in the order db-config, user-name, password. skipNulls drops entries for which
        // getText returned null, so if the password gives null, the result has two entries and one
        // comma.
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

        // Model and translator properties go in as the raw field texts.
        template.setTranslatorProperties(translatorParameters.getText());

        return template;
    }

    @Override
    protected Set<String> getChangedPropsInternal() {
        // Only the three connection keys are checked singly; the free-text blocks are passed whole
        // to checkAndAddChangedProps.
        Set<String> changedProps = new HashSet<String>();
        
        checkAndAddChangedProp(changedProps, dbConfigField, DB_CONFIG);
        checkAndAddChangedProp(changedProps, usernameField, USER_NAME);
        checkAndAddChangedProp(changedProps, passwordField, PASSWORD);
       
        checkAndAddChangedProps(changedProps, datasourceParameters.getText());
        checkAndAddChangedProps(changedProps, translatorParameters.getText());
        return changedProps;    

    }
}
