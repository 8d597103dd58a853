/*
 * Adds optional S3 bulk-load settings to a JDBC data source page: a checkbox, four text fields and
 * a warning that shows while the checkbox is off. Every edit or checkbox toggle rebuilds
 * translatorAutoParameters, a comma list of key=value pairs. createTemplateInternal appends that
 * list to the translator properties that the superclass builds, then checks the mandatory S3
 * fields only when the checkbox is on. In edit mode, initFields moves the stored S3 values into
 * the dedicated fields and strips those keys from the free-text translator parameters, so that
 * they are not written twice.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.Schemas.DatasourceTemplate;
import com.tellenia.dv.gui.admin.backend.Schemas.ModelPropertiesParser;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.dwh.ISpecificSettings;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.jdbc.DatasourceJDBCParameters;
import com.google.common.base.Joiner;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class DatasourceRedshiftParameters extends DatasourceJDBCParameters {

	/**
	 * Holds the S3 key=value list built by updateTranslatorParams; it is empty while the checkbox
	 * is off.
	 */
	protected String translatorAutoParameters = "";

	private Group group;

	private Text keyIdField;
	private Text secretKeyField;
	private Text bucketField;
	private Text regionField;

	private Button s3LoadBtn;

	/**
	 * The warning composite; refreshS3LoadControls shows it only while S3 load is unchecked.
	 */
	private Composite warningField;

	public static final String WARNING_MESSAGE = "Enable AWS S3 Load to leverage Redshift's parallel ingestion of data.\nProceeding without it will significantly increase runtime for inserting data.";

	private static final String REDSHIFT_S3_MODE = "uploadMode";

	private static final String REDSHIFT_S3_MODE_PROP = "s3Load";

	private static final String KEY_ID_PROP = "keyId";

	private static final String SECRET_KEY_PROP = "secretKey";

	private static final String BUCKET_PROP = "bucketName";

	private static final String REGION_PROP = "region";

	/**
	 * Trimmed copy of translatorAutoParameters, taken in createTemplateInternal; performValidation
	 * reads it, so it must be set before validation runs.
	 */
	private String s3Props;

	/**
	 * Shared by all four S3 text fields, so each keystroke rebuilds the S3 parameter string.
	 */
	protected ModifyListener s3LoadListener = new ModifyListener() {

		@Override
		public void modifyText(ModifyEvent e) {
			updateTranslatorParams();
		}
	};

	public DatasourceRedshiftParameters(IDatasourceWizard owner) {
		super(owner);
		// Puts the S3 controls into the slot that the JDBC parent page provides for type-specific
		// settings.
		setSpecificSettings(new RedshiftSpecificSettingsImpl());
	}

	public DatasourceRedshiftParameters(IDatasourceWizard owner, Schema datasource) {
		super(owner, datasource);
		setSpecificSettings(new RedshiftSpecificSettingsImpl());
	}

	/**
	 * Supplies the S3 widgets to the parent page and assigns the outer class's fields, which
	 * refreshS3LoadControls and the template methods rely on afterwards.
	 */
	protected class RedshiftSpecificSettingsImpl implements ISpecificSettings {

		@Override
		public void createSpecificControl(Composite container) {

			warningField = DataSourceUtil.createWarningControl(container, 3, WARNING_MESSAGE);

			Composite chekBoxContainer = new Composite(container, SWT.NULL);
			chekBoxContainer.setLayout(new GridLayout(2, false));

			s3LoadBtn = new Button(chekBoxContainer, SWT.CHECK);
			s3LoadBtn.addSelectionListener(new SelectionListener() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					// Enables or disables the fields first, then rebuilds the parameters; turning
					// the box off clears translatorAutoParameters.
					refreshS3LoadControls();
					updateTranslatorParams();
				}

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});

			Label label = new Label(chekBoxContainer, SWT.NULL);
			label.setText("AWS S3 Load");
			GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
			layoutData.grabExcessHorizontalSpace = true;
			label.setLayoutData(layoutData);

			// A label with no text, used as a placeholder cell in the container's grid.
			label = new Label(container, SWT.NULL);

			layoutData = new GridData(GridData.FILL_HORIZONTAL);
			layoutData.horizontalSpan = 3;
			// The group spans three columns and arranges its children four to a row, so each
			// label/field pair takes two of them.
			group = new Group(container, SWT.NULL);
			group.setLayoutData(layoutData);
			group.setLayout(new GridLayout(4, false));
			group.setText("AWS S3 Load Options");

			label = new Label(group, SWT.NULL);
			label.setText("S3 Key ID");
			keyIdField = new Text(group, SWT.PASSWORD | SWT.BORDER);
			keyIdField.setLayoutData(layoutData);
			keyIdField.addModifyListener(s3LoadListener);

			label = new Label(group, SWT.NULL);
			label.setText("S3 Secret Key");
			secretKeyField = new Text(group, SWT.PASSWORD | SWT.BORDER);
			secretKeyField.setLayoutData(layoutData);
			secretKeyField.addModifyListener(s3LoadListener);

			label = new Label(group, SWT.NULL);
			label.setText("S3 Bucket Name");
			bucketField = new Text(group, SWT.BORDER);
			bucketField.setLayoutData(layoutData);
			bucketField.addModifyListener(s3LoadListener);

			label = new Label(group, SWT.NULL);
			label.setText("S3 Region");
			regionField = new Text(group, SWT.BORDER);
			regionField.setLayoutData(layoutData);
			regionField.addModifyListener(s3LoadListener);
		}

		@Override
		public void createAuthSpecificControl(Composite container) {
		}
	}

	/**
	 * Needs createSpecificControl to have run, since every widget it touches is created there.
	 */
	private void refreshS3LoadControls() {
		keyIdField.setEnabled(s3LoadBtn.getSelection());
		secretKeyField.setEnabled(s3LoadBtn.getSelection());
		bucketField.setEnabled(s3LoadBtn.getSelection());
		regionField.setEnabled(s3LoadBtn.getSelection());
		DataSourceUtil.tweakWarningControlVisibility(warningField, !s3LoadBtn.getSelection());
		warningField.requestLayout();
	}

	@Override
	protected DatasourceTemplate createTemplateInternal(boolean skipValidation) throws BackEndException {

		DatasourceTemplate template = super.createTemplateInternal(skipValidation);
		// Example: base "a=1" with S3 on and no fields filled gives "a=1,uploadMode=s3Load"; the
		// comma is added only when both parts are non-empty.
		String translatorProperties = template.getTranslatorProperties().trim();

		s3Props = translatorAutoParameters.trim();

		if (!translatorProperties.isEmpty() && !s3Props.isEmpty())
			translatorProperties += ",";

		translatorProperties += s3Props;
		template.setTranslatorProperties(translatorProperties);

		// S3 fields are validated whenever the box is checked, even when skipValidation is true.
		if (s3LoadBtn.getSelection())
			performValidation();

		return template;
	}

	@Override
	protected void performValidation() throws BackEndException {

		Map<String, String> fieldToDisplayName = new LinkedHashMap<String, String>();

		fieldToDisplayName.put(KEY_ID_PROP, "S3 Key ID");
		fieldToDisplayName.put(SECRET_KEY_PROP, "S3 Secret Key");
		fieldToDisplayName.put(REGION_PROP, "S3 Region");

		// Checks that key ID, secret key and region appear in s3Props and throws with the first
		// message built from the display names; the bucket name is not in the list.
		String errorMessage = DatasourceParametersUtils.createEmptyMandatoryFieldMessage(s3Props, fieldToDisplayName);
		if (errorMessage != null)
			throw new BackEndException(errorMessage);

	}

	@Override
	protected Set<String> getChangedPropsInternal() {
		Set<String> changedProps = super.getChangedPropsInternal();

		checkAndAddChangedProp(changedProps, bucketField, BUCKET_PROP);
		checkAndAddChangedProp(changedProps, keyIdField, KEY_ID_PROP);
		checkAndAddChangedProp(changedProps, regionField, REGION_PROP);
		checkAndAddChangedProp(changedProps, secretKeyField, SECRET_KEY_PROP);

		// Reports uploadMode as changed when the checkbox state differs from whether the stored
		// uploadMode was exactly "s3Load".
		if (s3LoadBtn.getSelection() != REDSHIFT_S3_MODE_PROP.equals(initialProperties.get(REDSHIFT_S3_MODE))) {
			changedProps.add(REDSHIFT_S3_MODE);
		}
		return changedProps;
	}

	@Override
	protected void initFields() {
		super.initFields();

		if (isEditMode()) {
			Map<String, String> translatorProperties = DataSourceUtil
					.fromPropertiesStr(getDatasource().getAllTranslatorProperties());
			String uploadMode = translatorProperties.get(REDSHIFT_S3_MODE);
			// A missing uploadMode is null and fails the instanceof test, so the checkbox stays
			// off.
			boolean s3LoadEnabled = uploadMode instanceof String && uploadMode.equals(REDSHIFT_S3_MODE_PROP);
			if (s3LoadEnabled) {
				s3LoadBtn.setSelection(true);

				// These field updates fire s3LoadListener with the checkbox already selected,
				// which rebuilds translatorAutoParameters from the loaded values.
				DatasourceParametersUtils.copyValue(translatorProperties.get(BUCKET_PROP), bucketField);
				DatasourceParametersUtils.copyValue(translatorProperties.get(KEY_ID_PROP), keyIdField);
				DatasourceParametersUtils.copyValue(translatorProperties.get(REGION_PROP), regionField);
				DatasourceParametersUtils.copyValue(translatorProperties.get(SECRET_KEY_PROP), secretKeyField);
			}
		}

		// Runs in both create and edit mode, so the fields start disabled and the warning visible
		// when S3 load is off.
		refreshS3LoadControls();

		// remove the S3 load params from the translator parameters field
		String translatorParams = translatorParameters.getText();
		Map<String, String> params = new ModelPropertiesParser().parse(translatorParams);
		// Keys match without regard to case; for example "a=1,Region=x" is rebuilt as "a=1".
		for (Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<String, String> entry = iterator.next();
			if (entry.getKey().equalsIgnoreCase(BUCKET_PROP) || entry.getKey().equalsIgnoreCase(KEY_ID_PROP)
					|| entry.getKey().equalsIgnoreCase(REGION_PROP) || entry.getKey().equalsIgnoreCase(SECRET_KEY_PROP)
					|| entry.getKey().equalsIgnoreCase(REDSHIFT_S3_MODE))
				iterator.remove();
		}

		String cleanedParams = Joiner.on(",").withKeyValueSeparator("=")
				.join(params);
		translatorParameters.setText(cleanedParams);
		initAdvancedConnectionProperties();
	}

	/**
	 * Example: box on, key ID "K", region "r" and the other fields blank gives
	 * "uploadMode=s3Load,keyId=K,region=r"; blank fields are left out after trimming.
	 */
	protected void updateTranslatorParams() {
		translatorAutoParameters = "";

		String keyIdFieldValue = keyIdField.getText().trim();
		String secretKeyFieldValue = secretKeyField.getText().trim();
		String bucketFieldValue = bucketField.getText().trim();
		String regionFieldValue = regionField.getText().trim();

		StringBuilder builder = new StringBuilder();

		if (s3LoadBtn.getSelection()) {
			builder.append(String.format("%s=%s", REDSHIFT_S3_MODE, REDSHIFT_S3_MODE_PROP));

			if (!keyIdFieldValue.isEmpty())
				builder.append(String.format(",%s=%s", KEY_ID_PROP, keyIdFieldValue));
			if (!secretKeyFieldValue.isEmpty())
				builder.append(String.format(",%s=%s", SECRET_KEY_PROP, secretKeyFieldValue));
			if (!bucketFieldValue.isEmpty())
				builder.append(String.format(",%s=%s", BUCKET_PROP, bucketFieldValue));
			if (!regionFieldValue.isEmpty())
				builder.append(String.format(",%s=%s", REGION_PROP, regionFieldValue));

			translatorAutoParameters = builder.toString();
		}
	}
}
