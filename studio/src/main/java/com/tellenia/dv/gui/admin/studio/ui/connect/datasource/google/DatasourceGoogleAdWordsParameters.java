/*
 * A wizard page that collects the settings for a Google Ads data source and turns them into a
 * DatasourceTemplate. The settings are client ID, client secret, an authorization code or refresh
 * token, developer token, user agent and extra parameters. createControl lays the widgets out in a
 * three-column SWT grid, calls initFields to load an existing data source in edit mode, then
 * attaches the "Get code" and radio-button listeners. Two radio buttons choose between entering an
 * authorization code and entering a refresh token, and updateControls enables only the inputs for
 * the chosen mode. When a template is built with validation in auth-code mode, the code is
 * exchanged through the back end's Google service for a refresh token. That token is written into
 * the refresh-token field before the connection properties are joined into one comma-separated
 * string.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource.google;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.Schemas.DatasourceTemplate;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.help.DesktopApiUtils;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.DatasourceParameters;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.DatasourceParametersUtils;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.IDatasourceWizard;
import com.google.common.base.Joiner;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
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

public class DatasourceGoogleAdWordsParameters extends DatasourceParameters {

  // data source desc text
  protected static final String ADWORDS_DATA_SOURCE = "Enter Google Ads connection parameters";
  /**
   * Appended in parentheses to the page title by setVisible.
   */
  private static final String GOOGLE_ADS_LEGACY_NAME = "former Google AdWords";

  // resource adapter property names
  protected static final String CLIENT_ID = "ClientId";
  /**
   * These keys name the connection properties in both directions: collectConnectionParams writes
   * them and initFields reads them back from a stored data source.
   */
  protected static final String CLIENT_SECRET = "ClientSecret";
  protected static final String AUTH_CODE = "authCode";
  protected static final String REFRESH_TOKEN = "RefreshToken";
  protected static final String DEVELOPER_TOKEN = "DeveloperToken";
  private static final String USER_AGENT = "UserAgent";

  // resource adapter property fields
  protected Text clientIdField;
  protected Text clientSecretField;
  protected Text developerTokenField;
  protected Text refreshTokenField;
  protected Text authCodeField;
  protected Text userAgentField;
  protected Label userAgentLabel;

  // auth code button
  protected Button authCodeButton;

  /**
   * Its selection state is the single input updateControls reads to decide which credential inputs
   * are enabled.
   */
  private Button refreshTokenRadioButton;

  /**
   * If this is selected when a template is built with validation, createTemplateInternal first
   * exchanges the auth code for a refresh token.
   */
  private Button authCodeRadioButton;

  public DatasourceGoogleAdWordsParameters(IDatasourceWizard owner) {
      super(ADWORDS_DATA_SOURCE, owner);
  }

  public DatasourceGoogleAdWordsParameters(IDatasourceWizard owner, Schema datasource) {
      super(ADWORDS_DATA_SOURCE, owner, datasource);
  }

  /**
   * <b>Description:</b> Call the methods to create the controls.
   * @see com.tellenia.dv.gui.admin.studio.ui.connect.datasource.DatasourceParameters#createControl(org.eclipse.swt.widgets.Composite)
   */
  @Override
  public void createControl( final Composite parent ) {

      // define main composite for the page
      final Composite area = new Composite( parent, SWT.NONE );
      area.setLayout(new GridLayout(1, false));

      // define parent container for everything
      final Composite container = new Composite( area, SWT.NONE );
      container.setLayoutData(new GridData(GridData.FILL_BOTH));
      // Three columns: most rows are a label plus a field spanning two columns via get2ColumnData,
      // while the auth-code row is radio, field and "Get code" button.
      container.setLayout( new GridLayout( 3, false ) );

      Label l = new Label( container, SWT.NONE );
      l.setText( "Alias" ); //$NON-NLS-1$
      this.alias = new Text( container, SWT.BORDER );
      this.alias.setLayoutData(get2ColumnData());
      this.alias.setFocus();
      this.alias.addModifyListener(aliasNameListener);
      this.alias.setToolTipText("Enter the alias the data source will have on the CData Virtuality Server");


      //Connection properties

      // Client Id
      l = new Label( container, SWT.NONE );
      l.setText( "Client ID" ); //$NON-NLS-1$
      this.clientIdField = new Text( container, SWT.BORDER );
      this.clientIdField.setLayoutData(get2ColumnData());
      this.clientIdField.setToolTipText("Enter the client ID generated in the Developer's Console");
      
      // Client Secret
      l = new Label( container, SWT.NONE );
      l.setText( "Client secret" ); //$NON-NLS-1$
      this.clientSecretField = new Text( container, SWT.BORDER );
      this.clientSecretField.setLayoutData(get2ColumnData());
      this.clientSecretField.setToolTipText("Enter the client secret generated in the Developer's Console");

      // Auth Code (displayed together with refresh token)
      authCodeRadioButton = new Button(container, SWT.RADIO);
      // A new data source starts in auth-code mode; in edit mode initFields calls setRefreshToken,
      // which switches to refresh-token mode.
      authCodeRadioButton.setSelection(true);
      authCodeRadioButton.setText("Auth Code");
      UiTools.addDecoratorTooltip(authCodeRadioButton, "Creating a data source for the first time, requires refresh \n"
              + "token that can be obtained after the web authorization.\n" + "Please, press \"Get code\" to open a web browser, \n"
              + "then copy the code to this field. ");

      this.authCodeField = new Text( container, SWT.BORDER );
      // Takes only one column so the "Get code" button fits in the third column of the same row.
      GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
      this.authCodeField.setLayoutData(layoutData);

      this.authCodeButton = new Button( container, SWT.NONE );
      this.authCodeButton.setText( "Get code" ); //$NON-NLS-1$

      // Refresh Token
      refreshTokenRadioButton = new Button(container, SWT.RADIO);
      refreshTokenRadioButton.setText("Refresh token");
      UiTools.addDecoratorTooltip(refreshTokenRadioButton, "Once refresh token has been created, \nit will never expire and can be used again.");

      this.refreshTokenField = new Text( container, SWT.BORDER );
      this.refreshTokenField.setLayoutData(get2ColumnData());

      // Developer Token
      l = new Label( container, SWT.NONE );
      l.setText( "Developer token" ); //$NON-NLS-1$
      this.developerTokenField = new Text( container, SWT.BORDER );
      this.developerTokenField.setLayoutData(get2ColumnData());
      this.developerTokenField.setToolTipText("Enter the client developer token provided by Google");

      // User Agent
      this.userAgentLabel = new Label( container, SWT.NONE );
      this.userAgentLabel.setText( "User agent" ); //$NON-NLS-1$
      this.userAgentField = new Text( container, SWT.BORDER );
      // Default user agent; in edit mode initFields hands the stored value to copyValue for this
      // field.
      this.userAgentField.setText("TelleNia");
      this.userAgentField.setLayoutData(get2ColumnData());
      this.userAgentField.setToolTipText("String used to identify the API request");
      
      // Data Source Parameters Field
      l = new Label(container, SWT.NONE);
      l.setText("Data source parameters"); //$NON-NLS-1$
      this.datasourceParameters = new Text(container, SWT.BORDER);
      this.datasourceParameters.setLayoutData(get2ColumnData());
      this.datasourceParameters.setToolTipText("Enter the additional data source parameters (see Help F1 for examples)");
      
      // SPACER
      layoutData = new GridData(GridData.FILL_HORIZONTAL);
      layoutData.horizontalSpan = 2;
      // Empty label spanning two columns, placed between the parameter rows and the advanced
      // settings section.
      new Label(container, SWT.NONE).setLayoutData(layoutData);

      createAdvancedSettingsSection(container);
      
      createTestConnectionButton(container);
      
      // Writes into the fields created above, so it has to run after all widget construction.
      initFields();

      // set up this wizard page
      setControl( area );
      setPageComplete( true );

      // Auth code button implementation
      this.authCodeButton.addSelectionListener( new SelectionAdapter() {
          /**
           * {@inheritDoc}
           * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
           */
          @Override
          public void widgetSelected( final SelectionEvent e ) {
              // Passes the handler to UiTools.safeExecute together with an error text and a lazily
              // evaluated server-version supplier, instead of letting exceptions leave the SWT
              // listener directly.
              UiTools.safeExecute(new ExceptionExecutable() {
                  @Override
                  public void run() throws Exception {
                      onAuthCodeButtonSelected();
                  }
              }, "Unable to open system browser.", () -> ServerVersion.getServerVersion(owner.getBackEnd()));
          }

      } );

      // SWT notifies both the radio button gaining and the one losing selection, so this single
      // listener catches a switch in either direction.
      authCodeRadioButton.addSelectionListener(new SelectionAdapter() {
          @Override
          public void widgetSelected(SelectionEvent e) {
              updateControls();
          }
      });

      // Syncs enabled states once, after initFields may have switched the page to refresh-token
      // mode.
      updateControls();
  }

