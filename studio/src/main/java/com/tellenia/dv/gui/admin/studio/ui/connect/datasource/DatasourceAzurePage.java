/*
 * Builds the wizard page for an Azure data source on top of the inherited JDBC page. createControl
 * lays out the shared JDBC fields plus storage account, string delimiter, BLOB upload and Managed
 * Service Identity controls, then calls initFields to fill them. createTemplateInternal lets the
 * parent build the template and appends the Azure entries to its connection and translator
 * property strings. getChangedPropsInternal adds the same keys to the parent's set of changed
 * keys. In edit mode initFields reads those keys back from the stored datasource and strips them
 * from the free-form translator parameters text, so each key appears in one place on the page.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.Schemas.DatasourceTemplate;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.jdbc.DatasourceJDBCParameters;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class DatasourceAzurePage extends DatasourceJDBCParameters {
    /**
     * These key names are used three ways: to write entries into the template, to read stored
     * values back in initFields, and to detect edits in getChangedPropsInternal, so a renamed key
     * must stay the same across all three.
     */
    private static final String MSI_TRANSLATOR_PROPERTY = "useMSI";
    private static final String UPLOAD_MODE_PROPERTY = "uploadMode";
    private static final String UPLOAD_MODE_BLOB_VALUE = "BLOB";
    private static final String DEFAULT_ENDPOINTS_PROTOCOL = "defaultEndpointsProtocol";
    private static final String STORAGE_ACCOUNT_NAME_PROPERTY = "storageAccountName";
    private static final String STRING_DELIMITER_DEFAULT_VALUE = "|";
    private static final String STORAGE_ACCOUNT_KEY = "storageAccountKey";
    private static final String STRING_DELIMITER = "stringDelimiter";

    /**
     * The label is kept as a field, unlike the other labels, because changeEndpointsVisibility
     * hides and shows it together with the protocol combo.
     */
    private Label defaultEndpointsProtocolLabel;
    private Combo defaultEndpointsProtocolField;
    private Text stringDelimiterField;
    private Text storageAccountKeyField;
    private Text storageAccountNameField;
    private Button useBlobUpload;
    private Button useMsi;

    public DatasourceAzurePage(IDatasourceWizard owner) {
        super(owner);
    }

    /**
     * The two-argument form hands an existing Schema to the parent, which initFields later reads
     * back through getDatasource when isEditMode is true.
     */
    public DatasourceAzurePage(IDatasourceWizard owner, Schema datasource) {
        super(owner, datasource);
    }

    @Override
    public void createControl(Composite parent) {
        Composite area = new Composite(parent, SWT.NONE);
        area.setLayout(new GridLayout(1, false));
        Composite container = new Composite(area, SWT.NONE);
        container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        container.setLayout(new GridLayout(3, false));
        Label l = new Label(container, SWT.NONE);
        l.setText("Alias");
        alias = new Text(container, SWT.BORDER);
        GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        layoutData.horizontalSpan = 2;
        alias.setLayoutData(layoutData);
        alias.setFocus();
        alias.addModifyListener(aliasNameListener);
        alias.setToolTipText("Enter the alias the data source will have on the CData Virtuality Server");

        l = new Label(container, SWT.NONE);
        l.setText("Host");
        hostField = new Text(container, SWT.BORDER);
        layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        layoutData.horizontalSpan = 2;
        hostField.setLayoutData(layoutData);
        hostField.setText("localhost");
        hostField.setToolTipText("Enter the host address of the data source");

        l = new Label(container, SWT.NONE);
        l.setText("Port");
        portField = new Text(container, SWT.BORDER);
        layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        layoutData.horizontalSpan = 2;
        portField.setLayoutData(layoutData);
        portField.setToolTipText("Enter the port number to connect to");

        // The inherited SSL checkbox is still given a widget, but exclude = true plus
        // setVisible(false) keep it out of the three-column grid, so the following Schema label
        // starts its row in the first column as usual.
        sslCheck = new Button(container, SWT.CHECK);
        sslCheck.setText("SSL");
        sslCheck.setToolTipText("Enable encrypted connection via SSL");
        layoutData = new GridData();
        layoutData.exclude = true;
        sslCheck.setLayoutData(layoutData);
        sslCheck.setVisible(false);

        dbLabel = new Label(container, SWT.NONE);
        dbLabel.setText("Schema");
        dbField = new Text(container, SWT.BORDER);
        layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        layoutData.horizontalSpan = 2;
        dbField.setLayoutData(layoutData);
        dbField.setToolTipText("Enter the name of the schema in the data source");

        l = new Label(container, SWT.NONE);
        l.setText("User name");
        usernameField = new Text(container, SWT.BORDER);
        layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        layoutData.horizontalSpan = 2;
        usernameField.setLayoutData(layoutData);
        usernameField.setToolTipText("Enter the username that will be used to connect to the data source");

        l = new Label(container, SWT.NONE);
        l.setText("Password");
        passwordField = new Text(container, SWT.BORDER | SWT.PASSWORD);
        layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        layoutData.horizontalSpan = 2;
        passwordField.setLayoutData(layoutData);
        passwordField.setToolTipText("Enter the password that will be used to connect to the data source");

        l = new Label(container, SWT.NONE);
        l.setText("Use BLOB upload");
        useBlobUpload = new Button(container, SWT.CHECK);
        useBlobUpload.addSelectionListener(new SelectionAdapter() {
            // Toggling BLOB upload shows or hides the protocol row; shouldLayout is true here
            // because the page is already laid out and must re-flow.
            @Override
            public void widgetSelected(SelectionEvent e) {
                 boolean isBlobUpload = useBlobUpload.getSelection();
                 changeEndpointsVisibility(isBlobUpload, true);
            }
        });
        layoutData = new GridData();
        layoutData.horizontalSpan = 2;
        useBlobUpload.setLayoutData(layoutData);

        l = new Label(container, SWT.NONE);
        l.setText("Use Managed Service Identity");
        useMsi = new Button(container, SWT.CHECK);
        layoutData = new GridData();
        layoutData.horizontalSpan = 2;
        useMsi.setLayoutData(layoutData);

        defaultEndpointsProtocolLabel = new Label(container, SWT.NONE);
        defaultEndpointsProtocolLabel.setText("Default Endpoints Protocol");
        defaultEndpointsProtocolLabel.setLayoutData(new GridData());
        defaultEndpointsProtocolField = new Combo(container, SWT.BORDER | SWT.READ_ONLY);
        defaultEndpointsProtocolField.setItems(new String[] {"https", "http"});
        defaultEndpointsProtocolField.select(0);
        layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        layoutData.horizontalSpan = 2;
        defaultEndpointsProtocolField.setLayoutData(layoutData);

        // The protocol row starts hidden for new datasources; no relayout is requested because the
        // container has not been laid out yet, and initFields may show it again in edit mode.
        changeEndpointsVisibility(false, false);

        l = new Label(container, SWT.NONE);
        l.setText("Storage Account Name");
        storageAccountNameField = new Text(container, SWT.BORDER);
        layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        layoutData.horizontalSpan = 2;
        storageAccountNameField.setLayoutData(layoutData);

        l = new Label(container, SWT.NONE);
        l.setText("Storage Account Key");
        storageAccountKeyField = new Text(container, SWT.BORDER);
        layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        layoutData.horizontalSpan = 2;
        storageAccountKeyField.setLayoutData(layoutData);
        storageAccountKeyField.setToolTipText("Enter the password that will be used to connect to the data source");

        l = new Label(container, SWT.NONE);
        l.setText("String Delimiter");
        stringDelimiterField = new Text(container, SWT.BORDER);
        layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        layoutData.horizontalSpan = 2;
        stringDelimiterField.setLayoutData(layoutData);
        stringDelimiterField.setToolTipText("Enter the password that will be used to connect to the data source");

        l = new Label(container, SWT.NONE);
        l.setText("Validation query");
        checkValidConnectionSql = new Text(container, SWT.BORDER);
        layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        layoutData.horizontalSpan = 2;
        checkValidConnectionSql.setLayoutData(layoutData);
        checkValidConnectionSql.setToolTipText("Enter the additional JDBC parameters");

        l = new Label(container, SWT.NONE);
        l.setText("Data source parameters");
        datasourceParameters = new Text(container, SWT.BORDER);
        datasourceParameters.setText("importer.useFullSchemaName=false");
        layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        layoutData.horizontalSpan = 2;
        datasourceParameters.setLayoutData(layoutData);
        datasourceParameters.setToolTipText("Enter the additional data source parameters (see Help F1 for examples)");

        // The advanced section and test button come after all Azure fields, so they sit below them
        // in the grid; initFields runs only once every widget it touches exists.
        createAdvancedSettingsSection(container);

        createTestConnectionButton(container);

        initFields();

        setControl(area);
        setPageComplete(true);
    }

    /**
     * setVisible alone would leave an empty gap, so GridData.exclude is flipped as well to drop
     * the label and combo from the GridLayout. For example, changeEndpointsVisibility(true, true)
     * sets exclude = false on both and calls requestLayout so the row reappears; passing false for
     * shouldLayout skips the re-flow during initial construction.
     */
    private void changeEndpointsVisibility(boolean isVisible, boolean shouldLayout) {
        defaultEndpointsProtocolLabel.setVisible(isVisible);
        ((GridData)defaultEndpointsProtocolLabel.getLayoutData()).exclude = !isVisible;

        defaultEndpointsProtocolField.setVisible(isVisible);
        ((GridData)defaultEndpointsProtocolField.getLayoutData()).exclude = !isVisible;

        if (shouldLayout) {
            defaultEndpointsProtocolField.requestLayout();
        }
    }

    /**
     * Answers true to the inherited hook that decides whether the parent's JDBC controls are used
     * by this page.
     */
    @Override
    protected boolean shouldcreateJDBCControls() {
        return true;
    }

    @Override
    protected DatasourceTemplate createTemplateInternal(boolean skipValidation) throws BackEndException {
        // The parent builds and, unless skipValidation is set, validates the JDBC part first; the
        // Azure entries are then appended after whatever property strings it produced.
        DatasourceTemplate template = super.createTemplateInternal(skipValidation);
        // append the Azure specific properties to those built by the JDBC page
        String stringDelimiterText = DatasourceParametersUtils.getText(stringDelimiterField, STRING_DELIMITER);
        String storageAccountKeyText = DatasourceParametersUtils.getText(storageAccountKeyField, STORAGE_ACCOUNT_KEY);
        String storageAccountName = DatasourceParametersUtils.getText(storageAccountNameField, STORAGE_ACCOUNT_NAME_PROPERTY);
        // Guava's skipNulls drops any null entries before joining with commas, so fields whose
        // getText result is null leave no empty slot or stray comma.
        String connectionOrResourceAdapterProperties= Joiner.on(",").skipNulls().join(getConnectionOrResourceAdapterProperties(stringDelimiterText, storageAccountKeyText));
        String translatorProperties = Joiner.on(",").skipNulls().join(getTranslatorProperties(stringDelimiterText, storageAccountKeyText, storageAccountName));
        // When the parent left a property string null, the Azure string is used alone; otherwise
        // it is appended after a single comma. For example, an existing "a=1" and Azure entries
        // "b,c" become "a=1,b,c".
        template.setConnectionOrResourceAdapterProperties(template.getConnectionOrResourceAdapterProperties() == null ? connectionOrResourceAdapterProperties : (template.getConnectionOrResourceAdapterProperties() + "," + connectionOrResourceAdapterProperties));
        template.setTranslatorProperties(template.getTranslatorProperties() == null ? translatorProperties : (template.getTranslatorProperties() + "," + translatorProperties));
        // Selecting MSI overrides whatever CLI template name the parent set with the "azure_msi"
        // one; with MSI off the parent's choice stays.
        if (useMsi.getSelection()) {
            template.setJbossCliTemplateName("azure_msi");
        }
        return template;
    }

    /**
     * The delimiter is always included, but the account key is left out when MSI is selected. With
     * MSI off the list holds [delimiter, key]; with MSI on it holds only [delimiter].
     */
    private List<String> getConnectionOrResourceAdapterProperties(String stringDelimiterText, String storageAccountKeyText) {
        List<String> properties = new ArrayList<String>(2);
        properties.add(stringDelimiterText);

        if (!useMsi.getSelection()) {
            properties.add(storageAccountKeyText);
        }
        return properties;
    }

    /**
     * Always starts with delimiter, key and account name, regardless of MSI. BLOB upload adds the
     * upload mode entry and the endpoints protocol, and MSI adds the useMsi entry, so the list can
     * reach six entries when both boxes are checked.
     */
    private List<String> getTranslatorProperties(String stringDelimiterText,   String storageAccountKeyText, String storageAccountName) {
        List<String> properties = new ArrayList<String>(3);
        properties.add(stringDelimiterText);
        properties.add(storageAccountKeyText);
        properties.add(storageAccountName);

        if (useBlobUpload.getSelection()) {
            properties.add(DatasourceParametersUtils.getEscapedString(UPLOAD_MODE_PROPERTY, UPLOAD_MODE_BLOB_VALUE));
            // The protocol is written only with BLOB upload, which matches the combo being visible
            // only while that box is checked.
            properties.add(DatasourceParametersUtils.getText(defaultEndpointsProtocolField, DEFAULT_ENDPOINTS_PROTOCOL));
        }

        if (useMsi.getSelection()) {
            properties.add(DatasourceParametersUtils.getText(useMsi, MSI_TRANSLATOR_PROPERTY));
        }

        return properties;
    }

    @Override
    protected Set<String> getChangedPropsInternal() {
        // Starts from the parent's set of changed JDBC keys and adds the Azure keys whose widgets
        // differ from the values loaded at start.
        Set<String> changedProps = super.getChangedPropsInternal();

        checkAndAddChangedProp(changedProps, stringDelimiterField, STRING_DELIMITER);
        checkAndAddChangedProp(changedProps, storageAccountKeyField, STORAGE_ACCOUNT_KEY);
        checkAndAddChangedProp(changedProps, useMsi, MSI_TRANSLATOR_PROPERTY);
        checkAndAddChangedProp(changedProps, storageAccountNameField, STORAGE_ACCOUNT_NAME_PROPERTY);
        checkAndAddChangedProp(changedProps, defaultEndpointsProtocolField, DEFAULT_ENDPOINTS_PROTOCOL);

        // Upload mode counts as changed when the checkbox no longer matches whether it was stored
        // as BLOB.
        if (UPLOAD_MODE_BLOB_VALUE.equals(initialProperties.get(UPLOAD_MODE_PROPERTY)) != useBlobUpload.getSelection()) {
            changedProps.add(UPLOAD_MODE_PROPERTY);
        }

        return changedProps;
    }

    @Override
    protected void initFields() {
        // The parent fills the shared JDBC fields and the translator parameters text first; the
        // Azure-specific values below are then read from the stored datasource on top of that.
        super.initFields();

        if (isEditMode()) {
            // The delimiter is read from the connection properties, while the storage, upload,
            // protocol and MSI values below come from the parsed translator properties string.
            Map<String, String> dsProps = getDatasource().getAllConnectionProperties();
            DatasourceParametersUtils.copyValue(dsProps.get(STRING_DELIMITER), stringDelimiterField);

            Map<String, String> translatorProperties = DataSourceUtil.fromPropertiesStr(getDatasource().getAllTranslatorProperties());

            String storageAccountNameValue = translatorProperties.get(STORAGE_ACCOUNT_NAME_PROPERTY);
            DatasourceParametersUtils.copyValue(storageAccountNameValue, storageAccountNameField);
            String storageAccountKeyValue = translatorProperties.get(STORAGE_ACCOUNT_KEY);
            DatasourceParametersUtils.copyValue(storageAccountKeyValue, storageAccountKeyField);

            String useBlobUploadValue = translatorProperties.get(UPLOAD_MODE_PROPERTY);
            // The checkbox is only ever turned on here; any stored value other than BLOB, in any
            // letter case, leaves it at its default.
            if (UPLOAD_MODE_BLOB_VALUE.equalsIgnoreCase(useBlobUploadValue)) {
                useBlobUpload.setSelection(true);
            }

            String defaultEndpointsProtocol = translatorProperties.get(DEFAULT_ENDPOINTS_PROTOCOL);
            if (defaultEndpointsProtocol != null) {
                // Lower-casing lets a stored value such as "HTTPS" match the combo item "https".
                // The protocol row is shown whenever a protocol was stored, independent of the
                // BLOB checkbox.
                DatasourceParametersUtils.copyValue(defaultEndpointsProtocol.toLowerCase(), defaultEndpointsProtocolField);
                changeEndpointsVisibility(true, true);
            }

            String useMsiValue = translatorProperties.get(MSI_TRANSLATOR_PROPERTY);
            DatasourceParametersUtils.copyValue(useMsiValue, useMsi);

            // These keys now live in dedicated widgets, so removing them from the translator
            // parameters text keeps each key in a single place on the page.
            List<String> propertiesToRemove = Arrays.asList(STRING_DELIMITER, STORAGE_ACCOUNT_KEY, STORAGE_ACCOUNT_NAME_PROPERTY, UPLOAD_MODE_PROPERTY, MSI_TRANSLATOR_PROPERTY, DEFAULT_ENDPOINTS_PROTOCOL);
            String cleanedTranslatorProperties = DataSourceUtil.cleanProperties(translatorParameters.getText(), propertiesToRemove);

            translatorParameters.setText(cleanedTranslatorProperties);
        }

        // Runs in both create and edit mode: if the delimiter field yields nothing, it is filled
        // with the default "|".
        String stringDelimiterText = DatasourceParametersUtils.getText(stringDelimiterField, STRING_DELIMITER);
        if (stringDelimiterText == null) {
            DatasourceParametersUtils.copyValue(STRING_DELIMITER_DEFAULT_VALUE, stringDelimiterField);
        }

        // Overrides the "Schema" text given to the db label in createControl; it works only
        // because the label already exists when initFields runs.
        setDbLabelText("Database");

        initAdvancedConnectionProperties();
    }
}
