/*
 * Wizard page for an Azure Blob data source: a protocol combo offering https or http, account
 * name, account key, SAS token, container name and prefix, plus free-form model parameters and the
 * base class's advanced section. createControl builds the widgets and calls initFields to prefill
 * them from the stored Schema in edit mode. createTemplateInternal joins the six connection values
 * into one comma-separated string for a DatasourceTemplate, and getChangedPropsInternal checks the
 * same six keys; both read the widgets, so createControl must have run first. Unlike the LDAP page
 * it adds no test-connection button and sets no default translator parameters.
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
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class DatasourceAzureBlobPage extends DatasourceParameters {

    /**
     * Key names shared by the connection string, the changed-property check and the lookup of
     * stored connection properties, so changing one here moves all three.
     */
    private final static String ACCOUNT_NAME = "accountName";
    private final static String ACCOUNT_KEY = "accountKey";
    private final static String SAS_TOKEN = "sasToken";
    private final static String CONTAINER_NAME = "containerName";
    private final static String PREFIX = "prefix";
    private final static String DEFAULT_ENDPOINTS_PROTOCOL = "defaultEndpointsProtocol";

    /**
     * GUI controls
     */
    private Text accountNameField;
    private Text accountKeyField;
    private Text sasTokenField;
    private Text containerNameField;
    private Text prefixField;
    private Combo defaultEndpointsProtocolField;

    /**
     * Protected constructors: the first for a new data source, the second passes an existing
     * Schema that initFields reads through getDatasource when isEditMode holds.
     */
    protected DatasourceAzureBlobPage(IDatasourceWizard owner) {
        super("Enter data source parameters", owner);
    }

    protected DatasourceAzureBlobPage(IDatasourceWizard owner, Schema datasource) {
        super("Enter data source parameters", owner, datasource);
    }


    @Override
    public void createControl(Composite parent) {

        Composite area = new Composite(parent, SWT.NONE);
        area.setLayout(new GridLayout(1, false));

        // Container composite
        Composite container = new Composite(area, SWT.NONE);

        container.setLayoutData(new GridData(GridData.FILL_BOTH));
        // Three columns so each label takes one column and its field, spanning two, fills the rest
        // of the row.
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

        // Middle part
        l = new Label(container, SWT.NONE);
        l.setText("Default Endpoints Protocol");
        // READ_ONLY stops typing into the combo, so the user can only pick one of the items set
        // below.
        defaultEndpointsProtocolField = new Combo(container, SWT.BORDER | SWT.READ_ONLY);
        layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = 2;
        defaultEndpointsProtocolField.setItems(new String[]{"https", "http"});
        // Index 0 makes https the default for a new data source.
        defaultEndpointsProtocolField.select(0);
        defaultEndpointsProtocolField.setLayoutData(layoutData);


        l = new Label(container, SWT.NONE);
        l.setText("Account Name");
        accountNameField = new Text(container, SWT.BORDER);
        layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = 2;
        accountNameField.setLayoutData(layoutData);
        accountNameField.setToolTipText("Enter the Key ID for authentication");

        l = new Label(container, SWT.NONE);
        l.setText("Account key");
        // The account key and the SAS token below are masked on screen only;
        // createTemplateInternal still reads their plain text into the connection string.
        accountKeyField = new Text(container, SWT.BORDER | SWT.PASSWORD);
        layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = 2;
        accountKeyField.setLayoutData(layoutData);
        accountKeyField.setToolTipText("Enter the Secret Key for authentication");

        l = new Label(container, SWT.NONE);
        l.setText("SAS Token");
        sasTokenField = new Text(container, SWT.BORDER | SWT.PASSWORD);
        layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = 2;
        sasTokenField.setLayoutData(layoutData);
        sasTokenField.setToolTipText("Enter the SAS Token for authentication");


        l = new Label(container, SWT.NONE);
        l.setText("Container name");
        containerNameField = new Text(container, SWT.BORDER);
        layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = 2;
        containerNameField.setLayoutData(layoutData);
        containerNameField.setToolTipText("Enter the name of the Bucket on the Amazon S3 service");

        l = new Label(container, SWT.NONE);
        l.setText("Prefix");
        prefixField = new Text(container, SWT.BORDER);
        layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = 2;
        prefixField.setLayoutData(layoutData);
        prefixField.setToolTipText("Enter the Prefix to return only results whose names begin with it");


        l = new Label(container, SWT.NONE);
        l.setText("Data source parameters");
        datasourceParameters = new Text(container, SWT.BORDER);
        // Default model property for a new data source; in edit mode initFields passes the stored
        // model properties to copyValue instead.
        datasourceParameters.setText("importer.useFullSchemaName=false");
        layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = 2;
        datasourceParameters.setLayoutData(layoutData);
        datasourceParameters.setToolTipText("Enter the additional data source parameters (see Help F1 for examples)");

        // Created before initFields, which ends with initAdvancedConnectionProperties for this
        // section.
        createAdvancedSettingsSection(container);

        initFields();

        setControl(area);
        // The page is complete at once; no field has to be filled before the wizard can proceed.
        setPageComplete(true);
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        // Requires the wizard to have chosen a datasource type before the page is shown, since
        // getName is called on it directly three times.
        setTitle("Enter data source parameters (" + owner.getDatasourceType().getName() + ")");
        setDescription(String.format("Please enter the %s connection parameters.", owner.getDatasourceType().getName()));
        setMessage(String.format("Please enter the %s connection parameters.", owner.getDatasourceType().getName()));
    }


    @Override
    protected DatasourceTemplate createTemplateInternal(boolean skipValidation) throws BackEndException {
        DatasourceTemplate template = new DatasourceTemplate();

        // Array order fixes the order of entries in the joined string: protocol, account name,
        // account key, SAS token, container, prefix.
        String[] connectionparamsArr = {
                DatasourceParametersUtils.getText(defaultEndpointsProtocolField, DEFAULT_ENDPOINTS_PROTOCOL),
                DatasourceParametersUtils.getText(accountNameField, ACCOUNT_NAME),
                DatasourceParametersUtils.getText(accountKeyField, ACCOUNT_KEY),
                DatasourceParametersUtils.getText(sasTokenField, SAS_TOKEN),
                DatasourceParametersUtils.getText(containerNameField, CONTAINER_NAME), DatasourceParametersUtils.getText(prefixField, PREFIX)
        };
        // skipNulls leaves out any null result from getText, so the remaining entries join without
        // empty slots or doubled commas.
        String connectionParams = Joiner.on(",").skipNulls().join(connectionparamsArr);

        template.setJndiName(alias.getText());
        template.setConnectionOrResourceAdapterProperties(connectionParams);
        // The connection template and translator names come from the selected datasource type, not
        // from any field on this page.
        template.setJbossCliTemplateName(owner.getDatasourceType().getConnectionTemplateName());
        template.setTranslatorName(owner.getDatasourceType().getTranslatorName());
        template.setModelProperties(datasourceParameters.getText());
        template.setTranslatorProperties(translatorParameters.getText());

        return template;
    }

    @Override
    protected Set<String> getChangedPropsInternal() {
        // A HashSet, so a key reported by more than one check is listed once and no order is kept.
        Set<String> changedProps = new HashSet<>();

        // Same six keys as the template's connection string, so a field added there needs a
        // matching check here.
        checkAndAddChangedProp(changedProps, defaultEndpointsProtocolField, DEFAULT_ENDPOINTS_PROTOCOL);
        checkAndAddChangedProp(changedProps, accountNameField, ACCOUNT_NAME);
        checkAndAddChangedProp(changedProps, accountKeyField, ACCOUNT_KEY);
        checkAndAddChangedProp(changedProps, sasTokenField, SAS_TOKEN);
        checkAndAddChangedProp(changedProps, containerNameField, CONTAINER_NAME);
        checkAndAddChangedProp(changedProps, prefixField, PREFIX);

        // Model and translator parameters have no fixed keys, so their whole comma-separated
        // strings go to checkAndAddChangedProps.
        checkAndAddChangedProps(changedProps, datasourceParameters.getText());
        checkAndAddChangedProps(changedProps, translatorParameters.getText());

        return changedProps;
    }

    private void initFields() {
        // Only edit mode loads stored values; a new data source keeps the defaults set in
        // createControl.
        if (isEditMode()) {

            alias.setText(getDatasource().getName());
            // The alias of an existing data source is shown but cannot be changed.
            alias.setEnabled(false);

            // Stored values are looked up with the same key constants used to build the connection
            // string.
            Map<String, String> dsProps = getDatasource().getAllConnectionProperties();
            DatasourceParametersUtils.copyValue(dsProps.get(DEFAULT_ENDPOINTS_PROTOCOL), defaultEndpointsProtocolField);
            DatasourceParametersUtils.copyValue(dsProps.get(ACCOUNT_NAME), accountNameField);
            DatasourceParametersUtils.copyValue(dsProps.get(ACCOUNT_KEY), accountKeyField);
            DatasourceParametersUtils.copyValue(dsProps.get(SAS_TOKEN), sasTokenField);
            DatasourceParametersUtils.copyValue(dsProps.get(CONTAINER_NAME), containerNameField);
            DatasourceParametersUtils.copyValue(dsProps.get(PREFIX), prefixField);

            DatasourceParametersUtils.copyValue(getDatasource().getAllModelProperties(), datasourceParameters);
            DatasourceParametersUtils.copyValue(getDatasource().getAllTranslatorProperties(), translatorParameters);
        }

        // Runs in both modes, after the basic fields have been filled.
        initAdvancedConnectionProperties();
    }
}
