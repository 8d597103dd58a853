/*
 * A wizard page that collects settings for a Twitter data source: an alias, either a consumer key
 * and secret or a ready access token, and extra model parameters. createControl builds the widgets
 * and then calls initFields, which prefills them from the existing schema in edit mode. When the
 * consumer-key radio is chosen and validation is on, createTemplateInternal first fetches a token
 * from the back end, writes it into the token field and switches the page to token mode. It then
 * builds the template from that field. The radio selection and updateControls decide which fields
 * can be edited.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource.twitter;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.Schemas.DatasourceTemplate;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.DatasourceParameters;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.DatasourceParametersUtils;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.IDatasourceWizard;
import com.google.common.base.Joiner;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class DatasourceTwitterParameters extends DatasourceParameters {

    /**
     * Passed to the superclass as the initial title; setVisible replaces the title once the wizard
     * knows the data source type.
     */
    private static final String TWITTER_DATA_SOURCE = "Enter Twitter connection parameters";
    /**
     * Property key for the token, used when building connection properties, when reading saved
     * ones in initFields and when detecting changes.
     */
    private static final String ACCESS_TOKEN = "AccessToken";

    private Text consumerKeyField;
    private Text consumerSecretField;
    private Text accessTokenField;

    /**
     * The two radios choose the credential mode; setAccessToken sets both selections explicitly so
     * they never disagree.
     */
    private Button accessTokenRadioButton;
    private Button consumerKeyRadioButton;

    public DatasourceTwitterParameters(IDatasourceWizard owner) {
        super(TWITTER_DATA_SOURCE, owner);
    }

    public DatasourceTwitterParameters(IDatasourceWizard owner, Schema datasource) {
        super(TWITTER_DATA_SOURCE, owner, datasource);
    }

    @Override
    public void createControl(Composite parent) {
        Composite area = new Composite(parent, SWT.NONE);
        area.setLayout(new GridLayout(1, false));

        Composite container = new Composite(area, SWT.NONE);
        container.setLayoutData(new GridData(GridData.FILL_BOTH));
        container.setLayout(new GridLayout(3, false));

        Label label = new Label(container, SWT.NONE);
        label.setText("Alias");

        alias = new Text(container, SWT.BORDER);
        alias.setLayoutData(get2ColumnData());
        alias.setFocus();
        alias.addModifyListener(aliasNameListener);
        alias.setToolTipText("Enter the alias the data source will have on the CData Virtuality Server");

        consumerKeyRadioButton = new Button(container, SWT.RADIO);
        consumerKeyRadioButton.setText("Consumer key");
        // Consumer-key mode is the default until initFields or a fetched token switches to token
        // mode.
        consumerKeyRadioButton.setSelection(true);
        consumerKeyField = new Text(container, SWT.BORDER);
        consumerKeyField.setLayoutData(get2ColumnData());
        consumerKeyField.setToolTipText("Enter the consumer key that can be retrieved from the developer's page");

        label = new Label(container, SWT.NONE);
        label.setText("Consumer secret");
        // The label has no radio of its own, so it is indented by the radio's preferred height to
        // line up with the radio captions above.
        GridData gridData = new GridData();
        Point buttonSize = consumerKeyRadioButton.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        gridData.horizontalIndent = buttonSize.y;
        label.setLayoutData(gridData);
        consumerSecretField = new Text(container, SWT.BORDER);
        consumerSecretField.setLayoutData(get2ColumnData());
        consumerSecretField.setToolTipText("Enter the consumer secret that can be retrieved from the developer's page");

        accessTokenRadioButton = new Button(container, SWT.RADIO);
        accessTokenRadioButton.setText("Access token");
        accessTokenRadioButton.setSelection(false);
        // Tokens can be long, so this field wraps and scrolls instead of staying on one line.
        accessTokenField = new Text(container, SWT.BORDER | SWT.V_SCROLL | SWT.WRAP);
        GridData layoutData = get2ColumnData();
        // Spanning four rows leaves the first column of the three extra rows empty, which the
        // three filler labels below occupy so the grid stays aligned.
        layoutData.verticalSpan = 4;
        layoutData.verticalAlignment = SWT.FILL;
        accessTokenField.setLayoutData(layoutData);
        accessTokenField.setToolTipText("The access token is provided by the Service's API after a web authorization");

        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);

        label = new Label(container, SWT.NONE);
        label.setText("Data source parameters");
        datasourceParameters = new Text(container, SWT.BORDER);
        // Default model property, which initFields overwrites in edit mode.
        datasourceParameters.setText("importer.useFullSchemaName=false"); //$NON-NLS-1$ // By default only table names are used in schema, e.g. 'MySchema'.'TABLE'
        datasourceParameters.setLayoutData(get2ColumnData());
        datasourceParameters.setToolTipText("Enter the additional data source parameters (see Help F1 for examples)");

        createAdvancedSettingsSection(container);

        createTestConnectionButton(container);

        // Must run after the widgets exist, because it writes into them and may switch the radios.
        initFields();

        setControl(area);
        setPageComplete(true);

        // SWT sends selection events to both the radio that gains and the radio that loses
        // selection, so one listener on this radio covers switches in either direction.
        accessTokenRadioButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                updateControls();
            }
        });
        // Applies the enabled state for the mode that initFields may have just set.
        updateControls();
    }

    @Override
    protected String getTestConnectionLabel() {
        // Clicking the test-connection button is presented as fetching a token, since the
        // credential fetch happens when the template is built.
        return "Fetch Access token";
    }

    /**
     * Only the fields of the selected mode stay editable: token mode disables key and secret, and
     * consumer mode disables the token field.
     */
    private void updateControls() {
        boolean hasAccessToken = accessTokenRadioButton.getSelection();
        accessTokenField.setEnabled(hasAccessToken);
        consumerKeyField.setEnabled(!hasAccessToken);
        consumerSecretField.setEnabled(!hasAccessToken);
    }

    private GridData get2ColumnData() {
        GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = 2;
        return layoutData;
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);

        // The type may not be chosen yet, in which case the constructor's title stays.
        if (owner.getDatasourceType() != null) {
            setTitle("Enter Twitter connection parameters (" + owner.getDatasourceType().getName() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
            setDescription(String.format("Please enter the %s connection parameters.", owner.getDatasourceType().getName()));
            setMessage(String.format("Please enter the %s connection parameters.", owner.getDatasourceType().getName()));
        }
    }

    @Override
    protected DatasourceTemplate createTemplateInternal(boolean skipValidation) throws BackEndException {
        DatasourceTemplate template = new DatasourceTemplate();
        if (!skipValidation) {
            if (!accessTokenRadioButton.getSelection()) {
                String accessToken = fetchAccessToken();
                if (accessToken != null) {
                    setAccessToken(accessToken);
                } else {
                    throw new BackEndException("Unable to fetch token: returned response doesn't contain refresh token."); //$NON-NLS-1$
                }
            }
        }
        String[] connectionArr = {"EndPoint=http://twitter.com", "SecurityType=OAuth2",
                DatasourceParametersUtils.getText(accessTokenField, ACCESS_TOKEN)};
        String connectionProperties = Joiner.on(",").skipNulls().join(connectionArr);

        template.setJndiName(alias.getText());
        template.setJbossCliTemplateName(owner.getDatasourceType().getConnectionTemplateName());
        template.setTranslatorName(owner.getDatasourceType().getTranslatorName());
        template.setConnectionOrResourceAdapterProperties(connectionProperties);
        template.setModelProperties(datasourceParameters.getText());
        template.setTranslatorProperties(translatorParameters.getText());
        return template;
    }

    @Override
    protected Set<String> getChangedPropsInternal() {
        Set<String> changedProps = new HashSet<>();

        // Only the token field is checked among connection settings; key and secret are never
        // stored, so they cannot count as changed.
        checkAndAddChangedProp(changedProps, accessTokenField, ACCESS_TOKEN);

        checkAndAddChangedProps(changedProps, datasourceParameters.getText());
        checkAndAddChangedProps(changedProps, translatorParameters.getText());
        return changedProps;
    }

    /**
     * A non-null token fills the field and selects token mode; null clears it and restores
     * consumer mode, so a saved schema without a token opens in consumer mode.
     */
    private void setAccessToken(String token) {
        if (token != null) {
            accessTokenField.setText(token);
            consumerKeyRadioButton.setSelection(false);
            accessTokenRadioButton.setSelection(true);
        } else {
            accessTokenField.setText(""); //$NON-NLS-1$
            consumerKeyRadioButton.setSelection(true);
            accessTokenRadioButton.setSelection(false);
        }
        updateControls();
    }

    private String fetchAccessToken() throws BackEndException {
        // Key and secret are passed as typed, even if empty; a BackEndException from the service
        // propagates to createTemplateInternal's caller.
        return getOwner().getBackEnd().getTwitterService().getBarrierToken(consumerKeyField.getText(), consumerSecretField.getText());
    }

    private void initFields() {
        // In edit mode the alias is the existing source's name and is locked so it cannot be
        // renamed here.
        if (isEditMode()) {
            alias.setText(getDatasource().getName());
            alias.setEnabled(false);

            Map<String, String> properties = getDatasource().getAllConnectionProperties();
            DatasourceParametersUtils.copyValue(getDatasource().getAllModelProperties(), datasourceParameters);
            DatasourceParametersUtils.copyValue(getDatasource().getAllTranslatorProperties(), translatorParameters);

            // A missing AccessToken property gives null, which selects consumer mode.
            setAccessToken(properties.get(ACCESS_TOKEN));
        }
        // Runs in both create and edit mode.
        initAdvancedConnectionProperties();
    }

}
