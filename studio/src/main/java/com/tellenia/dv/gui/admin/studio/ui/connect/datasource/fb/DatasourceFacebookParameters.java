/*
 * Builds the wizard page for a Facebook data source. The page works in one of two modes: the user
 * types an existing access token, or gives an app id and secret from which a token is fetched
 * through an OAuth2 browser dialog. createControl lays out the fields and, in edit mode, fills
 * them from the stored data source via initFields. It also wires the radio buttons to
 * updateControls, which enables only the fields of the chosen mode. When validation runs in app-id
 * mode, the token dialog opens first, and on success the page switches to access-token mode with
 * the fetched token. createTemplateInternal then joins the field values into one comma-separated
 * connection property string.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource.fb;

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

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;

public class DatasourceFacebookParameters extends DatasourceParameters {

    /**
     * Comma-separated permission list prefilled into the Scopes field and passed to the token
     * dialog when a token is fetched.
     */
    private static final String SCOPE_DEFAULT_VALUE = "public_profile,email,business_management,ads_read,ads_management,read_insights,manage_pages";
    private static final String REDIRECT_URI_DEFAULT_VALUE = "http://localhost/my/redirect.html";
    /**
     * Prefilled API version, also used in edit mode when the stored endpoint does not end in a
     * segment starting with "v".
     */
    private static final String API_VERSION_DEFAULT_VALUE = "v3.0";
    private static final String FACEBOOK_DATA_SOURCE = "Enter Facebook connection parameters";

    /**
     * Keys of the stored connection properties; the template writes the app id and secret under
     * CLIENT_ID and CLIENT_SECRET, while APP_ID and APP_SECRET are only read back as fallback
     * names in edit mode.
     */
    private static final String ACCESS_TOKEN = "AccessToken";
    private static final String APP_ID = "AppId";
    private static final String APP_SECRET = "AppSecret";
    private static final String CLIENT_ID = "ClientId";
    private static final String CLIENT_SECRET = "ClientSecret";
    private static final String SCOPE = "Scope";
    private static final String REDIRECT_URI = "RedirectUri";
    private static final String END_POINT = "EndPoint";

    private Text appIdField;
    private Text accessTokenField;
    private Button accessTokenRadioButton;
    private Button appIdRadioButton;
    private Text appSecretField;
    private Text scopeField;
    private Text redirectUriField;
    private Text apiVersionField;

    public DatasourceFacebookParameters(IDatasourceWizard owner) {
        super(FACEBOOK_DATA_SOURCE, owner);
    }

    public DatasourceFacebookParameters(IDatasourceWizard owner, Schema datasource) {
        super(FACEBOOK_DATA_SOURCE, owner, datasource);
    }

    @Override
    public void createControl(Composite parent) {
        Composite area = new Composite(parent, SWT.NONE);
        area.setLayout(new GridLayout(1, false));

        Composite container = new Composite(area, SWT.NONE);
        container.setLayoutData(new GridData(GridData.FILL_BOTH));

        // Three columns: a label or radio button sits in the first, and each field spans the other
        // two via get2ColumnData.
        container.setLayout(new GridLayout(3, false));

        Label label = new Label(container, SWT.NONE);
        label.setText("Alias");

        alias = new Text(container, SWT.BORDER);

        alias.setLayoutData(get2ColumnData());

        alias.setFocus();
        alias.addModifyListener(aliasNameListener);
        alias.setToolTipText("Enter the alias the data source will have on the Example Data Server");

        appIdRadioButton = new Button(container, SWT.RADIO);
        appIdRadioButton.setText("App id");
        appIdRadioButton.setSelection(true);

        appIdField = new Text(container, SWT.BORDER);
        appIdField.setLayoutData(get2ColumnData());
        appIdField.setToolTipText("Enter the App Id retrieved from the developer's page");

        label = new Label(container, SWT.NONE);
        label.setText("App secret");
        GridData gridData = new GridData();
        // Indents the label by the radio button's preferred height, so "App secret" sits indented
        // under the App id radio rather than flush with it.
        Point computeSize = appIdRadioButton.computeSize(-1, -1);
        gridData.horizontalIndent = computeSize.y;
        label.setLayoutData(gridData);

        appSecretField = new Text(container, SWT.BORDER);
        appSecretField.setLayoutData(get2ColumnData());
        appSecretField.setToolTipText("Enter the App Secret retrieved from the developer's page");

        // Empty filler label occupies the first column so the link lands in columns two and three.
        new Label(container, SWT.NONE);
        Link link = new Link(container, SWT.NONE);
        link.setText("<A>Don't have the app?</A>");
        GridData layoutData = get2ColumnData();
        layoutData.verticalAlignment = SWT.FILL;
        link.setLayoutData(layoutData);
        link.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Opens nothing itself; it posts an SWT.Help event to the active shell, leaving
                // the response to whatever help listener that shell has.
                e.display.getActiveShell().notifyListeners(SWT.Help, new Event());
            }
        });

        label = new Label(container, SWT.NONE);
        label.setText("Api Version");

        apiVersionField = new Text(container, SWT.BORDER);

        apiVersionField.setLayoutData(get2ColumnData());
        apiVersionField.setToolTipText("Enter the Api Version with which the access token has to be retrieved.");
        apiVersionField.setText(API_VERSION_DEFAULT_VALUE);

        label = new Label(container, SWT.NONE);
        label.setText("Redirect Uri");

        redirectUriField = new Text(container, SWT.BORDER);

        redirectUriField.setLayoutData(get2ColumnData());
        redirectUriField.setToolTipText("Enter the Redirect Uri for the access token has to be retrieved.");
        redirectUriField.setText(REDIRECT_URI_DEFAULT_VALUE);

        label = new Label(container, SWT.NONE);
        label.setText("Scopes");

        scopeField = new Text(container, SWT.BORDER);

        scopeField.setLayoutData(get2ColumnData());
        scopeField.setToolTipText("Enter the list of scopes for which the access token has to be retrieved.");
        scopeField.setText(SCOPE_DEFAULT_VALUE);

        accessTokenRadioButton = new Button(container, SWT.RADIO);
        accessTokenRadioButton.setText("Access token");
        accessTokenRadioButton.setSelection(false);

        // Multi-line with wrapping, so a long token stays readable inside the four-row cell set up
        // below.
        accessTokenField = new Text(container, SWT.BORDER | SWT.V_SCROLL | SWT.WRAP);
        accessTokenField.setToolTipText("The access token is provided by the Service's API after a web authorization");

        layoutData = get2ColumnData();
        // The field spans four rows, so the first column of the three rows beneath the radio needs
        // the three filler labels that follow to keep the grid aligned.
        layoutData.verticalSpan = 4;
        layoutData.verticalAlignment = SWT.FILL;
        accessTokenField.setLayoutData(layoutData);

        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);

        label = new Label(container, SWT.NONE);
        label.setText("Data source parameters");

        datasourceParameters = new Text(container, SWT.BORDER);
        datasourceParameters.setText("cleanupMethod=DELETE");
        datasourceParameters.setLayoutData(get2ColumnData());
        datasourceParameters.setToolTipText("Enter the additional data source parameters (see Help F1 for examples)");

        createAdvancedSettingsSection(container);

        createTestConnectionButton(container);

        // Must run after every widget exists, because it writes into them and, through
        // setAccessToken, calls updateControls.
        initFields();

        setControl(area);
        // The page counts as complete at once; missing alias, app id or token is reported only
        // when createTemplateInternal validates.
        setPageComplete(true);

        // SWT notifies a radio button both when it gets selected and when it is deselected, so
        // this single listener also fires when App id is chosen.
        accessTokenRadioButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                updateControls();
            }
        });

        // Syncs the enabled state with the initial or edit-mode radio selection.
        updateControls();
    }

    @Override
    protected String getTestConnectionLabel() {
        return "Fetch Access token";
    }

    /**
     * Only the token field is enabled in access-token mode, and only app id and secret otherwise;
     * scope, redirect URI and API version stay enabled in both modes.
     */
    private void updateControls() {
        boolean hasAccessToken = accessTokenRadioButton.getSelection();

        accessTokenField.setEnabled(hasAccessToken);
        appIdField.setEnabled(!hasAccessToken);
        appSecretField.setEnabled(!hasAccessToken);
    }

    private GridData get2ColumnData() {
        GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = 2;
        return layoutData;
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        // Without a known data source type the page keeps the title and texts set by the base
        // class.
        if (owner.getDatasourceType() != null) {
            setTitle(FACEBOOK_DATA_SOURCE + " (" + owner.getDatasourceType().getName() + ")");
            setDescription(String.format("Please enter the %s connection parameters.", owner.getDatasourceType()
                    .getName()));
            setMessage(String.format("Please enter the %s connection parameters.", owner.getDatasourceType()
                    .getName()));
        }
    }

    @Override
    protected DatasourceTemplate createTemplateInternal(boolean skipValidation) throws BackEndException {

        //Try and generate the access token.
        if (!skipValidation) {

            // With skipValidation true, none of these checks run and no token is fetched; the
            // template is built from the fields as they stand.
            if (!accessTokenRadioButton.getSelection()) {
                if (alias.getText().trim().isEmpty()) {
                    throw new BackEndException("Alias not defined.");
                }

                if (appIdField.getText().trim().isEmpty()) {
                    throw new BackEndException("Application Id not defined.");
                }
                //fetching the access token using issuance url
                String accessToken = fetchAccessToken();
                if (accessToken == null) {
                    throw new BackEndException("Unable to fetch token: returned response doesn't contain refresh token.");
                } else {
                    // Switching to access-token mode stores the token in its field, so a later
                    // validation takes the else branch and does not reopen the dialog.
                    setAccessToken(accessToken);
                }
            } else {

                if (accessTokenField.getText().trim().isEmpty()) {
                    throw new BackEndException("No access token provided.");
                }

            }
        }

        DatasourceTemplate template = new DatasourceTemplate();

        String scope = DatasourceParametersUtils.getText(scopeField, SCOPE);

        // When getText yields null for an empty field, the scope is still sent as a "Scope= "
        // entry with a blank value, unlike the other fields, which are dropped below.
        if (scope == null) {
            scope = SCOPE + "= ";
        }

        //Preparing connection parameters
        String[] connectionArr = {END_POINT + "=https://graph.facebook.com/" + apiVersionField.getText(),
                "SecurityType=OAuth2", DatasourceParametersUtils.getText(accessTokenField, ACCESS_TOKEN),
                DatasourceParametersUtils.getText(appIdField, CLIENT_ID),
                DatasourceParametersUtils.getText(appSecretField, CLIENT_SECRET), scope,
                DatasourceParametersUtils.getText(redirectUriField, REDIRECT_URI)};

        // skipNulls drops any field for which getText returned null; for example, in token mode
        // with empty app id and secret, the result is the EndPoint entry ending in "/v3.0", then
        // "SecurityType=OAuth2", the AccessToken entry, the Scope entry and the RedirectUri entry.
        String connectionProperties = Joiner.on(",").skipNulls().join(connectionArr);

        // The alias becomes the JNDI name, which is why edit mode locks the alias field.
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
        // Checks the same connection keys the template writes, plus every key found in the two
        // free-text parameter strings; the helper decides what counts as changed.
        Set<String> changedProps = new HashSet<>();
        checkAndAddChangedProp(changedProps, scopeField, SCOPE);
        checkAndAddChangedProp(changedProps, accessTokenField, ACCESS_TOKEN);
        checkAndAddChangedProp(changedProps, appIdField, CLIENT_ID);
        checkAndAddChangedProp(changedProps, appSecretField, CLIENT_SECRET);
        checkAndAddChangedProp(changedProps, redirectUriField, REDIRECT_URI);

        checkAndAddChangedProps(changedProps, datasourceParameters.getText());
        checkAndAddChangedProps(changedProps, translatorParameters.getText());
        return changedProps;
    }

    /**
     * A null token, as from a data source stored without one, resets the page to app-id mode with
     * an empty token field; either way the enabled state is refreshed.
     */
    private void setAccessToken(String token) {
        if (token != null) {
            accessTokenField.setText(token);
            appIdRadioButton.setSelection(false);
            accessTokenRadioButton.setSelection(true);
        } else {
            accessTokenField.setText("");
            appIdRadioButton.setSelection(true);
            accessTokenRadioButton.setSelection(false);
        }
        updateControls();
    }

    private String fetchAccessToken() throws BackEndException {
        // The dialog receives the current field values; its constructor builds the authorization
        // URL and can itself throw BackEndException before anything is shown.
        TokenDialog dialog = new TokenDialog(getShell(), appIdField.getText(), appSecretField.getText(),
                scopeField.getText(), apiVersionField.getText(), redirectUriField.getText(), getOwner()
                        .getHelpService(), getOwner().getNotificationService(), getOwner().getBackEnd());
        // Cancelling or closing the dialog becomes an "Authorization failed" exception, which
        // aborts template creation in the caller.
        if (dialog.open() == Window.OK) {
            return dialog.getAccessToken();
        } else {
            throw new BackEndException("Authorization failed");
        }
    }

    private void initFields() {

        // In edit mode the alias is shown but locked, and the mode radio follows whether a token
        // was stored.
        if (isEditMode()) {
            alias.setText(getDatasource().getName());
            alias.setEnabled(false);
            DatasourceParametersUtils.copyValue(getDatasource().getAllModelProperties(), datasourceParameters);
            DatasourceParametersUtils.copyValue(getDatasource().getAllTranslatorProperties(), translatorParameters);
            Map<String, String> properties = getDatasource().getAllConnectionProperties();

            setAccessToken(properties.get(ACCESS_TOKEN));

            // Prefers the ClientId/ClientSecret names and reads AppId/AppSecret only when ClientId
            // is absent; the secret is always taken from the same naming scheme as the id.
            if (properties.containsKey(CLIENT_ID)) {
                DatasourceParametersUtils.copyValue(properties.get(CLIENT_ID), appIdField);
                DatasourceParametersUtils.copyValue(properties.get(CLIENT_SECRET), appSecretField);
            } else {
                //Fall back to the AppId/AppSecret property names
                DatasourceParametersUtils.copyValue(properties.get(APP_ID), appIdField);
                DatasourceParametersUtils.copyValue(properties.get(APP_SECRET), appSecretField);
            }

            // A missing scope is shown as an empty field rather than keeping the default list.
            String scope = properties.get(SCOPE);
            if (scope == null) {
                scope = "";
            }

            DatasourceParametersUtils.copyValue(scope, scopeField);
            DatasourceParametersUtils.copyValue(properties.get(REDIRECT_URI), redirectUriField);

            String endPont = properties.get(END_POINT);
            // The version is the last path segment of the stored endpoint: an endpoint ending in
            // "/v3.0" yields "v3.0", while one ending in the bare host name yields a segment not
            // starting with "v" and falls back to the default.
            String[] splitEndPont = endPont.split("/");
            String apiVersion = splitEndPont[splitEndPont.length - 1];
            if (!apiVersion.startsWith("v")) {
                apiVersion = API_VERSION_DEFAULT_VALUE;
            }

            DatasourceParametersUtils.copyValue(apiVersion, apiVersionField);

        }
        // Runs in both create and edit mode, after the mode-specific fields are set.
        initAdvancedConnectionProperties();
    }
}
