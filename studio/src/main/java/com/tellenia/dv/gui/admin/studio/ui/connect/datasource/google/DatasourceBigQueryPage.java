/*
 * A wizard page that collects connection settings for a Google-hosted data source and turns them
 * into a DatasourceTemplate. createControl builds a three-column form, and initFields then fills
 * it from a stored data source when editing. The connection fields are written into a comma-joined
 * property string by createTemplateInternal and compared with stored values by
 * getChangedPropsInternal. The bucket fields are not connection properties: each edit rewrites the
 * inherited translator parameters text, and in edit mode the bucket fields are filled back from
 * that text with the three patterns.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource.google;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.Schemas.DatasourceTemplate;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.DataSourceUtil;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.DatasourceParameters;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.DatasourceParametersUtils;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.IDatasourceWizard;
import com.google.common.base.Joiner;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class DatasourceBigQueryPage extends DatasourceParameters {

    /**
     * Each pattern finds its key anywhere in the translator parameters text and captures the value
     * up to the next comma. The leading dot plus [^,]+ needs at least two characters, so in
     * "supportsNativeQueries=true,bucketName=data-in,bucketPrefix=tmp" the bucket name group is
     * "data-in" and the prefix group is "tmp".
     */
    private static final Pattern BUCKET_NAME_PATTERN = Pattern.compile("bucketName=(.[^,]+),?");
    private static final Pattern BUCKET_PREFIX_PATTERN = Pattern.compile("bucketPrefix=(.[^,]+),?");
    private static final Pattern FOLDER_IN_BUCKET_PATTERN = Pattern.compile("folderInBucket=(.[^,]+),?");

	/**
	 * These property keys are shared by createTemplateInternal, getChangedPropsInternal and
	 * initFields. A key must be the same in all three, or a saved value will not load back into
	 * its field and will not be detected as changed.
	 */
	private static final String PROJECT_ID = "projectId";
	private static final String USER_NAME = "user-name";
	private static final String PASSWORD = "password";
	private static final String TRANSFORM_QUERY = "transformQuery";
	private static final String ALLOW_LARGE_RESULTS = "allowLargeResults";
	private static final String DEFAULT_DATASET = "largeResultsDefaultDataset";
	private static final String STORAGE_PROJECT_ID = "storageProjectId";
	private static final String STORAGE_USER = "storageUser";
	private static final String STORAGE_PASSWORD = "storagePassword";
	private static final String CHECK_VALID_CONNECTION_SQL = "check-valid-connection-sql";

	private Text projectIdField;
	private Text userNameField;
	private Text passwordField;
	private Text largeResultsDefaultDatasetField;
	private Text storageProjectIdField;
	private Text storageUserField;
	private Text storagePasswordField;
    private Text bucketNameField;
    private Text bucketPrefixField;
    private Text folderInBucketField;

	private Button transformQueryButton;
	private Button allowLargeResultsButton;
	
	public DatasourceBigQueryPage(IDatasourceWizard owner) {
		super("Enter data source parameters", owner);
	}

	public DatasourceBigQueryPage(IDatasourceWizard owner, Schema datasource) {
		super("Enter data source parameters", owner, datasource);
	}
	
	@Override
	public void createControl(Composite parent) {
		Composite area = new Composite(parent, SWT.NONE);
		area.setLayout(new GridLayout(1, false));
		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Three columns: each row has a label in the first column and a field that spans the other
		// two, so every field gets its own row.
		container.setLayout(new GridLayout(3, false));
		
		// The label reference is reused for each row; the labels stay alive because the container
		// owns them.
		Label l;
		GridData layoutData;

		l = new Label(container, SWT.NONE);
		l.setText("Alias");
		alias = new Text(container, SWT.BORDER);
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2;
		alias.setLayoutData(layoutData);
		alias.setFocus();
		// aliasNameListener is inherited and is notified on every change to the alias text.
		alias.addModifyListener(aliasNameListener);
		alias.setToolTipText("Enter the alias the data source will have on the CData Virtuality Server");
		
		l = new Label(container, SWT.NONE);
		l.setText("Project number");
		projectIdField = new Text(container, SWT.BORDER);
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2;
		projectIdField.setLayoutData(layoutData);
		projectIdField.setText("");
		projectIdField.setToolTipText("Enter the Project number generated in the Developer's Console");
		
		l = new Label(container, SWT.NONE);
		l.setText("User name");
		userNameField = new Text(container, SWT.BORDER);
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2;
		userNameField.setLayoutData(layoutData);
		userNameField.setText("");
		userNameField.setToolTipText("Enter the username that will be used to connect to the data source");

		l = new Label(container, SWT.NONE);
		l.setText("User key file path");
		passwordField = new Text(container, SWT.BORDER);
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2;
		passwordField.setLayoutData(layoutData);
		passwordField.setToolTipText("Enter the path on the server to .p12 key associated with Project");

		l = new Label(container, SWT.NONE);
		l.setText("Temporary tables dataset");
		largeResultsDefaultDatasetField = new Text(container, SWT.BORDER);
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2;
		largeResultsDefaultDatasetField.setLayoutData(layoutData);
		largeResultsDefaultDatasetField.setText("");
		largeResultsDefaultDatasetField.setToolTipText("Property which specifies a dataset id for temporary tables to create. For large results to correctly work with transformQuery=false set you need to specify this property.");
		
		l = new Label(container, SWT.NONE);
		l.setText("Storage project id");
		storageProjectIdField = new Text(container, SWT.BORDER);
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2;
		storageProjectIdField.setLayoutData(layoutData);
		
		l = new Label(container, SWT.NONE);
		l.setText("Storage user");
		storageUserField = new Text(container, SWT.BORDER);
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2;
		storageUserField.setLayoutData(layoutData);

		l = new Label(container, SWT.NONE);
		l.setText("Storage password");
		storagePasswordField = new Text(container, SWT.BORDER);
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2;
		storagePasswordField.setLayoutData(layoutData);

		l = new Label(container, SWT.NONE);
        l.setText("Bucket name");
        bucketNameField = new Text(container, SWT.BORDER);
        layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = 2;
		bucketNameField.setLayoutData(layoutData);
		// Each keystroke passes the whole current translator parameters text and the new bucket
		// name to DataSourceUtil, and the result replaces that text. The bucket value is stored
		// only there and never in the connection properties.
		bucketNameField.addModifyListener(e -> {
            String params = DataSourceUtil.appendBucketNameParam(translatorParameters.getText(), bucketNameField.getText());
            translatorParameters.setText(params);
        });

        l = new Label(container, SWT.NONE);
        l.setText("Bucket prefix");
        bucketPrefixField = new Text(container, SWT.BORDER);
        layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = 2;
        bucketPrefixField.setLayoutData(layoutData);
        // Same write-back as the bucket name, for the bucketPrefix entry of the translator
        // parameters.
        bucketPrefixField.addModifyListener(e -> {
            String params = DataSourceUtil.appendBucketPrefixParam(translatorParameters.getText(), bucketPrefixField.getText());
            translatorParameters.setText(params);
        });

        l = new Label(container, SWT.NONE);
        l.setText("Folder in bucket");
        folderInBucketField = new Text(container, SWT.BORDER);
        layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = 2;
        folderInBucketField.setLayoutData(layoutData);
        // Same write-back as the bucket name, for the folderInBucket entry of the translator
        // parameters.
        folderInBucketField.addModifyListener(e -> {
            String params = DataSourceUtil.appendFolderInBucketParam(translatorParameters.getText(), folderInBucketField.getText());
            translatorParameters.setText(params);
        });

		l = new Label(container, SWT.NONE);
		l.setText("Transform query");
		transformQueryButton = new Button(container, SWT.CHECK);
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2;
		transformQueryButton.setLayoutData(layoutData);
		// Checked by default for a new data source; in edit mode initFields replaces this with the
		// stored value.
		transformQueryButton.setSelection(true);
		transformQueryButton.setToolTipText("Rewrites incoming queries to correspond to the BigQuery SQL syntax");

		l = new Label(container, SWT.NONE);
		l.setText("Large results");
		allowLargeResultsButton = new Button(container, SWT.CHECK);
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2;
		allowLargeResultsButton.setLayoutData(layoutData);
		allowLargeResultsButton.setSelection(true);
		allowLargeResultsButton.setToolTipText("Allows large results to be retrieved from a DB");
		
		l = new Label(container, SWT.NONE);
		l.setText("Validation query");
		checkValidConnectionSql = new Text(container, SWT.BORDER);
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2;
		checkValidConnectionSql.setLayoutData(layoutData);
		checkValidConnectionSql.setToolTipText("Enter the additional JDBC parameters");
		
		l = new Label(container, SWT.NONE);
		l.setText("Data source parameters");
		datasourceParameters = new Text(container, SWT.BORDER);
		// Default model properties for a new data source; in edit mode initFields overwrites them
		// with the stored model properties.
		datasourceParameters.setText("importer.useFullSchemaName=true,importer.useCatalogName=false,importer.quoteNameInSource=true");
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2;
		datasourceParameters.setLayoutData(layoutData);
		datasourceParameters.setToolTipText("Enter the additional data source parameters (see Help F1 for examples)");
		
		// The advanced section and the test button go into the same three-column container, below
		// the fields above.
		createAdvancedSettingsSection(container);
		createTestConnectionButton(container);

		// initFields runs after every widget on this page has been built, because it writes into
		// those fields. It also sets the bucket fields, which fires their modify listeners.
		initFields();
		
		setControl(area);
		// The page counts as complete as soon as it is built; no field has to be filled first.
		setPageComplete(true);
	}

	@Override
	protected String getDefaultTranslatorParameters() {
		// This is the starting translator parameters text, which the bucket field listeners later
		// extend.
		return "supportsNativeQueries=true";
	}

	@Override
	public void setVisible(boolean arg0) {
		super.setVisible(arg0);

		// When no data source type has been chosen yet, the title, description and message are not
		// changed.
		if (owner.getDatasourceType() != null) {
			setTitle("Enter data source parameters ("+owner.getDatasourceType().getName()+")");
			setDescription(
					String.format("Please enter the %s connection parameters.", owner.getDatasourceType().getName()));
			setMessage(String.format("Please enter the %s connection parameters.", owner.getDatasourceType().getName()));
		}

	}

	@Override
	protected DatasourceTemplate createTemplateInternal(boolean skipValidation) throws BackEndException {
		// The form is read into a template in three parts. The fixed-key fields go into one
		// connection string, and the model and translator parameter texts are passed on unchanged.
		DatasourceTemplate template = new DatasourceTemplate();
		String[] connectionparamsArr = new String[] {

				DatasourceParametersUtils.getText(projectIdField, PROJECT_ID),
				DatasourceParametersUtils.getText(userNameField, USER_NAME),
				DatasourceParametersUtils.getText(passwordField, PASSWORD),
				DatasourceParametersUtils.getText(transformQueryButton, TRANSFORM_QUERY),
				DatasourceParametersUtils.getText(allowLargeResultsButton, ALLOW_LARGE_RESULTS),
				DatasourceParametersUtils.getText(largeResultsDefaultDatasetField, DEFAULT_DATASET),
				DatasourceParametersUtils.getText(storageProjectIdField, STORAGE_PROJECT_ID),
				DatasourceParametersUtils.getText(storageUserField, STORAGE_USER),
				DatasourceParametersUtils.getText(storagePasswordField, STORAGE_PASSWORD),
				DatasourceParametersUtils.getText(checkValidConnectionSql, CHECK_VALID_CONNECTION_SQL) };
		
		// Null entries from getText are dropped instead of being joined as "null". For example,
		// the pieces "a", null and "b" join to "a,b".
		String connectionParams = Joiner.on(",").skipNulls().join(connectionparamsArr);		
		
		// The alias becomes the JNDI name, which is why initFields locks the alias field when
		// editing.
		template.setJndiName(alias.getText());
		template.setConnectionOrResourceAdapterProperties(connectionParams);
		// getDatasourceType() is dereferenced without a null check, so a type must already be
		// selected when the template is built.
		template.setJbossCliTemplateName(owner.getDatasourceType().getConnectionTemplateName());
		template.setTranslatorName(owner.getDatasourceType().getTranslatorName());
		template.setModelProperties(datasourceParameters.getText());
		template.setTranslatorProperties(translatorParameters.getText());
		return template;
	}

	@Override
	protected Set<String> getChangedPropsInternal() {
		// Field-level checks cover only the fixed connection keys. Changes to the bucket fields
		// show up only through the translator parameters text that is checked at the end.
		Set<String> changedProps = new HashSet<String>();

		checkAndAddChangedProp(changedProps, projectIdField, PROJECT_ID);
		checkAndAddChangedProp(changedProps, userNameField, USER_NAME);
		checkAndAddChangedProp(changedProps, passwordField, PASSWORD);
		checkAndAddChangedProp(changedProps, transformQueryButton, TRANSFORM_QUERY);
		checkAndAddChangedProp(changedProps, allowLargeResultsButton, ALLOW_LARGE_RESULTS);
		checkAndAddChangedProp(changedProps, largeResultsDefaultDatasetField, DEFAULT_DATASET);
		checkAndAddChangedProp(changedProps, storageProjectIdField, STORAGE_PROJECT_ID);
		checkAndAddChangedProp(changedProps, storageUserField, STORAGE_USER);
		checkAndAddChangedProp(changedProps, storagePasswordField, STORAGE_PASSWORD);
		checkAndAddChangedProp(changedProps, checkValidConnectionSql, CHECK_VALID_CONNECTION_SQL);
		
		// The free-text model and translator parameter strings are handed to the inherited
		// multi-property check, which parses each one.
		checkAndAddChangedProps(changedProps, datasourceParameters.getText());
		checkAndAddChangedProps(changedProps, translatorParameters.getText());

		return changedProps;
	}

	private void initFields() {
		// Fields are loaded only when editing an existing data source. A new data source keeps the
		// defaults set in createControl and goes straight to the advanced properties.
		if (isEditMode()) {
			alias.setText(getDatasource().getName());
			// The alias cannot be changed while editing, because it names the stored data source.
			alias.setEnabled(false);
			
			Map<String, String> dsProps = getDatasource().getAllConnectionProperties();

			// A key that is missing from the stored properties gives null from the map, and
			// copyValue receives that null.
			DatasourceParametersUtils.copyValue(dsProps.get(PROJECT_ID), projectIdField);
			DatasourceParametersUtils.copyValue(dsProps.get(USER_NAME), userNameField);
			DatasourceParametersUtils.copyValue(dsProps.get(PASSWORD), passwordField);
			DatasourceParametersUtils.copyValue(dsProps.get(TRANSFORM_QUERY), transformQueryButton);
			DatasourceParametersUtils.copyValue(dsProps.get(ALLOW_LARGE_RESULTS), allowLargeResultsButton);
			DatasourceParametersUtils.copyValue(dsProps.get(DEFAULT_DATASET), largeResultsDefaultDatasetField);
			DatasourceParametersUtils.copyValue(dsProps.get(STORAGE_PROJECT_ID), storageProjectIdField);
			DatasourceParametersUtils.copyValue(dsProps.get(STORAGE_USER), storageUserField);
			DatasourceParametersUtils.copyValue(dsProps.get(STORAGE_PASSWORD), storagePasswordField);
			DatasourceParametersUtils.copyValue(dsProps.get(CHECK_VALID_CONNECTION_SQL), checkValidConnectionSql);
						
			DatasourceParametersUtils.copyValue(getDatasource().getAllModelProperties(), datasourceParameters);
			// The translator parameters must be loaded before the bucket fields below are parsed,
			// because the patterns read this text.
			DatasourceParametersUtils.copyValue(getDatasource().getAllTranslatorProperties(), translatorParameters);

            // Fill empty bucket fields from the values stored in the translator parameters
            if (bucketNameField.getText() == null || bucketNameField.getText().isBlank()) {
                // find() looks for the first match anywhere in the text. If there is no match, the
                // field stays empty and the translator text is left unchanged.
                Matcher matcher = BUCKET_NAME_PATTERN.matcher(translatorParameters.getText());
                if (matcher.find()) {
                    // setText fires the bucket name modify listener, which passes this value back
                    // through DataSourceUtil into the translator parameters text just loaded.
                    bucketNameField.setText(matcher.group(1));
                }
            }
            if (bucketPrefixField.getText() == null || bucketPrefixField.getText().isBlank()) {
                // Same recovery as the bucket name, using the bucketPrefix pattern.
                Matcher matcher = BUCKET_PREFIX_PATTERN.matcher(translatorParameters.getText());
                if (matcher.find()) {
                    bucketPrefixField.setText(matcher.group(1));
                }
            }
            if (folderInBucketField.getText() == null || folderInBucketField.getText().isBlank()) {
                // Same recovery as the bucket name, using the folderInBucket pattern.
                Matcher matcher = FOLDER_IN_BUCKET_PATTERN.matcher(translatorParameters.getText());
                if (matcher.find()) {
                    folderInBucketField.setText(matcher.group(1));
                }
            }

		}
		// Runs in both modes after the page fields are set, so the advanced section is initialized
		// last.
		initAdvancedConnectionProperties();
	}
	
}