/**
 * Builds the authorization URL from the client ID alone and opens it in the system browser; the
 * user then pastes the resulting code into authCodeField.
 */
protected void onAuthCodeButtonSelected() throws UnsupportedEncodingException, BackEndException {
      String url = getOwner().getBackEnd().getGoogleService().getAccessTokenUrl(clientIdField.getText(), null);
      DesktopApiUtils.openSystemBrowser(url, getShell());
}

@Override
protected String getTestConnectionLabel() {
      // Relabels the inherited test-connection button for this page.
      return "Fetch Refresh token";
}

/**
 * Example: with "Refresh token" selected, the auth-code field and "Get code" button are disabled
 * and the refresh-token field is enabled; with "Auth Code" selected, the reverse.
 */
private void updateControls() {
    boolean refreshExists = refreshTokenRadioButton.getSelection();
    authCodeField.setEnabled(!refreshExists);
    authCodeButton.setEnabled(!refreshExists);
    refreshTokenField.setEnabled(refreshExists);
}

/**
 * Each call returns a new GridData, because SWT layout data cannot be shared between controls.
 */
protected GridData get2ColumnData() {
    GridData layoutData = new GridData( GridData.FILL_HORIZONTAL );
    layoutData.horizontalSpan = 2;
    return layoutData;
}

  @Override
  public void setVisible(boolean visible) {
    super.setVisible(visible);
    // Produces "Enter Google Ads connection parameters (former Google AdWords)".
    setTitle(ADWORDS_DATA_SOURCE + " (" + GOOGLE_ADS_LEGACY_NAME + ")");
    // Description and message are only set when the wizard already knows a data source type.
    if (this.owner.getDatasourceType() != null) {
      setDescription(String.format("Please enter the %s connection parameters.", owner.getDatasourceType().getName()));
      setMessage(String.format("Please enter the %s connection parameters.", owner.getDatasourceType().getName()));
    }
  }

