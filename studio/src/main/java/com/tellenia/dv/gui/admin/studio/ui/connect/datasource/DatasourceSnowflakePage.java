/*
 * Adapts the JDBC parameters page: it removes the port widgets, adds a warehouse field and a radio
 * group of load options through an ISpecificSettings implementation set in the constructor.
 * createTemplateInternal checks host and warehouse, appends the warehouse to the connection
 * properties and the load-option parameters to the translator properties, then checks that
 * option's mandatory fields. When editing, initFields restores the chosen load option from the
 * stored translator properties and strips those keys from the translator text. This way a later
 * save does not write them twice.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.Schemas.DatasourceTemplate;
import com.tellenia.dv.gui.admin.backend.Schemas.ModelPropertiesParser;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.dwh.ISpecificSettings;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.jdbc.DatasourceJDBCParameters;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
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

public class DatasourceSnowflakePage extends DatasourceJDBCParameters {
	/**
	 * Shown while the MISSING load option is selected.
	 */
	public static final String WARNING_MESSAGE = "Enable AWS S3 Load or Azure Blob Storage Load to leverage Snowflake's parallel ingestion of data.\n"
	+ "Proceeding without it will significantly increase runtime for inserting data.";
	private static final String WAREHOUSE = "warehouse";

	private Text warehouseField;

	private SnowflakeLoadOptionsArea loadOptionsArea;
	/**
	 * One radio button per load option; validation and template creation read the selection from
	 * this map.
	 */
	private Map<SnowflakeLoadOptions, Button> optionToButton = new EnumMap<>(SnowflakeLoadOptions.class);
	private Composite warningField;
	/**
	 * Translator properties captured in createTemplateInternal just before performValidation,
	 * which reads them; performValidation needs this field set first.
	 */
	private String extraParams;

	public DatasourceSnowflakePage(IDatasourceWizard owner, Schema datasource) {
		super(owner, datasource);
		// Installed before createControl runs, so the specific-settings callbacks can build the
		// warehouse field and load-option widgets.
		setSpecificSettings(new SnowflakeSpecificSettingsImpl());
	}

	public DatasourceSnowflakePage(IDatasourceWizard owner) {
		super(owner);
		setSpecificSettings(new SnowflakeSpecificSettingsImpl());
	}

	
	@Override
	public void createControl(Composite parent) {
		super.createControl(parent);
		
		// Every edit of the database field rewrites the data source parameters text through
		// appendCatalogParam.
		dbField.addModifyListener(e -> {
			String params = DataSourceUtil.appendCatalogParam(datasourceParameters.getText(), dbField.getText());
			
			datasourceParameters.setText(params);
		});
		
		portLabel.dispose();
		portField.dispose();
		
		/**
		 * just remove default helper text. 
		 */
		if(!isEditMode()) {
			// Only for a new datasource; in edit mode the host loaded from storage is kept.
			hostField.setText("");	
		}
		
	}

	private class SnowflakeSpecificSettingsImpl implements ISpecificSettings {

		@Override
		public void createSpecificControl(Composite container) {
			warningField = DataSourceUtil.createWarningControl(container, 3, WARNING_MESSAGE);

			Composite loadOptionsGroup = new Composite(container, SWT.NONE);
			loadOptionsGroup.setLayout(new GridLayout(2, false));
			GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
			layoutData.horizontalSpan = 3;
			loadOptionsGroup.setLayoutData(layoutData);

			SnowflakeLoadOptions defaultOption = SnowflakeLoadOptions.MISSING;
			for (SnowflakeLoadOptions option : SnowflakeLoadOptions.values()) {
				Button button = new Button(loadOptionsGroup, SWT.RADIO);
				button.setText(option.getText());
				button.addSelectionListener(new SelectionAdapter() {

					@Override
					public void widgetSelected(SelectionEvent e) {
						// SWT fires selection events on both the radio being cleared and the one
						// being set, so only the newly selected button acts.
						if (button.getSelection()) {
							loadOptionsArea.updateControls(option);

							DataSourceUtil.tweakWarningControlVisibility(warningField,
									loadOptionsArea.getLoadOption() == SnowflakeLoadOptions.MISSING);
						}
					}
				});
				optionToButton.put(option, button);
				if (option == defaultOption) {
					button.setSelection(true);
				}
			}

			// Built after the buttons; their listeners use loadOptionsArea only on a later click,
			// when it already exists.
			loadOptionsArea = new SnowflakeLoadOptionsArea(defaultOption, container);
			loadOptionsArea.createArea();
		}


		@Override
		public void createAuthSpecificControl(Composite container)  {
			GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
			layoutData.horizontalSpan = 2;
	
			Label label = new Label(container, SWT.NONE);
			label.setText("Warehouse");
	
			warehouseField = new Text(container, SWT.BORDER | SWT.SINGLE);
			layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
			layoutData.horizontalSpan = 2;
			warehouseField.setLayoutData(layoutData);
			warehouseField.setToolTipText("Enter the Service name of the data source");
	
		}
	
	}

	@Override
	protected DatasourceTemplate createTemplateInternal(boolean skipValidation) throws BackEndException {
		// Both required-field checks are skipped when skipValidation is true.
		if(!skipValidation && hostField.getText().trim().isEmpty()) {
			throw new BackEndException("Please state the Host that has to be used for the data source");
		}
		
		if(!skipValidation &&warehouseField.getText().trim().isEmpty()) {
			throw new BackEndException("Please state the Warehouse that has to be used for the datasource");
		}
		DatasourceTemplate template = super.createTemplateInternal(skipValidation);

		String warehouseText = DatasourceParametersUtils.getText(warehouseField, WAREHOUSE);
		// Added only when the warehouse text is not null, with a comma only if other connection
		// properties already exist.
		if (warehouseText != null) {
			template.setConnectionOrResourceAdapterProperties(
					template.getConnectionOrResourceAdapterProperties() == null ? warehouseText
							: (template.getConnectionOrResourceAdapterProperties() + "," + warehouseText));
		}
		// Must come before extraParams is captured, so validation sees the load-option parameters
		// too.
		appendLoadOptions(template);
		// The mandatory-field check runs only for a load option other than MISSING.
		if(!optionToButton.get(SnowflakeLoadOptions.MISSING).getSelection()) {
			extraParams = template.getTranslatorProperties();
			performValidation();
		}
		return template;
	}

	@Override
	protected Set<String> getChangedPropsInternal() {
		Set<String> changedProps = super.getChangedPropsInternal();
		checkAndAddChangedProp(changedProps, warehouseField, WAREHOUSE);
		checkAndAddChangedProps(changedProps, loadOptionsArea.getTranslatorUploadParams());
		return changedProps;
	}


	@Override
    protected void performValidation() throws BackEndException {
		// LinkedHashMap keeps the fields in the order they are added here for the message builder.
		Map<String,String> fieldToDisplayName = new LinkedHashMap<>();
		if(optionToButton.get(SnowflakeLoadOptions.AWS).getSelection()) {
			fieldToDisplayName.put("keyId", "S3 Key ID");	
			fieldToDisplayName.put("secretKey", "S3 Secret Key");
			fieldToDisplayName.put("region", "S3 Region");

		}else {
			fieldToDisplayName.put("storageAccountName", "Storage Account Name");
			fieldToDisplayName.put("storageAccountKey", "Storage Account Key");
			if(optionToButton.get(SnowflakeLoadOptions.AZURE_SAS_TOKEN).getSelection()) {
				fieldToDisplayName.put("sasToken", "SAS Token");
			}
			if(optionToButton.get(SnowflakeLoadOptions.AZURE_STORAGE_INTEGRATION).getSelection()) {
				fieldToDisplayName.put("externalStageName", "External Stage Name");
				fieldToDisplayName.put("containerName", "Container name");
			}
			
		}
		String errorMessage = DatasourceParametersUtils.createEmptyMandatoryFieldMessage(extraParams, fieldToDisplayName);
		// A null message means no mandatory field is empty.
		if(errorMessage!= null) {
			throw new BackEndException(errorMessage);
		}
		
	}
	
	private void appendLoadOptions(DatasourceTemplate template) {
		// A comma is added only when both parts are non-empty, e.g. "a=1" and "b=2" give
		// "a=1,b=2", while "" and "b=2" give "b=2"; the local extraParams here is not the field.
		String translatorProperties = template.getTranslatorProperties().trim();

		String extraParams = loadOptionsArea.getTranslatorUploadParams();
		if (!translatorProperties.isEmpty() && !extraParams.isEmpty()) {
			translatorProperties += ",";
		}
		template.setTranslatorProperties(translatorProperties + extraParams);
	}
	
	
	@Override
	protected List<String> getConnectionParams() {
		List<String> params = new ArrayList<>();
		params.add(DatasourceParametersUtils.getText(hostField, "host"));
		params.add(DatasourceParametersUtils.getText(portField, "port"));
		// The database property is included only when useSchema() is true.
		if (useSchema()) {
			params.add(DatasourceParametersUtils.getText(dbField, DB));
		}
		params.add(DatasourceParametersUtils.getText(usernameField, "user-name"));
		params.add(DatasourceParametersUtils.getText(passwordField, "password"));
		String validationQuery = DatasourceParametersUtils.getText(checkValidConnectionSql, "check-valid-connection-sql");
		// An empty validation query is still sent, with an explicit empty value.
		if (validationQuery == null) {
			validationQuery = "check-valid-connection-sql=\"\"";
		}
		params.add(validationQuery);
		params.add(DatasourceParametersUtils.getText(jdbcParameters, "jdbc-properties"));
		return params;
	}
	

	@Override
	protected void initFields() {
		super.initFields();
		if (isEditMode()) {
			Map<String, String> dsProps = getDatasource().getAllConnectionProperties();
			DatasourceParametersUtils.copyValue(dsProps.get(WAREHOUSE), warehouseField);
			// initControls selects the matching radio button from the stored translator properties
			// before the warning visibility is set from that option.
			loadOptionsArea.initControls(getDatasource().getAllTranslatorProperties(), optionToButton);
			DataSourceUtil.tweakWarningControlVisibility(warningField, loadOptionsArea.getLoadOption() == SnowflakeLoadOptions.MISSING);
			// Runs after initControls has read the load-option keys, then removes them from the
			// text field so appendLoadOptions does not add them a second time on save.
			cleanTranslatorParams();
		}
		initAdvancedConnectionProperties();
	}

	private void cleanTranslatorParams() {
		Map<String, String> params = new ModelPropertiesParser().parse(translatorParameters.getText());
		for (Iterator<Map.Entry<String,String>> iter =  params.entrySet().iterator(); iter.hasNext(); ){
			Map.Entry<String, String>  entry= iter.next();
			String name = entry.getKey();
			if(SnowflakeLoadOptionsConstants.LOAD_OPTIONS_PARAMS.contains(name)) {
				iter.remove();
			}
		}
		// Rebuilds the remaining entries as key=value pairs separated by commas, in the parsed
		// map's iteration order.
		String cleanedParams = Joiner.on(",").withKeyValueSeparator("=").join(params);
		translatorParameters.setText(cleanedParams);
	}
	
	
}
