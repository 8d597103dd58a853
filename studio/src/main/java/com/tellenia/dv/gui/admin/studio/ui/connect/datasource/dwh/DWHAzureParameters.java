/*
 * Extends the JDBC data-warehouse parameters page with Azure storage settings: a BLOB upload
 * checkbox, a Managed Service Identity checkbox, an endpoints protocol combo, the storage account
 * name and key, and a string delimiter. The auth-specific settings object builds these widgets.
 * initFields then fills them from the stored datasource in edit mode and passes their keys to
 * DataSourceUtil.cleanProperties on the free-text translator parameters. createTemplateInternal
 * joins the widget values into comma-separated connection and translator property strings and
 * appends them to what the superclass built, and getChangedPropsInternal reports which keys differ
 * from the stored ones. The widgets are read directly, so they must exist before initFields or
 * template creation runs.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource.dwh;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.Schemas.DatasourceTemplate;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.DataSourceUtil;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.DatasourceParametersUtils;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.IDatasourceWizard;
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
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class DWHAzureParameters extends DWHJDBCParameters {

	/**
	 * These keys serve two purposes: initFields reads stored values by them, and
	 * DatasourceParametersUtils.getText tags widget values with them. Renaming one changes both
	 * what is loaded and what is written.
	 */
	private static final String MSI_TRANSLATOR_PROPERTY = "useMSI"; //$NON-NLS-1$
	private static final String UPLOAD_MODE_PROPERTY = "uploadMode"; //$NON-NLS-1$
	private static final String UPLOAD_MODE_BLOB_VALUE = "BLOB"; //$NON-NLS-1$
	
	private static final String DEFAULT_ENDPOINTS_PROTOCOL = "defaultEndpointsProtocol"; //$NON-NLS-1$
	private static final String STORAGE_ACCOUNT_NAME_PROPERTY = "storageAccountName"; //$NON-NLS-1$

	/**
	 * Written into the delimiter field by initFields when the field yields no value.
	 */
	private static final String STRING_DELIMITER_DEFAULT_VALUE = "|"; //$NON-NLS-1$

	private Text stringDelimiterField;
	private static final String STORAGE_ACCOUNT_KEY = "storageAccountKey"; //$NON-NLS-1$
	private static final String STRING_DELIMITER = "stringDelimiter"; //$NON-NLS-1$
	
	private Label defaultEndpointsProtocolLabel;
	
	private Combo defaultEndpointsProtocolField;

	private Text storageAccountKeyField;

	private Text storageAccountNameField;

	private Button useBlobUpload;

	private Button useMsi;
    
    public DWHAzureParameters(IDatasourceWizard owner, Schema datasource) {
        super(owner, datasource);
        setSpecificSettings(new AzureSpecificSettingsImpl());
    }

    public DWHAzureParameters(IDatasourceWizard owner, String alias) {
        super(owner, alias);
        setSpecificSettings(new AzureSpecificSettingsImpl());
    }
    
    /**
     * Creates no widgets in the specific section. All Azure widgets go into the auth section.
     */
    private class AzureSpecificSettingsImpl implements ISpecificSettings {

		@Override
		public void createSpecificControl(
				Composite parent) {
			
		}

		@Override
		public void createAuthSpecificControl(
				Composite parent) {
		
			Label label;
			GridData layoutData;
			
			label = new Label(parent, SWT.NONE);
	        label.setText("Use BLOB upload"); //$NON-NLS-1$

	        useBlobUpload = new Button(parent, SWT.CHECK);
	        // Toggling BLOB upload shows or hides the protocol row and lays it out at once. The
	        // protocol is only written as a translator property while BLOB upload is on.
	        useBlobUpload.addSelectionListener(new SelectionAdapter() {
			
	        	@Override
	        	public void widgetSelected(SelectionEvent e) {
	        		boolean isBlobUpload = useBlobUpload.getSelection();
	        		changeEndpointsVisibility(isBlobUpload, true);
				}
			});
	        layoutData = new GridData();
	        layoutData.horizontalSpan = 2;
	        useBlobUpload.setLayoutData(layoutData);
	        
			label = new Label(parent, SWT.NONE);
	        label.setText("Use Managed Service Identity"); //$NON-NLS-1$

	        useMsi = new Button(parent, SWT.CHECK);
	        layoutData = new GridData();
	        layoutData.horizontalSpan = 2;
	        useMsi.setLayoutData(layoutData);

	        defaultEndpointsProtocolLabel = new Label(parent, SWT.NONE);
	        defaultEndpointsProtocolLabel.setText("Default Endpoints Protocol"); //$NON-NLS-1$
	        defaultEndpointsProtocolLabel.setLayoutData(new GridData());

	        defaultEndpointsProtocolField = new Combo(parent, SWT.BORDER | SWT.READ_ONLY);
	        defaultEndpointsProtocolField.setItems(new String[] {"https", "http"}); //$NON-NLS-1$ //$NON-NLS-2$
	        // Index 0 preselects https for a new datasource. In edit mode, initFields may replace
	        // it with the stored protocol.
	        defaultEndpointsProtocolField.select(0);
	        layoutData = new GridData(GridData.FILL_HORIZONTAL);
	        layoutData.horizontalSpan = 2;
	        defaultEndpointsProtocolField.setLayoutData(layoutData);

	        // Starts hidden, with no layout pass, because the parent is still being filled.
	        // initFields reveals the row only when a stored protocol exists.
	        changeEndpointsVisibility(false, false);
	        
	        label = new Label(parent, SWT.NONE);
	        label.setText("Storage Account Name"); //$NON-NLS-1$
	        
	        storageAccountNameField = new Text(parent, SWT.BORDER);
	        layoutData = new GridData(GridData.FILL_HORIZONTAL);
	        layoutData.horizontalSpan = 2;
	        storageAccountNameField.setLayoutData(layoutData);
	        
	        label = new Label(parent, SWT.NONE);
	        label.setText("Storage Account Key"); //$NON-NLS-1$

	        storageAccountKeyField = new Text(parent, SWT.BORDER);
	        layoutData = new GridData(GridData.FILL_HORIZONTAL);
	        layoutData.horizontalSpan = 2;
	        storageAccountKeyField.setLayoutData(layoutData);
	        storageAccountKeyField.setToolTipText("Enter the password that will be used to connect to the data source"); //$NON-NLS-1$
	        
	        label = new Label(parent, SWT.NONE);
	        label.setText("String Delimiter"); //$NON-NLS-1$

	        stringDelimiterField = new Text(parent, SWT.BORDER);
	        layoutData = new GridData(GridData.FILL_HORIZONTAL);
	        layoutData.horizontalSpan = 2;
	        stringDelimiterField.setLayoutData(layoutData);
	        stringDelimiterField.setToolTipText("Enter the password that will be used to connect to the data source"); //$NON-NLS-1$
	        
		}
    	
    }

	// Hidden widgets are also excluded from the grid so they take no space.
	private void changeEndpointsVisibility(boolean isVisible,
										   boolean shouldLayout) {
		// The GridData casts rely on both widgets having been given a GridData at creation. That
		// is why the label gets an otherwise plain GridData.
		defaultEndpointsProtocolLabel.setVisible(isVisible);
		((GridData) defaultEndpointsProtocolLabel.getLayoutData()).exclude = !isVisible;

		defaultEndpointsProtocolField.setVisible(isVisible);
		((GridData) defaultEndpointsProtocolField.getLayoutData()).exclude = !isVisible;

		if (shouldLayout) {
			// Asks the parent to recompute so the excluded row collapses or reappears. During
			// widget creation this is skipped, as the layout runs afterwards anyway.
			defaultEndpointsProtocolField.requestLayout();
		}
	}


    @Override
    protected DatasourceTemplate createTemplateInternal(boolean skipValidation) throws BackEndException {
        // The superclass template comes first, and the Azure properties are appended to its
        // strings.
        DatasourceTemplate template = super.createTemplateInternal(skipValidation);
        
        // getText can return null, and the skipNulls joiners drop those entries. For example, an
        // empty account name adds nothing to the translator string.
        String stringDelimiterText = DatasourceParametersUtils.getText(stringDelimiterField, STRING_DELIMITER);
        String storageAccountKeyText = DatasourceParametersUtils.getText(storageAccountKeyField, STORAGE_ACCOUNT_KEY);
        String storageAccountName = DatasourceParametersUtils.getText(storageAccountNameField, STORAGE_ACCOUNT_NAME_PROPERTY);


        // With MSI off and both delimiter and key set, this yields two comma-joined entries. With
        // MSI on, it yields only the delimiter.
        String connectionOrResourceAdapterProperties = Joiner.on(",").skipNulls().join(getConnectionOrResourceAdapterProperties(stringDelimiterText, storageAccountKeyText)); //$NON-NLS-1$
        String translatorProperties = Joiner.on(",").skipNulls().join(getTranslatorProperties(stringDelimiterText, storageAccountKeyText, storageAccountName)); //$NON-NLS-1$
        
        // If the superclass set no connection properties, the Azure string is used alone;
        // otherwise it follows a comma. The next line does the same for translator properties.
        template.setConnectionOrResourceAdapterProperties(template.getConnectionOrResourceAdapterProperties() == null ? connectionOrResourceAdapterProperties : (template.getConnectionOrResourceAdapterProperties() + "," + connectionOrResourceAdapterProperties)); //$NON-NLS-1$
        template.setTranslatorProperties(template.getTranslatorProperties() == null ? translatorProperties : (template.getTranslatorProperties() + "," + translatorProperties)); //$NON-NLS-1$
        
        // MSI switches the CLI template name to azure_msi. Otherwise the superclass's choice
        // stays.
        if (useMsi.getSelection()) {
			template.setJbossCliTemplateName("azure_msi"); //$NON-NLS-1$
		}
        return template;
    }


    @Override
    protected Set<String> getChangedPropsInternal() {
    	// Each helper call adds the property key to the set when it finds that widget changed. The
    	// key used must match the one written in createTemplateInternal.
    	Set<String> changedProps = super.getChangedPropsInternal();
    	
    	checkAndAddChangedProp(changedProps, this.stringDelimiterField, STRING_DELIMITER);
    	checkAndAddChangedProp(changedProps, this.storageAccountKeyField, STORAGE_ACCOUNT_KEY);
    	checkAndAddChangedProp(changedProps, this.useMsi, MSI_TRANSLATOR_PROPERTY);
    	checkAndAddChangedProp(changedProps, this.storageAccountNameField, STORAGE_ACCOUNT_NAME_PROPERTY);
    	checkAndAddChangedProp(changedProps, this.defaultEndpointsProtocolField, DEFAULT_ENDPOINTS_PROTOCOL);
    	
    	// Upload mode counts as changed when the BLOB upload checkbox no longer matches whether it
    	// was stored as BLOB.
    	if (UPLOAD_MODE_BLOB_VALUE.equals(initialProperties.get(UPLOAD_MODE_PROPERTY)) != useBlobUpload.getSelection()) {
    		// For example, if the stored uploadMode is BLOB and the box is now unchecked, the
    		// comparison is true != false, so uploadMode is reported.
    		changedProps.add(UPLOAD_MODE_PROPERTY);
    	}
    	
    	return changedProps;
    }

    /**
     * The delimiter always goes in, and the storage key only when MSI is off. That makes at most
     * two entries, matching the initial capacity.
     */
    private List<String> getConnectionOrResourceAdapterProperties(String stringDelimiterText, String storageAccountKeyText) {
        List<String> properties = new ArrayList<String>(2);
        properties.add(stringDelimiterText);
        if (!this.useMsi.getSelection()) {
        	properties.add(storageAccountKeyText);
        }
        return properties;
    }
    
    /**
     * Delimiter, key and account name are always added, and nulls are dropped later by the joiner.
     * BLOB upload adds the uploadMode pair and the protocol, and MSI adds useMsi, so up to six
     * entries are possible; the list grows past its initial capacity of three.
     */
    private List<String> getTranslatorProperties(String stringDelimiterText, String storageAccountKeyText, String storageAccountName) {
        List<String> properties = new ArrayList<String>(3);
        properties.add(stringDelimiterText);
        properties.add(storageAccountKeyText);
        properties.add(storageAccountName);
        if (useBlobUpload.getSelection()) {
        	// BLOB is a constant rather than a widget value, so the key/value entry is built with
        	// getEscapedString.
        	properties.add(DatasourceParametersUtils.getEscapedString(UPLOAD_MODE_PROPERTY, UPLOAD_MODE_BLOB_VALUE));
        	properties.add(DatasourceParametersUtils.getText(defaultEndpointsProtocolField, DEFAULT_ENDPOINTS_PROTOCOL));
        }
        if (useMsi.getSelection()) {
        	properties.add(DatasourceParametersUtils.getText(useMsi, MSI_TRANSLATOR_PROPERTY));
        }
        return properties;
    }

    @Override
	protected void initFields() {
    	// The superclass fills the shared fields first, including translatorParameters, whose text
    	// is cleaned below.
    	super.initFields();

        if (isEditMode()) {
            // The delimiter is read from the connection properties, and the other Azure values
            // from the parsed translator properties.
            Map<String, String> dsProps = getDatasource().getAllConnectionProperties();
            DatasourceParametersUtils.copyValue(dsProps.get(STRING_DELIMITER), stringDelimiterField);
            
            Map<String, String> translatorProperties = DataSourceUtil.fromPropertiesStr(getDatasource().getAllTranslatorProperties());

            String storageAccountNameValue = translatorProperties.get(STORAGE_ACCOUNT_NAME_PROPERTY);
            DatasourceParametersUtils.copyValue(storageAccountNameValue, storageAccountNameField);
            
            String storageAccountKeyValue = translatorProperties.get(STORAGE_ACCOUNT_KEY);
            DatasourceParametersUtils.copyValue(storageAccountKeyValue, storageAccountKeyField);

            String useBlobUploadValue = translatorProperties.get(UPLOAD_MODE_PROPERTY);
            // Matches case-insensitively. A missing or different value leaves the checkbox at its
            // default, unchecked.
            if (UPLOAD_MODE_BLOB_VALUE.equalsIgnoreCase(useBlobUploadValue)) {
            	useBlobUpload.setSelection(true);
            }

            String defaultEndpointsProtocol = translatorProperties.get(DEFAULT_ENDPOINTS_PROTOCOL);
            // Only a stored protocol reveals the row. It is lowercased to match the combo items
            // https and http.
            if (defaultEndpointsProtocol != null) {
                DatasourceParametersUtils.copyValue(defaultEndpointsProtocol.toLowerCase(), defaultEndpointsProtocolField);
                changeEndpointsVisibility(true, true);
            }
            
            String useMsiValue = translatorProperties.get(MSI_TRANSLATOR_PROPERTY);
            DatasourceParametersUtils.copyValue(useMsiValue, useMsi);
            
            // Removing these keys from the free-text translator parameters leaves them editable
            // only through their dedicated widgets.
            List<String> propertiesToRemove = Arrays.asList(STRING_DELIMITER, STORAGE_ACCOUNT_KEY, STORAGE_ACCOUNT_NAME_PROPERTY, UPLOAD_MODE_PROPERTY, MSI_TRANSLATOR_PROPERTY, DEFAULT_ENDPOINTS_PROTOCOL);
            String cleanedTranslatorProperties = DataSourceUtil.cleanProperties(translatorParameters.getText(), propertiesToRemove);
            translatorParameters.setText(cleanedTranslatorProperties);
        }
        
        // Runs in both modes. A new datasource, or an edited one with no stored delimiter, gets
        // the default delimiter.
        String stringDelimiterText = DatasourceParametersUtils.getText(stringDelimiterField, STRING_DELIMITER);
        if (stringDelimiterText == null) {
        	DatasourceParametersUtils.copyValue(STRING_DELIMITER_DEFAULT_VALUE, stringDelimiterField);
        }
        
        initAdvancedConnectionProperties();
    }
    
}
