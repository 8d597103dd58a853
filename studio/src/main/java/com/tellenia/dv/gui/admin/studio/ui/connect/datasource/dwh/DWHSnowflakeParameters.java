/*
 * Adapts the JDBC data-warehouse parameters page to Snowflake: the port controls are removed, a
 * warehouse field is added, and a row of radio buttons picks a bulk load option whose settings
 * live in a SnowflakeLoadOptionsArea. createTemplateInternal checks host, schema and warehouse,
 * and lets the superclass build the template. It then appends the warehouse to the connection
 * properties and the area's upload parameters to the translator properties, and checks the
 * mandatory load fields unless MISSING is chosen. In edit mode initFields restores the warehouse
 * and load option and removes load-option keys from the free-form translator parameters.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource.dwh;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.Schemas.DatasourceTemplate;
import com.tellenia.dv.gui.admin.backend.Schemas.ModelPropertiesParser;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.DataSourceUtil;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.DatasourceParametersUtils;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.IDatasourceWizard;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.SnowflakeLoadOptions;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.SnowflakeLoadOptionsArea;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.SnowflakeLoadOptionsConstants;
import com.google.common.base.Joiner;

import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class DWHSnowflakeParameters extends DWHJDBCParameters {
    /**
     * Property key used both for the connection property and for change detection.
     */
    private static final String WAREHOUSE = "warehouse";
    private Text warehouseField;
    private SnowflakeLoadOptionsArea loadOptionsArea;
    /**
     * One radio button per SnowflakeLoadOptions value, filled in createSpecificControl; validation
     * and initControls read the selections through this map.
     */
    private Map<SnowflakeLoadOptions,Button> optionToButton = new EnumMap<SnowflakeLoadOptions, Button>(SnowflakeLoadOptions.class);
    private Composite warningField;
    /**
     * Full translator property string captured in createTemplateInternal for performValidation; it
     * includes the user's own parameters as well as the load parameters.
     */
    private String extraParams;

    public DWHSnowflakeParameters(final AddDWHDatasourceWizard owner, final String dwhAlias) {
        super(owner, dwhAlias);
        setSpecificSettings(new SnowflakeSpecificSettingsImpl());
    }

    public DWHSnowflakeParameters(final IDatasourceWizard owner, final Schema datasource) {
        super(owner, datasource);
        setSpecificSettings(new SnowflakeSpecificSettingsImpl());
    }

    @Override
    public void createControl(final Composite parent) {
        super.createControl(parent);
        // Each database edit rewrites the datasource parameters through appendCatalogParam,
        // keeping them in step with the database name.
        dbField.addModifyListener(e->{
            final String params = DataSourceUtil.appendCatalogParam(datasourceParameters.getText(), dbField.getText());
            datasourceParameters.setText(params);
        });
        // Snowflake connections use no port, so its label and field are disposed after the
        // superclass creates them.
        portLabel.dispose();
        portField.dispose();
        // Only when creating a datasource; in edit mode the host text is left untouched.
        if(!isEditMode()){
            hostField.setText("");
        }
    }

    private class SnowflakeSpecificSettingsImpl implements ISpecificSettings {

        @Override
        public void createSpecificControl(final Composite container) {
            warningField = DataSourceUtil.createWarningControl(container, 3,
                    "Enable AWS S3 Load or Azure Blob Storage Load to leverage Snowflake's parallel ingestion of data.\n"
                            + "Proceeding without it will significantly increase runtime for inserting data.");

            // The options row spans three columns of the container.
            final Composite loadOptionsGroup = new Composite(container, SWT.NONE);
            loadOptionsGroup.setLayout(new GridLayout(2, false));
            GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
            layoutData.horizontalSpan = 3;
            loadOptionsGroup.setLayoutData(layoutData);

            // MISSING is preselected, matching the option the load area is created with below.
            final SnowflakeLoadOptions defaultOption = SnowflakeLoadOptions.MISSING;
            for (final SnowflakeLoadOptions option : SnowflakeLoadOptions.values()) {
                final Button button = new Button(loadOptionsGroup, SWT.RADIO);
                button.setText(option.getText());
                button.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        // SWT radio buttons also notify the button being deselected, so only the
                        // newly selected one updates the area and the warning.
                        if(button.getSelection()){
                            loadOptionsArea.updateControls(option);
                            DataSourceUtil.tweakWarningControlVisibility(warningField, loadOptionsArea.getLoadOption() == SnowflakeLoadOptions.MISSING);
                        }
                    }
                });
                optionToButton.put(option, button);
                if (option == defaultOption) {
                    button.setSelection(true);
                }
            }
            // Created after the buttons; their listeners use loadOptionsArea only when clicked, by
            // which time it is assigned.
            loadOptionsArea = new SnowflakeLoadOptionsArea(defaultOption, container);
            loadOptionsArea.createArea();
        }

        @Override
        public void createAuthSpecificControl(final Composite container) {
            GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
            layoutData.horizontalSpan = 2;
            final Label l = new Label(container, SWT.NONE);
            l.setText("Warehouse");
            // The warehouse field sits with the authentication controls and spans two columns.
            warehouseField = new Text(container, SWT.BORDER);
            layoutData = new GridData(GridData.FILL_HORIZONTAL);
            layoutData.horizontalSpan = 2;
            warehouseField.setLayoutData(layoutData);
            warehouseField.setToolTipText("Enter the Service name of the data source");
        }
    }

    @Override
    protected DatasourceTemplate createTemplateInternal(final boolean skipValidation) throws BackEndException {
        // These checks run before the superclass builds anything; skipValidation bypasses all
        // three.
        if (!skipValidation && hostField.getText().trim().isEmpty()) {
            throw new BackEndException("Please state the Host that has to be used for the data source");
        }
        if (!skipValidation && getSchema().trim().isEmpty()) {
            throw new BackEndException("Please state the Schema that has to be used for the data source.");
        }
        if (!skipValidation && warehouseField.getText().trim().isEmpty()) {
            throw new BackEndException("Please state the Warehouse that has to be used for the data source");
        }

        final DatasourceTemplate template = super.createTemplateInternal(skipValidation);

        // A non-null result is appended to the connection properties after a comma, or used alone
        // when there are none.
        String warehouseText = DatasourceParametersUtils.getText(warehouseField, WAREHOUSE);
        if (warehouseText != null) {
            template.setConnectionOrResourceAdapterProperties((template.getConnectionOrResourceAdapterProperties()==null) ? warehouseText
                    : template.getConnectionOrResourceAdapterProperties() + "," + warehouseText);
        }

        // Load parameters must be appended before extraParams is read, so that validation sees
        // them.
        appendLoadOptions(template);
        if (!optionToButton.get(SnowflakeLoadOptions.MISSING).getSelection()) {
            extraParams = template.getTranslatorProperties();
            performValidation();
        }

        return template;
    }

    @Override
    protected void performValidation() throws BackEndException {
        final Map<String, String> fieldToDisplayName = new LinkedHashMap<String, String>();
        // AWS needs key ID, secret key and region. Every other option takes the Azure branch,
        // which always needs account name and key, adds the SAS token for AZURE_SAS_TOKEN, and
        // adds stage and container names for AZURE_STORAGE_INTEGRATION.
        if (optionToButton.get(SnowflakeLoadOptions.AWS).getSelection()) {
            fieldToDisplayName.put("keyId", "S3 Key ID");
            fieldToDisplayName.put("secretKey", "S3 Secret Key");
            fieldToDisplayName.put("region", "S3 Region");
        } else {
            fieldToDisplayName.put("storageAccountName", "Storage Account Name");
            fieldToDisplayName.put("storageAccountKey", "Storage Account Key");
            if (optionToButton.get(SnowflakeLoadOptions.AZURE_SAS_TOKEN).getSelection()) {
                fieldToDisplayName.put("sasToken", "SAS Token");
            }
            if (optionToButton.get(SnowflakeLoadOptions.AZURE_STORAGE_INTEGRATION).getSelection()) {
                fieldToDisplayName.put("externalStageName", "External Stage Name");
                fieldToDisplayName.put("containerName", "Container name");
            }
        }

        final String errorMessage = DatasourceParametersUtils.createEmptyMandatoryFieldMessage(extraParams,
                fieldToDisplayName);
        if (errorMessage != null) {
            throw new BackEndException(errorMessage);
        }
    }

    /**
     * Example: " a=1 " plus load parameters "p=2" gives "a=1,p=2"; an empty side gets no comma.
     * The local extraParams shadows the field and leaves it unchanged.
     */
    private void appendLoadOptions(final DatasourceTemplate template) {
        String translatorProperties = template.getTranslatorProperties();
        translatorProperties = translatorProperties.trim();
        final String extraParams = loadOptionsArea.getTranslatorUploadParams();
        if (!translatorProperties.isEmpty() && !extraParams.isEmpty()) {
            translatorProperties += ",";
        }
        translatorProperties += extraParams;
        template.setTranslatorProperties(translatorProperties);
    }

    @Override
    protected Set<String> getChangedPropsInternal() {
        final Set<String> changedProps = super.getChangedPropsInternal();
        checkAndAddChangedProp(changedProps, warehouseField, WAREHOUSE);
        // Every key in the area's upload parameter string is checked for changes, so the selected
        // option decides which keys are compared.
        checkAndAddChangedProps(changedProps, loadOptionsArea.getTranslatorUploadParams());
        return changedProps;
    }

    @Override
    protected void initFields() {
        super.initFields();

        // Restoring happens only in edit mode; a new datasource keeps MISSING and leaves the
        // translator parameters text unfiltered.
        if (isEditMode()) {
            final Map<String, String> dsProps = getDatasource().getAllConnectionProperties();
            DatasourceParametersUtils.copyValue(dsProps.get(WAREHOUSE), warehouseField);
            // The button map is passed so the area can select the radio for the stored option; the
            // warning is then set from the option it settled on.
            loadOptionsArea.initControls(getDatasource().getAllTranslatorProperties(), optionToButton);
            DataSourceUtil.tweakWarningControlVisibility(warningField, loadOptionsArea.getLoadOption() == SnowflakeLoadOptions.MISSING);
            cleanTranslatorParams();
        }
        initAdvancedConnectionProperties();
    }

    // Load option settings are shown in their own controls, so drop them from the free-form translator parameters
    private void cleanTranslatorParams() {
        final Map<String, String> params = new ModelPropertiesParser().parse(translatorParameters.getText());
        final Iterator<Map.Entry<String, String>> iter = params.entrySet().iterator();
        while (iter.hasNext()) {
            final Map.Entry<String, String> entry = iter.next();
            final String name = entry.getKey();
            // Names match exactly, case included, against the shared list of load-option parameter
            // names.
            if (SnowflakeLoadOptionsConstants.LOAD_OPTIONS_PARAMS.contains(name)) {
                iter.remove();
            }
        }
        // The remaining pairs are rejoined as key=value with commas, in the parsed map's order.
        final String cleanedParams = Joiner.on(",").withKeyValueSeparator("=").join(params);
        translatorParameters.setText(cleanedParams);
    }
}
