/*
 * Builds the wizard page that collects Google Ads OAuth credentials and turns them into a data
 * source template. createControl lays out the widgets, fills them from the existing data source
 * through initFields in edit mode, and only then attaches the listeners that show or hide the
 * auth-code warning. The auth-code and fetch buttons call the back end's Google service: first to
 * get a browser URL for obtaining an auth code, then to exchange that code for a refresh token.
 * createTemplateInternal can do the same exchange on its own when no refresh token has been
 * entered yet. collectConnectionParams, getChangedPropsInternal and initFields share one set of
 * property keys, so a value written on save is read back on edit.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource.google;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.Schemas.DatasourceTemplate;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.help.DesktopApiUtils;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.DataSourceUtil;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.DatasourceParametersUtils;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.IDatasourceWizard;
import com.google.common.base.Joiner;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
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

/**
 * Reuses the widget fields inherited from the AdWords page (alias, clientIdField, authCodeField,
 * refreshTokenField and others) and adds a redirect URI row, a refresh-token fetch button and an
 * auth-code warning row.
 */
public class DatasourceGoogleAdsParameters extends DatasourceGoogleAdWordsParameters {

    /**
     * Shown only while both the auth code and refresh token fields hold text; see
     * tweakAuthCodeWarning.
     */
    private static final String AUTH_CODE_WARNING_MESSAGE = "The value is not used when refresh token is specified";
    /**
     * Connection property key for the redirect URI, written by collectConnectionParams and read
     * back by initFields, so both must keep using this constant.
     */
    private static final String REDIRECT_URI = "redirectUri";

    private Text redirectUriField;
    private Button redirectUriButton;
    private Button fetchRefreshTokenButton;
    /**
     * Created by DataSourceUtil.createWarningControl and shown or hidden only through
     * tweakAuthCodeWarning.
     */
    private Composite authCodeWarningComposite;

    public DatasourceGoogleAdsParameters(final IDatasourceWizard owner) {
        super(owner);
    }

    public DatasourceGoogleAdsParameters(final IDatasourceWizard owner, Schema datasource) {
        super(owner, datasource);
    }

    @Override
    public void createControl(final Composite parent) {
        final Composite area = new Composite(parent, SWT.NONE);
        area.setLayout(new GridLayout(1, false));

        final Composite container = new Composite(area, SWT.NONE);
        container.setLayoutData(new GridData(GridData.FILL_BOTH));
        // Three columns: each row is a label in the first column and a widget spanning the other
        // two via get2ColumnData.
        container.setLayout(new GridLayout(3, false));

        Label l = new Label(container, SWT.NONE);
        l.setText("Alias");
        alias = new Text(container, SWT.BORDER);
        alias.setLayoutData(get2ColumnData());
        alias.setFocus();

        alias.addModifyListener(aliasNameListener);
        alias.setToolTipText("Enter the alias the data source will have on the CData Virtuality Server");

        l = new Label(container, SWT.NONE);
        l.setText("Client ID");
        clientIdField = new Text(container, SWT.BORDER);
        clientIdField.setLayoutData(get2ColumnData());
        clientIdField.setToolTipText("Enter the client ID generated in the Developer's Console");

        // Call order sets row order: redirect URI, then auth code with its warning row, then
        // client secret, then refresh token.
        createRedirectUriField(container);

        createAuthCodeField(container);

        l = new Label(container, SWT.NONE);
        l.setText("Client secret");
        clientSecretField = new Text(container, SWT.BORDER | SWT.PASSWORD);
        clientSecretField.setLayoutData(get2ColumnData());
        clientSecretField.setToolTipText("Enter the client secret generated in the Developer's Console");

        createRefreshTokenField(container);

        l = new Label(container, SWT.NONE);
        l.setText("Developer token");
        developerTokenField = new Text(container, SWT.BORDER);
        developerTokenField.setLayoutData(get2ColumnData());
        developerTokenField.setToolTipText("Enter the client developer token provided by Google");

        l = new Label(container, SWT.NONE);
        l.setText("Data source parameters");
        datasourceParameters = new Text(container, SWT.BORDER);
        datasourceParameters.setLayoutData(get2ColumnData());
        datasourceParameters.setToolTipText("Enter the additional data source parameters (see Help F1 for examples)");
        GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = 2;
        // Empty spacer label spanning two columns, placed before the advanced settings section.
        new Label(container, SWT.NONE).setLayoutData(layoutData);

        createAdvancedSettingsSection(container);
        createTestConnectionButton(container);
        // Must run after every field exists, because in edit mode it writes stored values into
        // them.
        initFields();
        setControl(area);
        // The page counts as complete at once; credentials are only checked later, when
        // createTemplateInternal fetches a missing refresh token.
        setPageComplete(true);

        // Listeners are added after initFields so that filling fields in edit mode does not fire
        // them; the direct call below then sets the warning's initial visibility.
        authCodeField.addModifyListener(e -> tweakAuthCodeWarning());
        refreshTokenField.addModifyListener(e -> tweakAuthCodeWarning());
        tweakAuthCodeWarning();
    }

