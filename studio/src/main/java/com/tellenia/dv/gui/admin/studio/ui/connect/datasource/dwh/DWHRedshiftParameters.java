/*
 * Extends the JDBC data-warehouse parameters page with an optional AWS S3 Load section for
 * Redshift: a checkbox, four text fields, and a warning shown while the checkbox is off. Edits to
 * the checkbox or the fields rebuild translatorAutoParameters, a comma-separated key=value string.
 * createTemplateInternal appends that string to the template's translator properties and then
 * checks the mandatory S3 values. In edit mode initFields reads the stored translator properties
 * back into the controls and strips the S3 keys from the free-form translator parameters text, so
 * they are not entered twice.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource.dwh;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.Schemas.DatasourceTemplate;
import com.tellenia.dv.gui.admin.backend.Schemas.ModelPropertiesParser;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.DataSourceUtil;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.DatasourceParametersUtils;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.IDatasourceWizard;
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

public class DWHRedshiftParameters extends DWHJDBCParameters {

    /**
     * Value stored under uploadMode when S3 load is on; initFields and getChangedPropsInternal
     * compare against it exactly, case included.
     */
    private static final String S3_UPLOAD_MODE_VALUE = "s3Load";
    private static final String S3_UPLOAD_MODE = "uploadMode";
    private static final String S3_REGION = "region";
    private static final String S3_BUCKET_NAME = "bucketName";
    private static final String S3_SECRET_KEY = "secretKey";
    private static final String S3_ID = "keyId";
    /**
     * Generated S3 key=value list, empty whenever the checkbox is off; updateTranslatorParams
     * rebuilds it and createTemplateInternal reads it.
     */
    protected String translatorAutoParameters = "";

    private Group group;
    private Text keyIdField;
    private Text secretKeyField;
    private Text bucketField;
    private Text regionField;
    private Button s3LoadBtn;
    private Composite warningField;
    /**
     * Trimmed copy of translatorAutoParameters taken in createTemplateInternal; performValidation
     * reads it, so it only reflects the current controls after a template has been built.
     */
    private String extraParams;

    /**
     * Shared by all four S3 text fields, so each keystroke in any of them rebuilds the generated
     * parameter string; without it, field edits would never reach the template.
     */
    protected ModifyListener s3LoadListener = new ModifyListener() {

        @Override
        public void modifyText(final ModifyEvent e) {
            updateTranslatorParams();
        }

    };

    /**
     * Both constructors install the Redshift settings object, which supplies the S3 controls
     * through createSpecificControl; its auth hook adds nothing.
     */
    public DWHRedshiftParameters(final IDatasourceWizard owner, final Schema datasource) {
        super(owner, datasource);
        setSpecificSettings(new RedshiftSpecificSettingsImpl());
    }

    public DWHRedshiftParameters(final AddDWHDatasourceWizard owner, final String dwhAlias) {
        super(owner, dwhAlias);
        setSpecificSettings(new RedshiftSpecificSettingsImpl());
    }

    protected class RedshiftSpecificSettingsImpl implements ISpecificSettings {

        @Override
        public void createSpecificControl(final Composite container) {
            // The warning spans three columns of the container; refreshS3LoadControls hides it
            // once the checkbox is ticked.
            warningField = DataSourceUtil.createWarningControl(container, 3,
                    "Enable AWS S3 Load to leverage Redshift's parallel ingestion of data.\n"
                            + "Proceeding without it will significantly increase runtime for inserting data.");

            final Composite chekBoxContainer = new Composite(container, SWT.NONE);
            chekBoxContainer.setLayout(new GridLayout(2, false));
            s3LoadBtn = new Button(chekBoxContainer, SWT.CHECK);
            // Controls are enabled or disabled first, then the parameter string is rebuilt from
            // the current checkbox state, so unticking clears translatorAutoParameters to empty.
            s3LoadBtn.addSelectionListener(new SelectionListener() {
                @Override
                public void widgetSelected(final SelectionEvent e) {
                    refreshS3LoadControls();
                    updateTranslatorParams();
                }

                @Override
                public void widgetDefaultSelected(final SelectionEvent e) {
                    //no-op
                }
            });
            Label label = new Label(chekBoxContainer, SWT.NONE);
            label.setText("AWS S3 Load");
            GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
            layoutData.grabExcessHorizontalSpace = true;
            label.setLayoutData(layoutData);

            // A label with no text takes a grid cell of the container ahead of the options group.
            label = new Label(container, SWT.NONE);
            layoutData = new GridData(GridData.FILL_HORIZONTAL);
            layoutData.horizontalSpan = 3;
            group = new Group(container, SWT.NONE);
            group.setLayoutData(layoutData);
            // Four columns hold two label and field pairs per row.
            group.setLayout(new GridLayout(4, false));
            group.setText("AWS S3 Load Options");
            //Key ID Field
            label = new Label(group, SWT.NONE);
            label.setText("S3 Key ID");
            keyIdField = new Text(group, SWT.BORDER);
            keyIdField.setLayoutData(layoutData);
            keyIdField.addModifyListener(s3LoadListener);
            //SecretKey field
            label = new Label(group, SWT.NONE);
            label.setText("S3 Secret Key");
            // PASSWORD style masks the secret as it is typed.
            secretKeyField = new Text(group, SWT.BORDER | SWT.PASSWORD);
            secretKeyField.setLayoutData(layoutData);
            secretKeyField.addModifyListener(s3LoadListener);
            //Bucket Field
            label = new Label(group, SWT.NONE);
            label.setText("S3 Bucket Name");
            bucketField = new Text(group, SWT.BORDER);
            bucketField.setLayoutData(layoutData);
            bucketField.addModifyListener(s3LoadListener);
            //Region Field
            label = new Label(group, SWT.NONE);
            label.setText("S3 Region");
            regionField = new Text(group, SWT.BORDER);
            regionField.setLayoutData(layoutData);
            regionField.addModifyListener(s3LoadListener);
        }

        @Override
        public void createAuthSpecificControl(final Composite container) {
            //no-op for Redshift
        }
    }

    /**
     * Fields are editable only while S3 load is ticked, and the warning shows only while it is
     * not; requestLayout lets the container reflow after the warning's visibility changes. The
     * controls must already exist, so this runs only after createSpecificControl.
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
    protected DatasourceTemplate createTemplateInternal(final boolean skipValidation) throws BackEndException {
        final DatasourceTemplate template = super.createTemplateInternal(skipValidation);

        // Example: stored properties " a=1 " and generated "uploadMode=s3Load,region=r1" give
        // "a=1,uploadMode=s3Load,region=r1"; if either side is empty, no comma is added.
        String translatorProperties = template.getTranslatorProperties();
        translatorProperties = translatorProperties.trim();
        extraParams = translatorAutoParameters.trim();
        if (!translatorProperties.isEmpty() && !extraParams.isEmpty()) {
            translatorProperties += ",";
        }
        translatorProperties += extraParams;

        template.setTranslatorProperties(translatorProperties);
        // Mandatory S3 checks run only with the checkbox ticked, and only after extraParams has
        // been set just above.
        if (s3LoadBtn.getSelection()) {
            performValidation();
        }
        return template;
    }

    @Override
    protected void performValidation() throws BackEndException {
        // LinkedHashMap keeps insertion order, so the fields reach the message helper as key ID,
        // secret key, then region; the bucket name is not among the mandatory fields here.
        final Map<String, String> fieldToDisplayName = new LinkedHashMap<String, String>();
        fieldToDisplayName.put(S3_ID, "S3 Key ID");
        fieldToDisplayName.put(S3_SECRET_KEY, "S3 Secret Key");
        fieldToDisplayName.put(S3_REGION, "S3 Region");

        final String errorMessage = DatasourceParametersUtils.createEmptyMandatoryFieldMessage(extraParams,
                fieldToDisplayName);
        // A null message means no mandatory field was found missing; any other message fails the
        // template build.
        if (errorMessage != null) {
            throw new BackEndException(errorMessage);
        }
    }

    @Override
    protected Set<String> getChangedPropsInternal() {
        final Set<String> changedProps = super.getChangedPropsInternal();
        // Each S3 text field is compared with its stored property, using the same key names that
        // the generated string uses.
        checkAndAddChangedProp(changedProps, bucketField, S3_BUCKET_NAME);
        checkAndAddChangedProp(changedProps, keyIdField, S3_ID);
        checkAndAddChangedProp(changedProps, regionField, S3_REGION);
        checkAndAddChangedProp(changedProps, secretKeyField, S3_SECRET_KEY);
        // The upload mode counts as changed when the checkbox state differs from whether the
        // stored uploadMode equals "s3Load"; nothing stored counts as not s3Load.
        if (s3LoadBtn.getSelection() != S3_UPLOAD_MODE_VALUE.equals(initialProperties.get(S3_UPLOAD_MODE))) {
            changedProps.add(S3_UPLOAD_MODE);
        }
        return changedProps;
    }

    @Override
    protected void initFields() {
        super.initFields();

        // Stored S3 values are restored only in edit mode and only when uploadMode is exactly
        // s3Load; otherwise the checkbox stays off and the fields keep their defaults.
        if (isEditMode()) {
            final Map<String, String> translatorProps = DataSourceUtil
                    .fromPropertiesStr(getDatasource().getAllTranslatorProperties());
            final String uploadMode = translatorProps.get(S3_UPLOAD_MODE);
            if (uploadMode instanceof String && uploadMode.equals(S3_UPLOAD_MODE_VALUE)) {
                // The checkbox is set before the fields are filled, so any modify events the fills
                // raise rebuild the generated string with S3 load on; setSelection on its own does
                // not fire the selection listener.
                s3LoadBtn.setSelection(true);
                DatasourceParametersUtils.copyValue(translatorProps.get(S3_BUCKET_NAME), bucketField);
                DatasourceParametersUtils.copyValue(translatorProps.get(S3_ID), keyIdField);
                DatasourceParametersUtils.copyValue(translatorProps.get(S3_REGION), regionField);
                DatasourceParametersUtils.copyValue(translatorProps.get(S3_SECRET_KEY), secretKeyField);
            }
        }

        // Runs in both modes, so a new datasource starts with the S3 fields disabled and the
        // warning shown.
        refreshS3LoadControls();

        // S3 load settings are shown in their own fields, so drop them from the free-form translator parameters
        final String translatorParams = translatorParameters.getText();
        final Map<String, String> params = new ModelPropertiesParser().parse(translatorParams);
        for(final Iterator<Map.Entry<String, String> > iterator = params.entrySet().iterator(); iterator.hasNext();) {
            final Map.Entry<String, String> entry = iterator.next();
            // Keys match regardless of case and are removed only when the checkbox is ticked; with
            // it off, any such keys stay in the free-form text.
            if ((entry.getKey().equalsIgnoreCase(S3_BUCKET_NAME) || entry.getKey().equalsIgnoreCase(S3_ID)
                    || entry.getKey().equalsIgnoreCase(S3_REGION) || entry.getKey().equalsIgnoreCase(S3_SECRET_KEY)
                    || entry.getKey().equalsIgnoreCase(S3_UPLOAD_MODE)) && s3LoadBtn.getSelection()) {
                iterator.remove();
            }
        }
        // The remaining pairs are rewritten as key=value joined by commas, in the parsed map's
        // iteration order.
        final String cleanedParams = Joiner.on(",").withKeyValueSeparator("=").join(params);
        translatorParameters.setText(cleanedParams);
        initAdvancedConnectionProperties();
    }

    /**
     * Example with the box ticked, key ID "id1", an empty secret, bucket "b1" and region "r1": the
     * result is "uploadMode=s3Load,keyId=id1,bucketName=b1,region=r1". Values are trimmed and
     * blank fields are left out, so a blank mandatory field is missing from what performValidation
     * checks. With the box unticked, the string stays empty.
     */
    protected void updateTranslatorParams() {
        translatorAutoParameters = "";
        final String keyIdFieldValue = keyIdField.getText().trim();
        final String secretKeyFieldValue = secretKeyField.getText().trim();
        final String bucketFieldValue = bucketField.getText().trim();
        final String regionFieldValue = regionField.getText().trim();

        final StringBuilder builder = new StringBuilder();
        if (s3LoadBtn.getSelection()) {
            builder.append(String.format("%s=%s", S3_UPLOAD_MODE, S3_UPLOAD_MODE_VALUE)); //$NON-NLS-1$
            if (!keyIdFieldValue.isEmpty()) {
                builder.append(String.format(",%s=%s", S3_ID, keyIdFieldValue)); //$NON-NLS-1$
            }
            if (!secretKeyFieldValue.isEmpty()) {
                builder.append(String.format(",%s=%s", S3_SECRET_KEY, secretKeyFieldValue)); //$NON-NLS-1$
            }
            if (!bucketFieldValue.isEmpty()) {
                builder.append(String.format(",%s=%s", S3_BUCKET_NAME, bucketFieldValue)); //$NON-NLS-1$
            }
            if (!regionFieldValue.isEmpty()) {
                builder.append(String.format(",%s=%s", S3_REGION, regionFieldValue)); //$NON-NLS-1$
            }

            translatorAutoParameters = builder.toString();
        }
    }

}
