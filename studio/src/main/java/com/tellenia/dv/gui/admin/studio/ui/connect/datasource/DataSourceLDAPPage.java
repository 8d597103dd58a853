/*
 * Wizard page that collects LDAP connection settings (alias, host, port, user DN, password,
 * timeout) and free-form model parameters, and turns them into a DatasourceTemplate. createControl
 * builds the widgets and then calls initFields, which fills them from the stored Schema in edit
 * mode. createTemplateInternal and getChangedPropsInternal both read the Text fields, so they need
 * createControl to have run first. The page shares alias, datasourceParameters,
 * translatorParameters and owner with its DatasourceParameters base class.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.Schemas.DatasourceTemplate;
import com.tellenia.dv.gui.admin.backend.Schemas.LDAPSchemaPropertiesParser;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.backend.Schemas.SchemaPropertiesParser;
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

public class DataSourceLDAPPage extends DatasourceParameters {
    /**
     * Each key is used three ways: to tag a value in the connection string, to name a changed
     * property, and to look up the stored value in edit mode, so renaming one changes all three at
     * once.
     */
    private static final String HOST = "host";
    private static final String PASSWORD = "password";
    private static final String PORT = "port";
    private static final String TIMEOUT = "timeout";
    private static final String USER_DN = "user-dn";

    /**
     * GUI controls
     */
    private Text hostField;
    private Text passwordField;
    private Text portField;
    private Text timeOut;
    private Text userDNField;

    public DataSourceLDAPPage(IDatasourceWizard owner) {
        super("Enter data source parameters", owner);
    }

    /**
     * Takes an existing Schema, which initFields later reads through getDatasource to prefill the
     * form and lock the alias when isEditMode holds.
     */
    public DataSourceLDAPPage(IDatasourceWizard owner, Schema datasource) {
        super("Enter data source parameters", owner,datasource);
    }

    @Override
    protected SchemaPropertiesParser createSchemaPropertiesParser() {
        // Overrides the base class's factory hook, so the base class parses properties with the
        // LDAP variant of SchemaPropertiesParser.
        return new LDAPSchemaPropertiesParser();
    }
    @Override
	public void createControl(Composite parent) {

        Composite area = new Composite(parent, SWT.NONE);
        area.setLayout(new GridLayout(1, false));

        // Container composite
        Composite container = new Composite(area, SWT.NONE);

        container.setLayoutData(new GridData(GridData.FILL_BOTH));
        // Three columns: every row is a one-column label followed by a field with horizontalSpan
        // 2, so each label and its input fill exactly one row.
        container.setLayout(new GridLayout(3, false));

        // Top part

        // Connection alias name
        Label l = new Label(container, SWT.NONE);
        l.setText("Alias");
        alias = new Text(container, SWT.BORDER);
        GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = 2;
        alias.setLayoutData(layoutData);
        alias.setFocus();
        alias.addModifyListener(aliasNameListener);
        alias.setToolTipText("Enter the alias the data source will have on the CData Virtuality Server");

        l = new Label(container, SWT.NONE);
        l.setText("Host");
        hostField = new Text(container, SWT.BORDER);
        layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = 2;
        hostField.setLayoutData(layoutData);
        // Default for a new data source; in edit mode initFields passes the stored host to
        // copyValue for this field.
        hostField.setText("localhost");
        hostField.setToolTipText("Enter the host address of the data source");

        l = new Label(container, SWT.NONE);
        l.setText("Port");
        portField = new Text(container, SWT.BORDER);
        layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = 2;
        portField.setLayoutData(layoutData);
        // 389 is the standard plain LDAP port; like the host, this default can be replaced from
        // the stored properties by initFields.
        portField.setText("389");
        portField.setToolTipText("Enter the port number to connect to");

        l = new Label(container, SWT.NONE);
        l.setText("User DN");
        userDNField =  new Text(container, SWT.BORDER);
        layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = 2;
        userDNField.setLayoutData(layoutData);
        userDNField.setToolTipText("Enter the user's distinguished name");

        l = new Label(container, SWT.NONE);
        l.setText("Password");
        // SWT.PASSWORD only masks the typed characters on screen; createTemplateInternal still
        // reads the plain text into the connection string.
        passwordField = new Text(container,  SWT.BORDER | SWT.PASSWORD);
        layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = 2;
        passwordField.setLayoutData(layoutData);
        passwordField.setToolTipText("Enter the password that will be used to connect to the data source");

        l = new Label(container, SWT.NONE);
        l.setText("Timeout");
        timeOut = new Text(container,  SWT.BORDER);
        layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = 2;
        timeOut.setLayoutData(layoutData);
        // The field starts at -1 and is added to the connection string built in
        // createTemplateInternal and checked in getChangedPropsInternal.
        timeOut.setText("-1");
        timeOut.setToolTipText("Enter the connection timeout in seconds");

        l = new Label(container, SWT.NONE);
        l.setText("Data source parameters");
        datasourceParameters = new Text(container, SWT.BORDER);
        datasourceParameters.setText("importer.useFullSchemaName=false");
        layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = 2;
        datasourceParameters.setLayoutData(layoutData);
        datasourceParameters.setToolTipText("Enter the additional data source parameters (see Help F1 for examples)");


        // Built before the translator string is set and before initFields, so the advanced widgets
        // exist when they are written to.
        createAdvancedSettingsSection(container);

        // Set before initFields runs, so in edit mode the stored translator properties are passed
        // to copyValue after this default.
        setTranslatorParametersString
                ("supportsNativeQueries=true");

        createTestConnectionButton(container);

        initFields();

        setControl(area);
        // The page reports complete at once; no field has to be filled before the wizard can move
        // on.
        setPageComplete(true);
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        // If the wizard has no type chosen yet, the generic title given in the constructor stays.
        if(owner.getDatasourceType()!=null){
            setTitle("Enter data source parameters ("+owner.getDatasourceType().getName()+")");
            setDescription(String.format("Please enter the %s connection parameters.",owner.getDatasourceType().getName()));
            setMessage(String.format("Please enter the %s connection parameters.",owner.getDatasourceType().getName()));
        }
    }


    @Override
    protected DatasourceTemplate createTemplateInternal(boolean skipValidation) throws BackEndException {
        DatasourceTemplate template = new DatasourceTemplate();

        // Array order fixes the order of entries in the joined string: host, port, user DN,
        // password, timeout.
        String [] connectionparamsArr = { DatasourceParametersUtils.getText(hostField,HOST),
                DatasourceParametersUtils.getText(portField,PORT), DatasourceParametersUtils.getText(userDNField,USER_DN),DatasourceParametersUtils.getText(passwordField,PASSWORD),
                DatasourceParametersUtils.getText(timeOut,TIMEOUT)};
        // skipNulls drops any null entry returned by getText, so no empty slot or doubled comma
        // appears between the remaining entries.
        String connectionParams = Joiner.on(",").skipNulls().join(connectionparamsArr);

        template.setJndiName(alias.getText());
        template.setConnectionOrResourceAdapterProperties(connectionParams);
        // Unlike setVisible, this assumes the wizard already has a datasource type; a null type
        // throws NullPointerException here.
        template.setJbossCliTemplateName(owner.getDatasourceType().getConnectionTemplateName());
        template.setTranslatorName(owner.getDatasourceType().getTranslatorName());
        template.setModelProperties(datasourceParameters.getText());
        template.setTranslatorProperties(translatorParameters.getText());

        return template;
    }


    /**
     * Lists the property keys whose field values differ from the stored ones. Timeout is
     * checked here as well.
     */
    @Override
    protected Set<String> getChangedPropsInternal() {
        Set<String> changedProps = new HashSet<>();

        checkAndAddChangedProp(changedProps, hostField, HOST);
        checkAndAddChangedProp(changedProps, portField, PORT);
        checkAndAddChangedProp(changedProps, userDNField, USER_DN);
        checkAndAddChangedProp(changedProps, passwordField, PASSWORD);
        checkAndAddChangedProp(changedProps, timeOut, TIMEOUT);

        // Model and translator parameters have no fixed keys, so their whole comma-separated
        // strings go to the base class's checkAndAddChangedProps.
        checkAndAddChangedProps(changedProps, datasourceParameters.getText());
        checkAndAddChangedProps(changedProps, translatorParameters.getText());

        return changedProps;
    }

    private void initFields() {
        // Only edit mode loads stored values; a new data source keeps the defaults set in
        // createControl, and an existing one's alias is locked.
        if (isEditMode()) {
            alias.setText(getDatasource().getName());
            alias.setEnabled(false);

            // Stored connection properties are looked up with the same key constants the
            // connection string uses.
            Map<String, String> dsProps = getDatasource().getAllConnectionProperties();
            DatasourceParametersUtils.copyValue(dsProps.get(HOST), hostField);
            DatasourceParametersUtils.copyValue(dsProps.get(PORT), portField);
            DatasourceParametersUtils.copyValue(dsProps.get(USER_DN), userDNField);
            DatasourceParametersUtils.copyValue(dsProps.get(PASSWORD), passwordField);
            DatasourceParametersUtils.copyValue(dsProps.get(TIMEOUT), timeOut);
            DatasourceParametersUtils.copyValue(getDatasource().getAllModelProperties(), datasourceParameters);
            DatasourceParametersUtils.copyValue(getDatasource().getAllTranslatorProperties(), translatorParameters);
        }

        initAdvancedConnectionProperties();

    }

}
