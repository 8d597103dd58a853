/*
 * Builds the wizard page that collects S3 connection settings for a new or existing data source
 * and turns them into a DatasourceTemplate. Region choices come from the back end's S3 service
 * into a static map of display names to server values, shared by every instance and loaded by the
 * constructors only while it is empty. createControl lays out the widgets, then initFields copies
 * an existing data source's stored properties into them in edit mode. createTemplateInternal reads
 * the widgets back into one comma-joined connection string, and getChangedPropsInternal compares
 * them with the initial properties to report which keys were edited.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Schemas.DatasourceTemplate;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.backend.s3.S3Service;
import com.tellenia.dv.gui.admin.studio.ui.error.ExceptionUtils;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatasourceS3Page extends DatasourceParameters {

	private static final Logger LOGGER = LoggerFactory.getLogger(DatasourceS3Page.class);
	
	/**
	 * Display name to server region value, in the iteration order of the map the S3 service
	 * returned. Because it is static, one successful load serves every later page, and both the
	 * combo items and the default index are derived from this order.
	 */
	private static final Map<String, String> REGIONS = new LinkedHashMap<String, String>(); 
	private static final String KEY_ID = "keyId";
    private static final String SECRET = "secretKey";
    private static final String REGION = "region";
    private static final String BUCKET_NAME = "bucketName";
    private static final String PREFIX = "prefix";
    private static final String DECOMPRESSED_COMPRESSED_FILES = "decompressCompressedFiles";

	private Text keyIdField;
	private Combo regionsField;
	private Text secretField;
	private Text bucketField;
	private Text prefixField;
	private Button decompressBtn;
	private IBackEnd backEnd;

	protected DatasourceS3Page(final IDatasourceWizard owner) {
		super("Enter data source parameters", owner);
		// Must be assigned before collectRegions, which reads it to reach the S3 service.
		this.backEnd = owner.getBackEnd();
		collectRegions();
	}
	
	protected DatasourceS3Page(final IDatasourceWizard owner, final Schema datasource) {
		super("Enter data source parameters", owner, datasource);
		this.backEnd = owner.getBackEnd();
		collectRegions();
	}
	/**
	 * Calls the back end only while the shared map is empty. On BackEndException the user sees an
	 * error dialog, the failure is logged, and the map stays empty, so the combo opens with no
	 * items and the next page constructed tries the load again.
	 */
	private void collectRegions() {
		if(REGIONS.isEmpty()) {
    		try {
    			final S3Service s3Service = backEnd.getS3Service();
    			REGIONS.putAll(s3Service.getRegions());
    		} catch (BackEndException e) {
    			ExceptionUtils.handleException("S3 Available Regions", "Error while collecting S3 available regions");
    			LOGGER.error(String.format("There was a problem while collecting available regions. Message was: %s", e.getMessage()), e);
    		}
    	}
	}
	
	@Override
	public void createControl(final Composite parent) {
		Composite area = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		area.setLayout(layout);

		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout containerLayout = new GridLayout(3, false);
		container.setLayout(containerLayout);

		Label l = new Label(container, SWT.NONE);
		l.setText("Alias");
		this.alias = new Text(container, SWT.BORDER);
		GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		layoutData.horizontalSpan = 2;
		this.alias.setLayoutData(layoutData);
		this.alias.setFocus();
		this.alias.addModifyListener(aliasNameListener);
		this.alias.setToolTipText("Enter the alias the data source will have on the CData Virtuality Server");

		l = new Label(container, SWT.NONE);
		l.setText("Region");
		
		regionsField = new Combo(container, SWT.BORDER | SWT.READ_ONLY);
		layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		layoutData.horizontalSpan = 2;
		String[] items = REGIONS.keySet().toArray(new String[REGIONS.size()]);
		// values() follows the same order as keySet(), so indexOf gives the combo position of the
		// entry whose server value is empty, and that entry is preselected. If no entry has an
		// empty value, indexOf returns -1, SWT ignores the out-of-range select, and nothing is
		// chosen.
		int defaultIndex = new ArrayList<String>(REGIONS.values()).indexOf("");
		regionsField.setItems(items);
		regionsField.select(defaultIndex);
		regionsField.setLayoutData(layoutData);
		
		l = new Label(container, SWT.NONE);
		l.setText("Key id");
		this.keyIdField = new Text(container, SWT.BORDER);
		layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		layoutData.horizontalSpan = 2;
		this.keyIdField.setLayoutData(layoutData);
		this.keyIdField.setToolTipText("Enter the Key ID for authentication");
		
		l = new Label(container, SWT.NONE);
		l.setText("Secret key");
		this.secretField = new Text(container, SWT.BORDER | SWT.PASSWORD);
		layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		layoutData.horizontalSpan = 2;
		this.secretField.setLayoutData(layoutData);
		this.secretField.setToolTipText("Enter the Secret Key for authentication");
		
		l = new Label(container, SWT.NONE);
		l.setText("Bucket name");
		this.bucketField = new Text(container, SWT.BORDER);
		layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		layoutData.horizontalSpan = 2;
		this.bucketField.setLayoutData(layoutData);
		this.bucketField.setToolTipText("Enter the name of the Bucket on the Amazon S3 service");
		
		l = new Label(container, SWT.NONE);
		l.setText("Prefix");
		this.prefixField = new Text(container, SWT.BORDER);
		layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		layoutData.horizontalSpan = 2;
		this.prefixField.setLayoutData(layoutData);
		this.prefixField.setToolTipText("Enter the Prefix to return only results whose names begin with it");
		
		l = new Label(container, SWT.NONE);
		l.setText("Data source parameters");
		this.datasourceParameters = new Text(container, SWT.BORDER);
		// Prefilled default for a new data source; initFields runs later and, in edit mode, passes
		// the stored model properties to copyValue for this field.
		datasourceParameters.setText("importer.useFullSchemaName=false");
		layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		layoutData.horizontalSpan = 2;
		this.datasourceParameters.setLayoutData(layoutData);
		this.datasourceParameters.setToolTipText("Enter the additional data source parameters (see Help F1 for examples)");
		
		l = new Label(container, SWT.NONE);
		l.setText("Decompress Files");
		decompressBtn = new Button(container, SWT.CHECK);
		layoutData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		layoutData.horizontalSpan = 2;
		decompressBtn.setLayoutData(layoutData);
		decompressBtn.setToolTipText("Enable TLS session");
		
		// Built before initFields, which in edit mode copies translator properties into
		// translatorParameters and always ends with initAdvancedConnectionProperties.
		createAdvancedSettingsSection(container);

		initFields();

		setControl(area);
		// The page counts as complete at once; nothing here blocks finishing when fields are
		// empty.
		setPageComplete(true);
	}

	@Override
	public void setVisible(final boolean visible) {
		// Recomputed on every visibility change from the owner's current datasource type, so the
		// type must already be set when the page is shown.
		super.setVisible(visible);
		setTitle(new StringBuilder("Enter data source parameters (").append(this.owner.getDatasourceType().getName())
				.append(")").toString());
		setDescription(String.format("Please enter the %s connection parameters.",
				this.owner.getDatasourceType().getName()));
		setMessage(String.format("Please enter the %s connection parameters.", this.owner.getDatasourceType().getName()));
	}

	@Override
	protected DatasourceTemplate createTemplateInternal(final boolean skipValidation) throws BackEndException {
		DatasourceTemplate template = new DatasourceTemplate();

		// Translates the displayed name back to its server value; with no selection or an unknown
		// name (also when the regions could not be loaded) this is empty and no region is sent.
		final String region = REGIONS.getOrDefault(regionsField.getText(), "");
		// The order is fixed: region, key id, secret, bucket, prefix, decompress flag. The region
		// is a plain string taken from the map rather than a widget, so it goes through
		// getEscapedString; the bucket goes through getPathText.
		final String[] connectionparamsArr = new String[] { DatasourceParametersUtils.getEscapedString(REGION, region),
				DatasourceParametersUtils.getText(keyIdField, KEY_ID), DatasourceParametersUtils.getText(secretField, SECRET),
				DatasourceParametersUtils.getPathText(bucketField, BUCKET_NAME), DatasourceParametersUtils.getText(prefixField, PREFIX),
				DatasourceParametersUtils.getText(decompressBtn, DECOMPRESSED_COMPRESSED_FILES)};
		// skipNulls drops any entry a helper returned as null, so an absent value leaves neither
		// an empty slot nor the text null between commas.
		final String connectionParams = Joiner.on(",").skipNulls().join(connectionparamsArr);

		template.setJndiName(alias.getText());
		template.setConnectionOrResourceAdapterProperties(connectionParams);
		template.setJbossCliTemplateName(this.owner.getDatasourceType().getConnectionTemplateName());
		template.setTranslatorName(this.owner.getDatasourceType().getTranslatorName());
		template.setModelProperties(datasourceParameters.getText());
		template.setTranslatorProperties(translatorParameters.getText());

		return template;
	}
	
	@Override
    protected Set<String> getChangedPropsInternal() {
		Set<String> changedProps = new HashSet<String>();
		
		// The region is compared by display name. The stored server value is first mapped through
		// getRegionName, so a stored value that differs only in case, or a null that maps to the
		// default entry, counts as unchanged while the combo still shows that name.
		if (!regionsField.getText().equals(getRegionName(initialProperties.get(REGION)))){
			changedProps.add(REGION);
		}
		checkAndAddChangedProp(changedProps, keyIdField, KEY_ID);
		checkAndAddChangedProp(changedProps, secretField, SECRET);
		checkAndAddChangedProp(changedProps, bucketField, BUCKET_NAME);
		checkAndAddChangedProp(changedProps, prefixField, PREFIX);
		checkAndAddChangedProp(changedProps, decompressBtn, DECOMPRESSED_COMPRESSED_FILES);
		// The free-text model and translator parameter strings go through checkAndAddChangedProps
		// into the same set.
		checkAndAddChangedProps(changedProps, datasourceParameters.getText());
		checkAndAddChangedProps(changedProps, translatorParameters.getText());
		
		return changedProps;
	}

	/**
	 * Runs from createControl after every widget exists. In edit mode it shows the existing name
	 * in a disabled alias field and copies the stored connection, model and translator properties
	 * into the widgets.
	 */
	private void initFields() {
		if (isEditMode()) {
			this.alias.setText(getDatasource().getName());
			this.alias.setEnabled(false);

			final Map<String, String> dsProps = getDatasource().getAllConnectionProperties();
			DatasourceParametersUtils.copyValue(dsProps.get(KEY_ID), keyIdField);
			DatasourceParametersUtils.copyValue(dsProps.get(SECRET), secretField);
			DatasourceParametersUtils.copyValue(dsProps.get(BUCKET_NAME), bucketField);
			DatasourceParametersUtils.copyValue(dsProps.get(PREFIX), prefixField);
			DatasourceParametersUtils.copyValue(dsProps.get(DECOMPRESSED_COMPRESSED_FILES), decompressBtn);
			
			final String region = dsProps.get(REGION);
			// The stored server value is turned into its display name; a missing or unknown value
			// falls back to the first entry, as getRegionName describes.
			this.regionsField.setText(getRegionName(region));
			
			DatasourceParametersUtils.copyValue(getDatasource().getAllModelProperties(), datasourceParameters);
			DatasourceParametersUtils.copyValue(getDatasource().getAllTranslatorProperties(), translatorParameters);
		}

		initAdvancedConnectionProperties();
	}
	
	/**
	 * Finds the display name for a server region value, ignoring case; null is treated as the
	 * empty string. When nothing matches it returns the first key, or the empty string if REGIONS
	 * is empty because loading failed.
	 */
	private String getRegionName(String region) {
		region = region == null ? "" : region;
		// The first match in map order wins; for example, a stored value in upper case still finds
		// an entry whose value is the same text in lower case.
		for(Map.Entry<String, String> entry : REGIONS.entrySet()) {
			if (entry.getValue().equalsIgnoreCase(region))
				return entry.getKey();
		}
		//default
		return REGIONS.isEmpty() ? "" : REGIONS.entrySet().iterator().next().getKey();
	}
}