    private void createAuthCodeField(final Composite container) {
        new Label(container, SWT.NONE).setText("Auth Code");
        Composite c = new Composite(container, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        layout.verticalSpacing = 0;
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        // Zero margins and spacing let the text field and button together fill the two spanned
        // cells and line up with the single-widget rows.
        c.setLayout(layout);
        c.setLayoutData(get2ColumnData());
        authCodeField = new Text(c, SWT.BORDER);
        authCodeField.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        authCodeButton = new Button(c, SWT.NONE);
        authCodeButton.setText("Get code");
        authCodeButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Hands the browser launch to UiTools.safeExecute, together with an error message
                // and a supplier that reads the server version from the back end.
                UiTools.safeExecute(() -> onAuthCodeButtonSelected(), "Unable to open system browser.", () -> ServerVersion.getServerVersion(owner.getBackEnd()));
            }
        });

        // The warning spans all three columns, so it forms its own row under the auth code row.
        authCodeWarningComposite = DataSourceUtil.createWarningControl(container, 3, AUTH_CODE_WARNING_MESSAGE);
    }

    private void createRefreshTokenField(final Composite container) {
        new Label(container, SWT.NONE).setText("Refresh token");
        Composite c = new Composite(container, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        layout.verticalSpacing = 0;
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        c.setLayout(layout);
        c.setLayoutData(get2ColumnData());
        refreshTokenField = new Text(c, SWT.BORDER | SWT.PASSWORD);
        refreshTokenField.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        fetchRefreshTokenButton = new Button(c, SWT.NONE);
        fetchRefreshTokenButton.setText("Fetch Refresh token");
        fetchRefreshTokenButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                UiTools.safeExecute(() -> {
                    String refreshToken = fetchRefreshToken();
                    setRefreshToken(refreshToken);
                    // The auth code has just been exchanged, so it is cleared; clearing it also
                    // fires the modify listener, which hides the warning.
                    authCodeField.setText("");
                    }, "Unable to fetch token.", () -> ServerVersion.getServerVersion(owner.getBackEnd()));
                }
        });
    }

    protected void createRedirectUriField(Composite container) {
        new Label(container, SWT.NONE).setText("Redirect URI");
        Composite c = new Composite(container, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        layout.verticalSpacing = 0;
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        c.setLayout(layout);
        c.setLayoutData(get2ColumnData());
        redirectUriField = new Text(c, SWT.BORDER);
        redirectUriField.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        redirectUriButton = new Button(c, SWT.NONE);
        redirectUriButton.setText("Use out-of-band");
        redirectUriButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Fills in the standard OAuth 2.0 out-of-band redirect value.
                redirectUriField.setText("urn:ietf:wg:oauth:2.0:oob");
            }
        });
    }

    @Override
    protected String getTestConnectionLabel() {
        return "Test connection";
    }

    @Override
    protected void setRefreshToken(String refreshToken) {
        refreshTokenField.setText(refreshToken);
    }

    @Override
    protected void onAuthCodeButtonSelected() throws UnsupportedEncodingException, BackEndException {
        // A blank or whitespace-only redirect URI falls back to out-of-band. The value is written
        // into the field, so it is also saved by collectConnectionParams.
        if (redirectUriField.getText() == null || redirectUriField.getText().trim().isEmpty()) {
            redirectUriField.setText("urn:ietf:wg:oauth:2.0:oob");
        }
        // The back end builds the authorization URL from the client ID and the redirect URI, and
        // the URL is opened in the system browser.
        String url = getOwner().getBackEnd().getGoogleService().getAccessTokenUrl(clientIdField.getText(), redirectUriField.getText());
        DesktopApiUtils.openSystemBrowser(url, getShell());
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);

        final String title = "Enter Google Ads connection parameters";
        setTitle(title);
    }

    private void tweakAuthCodeWarning() {
        // For example, auth code "abc" with an empty refresh token hides the warning; the warning
        // appears only when both are non-empty.
        boolean show = !authCodeField.getText().isEmpty() && !refreshTokenField.getText().isEmpty();
        DataSourceUtil.tweakWarningControlVisibility(authCodeWarningComposite, show);
        // Asks for a new layout so the warning row appears or disappears without a manual resize.
        authCodeWarningComposite.requestLayout();
    }

    @Override
    protected String fetchRefreshToken() throws BackEndException {
        // Uses the same fallback as onAuthCodeButtonSelected, so an empty field yields the same
        // redirect value in the token exchange as in the authorization request.
        if (redirectUriField.getText() == null || redirectUriField.getText().trim().isEmpty()) {
            redirectUriField.setText("urn:ietf:wg:oauth:2.0:oob");
        }
        String refreshToken = getOwner().getBackEnd().getGoogleService().getRefreshToken(clientIdField.getText(), clientSecretField.getText(), authCodeField.getText(), redirectUriField.getText());
        // A missing token is turned into a BackEndException; the button handler reports it through
        // safeExecute, and createTemplateInternal passes it to its caller.
        if (refreshToken == null) {
            throw new BackEndException("Unable to fetch token: returned response doesn't contain refresh token.");
        }
        return refreshToken;
    }

    @Override
    protected DatasourceTemplate createTemplateInternal(boolean skipValidation) throws BackEndException {
        final DatasourceTemplate template = new DatasourceTemplate();

        // With validation on and no refresh token, the auth code is exchanged here. This happens
        // before collectConnectionParams, so the new token and the cleared auth code both appear
        // in the saved properties. With skipValidation true, the fields are used exactly as typed.
        if (!skipValidation && refreshTokenField.getText().isEmpty()) {
            String refreshToken = fetchRefreshToken();
            setRefreshToken(refreshToken);
            authCodeField.setText("");
        }
        final String connectionProperties = collectConnectionParams();

        template.setJndiName(alias.getText());
        // Connection template and translator names come from the data source type the owner wizard
        // selected.
        template.setJbossCliTemplateName(this.owner.getDatasourceType().getConnectionTemplateName());
        template.setConnectionOrResourceAdapterProperties(connectionProperties);
        template.setTranslatorName(this.owner.getDatasourceType().getTranslatorName());

        template.setModelProperties(datasourceParameters.getText());
        template.setTranslatorProperties(translatorParameters.getText());

        return template;
    }

    @Override
    protected String collectConnectionParams() {
        List<String> connectionParamsList = new ArrayList<>();
        connectionParamsList.add(DatasourceParametersUtils.getText(clientIdField, "ClientId"));
        connectionParamsList.add(DatasourceParametersUtils.getText(clientSecretField, "ClientSecret"));
        connectionParamsList.add(DatasourceParametersUtils.getText(authCodeField, "authCode"));
        connectionParamsList.add(DatasourceParametersUtils.getText(refreshTokenField, "RefreshToken"));
        connectionParamsList.add(DatasourceParametersUtils.getText(developerTokenField, "DeveloperToken"));
        connectionParamsList.add(DatasourceParametersUtils.getText(redirectUriField, REDIRECT_URI));
        // skipNulls drops any entry for which DatasourceParametersUtils.getText returned null. For
        // example, if only ClientId and RefreshToken produce entries, the result is just those two
        // joined by a comma.
        String connectionParams = Joiner.on(",").skipNulls().join(connectionParamsList);

        return connectionParams;
    }

    @Override
    protected Set<String> getChangedPropsInternal() {
        // Checks the same six keys that collectConnectionParams writes, plus the model and
        // translator parameter text; keep the three lists in step when adding a property.
        Set<String> changedProps = new HashSet<>();

        checkAndAddChangedProp(changedProps, clientIdField, "ClientId");
        checkAndAddChangedProp(changedProps, clientSecretField, "ClientSecret");
        checkAndAddChangedProp(changedProps, authCodeField, "authCode");
        checkAndAddChangedProp(changedProps, refreshTokenField, "RefreshToken");
        checkAndAddChangedProp(changedProps, developerTokenField, "DeveloperToken");
        checkAndAddChangedProp(changedProps, redirectUriField, REDIRECT_URI);
        checkAndAddChangedProps(changedProps, datasourceParameters.getText());
        checkAndAddChangedProps(changedProps, translatorParameters.getText());
        return changedProps;
    }

    @Override
    protected void initFields() {
        // Only an existing data source has stored values. Its alias is shown but disabled so the
        // name cannot be changed.
        if (isEditMode()) {
            alias.setText(getDatasource().getName());
            alias.setEnabled(false);
            Map<String,String> properties = getDatasource().getAllConnectionProperties();
            DatasourceParametersUtils.copyValue(properties.get("ClientId"), clientIdField);
            DatasourceParametersUtils.copyValue(properties.get("ClientSecret"), clientSecretField);
            DatasourceParametersUtils.copyValue(properties.get("authCode"), authCodeField);
            DatasourceParametersUtils.copyValue(properties.get("RefreshToken"), refreshTokenField);
            DatasourceParametersUtils.copyValue(properties.get(REDIRECT_URI), redirectUriField);
            DatasourceParametersUtils.copyValue(properties.get("DeveloperToken"), developerTokenField);
            // Model and translator properties are copied as whole text, not key by key like the
            // connection properties above.
            DatasourceParametersUtils.copyValue(getDatasource().getAllModelProperties(), datasourceParameters);
            DatasourceParametersUtils.copyValue(getDatasource().getAllTranslatorProperties(), translatorParameters);
        }
        // Runs in both create and edit mode, after the basic fields are set.
        initAdvancedConnectionProperties();
    }
}
