/*
 * Composite that builds the Azure upload settings for a Snowflake datasource on a four-column grid
 * and exposes each control through a getter for other code to read and fill. The load option
 * passed in decides which credential field is created: a SAS token field only for AZURE_SAS_TOKEN
 * and an external stage name field only for AZURE_STORAGE_INTEGRATION. The getter for a field that
 * was not created returns null. Labels take one column and text or combo fields span the other
 * three, so each label and its field share a row.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class SnowflakeAzureComposite extends Composite {

    /**
     * Fixed at construction; it decides once which optional fields are built, and the controls are
     * not rebuilt afterwards.
     */
    private SnowflakeLoadOptions loadOption;
    private Button blobAzureField;
    private Button blobAzureDirectWriteField;
    private Button blobAzureMultiThreadField;
    private Text storageAccountNameField;
    private Text storageAccountKeyField;
    private Text sasTokenField;
    private Text containerNameField;
    private Text externalStageNameField;
    private Combo defaultEndpointsProtocolField;
    private Button azureUploadZippedField;

    public SnowflakeAzureComposite(SnowflakeLoadOptions loadOption, Composite group) {
        super(group, SWT.NONE);
        this.loadOption = loadOption;
        createAzureControls();
    }

    private void createAzureControls() {
        setLayout(createControlsParentLayout());
        setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // Each text and combo here gets its own GridData instance from createFieldLayoutData().

        Label uploadModeLabel = new Label(this, SWT.NONE);
        // This label and the three radio buttons fill the four columns of one row.
        uploadModeLabel.setText("Upload Mode");

        this.blobAzureField = new Button(this, SWT.RADIO);
        this.blobAzureField.setText("Blob Azure");

        this.blobAzureDirectWriteField = new Button(this, SWT.RADIO);
        this.blobAzureDirectWriteField.setText("Blob Azure Direct Write");

        this.blobAzureMultiThreadField = new Button(this, SWT.RADIO);
        this.blobAzureMultiThreadField.setText("Blob Azure Multi Thread");
        // The multi-thread mode is the preselected radio; being in the same parent, the three
        // radios act as one exclusive group.
        this.blobAzureMultiThreadField.setSelection(true);

        Label storageAccountNameLabel = new Label(this, SWT.NONE);
        storageAccountNameLabel.setText("Storage Account Name");
        this.storageAccountNameField = new Text(this, SWT.BORDER | SWT.PASSWORD);
        this.storageAccountNameField.setLayoutData(createFieldLayoutData());

        Label storageAccountKeyLabel = new Label(this, SWT.NONE);
        storageAccountKeyLabel.setText("Storage Account Key");
        this.storageAccountKeyField = new Text(this, SWT.BORDER | SWT.PASSWORD);
        this.storageAccountKeyField.setLayoutData(createFieldLayoutData());

        Label containerNameLabel = new Label(this, SWT.NONE);
        containerNameLabel.setText("Container Name");
        this.containerNameField = new Text(this, SWT.BORDER);
        this.containerNameField.setLayoutData(createFieldLayoutData());

        // Only for the SAS-token option; otherwise sasTokenField stays null.
        if (loadOption == SnowflakeLoadOptions.AZURE_SAS_TOKEN) {
            Label sasTokenLabel = new Label(this, SWT.NONE);
            sasTokenLabel.setText("SAS Token");
            this.sasTokenField = new Text(this, SWT.BORDER | SWT.PASSWORD);
            this.sasTokenField.setLayoutData(createFieldLayoutData());
        }

        // Only for the storage-integration option; otherwise externalStageNameField stays null.
        if (loadOption == SnowflakeLoadOptions.AZURE_STORAGE_INTEGRATION) {
            Label externalStageNameLabel = new Label(this, SWT.NONE);
            externalStageNameLabel.setText("External Stage Name");
            this.externalStageNameField = new Text(this, SWT.BORDER | SWT.PASSWORD);
            this.externalStageNameField.setLayoutData(createFieldLayoutData());
            this.externalStageNameField.setToolTipText("Fully qualified name: <database name>.<schema name>.<external stage name>");
        }

        Label defaultEndpointsProtocolLabel = new Label(this, SWT.NONE);
        defaultEndpointsProtocolLabel.setText("Default Endpoints Protocol");
        this.defaultEndpointsProtocolField = new Combo(this, SWT.BORDER | SWT.READ_ONLY);
        this.defaultEndpointsProtocolField.setItems(new String[]{"https", "http"});
        // Read-only combo whose default choice is https, the first item.
        this.defaultEndpointsProtocolField.select(0);
        this.defaultEndpointsProtocolField.setLayoutData(createFieldLayoutData());

        Label azureUploadZippedLabel = new Label(this, SWT.NONE);
        azureUploadZippedLabel.setText("Upload Zipped");
        // The check button takes a single cell next to its label and, unlike the text fields, gets
        // no spanning layout data.
        this.azureUploadZippedField = new Button(this, SWT.CHECK);

    }

    private GridData createFieldLayoutData() {
        GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
        // Spanning three columns puts each field beside its one-column label in the four-column
        // grid.
        layoutData.horizontalSpan = 3;
        return layoutData;
    }

    private GridLayout createControlsParentLayout() {
        // Four columns of unequal width with no outer margin, so the composite lines up with the
        // edges of its parent.
        GridLayout gridLayout = new GridLayout(4, false);
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        return gridLayout;
    }

    public SnowflakeLoadOptions getLoadOption() {
        return this.loadOption;
    }

    public Button getBlobAzureField() {
        return blobAzureField;
    }

    public Button getBlobAzureDirectWriteField() {
        return blobAzureDirectWriteField;
    }

    public Button getBlobAzureMultiThreadField() {
        return blobAzureMultiThreadField;
    }

    public Text getStorageAccountNameField() {
        return storageAccountNameField;
    }

    public Text getStorageAccountKeyField() {
        return storageAccountKeyField;
    }

    /**
     * Null unless the load option is AZURE_SAS_TOKEN.
     */
    public Text getSasTokenField() {
        return sasTokenField;
    }

    public Text getContainerNameField() {
        return containerNameField;
    }

    /**
     * Null unless the load option is AZURE_STORAGE_INTEGRATION.
     */
    public Text getExternalStageNameField() {
        return externalStageNameField;
    }

    public Combo getDefaultEndpointsProtocolField() {
        return defaultEndpointsProtocolField;
    }

    public Button getAzureUploadZippedField() {
        return azureUploadZippedField;
    }
}
