/*
 * Builds a wizard page that collects the account name, account key, endpoint protocol and endpoint
 * suffix for a table storage data source, and turns them into a DatasourceTemplate. Unlike the
 * JDBC pages, it extends DatasourceParameters directly and keeps its own private initFields, which
 * createControl calls once every widget exists. In edit mode, initFields fills the fields from the
 * stored data source and locks the alias. createTemplateInternal joins the four values into one
 * comma-separated connection string. getChangedPropsInternal reports changed keys from the same
 * four fields plus the model and translator property text.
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
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class DatasourceAzureTableParameters extends DatasourceParameters {

    private static final String AZURE_TABLE_DATA_STRING = "Enter Azure Table Storage connection parameters";

    /**
     * Keys used both when writing the connection string and when reading stored connection
     * properties back in edit mode.
     */
    private static final String ACCOUNT_NAME = "accountName";
    private static final String ACCOUNT_KEY = "accountKey";
    private static final String DEFAULT_ENDPOINTS_PROTOCOL = "defaultEndpointsProtocol";
    private static final String ENDPOINT_SUFFIX = "endpointSuffix";

    private Text accountNameField;
    private Text accountKeyField;
    private Text defaultEndpointsProtocolField;
    private Text endpointSuffixField;

    public DatasourceAzureTableParameters(IDatasourceWizard owner) {
        super(AZURE_TABLE_DATA_STRING, owner);
    }

    public DatasourceAzureTableParameters(IDatasourceWizard owner, Schema datasource) {
        super(AZURE_TABLE_DATA_STRING, owner, datasource);
    }

    @Override
    public void createControl( Composite parent ) {
        super.setImageDescriptor(UiTools.getPNGImageDescriptor("connect64"));

        // create the top level composite for the page
        Composite area = new Composite(parent, SWT.NONE);
        area.setLayout(new GridLayout(1, false));

        // create a composite to subdivide area into columns
        Composite container = new Composite(area, SWT.NONE);
        container.setLayoutData(new GridData(GridData.FILL_BOTH));
        // Three columns: each label takes one, and its field spans two, so every label-field pair
        // fills a full row.
        container.setLayout(new GridLayout(3, false));

        Label l = new Label(container, SWT.NONE);
        l.setText("Alias");
        alias = new Text(container, SWT.BORDER);
        GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = 2;
        alias.setLayoutData(layoutData);
        // Only the alias has the inherited modify listener attached; the other fields have none.
        alias.addModifyListener(aliasNameListener);
        alias.setToolTipText("Enter the alias the data source will have on the CData Virtuality Server");

        // Account name
        l = new Label(container, SWT.NONE);
        l.setText("Account name");
        accountNameField = new Text(container, SWT.BORDER);
        // The four account fields reuse the alias's GridData object, so they share its span of two
        // columns.
        accountNameField.setLayoutData(layoutData);

        // Account key
        l = new Label(container, SWT.NONE);
        l.setText("Account key");
        accountKeyField = new Text(container, SWT.BORDER);
        accountKeyField.setLayoutData(layoutData);

        // Default endpoints protocol
        l = new Label(container, SWT.NONE);
        l.setText("Default endpoints protocol");
        defaultEndpointsProtocolField = new Text(container, SWT.BORDER);
        defaultEndpointsProtocolField.setLayoutData(layoutData);
        // Only the protocol gets a default, https; name, key and suffix start empty when a new
        // data source is created.
        defaultEndpointsProtocolField.setText("https");

        // Endpoint suffix
        l = new Label(container, SWT.NONE);
        l.setText("Endpoint suffix");
        endpointSuffixField = new Text(container, SWT.BORDER);
        endpointSuffixField.setLayoutData(layoutData);

        // Advt connection props
        l = new Label(container, SWT.NONE);
        l.setText("Data source parameters");
        datasourceParameters = new Text(container, SWT.BORDER);
        datasourceParameters.setText("importer.useFullSchemaName=false");
        // A fresh GridData is created here, so the settings from this point on no longer share the
        // object used by the account fields.
        layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = 2;
        datasourceParameters.setLayoutData(layoutData);
        datasourceParameters.setToolTipText("Enter the additional data source parameters (see Help F1 for examples)");

        // show advanced settings
        createAdvancedSettingsSection(container);

        // test connection settings
        createTestConnectionButtonWithDivider(container, 2);

        // display values if we are in edit mode
        initFields();

        // The page counts as complete immediately, since createTemplateInternal performs no field
        // checks.
        setControl(area);
        setPageComplete(true);
    }

    /**
     * Runs after the base call, so the title, description and message built from the type name
     * replace any header set there, each time visibility changes.
     */
    @Override
    public void setVisible( boolean visible ) {
        super.setVisible(visible);
        setTitle("Enter data source parameters (" + owner.getDatasourceType().getName() + ")");
        setDescription(String.format("Please enter the %s connection parameters.", owner.getDatasourceType().getName()));
        setMessage(String.format("Please enter the %s connection parameters.", owner.getDatasourceType().getName()));
    }

    /**
     * Builds the template without checking any field, so skipValidation does not change the
     * result; alias, connection string, template name, translator name and property texts are all
     * taken as they stand.
     */
    @Override
    protected DatasourceTemplate createTemplateInternal( boolean skipValidation ) throws BackEndException {
        DatasourceTemplate template = new DatasourceTemplate();
        String[] connectionparamsArr = new String[] {
            DatasourceParametersUtils.getText(accountNameField, ACCOUNT_NAME), DatasourceParametersUtils.getText(accountKeyField, ACCOUNT_KEY),
            DatasourceParametersUtils.getText(defaultEndpointsProtocolField, DEFAULT_ENDPOINTS_PROTOCOL), DatasourceParametersUtils.getText(endpointSuffixField, ENDPOINT_SUFFIX) };
        // Entries that come back null are omitted, so the string holds only the entries that
        // produced a value.
        String connectionParams = (Joiner.on(",").skipNulls().join(connectionparamsArr));
        template.setJndiName(alias.getText());
        template.setConnectionOrResourceAdapterProperties(connectionParams);
        template.setJbossCliTemplateName(owner.getDatasourceType().getConnectionTemplateName());
        template.setTranslatorName(owner.getDatasourceType().getTranslatorName());

        template.setModelProperties(datasourceParameters.getText());
        template.setTranslatorProperties(translatorParameters.getText());
        return template;
    }

    /**
     * Starts from an empty set rather than a base class result, checks the four account fields by
     * key, then hands the whole model and translator property strings to checkAndAddChangedProps
     * to add what those strings report as changed.
     */
    @Override
    protected Set<String> getChangedPropsInternal() {
        Set<String> changedProps = new HashSet<>();

        checkAndAddChangedProp(changedProps, accountNameField, ACCOUNT_NAME);
        checkAndAddChangedProp(changedProps, accountKeyField, ACCOUNT_KEY);
        checkAndAddChangedProp(changedProps, defaultEndpointsProtocolField, DEFAULT_ENDPOINTS_PROTOCOL);
        checkAndAddChangedProp(changedProps, endpointSuffixField, ENDPOINT_SUFFIX);
        checkAndAddChangedProps(changedProps, datasourceParameters.getText());
        checkAndAddChangedProps(changedProps, translatorParameters.getText());

        return changedProps;
    }

    /**
     * Private and called only from createControl, after all fields exist. In edit mode it shows
     * the stored name as the alias and disables that field so the alias cannot be edited. It then
     * copies the four stored connection values and the full model and translator property strings
     * into their widgets. The advanced connection properties are initialized in both create and
     * edit mode.
     */
    private void initFields() {
        if (isEditMode()) {
            alias.setText(getDatasource().getName());
            alias.setEnabled(false);
            Map<String, String> dsProps = getDatasource().getAllConnectionProperties();
            DatasourceParametersUtils.copyValue(dsProps.get(ACCOUNT_NAME), accountNameField);
            DatasourceParametersUtils.copyValue(dsProps.get(ACCOUNT_KEY), accountKeyField);
            DatasourceParametersUtils.copyValue(dsProps.get(DEFAULT_ENDPOINTS_PROTOCOL), defaultEndpointsProtocolField);
            DatasourceParametersUtils.copyValue(dsProps.get(ENDPOINT_SUFFIX), endpointSuffixField);

            DatasourceParametersUtils.copyValue(getDatasource().getAllModelProperties(), datasourceParameters);
            DatasourceParametersUtils.copyValue(getDatasource().getAllTranslatorProperties(), translatorParameters);
        }
        // Initialize advanced settings
        initAdvancedConnectionProperties();
    }

}