@Override
protected DatasourceTemplate createTemplateInternal(boolean skipValidation) throws BackEndException {

    DatasourceTemplate template = new DatasourceTemplate();
    
    // With skipValidation true no token is fetched, and the template carries whatever the
    // refresh-token field holds.
    if (!skipValidation && authCodeRadioButton.getSelection()) {
        String refreshToken = fetchRefreshToken();
        // A missing token aborts template creation with a BackEndException, so no template is
        // built without a refresh token in auth-code mode.
        if (refreshToken == null) {
            throw new BackEndException("Unable to fetch token: returned response doesn't contain refresh token.");
        }
        // Also switches the page to refresh-token mode, so a later build reuses the stored token
        // instead of exchanging the same auth code again.
        setRefreshToken(refreshToken);
    }

    // Must run after setRefreshToken so that a freshly fetched token is part of the joined
    // properties.
    String connectionProperties = collectConnectionParams();
    
    template.setJndiName(alias.getText());
    // Requires the owner's data source type to be set; it supplies both the connection template
    // and translator names.
    template.setJbossCliTemplateName(this.owner.getDatasourceType().getConnectionTemplateName());
    template.setConnectionOrResourceAdapterProperties(connectionProperties);
    template.setTranslatorName(this.owner.getDatasourceType().getTranslatorName());
    template.setModelProperties(this.datasourceParameters.getText());
    template.setTranslatorProperties(this.translatorParameters.getText());
    return template;

}

