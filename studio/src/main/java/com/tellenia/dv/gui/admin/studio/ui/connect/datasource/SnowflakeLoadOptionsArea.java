/*
 * Builds and drives an SWT group of Snowflake load settings with one AWS sub-form and two Azure
 * sub-forms, showing only the one that matches the current loadOption. createArea must run first,
 * because every other method reads the widgets it creates. initControls parses a saved property
 * string through DataSourceUtil.fromPropertiesStr, selects the matching radio button, switches the
 * visible form and fills its fields. getTranslatorUploadParams works the other way and turns the
 * visible form back into a comma-separated key=value string. The field loadOption is the shared
 * state: it picks the visible sub-form, the active Azure composite and which keys get written.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource;

import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import java.util.Arrays;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class SnowflakeLoadOptionsArea {

    private final Composite parent;
    /**
     * Current option. It changes only through updateControls and is read by the visibility switch,
     * the group title, getActiveAzureComposite and the parameter builders.
     */
    private SnowflakeLoadOptions loadOption;
    private Group group;

    private Composite awsComposite;
    private Label keyIdFieldLabel;
    private Text keyIdField;
    private Label secretKeyFieldLabel;
    private Text secretKeyField;
    private Label bucketNameFieldLabel;
    private Text bucketNameField;
    private Label regionFieldLabel;
    private Text regionField;
    private Label awsUploadZippedLabel;
    private Button awsUploadZippedField;

    /**
     * There is one composite per Azure mode, each built with its own option, so
     * getActiveAzureComposite can pick one by comparing that option with loadOption.
     */
    private SnowflakeAzureComposite azureStorageIntegrationComposite;
    private SnowflakeAzureComposite azureSASTokenComposite;

    public SnowflakeLoadOptionsArea(SnowflakeLoadOptions loadOption, Composite parent) {
        this.parent = parent;
        this.loadOption = loadOption;
    }

    /**
     * Order matters: the group must exist before the controls placed inside it, and
     * tweakControlsVisibility dereferences all three sub-forms, so it must run last.
     */
    public void createArea() {
        createGroup();
        createControls();
        tweakControlsVisibility();
    }

    /**
     * Reference comparison is enough for enum constants, and an unchanged option skips the retitle
     * and relayout. requestLayout is needed because show and hide replace the layout data of the
     * sub-forms, and that only takes effect on the next layout pass.
     */
    public void updateControls(SnowflakeLoadOptions newLoadOption) {
        if (this.loadOption == newLoadOption) {
            return;
        }
        this.loadOption = newLoadOption;
        setGroupTitle();
        tweakControlsVisibility();
        group.requestLayout();
    }

    /**
     * If the parsed properties have no uploadMode key, nothing changes: the radio buttons, the
     * visible form and the fields keep their state. updateControls must run before
     * setControlsValues because the Azure setters choose their target composite from
     * this.loadOption; in the reverse order the values would land in the old option's composite or
     * be dropped.
     */
    public void initControls(String translatorParams, Map<SnowflakeLoadOptions, Button> optionToButton) {
        Map<String, String> properties = DataSourceUtil.fromPropertiesStr(translatorParams);

        String uploadMode = properties.get(SnowflakeLoadOptionsConstants.UPLOAD_MODE);
        if (uploadMode == null) {
            return;
        }

        SnowflakeLoadOptions newLoadOption = SnowflakeLoadOptions.getLoadOption(properties);

        // Each button is selected exactly when its key equals the new option, so at most one ends
        // up checked.
        optionToButton.entrySet().stream().forEach(entry -> checkRadioButton(entry, newLoadOption));

        updateControls(newLoadOption);
        setControlsValues(newLoadOption, properties);
    }

    /**
     * The result starts with uploadMode=X, where X is the mode string, and each further non-empty
     * field appends ,key=value. For example, AWS with key id abc, region eu and the other fields
     * blank gives uploadMode=X,keyId=abc,region=eu. For MISSING no uploadMode is written and the
     * switch adds nothing, so the result is an empty string.
     */
    public String getTranslatorUploadParams() {
        StringBuilder sb = new StringBuilder();
        addUploadModeParam(sb);

        switch (loadOption) {
            case AZURE_STORAGE_INTEGRATION:
            case AZURE_SAS_TOKEN:
                addAzureUploadParams(sb);
                break;
            case AWS:
                addAwsUploadParams(sb);
                break;
            default:
                break;
        }

        return sb.toString().trim();
    }

    public SnowflakeLoadOptions getLoadOption() {
        return this.loadOption;
    }

    private void checkRadioButton(Map.Entry<SnowflakeLoadOptions, Button> entry, SnowflakeLoadOptions newLoadOption) {
        SnowflakeLoadOptions option = entry.getKey();
        Button radioButton = entry.getValue();
        if (option == newLoadOption) {
            radioButton.setSelection(true);
        } else {
            radioButton.setSelection(false);
        }
    }

    /**
     * Both Azure options share one setter because the active composite is resolved inside it.
     */
    private void setControlsValues(SnowflakeLoadOptions loadOption, Map<String, String> properties) {
        switch (loadOption) {
            case AZURE_STORAGE_INTEGRATION:
            case AZURE_SAS_TOKEN:
                setAzureValues(properties);
                break;
            case AWS:
                setAwsValues(properties);
                break;
            default:
                break;
        }
    }

    /**
     * The uploadZipped key is shared with the Azure form; here it targets the AWS checkbox.
     */
    private void setAwsValues(Map<String, String> properties) {
        DatasourceParametersUtils.copyValue(properties.get(SnowflakeLoadOptionsConstants.AWS_KEY_ID), keyIdField);
        DatasourceParametersUtils.copyValue(properties.get(SnowflakeLoadOptionsConstants.AWS_SECRET_KEY), secretKeyField);
        DatasourceParametersUtils.copyValue(properties.get(SnowflakeLoadOptionsConstants.AWS_BUCKET_NAME), bucketNameField);
        DatasourceParametersUtils.copyValue(properties.get(SnowflakeLoadOptionsConstants.AWS_REGION), regionField);
        DatasourceParametersUtils.copyValue(properties.get(SnowflakeLoadOptionsConstants.UPLOAD_ZIPPED), awsUploadZippedField);
    }

    /**
     * Every Azure key is copied into the active composite, including both the SAS token and the
     * external stage name, although addAzureUploadParams writes back only one of them for a given
     * mode.
     */
    private void setAzureValues(Map<String, String> properties) {
        if (getActiveAzureComposite() == null) {
            return;
        }

        setAzureUploadMode(properties);

        DatasourceParametersUtils.copyValue(properties.get(SnowflakeLoadOptionsConstants.AZURE_STORAGE_ACCOUNT_NAME), getActiveAzureComposite().getStorageAccountNameField());
        DatasourceParametersUtils.copyValue(properties.get(SnowflakeLoadOptionsConstants.AZURE_STORAGE_ACCOUNT_KEY), getActiveAzureComposite().getStorageAccountKeyField());
        DatasourceParametersUtils.copyValue(properties.get(SnowflakeLoadOptionsConstants.AZURE_SAS_TOKEN), getActiveAzureComposite().getSasTokenField());
        DatasourceParametersUtils.copyValue(properties.get(SnowflakeLoadOptionsConstants.AZURE_CONTAINER_NAME), getActiveAzureComposite().getContainerNameField());
        // The external stage name goes through the no-escape variant of the copy helper, unlike
        // every other field here.
        DatasourceParametersUtils.copyValueNoEscape(properties.get(SnowflakeLoadOptionsConstants.AZURE_EXTERNAL_STAGE_NAME), getActiveAzureComposite().getExternalStageNameField());
        DatasourceParametersUtils.copyValue(properties.get(SnowflakeLoadOptionsConstants.AZURE_DEFAULT_ENDPOINTS_PROTOCOL), getActiveAzureComposite().getDefaultEndpointsProtocolField());
        DatasourceParametersUtils.copyValue(properties.get(SnowflakeLoadOptionsConstants.UPLOAD_ZIPPED), getActiveAzureComposite().getAzureUploadZippedField());
    }

    private void setAzureUploadMode(Map<String, String> properties) {
        if (getActiveAzureComposite() == null) {
            return;
        }

        // On the path from initControls this get cannot return null, because initControls returns
        // early when uploadMode is absent. Lowercasing makes the match case-insensitive, so
        // BLOB_AZURE selects the plain blob button.
        String uploadMode = properties.get(SnowflakeLoadOptionsConstants.UPLOAD_MODE).toLowerCase();
        // All three mode buttons are cleared first, so exactly one is selected afterwards.
        Arrays.asList(getActiveAzureComposite().getBlobAzureField(),
                getActiveAzureComposite().getBlobAzureDirectWriteField(),
                getActiveAzureComposite().getBlobAzureMultiThreadField()).forEach(field -> field.setSelection(false));
        switch (uploadMode) {
            case "blob_azure":
                getActiveAzureComposite().getBlobAzureField().setSelection(true);
                break;
            case "blob_azure_direct_write":
                getActiveAzureComposite().getBlobAzureDirectWriteField().setSelection(true);
                break;
            // Any other value, including blob_azure_multi_thread or an unknown mode, falls back to
            // the multi-thread button.
            default:
                getActiveAzureComposite().getBlobAzureMultiThreadField().setSelection(true);
                break;
        }
    }

    /**
     * Each text is trimmed, so a field that holds only spaces counts as empty and its key is left
     * out.
     */
    private void addAwsUploadParams(StringBuilder sb) {
        String keyId = keyIdField.getText().trim();
        addUploadParam(sb, SnowflakeLoadOptionsConstants.AWS_KEY_ID, keyId);

        String secretKey = secretKeyField.getText().trim();
        addUploadParam(sb, SnowflakeLoadOptionsConstants.AWS_SECRET_KEY, secretKey);

        String bucketName = bucketNameField.getText().trim();
        addUploadParam(sb, SnowflakeLoadOptionsConstants.AWS_BUCKET_NAME, bucketName);

        String region = regionField.getText().trim();
        addUploadParam(sb, SnowflakeLoadOptionsConstants.AWS_REGION, region);

        addUploadZippedParam(sb, awsUploadZippedField);
    }

    /**
     * Account name, key, container, protocol and the zipped flag are written for both Azure modes.
     * The SAS token is written only for AZURE_SAS_TOKEN and the external stage name only for
     * AZURE_STORAGE_INTEGRATION.
     */
    private void addAzureUploadParams(StringBuilder sb) {
        if (getActiveAzureComposite() == null) {
            return;
        }

        String storageAccountName = getActiveAzureComposite().getStorageAccountNameField().getText().trim();
        addUploadParam(sb, SnowflakeLoadOptionsConstants.AZURE_STORAGE_ACCOUNT_NAME, storageAccountName);

        String storageAccountKey = getActiveAzureComposite().getStorageAccountKeyField().getText().trim();
        addUploadParam(sb, SnowflakeLoadOptionsConstants.AZURE_STORAGE_ACCOUNT_KEY, storageAccountKey);

        String containerName = getActiveAzureComposite().getContainerNameField().getText().trim();
        addUploadParam(sb, SnowflakeLoadOptionsConstants.AZURE_CONTAINER_NAME, containerName);

        if (loadOption == SnowflakeLoadOptions.AZURE_SAS_TOKEN) {
            String sasToken = getActiveAzureComposite().getSasTokenField().getText().trim();
            addUploadParam(sb, SnowflakeLoadOptionsConstants.AZURE_SAS_TOKEN, sasToken);
        }

        if (loadOption == SnowflakeLoadOptions.AZURE_STORAGE_INTEGRATION) {
            String externalStageName = getActiveAzureComposite().getExternalStageNameField().getText().trim();
            addUploadParam(sb, SnowflakeLoadOptionsConstants.AZURE_EXTERNAL_STAGE_NAME, externalStageName);
        }

        String defaultEndpointsProtocol = getActiveAzureComposite().getDefaultEndpointsProtocolField().getText();
        addUploadParam(sb, SnowflakeLoadOptionsConstants.AZURE_DEFAULT_ENDPOINTS_PROTOCOL, defaultEndpointsProtocol);

        addUploadZippedParam(sb, getActiveAzureComposite().getAzureUploadZippedField());
    }

    /**
     * An unchecked box writes nothing rather than uploadZipped=false; a checked one writes
     * uploadZipped=true.
     */
    private void addUploadZippedParam(StringBuilder sb, Button uploadZippedField) {
        boolean uploadZipped = uploadZippedField.getSelection();
        if (uploadZipped) {
            addUploadParam(sb, SnowflakeLoadOptionsConstants.UPLOAD_ZIPPED, String.valueOf(uploadZipped));
        }
    }

    /**
     * AWS takes its mode string from the enum, while both Azure options read it from the radio
     * buttons of the active composite.
     */
    private void addUploadModeParam(StringBuilder sb) {
        if (loadOption != SnowflakeLoadOptions.MISSING) {
            String uploadMode = loadOption == SnowflakeLoadOptions.AWS ? loadOption.getUploadValues() : getAzureUploadMode();
            sb.append(formatUploadModeParam(SnowflakeLoadOptionsConstants.UPLOAD_MODE, uploadMode));
        }
    }

    /**
     * Mirrors setAzureUploadMode: buttons are checked in order, and when neither of the first two
     * is selected the multi-thread mode is returned. As a result, blob_azure,
     * blob_azure_direct_write and blob_azure_multi_thread survive a round trip through
     * initControls and back unchanged.
     */
    private String getAzureUploadMode() {
        if (getActiveAzureComposite() == null) {
            // This branch is reached only when loadOption is not one of the two Azure options.
            return null;
        }

        if (getActiveAzureComposite().getBlobAzureField().getSelection()) {
            return "blob_azure";
        } else if (getActiveAzureComposite().getBlobAzureDirectWriteField().getSelection()) {
            return "blob_azure_direct_write";
        } else {
            return "blob_azure_multi_thread";
        }
    }

    /**
     * No leading comma is added, since the upload mode is always the first entry.
     */
    private String formatUploadModeParam(String key, String value) {
        return String.format("%s=%s", key, value);
    }

    /**
     * Empty values are dropped, so the key is absent rather than written as key=. Every entry
     * carries a leading comma because, whenever params are added, the upload mode has already been
     * written first.
     */
    private void addUploadParam(StringBuilder sb, String key, String value) {
        if (value.isEmpty()) {
            return;
        }

        sb.append(String.format(",%s=%s", key, value));
    }

    /**
     * Exactly one sub-form is shown for each of the three concrete options. MISSING hides only the
     * group and leaves the sub-forms' state as it was, and any other value changes nothing.
     */
    private void tweakControlsVisibility() {
        switch (loadOption) {
            case AZURE_STORAGE_INTEGRATION:
                showGroup();
                showAzureStorageIntegrationComposite();
                hideAzureSASTokenComposite();
                hideAwsComposite();
                break;
            case AWS:
                showGroup();
                showAwsComposite();
                hideAzureStorageIntegrationComposite();
                hideAzureSASTokenComposite();
                break;
            case AZURE_SAS_TOKEN:
                showGroup();
                showAzureSASToeknComposite();
                hideAzureStorageIntegrationComposite();
                hideAwsComposite();
                break;
            case MISSING:
                hideGroup();
                break;
            default:
                break;
        }
    }

    /**
     * Visibility and layout data change together in every show and hide helper: hidden widgets get
     * grid data built with the last argument true, shown ones with false.
     */
    private void hideGroup() {
        group.setVisible(false);
        group.setLayoutData(UiTools.createGridData(GridData.FILL_HORIZONTAL, 3, true));
    }

    private void showGroup() {
        group.setVisible(true);
        group.setLayoutData(UiTools.createGridData(GridData.FILL_HORIZONTAL, 3, false));
    }

    private void showAwsComposite() {
        awsComposite.setVisible(true);
        awsComposite.setLayoutData(UiTools.createGridData(GridData.FILL_HORIZONTAL, 1, false));
    }

    private void hideAwsComposite() {
        awsComposite.setVisible(false);
        awsComposite.setLayoutData(UiTools.createGridData(GridData.FILL_HORIZONTAL, 1, true));
    }

    private void showAzureStorageIntegrationComposite() {
        azureStorageIntegrationComposite.setVisible(true);
        azureStorageIntegrationComposite.setLayoutData(UiTools.createGridData(GridData.FILL_HORIZONTAL, 1, false));
    }

    private void hideAzureStorageIntegrationComposite() {
        azureStorageIntegrationComposite.setVisible(false);
        azureStorageIntegrationComposite.setLayoutData(UiTools.createGridData(GridData.FILL_HORIZONTAL, 1, true));
    }

    private void showAzureSASToeknComposite() {
        azureSASTokenComposite.setVisible(true);
        azureSASTokenComposite.setLayoutData(UiTools.createGridData(GridData.FILL_HORIZONTAL, 1, false));
    }

    private void hideAzureSASTokenComposite() {
        azureSASTokenComposite.setVisible(false);
        azureSASTokenComposite.setLayoutData(UiTools.createGridData(GridData.FILL_HORIZONTAL, 1, true));
    }

    /**
     * Resolves by comparing loadOption with the option each Azure composite was built for, and
     * returns null for AWS and MISSING; every caller checks for that. It needs createArea to have
     * run, since it reads both composites.
     */
    private SnowflakeAzureComposite getActiveAzureComposite() {
        if (loadOption == azureStorageIntegrationComposite.getLoadOption()) {
            return azureStorageIntegrationComposite;
        } else if (loadOption == azureSASTokenComposite.getLoadOption()) {
            return azureSASTokenComposite;
        }
        return null;
    }

    /**
     * Both Azure composites are built up front and only toggled later, so switching options does
     * not dispose their widgets or the text typed into them.
     */
    private void createControls() {
        createAWSControls();
        azureStorageIntegrationComposite = new SnowflakeAzureComposite(SnowflakeLoadOptions.AZURE_STORAGE_INTEGRATION, group);
        azureSASTokenComposite = new SnowflakeAzureComposite(SnowflakeLoadOptions.AZURE_SAS_TOKEN, group);
    }

    /**
     * The group spans three columns of the parent grid and stacks its sub-forms in a single
     * column.
     */
    private void createGroup() {
        group = new Group(parent, SWT.NONE);
        setGroupTitle();
        group.setLayoutData(UiTools.createGridData(GridData.FILL_HORIZONTAL, 3, false));
        group.setLayout(new GridLayout(1, false));
    }

    /**
     * The title is the option's text with " Options" appended, so it must be reset whenever
     * loadOption changes.
     */
    private void setGroupTitle() {
        group.setText(loadOption.getText() + " Options");
    }

    /**
     * Uses a four-column grid where each row is a label plus a text field spanning the other three
     * columns; the secret key field masks its input.
     */
    private void createAWSControls() {
        awsComposite = new Composite(group, SWT.NONE);
        awsComposite.setLayout(createControlsParentLayout());
        awsComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // Each text field spans 3 of the 4 columns, so with its label it fills one row.
        GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = 3;

        keyIdFieldLabel = new Label(awsComposite, SWT.NONE);
        keyIdFieldLabel.setText("S3 Key ID");
        keyIdField = new Text(awsComposite, SWT.BORDER);
        keyIdField.setLayoutData(layoutData);

        secretKeyFieldLabel = new Label(awsComposite, SWT.NONE);
        secretKeyFieldLabel.setText("S3 Secret Key");
        secretKeyField = new Text(awsComposite, SWT.BORDER | SWT.PASSWORD);
        secretKeyField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

        bucketNameFieldLabel = new Label(awsComposite, SWT.NONE);
        bucketNameFieldLabel.setText("S3 Bucket Name");
        bucketNameField = new Text(awsComposite, SWT.BORDER);
        bucketNameField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

        regionFieldLabel = new Label(awsComposite, SWT.NONE);
        regionFieldLabel.setText("S3 Region");
        regionField = new Text(awsComposite, SWT.BORDER);
        regionField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

        // The checkbox row has only two cells, so the last two columns of that final row stay
        // empty.
        awsUploadZippedLabel = new Label(awsComposite, SWT.NONE);
        awsUploadZippedLabel.setText("Upload Zipped");
        awsUploadZippedField = new Button(awsComposite, SWT.CHECK);
    }

    /**
     * Zero margins mean the sub-form adds no inset of its own inside the group.
     */
    private GridLayout createControlsParentLayout() {
        GridLayout gridLayout = new GridLayout(4, false);
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        return gridLayout;
    }
}