/**
 * Joins the five property entries in a fixed order: client ID, secret, refresh token, developer
 * token, user agent. Entries for which getText returns null are dropped by skipNulls, so with a
 * null refresh-token entry the string holds the remaining four separated by commas.
 */
protected String collectConnectionParams() {
    List<String> connectionParamsList = new ArrayList<String>();
    connectionParamsList.add(DatasourceParametersUtils.getText(clientIdField, CLIENT_ID));
    connectionParamsList.add(DatasourceParametersUtils.getText(clientSecretField, CLIENT_SECRET));
    connectionParamsList.add(DatasourceParametersUtils.getText(refreshTokenField, REFRESH_TOKEN));
    connectionParamsList.add(DatasourceParametersUtils.getText(developerTokenField, DEVELOPER_TOKEN));
    connectionParamsList.add(DatasourceParametersUtils.getText(userAgentField, USER_AGENT));
    String connectionParams = Joiner.on(",").skipNulls().join(connectionParamsList);
    return connectionParams;
}

@Override
protected Set<String> getChangedPropsInternal() {
    Set<String> changedProps = new HashSet<String>();
    checkAndAddChangedProp(changedProps, clientIdField, CLIENT_ID);
    checkAndAddChangedProp(changedProps, clientSecretField, CLIENT_SECRET);
    checkAndAddChangedProp(changedProps, refreshTokenField, REFRESH_TOKEN);
    checkAndAddChangedProp(changedProps, developerTokenField, REFRESH_TOKEN);
    checkAndAddChangedProp(changedProps, developerTokenField, DEVELOPER_TOKEN);
    checkAndAddChangedProp(changedProps, userAgentField, USER_AGENT);
    checkAndAddChangedProps(changedProps, datasourceParameters.getText());
    checkAndAddChangedProps(changedProps, translatorParameters.getText());
    return changedProps;
}

/**
 * Stores the token and moves the page into refresh-token mode; updateControls is called because
 * setSelection does not fire the radio listener.
 */
protected void setRefreshToken(String refreshToken) {
    refreshTokenField.setText(refreshToken);
    refreshTokenRadioButton.setSelection(true);
    authCodeRadioButton.setSelection(false);
    updateControls();
}


/**
 * Sends client ID, secret and the pasted auth code to the back end; a null result is handled by
 * createTemplateInternal.
 */
protected String fetchRefreshToken() throws BackEndException {
    String refreshToken = getOwner().getBackEnd().getGoogleService().getRefreshToken(clientIdField.getText(),
            clientSecretField.getText(), authCodeField.getText(), null);
    return refreshToken;
}

protected void initFields() {
    if (isEditMode()) {
        this.alias.setText(getDatasource().getName());
        this.alias.setEnabled(false);
        // Works on a copy so that removing keys below leaves the data source's own property map
        // untouched.
        Map<String, String> properties = new HashMap<String, String>(getDatasource().getAllConnectionProperties());
        DatasourceParametersUtils.copyValue(properties.get(CLIENT_ID), clientIdField);
        DatasourceParametersUtils.copyValue(properties.get(CLIENT_SECRET), clientSecretField);
        DatasourceParametersUtils.copyValue(properties.get(USER_AGENT), userAgentField);
        DatasourceParametersUtils.copyValue(properties.get(DEVELOPER_TOKEN), developerTokenField);
        DatasourceParametersUtils.copyValue(getDatasource().getModelProperties(), this.datasourceParameters);
        DatasourceParametersUtils.copyValue(getDatasource().getTranslatorProperties(), this.translatorParameters);
        // An empty string is used when no token is stored, and the page still switches to
        // refresh-token mode in edit mode.
        setRefreshToken(properties.get(REFRESH_TOKEN) == null ? "" : properties.get(REFRESH_TOKEN));
        properties.remove(CLIENT_ID);
        properties.remove(CLIENT_SECRET);
        properties.remove(DEVELOPER_TOKEN);
        properties.remove(REFRESH_TOKEN);
        properties.remove(USER_AGENT);
    }
    // Runs for both new and edited data sources.
    initAdvancedConnectionProperties();
}

}
