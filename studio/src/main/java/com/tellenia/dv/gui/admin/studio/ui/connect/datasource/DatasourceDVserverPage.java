/*
 * Builds the wizard page for a DV server data source: host, a port with an SSL toggle, schema,
 * credentials, validation query, JDBC and data source parameters, plus a security type chosen by
 * radio buttons that drive a DVServerAuthorizationTypeArea. createControl lays out the widgets and
 * calls initFields, which in edit mode splits the stored JDBC properties into authentication
 * settings for the auth area and the remaining JDBC text. createTemplateInternal reverses that
 * split, appending the auth area's parameters to the JDBC text before packing everything into the
 * connection properties. Template building, change detection and edit-mode loading all use the
 * same key constants, so a key changed in one place must change in all three.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.Schemas.DatasourceTemplate;
import com.tellenia.dv.gui.admin.backend.Schemas.JDBCPropertiesParser;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.backend.utils.JDBCUtils;
import com.google.common.base.Joiner;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

@SuppressWarnings( "restriction" )
public class DatasourceDVserverPage extends DatasourceParameters {
	
	private static final String HOST = "host";
	private static final String JDBC_PROPERTIES = "jdbc-properties";	
	private static final String PASSWORD = "password";
	private static final String PORT = "port";
	private static final String SSL = "ssl";
	private static final String USER_NAME = "user-name";	
	private static final String CHECK_VALID_CONNECTION_SQL = "check-valid-connection-sql";
	
	/**
	 * The SSL checkbox switches the port between these two defaults: 31000 when cleared, 31001
	 * when checked.
	 */
	private static final String DEFAULT_PORT = "31000";
	private static final String DEFAULT_SSL_PORT = "31001";
	
	protected String DB = "vdb";

	protected Text dbField;
	protected Text hostField;
	protected Text passwordField;
	protected Text portField;
	protected Text usernameField;

	private Button sslCheck;
	
	private Button noAuthTypeButton;
	
	private Button oAuth2Button;
	
	private Button openIdButton;
	
	/**
	 * Shows the fields for the selected security type; the radio listeners switch it, and
	 * initFields loads it in edit mode.
	 */
	private DVServerAuthorizationTypeArea authArea;
	
	public DatasourceDVserverPage(IDatasourceWizard owner) {
		super("Enter data source parameters", owner);
	}
	
	public DatasourceDVserverPage(IDatasourceWizard owner, Schema datasource) {
        super("Enter data source parameters", owner, datasource);
    }
	
	@Override
	public void createControl( Composite parent ){
			
		Composite area = new Composite(parent, SWT.NONE);
		area.setLayout(new GridLayout(1, false));
		
		Composite container = new Composite( area, SWT.NONE );
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Three columns: each row is a label followed by a field spanning the other two, except
		// the port row, whose field takes one column and leaves the third for the SSL checkbox.
		container.setLayout( new GridLayout( 3, false ) );
		
		Label l = new Label( container, SWT.NONE );
		l.setText( "Alias" );
		alias = new Text( container, SWT.BORDER );
		GridData layoutData = new GridData( GridData.FILL_HORIZONTAL );
		layoutData.horizontalSpan = 2;
		alias.setLayoutData( layoutData );	
		alias.setFocus();
		alias.addModifyListener( aliasNameListener );
		alias.setToolTipText( "Enter the alias the data source will have on the CData Virtuality Server" );
		
		l = new Label( container, SWT.NONE );
		l.setText( "Host" );
		hostField = new Text( container, SWT.BORDER );
		layoutData = new GridData( GridData.FILL_HORIZONTAL );
		layoutData.horizontalSpan = 2;
		hostField.setLayoutData( layoutData );
		hostField.setText( "localhost" );
		hostField.setToolTipText( "Enter the host address of the data source" );
		
		l = new Label( container, SWT.NONE );
		l.setText( "Port" );
		portField = new Text( container, SWT.BORDER );
		portField.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ) );
		portField.setToolTipText( "Enter the port number to connect to" );
		portField.setText( DEFAULT_PORT );

		sslCheck = new Button(container, SWT.CHECK);
		sslCheck.setText("SSL");
		sslCheck.setToolTipText("Enable encrypted connection via SSL");
		// Toggling SSL overwrites the port with the matching default, so a custom port typed
		// earlier is replaced on every toggle.
		sslCheck.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (DatasourceDVserverPage.this.sslCheck.getSelection()) {
					DatasourceDVserverPage.this.portField.setText(DEFAULT_SSL_PORT);
				} else {
					DatasourceDVserverPage.this.portField.setText(DEFAULT_PORT);
				}
			}
		});

		l = new Label( container, SWT.NONE );
		l.setText( "Schema" );
		dbField = new Text( container, SWT.BORDER );
		layoutData = new GridData( GridData.FILL_HORIZONTAL );
		layoutData.horizontalSpan = 2;
		dbField.setLayoutData( layoutData );
		dbField.setToolTipText( "Enter the name of the schema in the data source" );
		

		l = new Label( container, SWT.NONE );
		l.setText( "User name" );
		usernameField = new Text( container, SWT.BORDER );
		layoutData = new GridData( GridData.FILL_HORIZONTAL );
		layoutData.horizontalSpan = 2;
		usernameField.setLayoutData( layoutData );
		usernameField.setToolTipText( "Enter the username that will be used to connect to the data source" );
		
		l = new Label( container, SWT.NONE );
		l.setText( "Password" );
		passwordField = new Text( container, SWT.BORDER | SWT.PASSWORD );
		layoutData = new GridData( GridData.FILL_HORIZONTAL );
		layoutData.horizontalSpan = 2;
		passwordField.setLayoutData( layoutData );
		passwordField.setToolTipText( "Enter the password that will be used to connect to the data source" );
		
		l = new Label( container, SWT.NONE );
		l.setText( "Validation query" );
		checkValidConnectionSql = new Text( container, SWT.BORDER );
		layoutData = new GridData( GridData.FILL_HORIZONTAL );
		layoutData.horizontalSpan = 2;
		checkValidConnectionSql.setLayoutData( layoutData );
		checkValidConnectionSql.setToolTipText( "Enter the additional JDBC parameters" );

		l = new Label(container, SWT.NONE);
		l.setText("Data source parameters");
		datasourceParameters = new Text(container, SWT.BORDER);
		// New data sources start with this parameter preset; in edit mode initFields copies the
		// stored model properties over it.
		datasourceParameters.setText("importer.useFullSchemaName=false");
		layoutData = new GridData( GridData.FILL_HORIZONTAL );
		layoutData.horizontalSpan = 2;
		datasourceParameters.setLayoutData(layoutData);
		datasourceParameters.setToolTipText( "Enter the additional data source parameters (see Help F1 for examples)" );
		
		// The auth form must exist before initFields runs, because initFields calls
		// authArea.initControls; widgets are added row by row to fill the three-column grid in
		// order.
		createAuthForm(container);
		
		createAdvancedSettingsSection(container);
		
		createTestConnectionButton(container);
				
		initFields();
		
		setControl(area);
		setPageComplete(true);
	}
	
	
	private void createAuthForm(Composite container) {
		final Label label = new Label(container, SWT.NONE);
		label.setText("Security type");
		final Composite authTypeGroup = new Composite(container, SWT.NONE);
		// The three radio buttons share one composite spanning two columns, so SWT treats them as
		// one group in which a user's click on one deselects the others.
		authTypeGroup.setLayout(new GridLayout(3, true));
		final GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2;
		authTypeGroup.setLayoutData(layoutData);
		
		noAuthTypeButton = new Button(authTypeGroup, SWT.RADIO);
		noAuthTypeButton.setText(DVServerAuthorizationType.MISSING.getName());
		noAuthTypeButton.setSelection(true);
		noAuthTypeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {				
				DatasourceDVserverPage.this.authArea.updateControls(DVServerAuthorizationType.MISSING);
			}
		});

		oAuth2Button = new Button(authTypeGroup, SWT.RADIO);
		oAuth2Button.setText(DVServerAuthorizationType.OAUTH2.getName());
		oAuth2Button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {				
				DatasourceDVserverPage.this.authArea.updateControls(DVServerAuthorizationType.OAUTH2);
			}
		});

		openIdButton = new Button(authTypeGroup, SWT.RADIO);
		openIdButton.setText(DVServerAuthorizationType.OPENID_CONNECT.getName());
		openIdButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {				
				DatasourceDVserverPage.this.authArea.updateControls(DVServerAuthorizationType.OPENID_CONNECT);
			}
		});
		
		// The area starts on MISSING to match the no-auth radio button preselected above.
		this.authArea = new DVServerAuthorizationTypeArea(container, DVServerAuthorizationType.MISSING, false);
		
		
	}
	
	@Override
	protected boolean shouldcreateJDBCControls() {
		return true;
	};
	

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// The title, description and message all need the chosen datasource type and are skipped
		// while it is null.
		if (owner.getDatasourceType() != null) {
			setTitle(new StringBuilder("Enter data source parameters (")
					.append(owner.getDatasourceType().getName()).append(")")
					.toString());
			setDescription(String.format("Please enter the %s connection parameters.", super.owner.getDatasourceType().getName()));
			setMessage(String.format("Please enter the %s connection parameters.", super.owner.getDatasourceType().getName()));
		}
	}
	
	@Override
	protected DatasourceTemplate createTemplateInternal(boolean skipValidation) throws BackEndException{
		
		DatasourceTemplate dt = new DatasourceTemplate();
		
		String jdbcParameters = this.jdbcParameters.getText();
		// A null map adds nothing; otherwise the auth parameters are appended, with a ';'
		// separator only when the typed text isn't blank, e.g. '' gets no leading ';', while 'a=1'
		// becomes 'a=1;' followed by the auth string built with ';' between pairs.
		Map<String, String> authProps = this.authArea.getAuthParameters();
		if (authProps != null) {
			if (!jdbcParameters.isBlank())
				jdbcParameters = jdbcParameters + ";";
			jdbcParameters = jdbcParameters +
			JDBCUtils.buildParametersString(authProps, ";");
		}
		// Each entry comes from a widget and its key, except the JDBC entry, which takes the
		// merged string through getEscapedString; skipNulls then drops any null entries before
		// they are joined with commas.
		final String[] connectionparamsArr = new String[] {
				DatasourceParametersUtils.getText(hostField,   HOST),
				DatasourceParametersUtils.getText(portField,   PORT),
				DatasourceParametersUtils.getText(sslCheck,    SSL),
				DatasourceParametersUtils.getText(dbField,     DB),
				DatasourceParametersUtils.getText(usernameField,	USER_NAME),
				DatasourceParametersUtils.getText(passwordField, PASSWORD),
				DatasourceParametersUtils.getEscapedString(JDBC_PROPERTIES, jdbcParameters),
				DatasourceParametersUtils.getText(checkValidConnectionSql, CHECK_VALID_CONNECTION_SQL)
		};
		
		String connectionParams = Joiner.on(",").skipNulls().join(connectionparamsArr);
		
		dt.setJndiName(alias.getText());
		dt.setConnectionOrResourceAdapterProperties(connectionParams);
		dt.setJbossCliTemplateName(owner.getDatasourceType().getConnectionTemplateName());
		dt.setTranslatorName(owner.getDatasourceType().getTranslatorName());
		
		// Model and translator properties are taken verbatim from their text fields rather than
		// built from keys.
		dt.setModelProperties(datasourceParameters.getText());
		dt.setTranslatorProperties(translatorParameters.getText());
		
		return dt;
		
	}

	@Override
	protected Set<String> getChangedPropsInternal() {
		 final Set<String> changedProps = new HashSet<String>();
	        
			// Each field is checked against the key it is saved under; the two free-text fields
			// are passed as whole strings to checkAndAddChangedProps.
			checkAndAddChangedProp(changedProps, hostField, HOST);
			checkAndAddChangedProp(changedProps, portField, PORT);
			checkAndAddChangedProp(changedProps, sslCheck, SSL);
			checkAndAddChangedProp(changedProps, dbField, DB);
			checkAndAddChangedProp(changedProps, usernameField, USER_NAME);
			checkAndAddChangedProp(changedProps, passwordField, PASSWORD);
			checkAndAddChangedProp(changedProps, checkValidConnectionSql, CHECK_VALID_CONNECTION_SQL);

	        checkAndAddChangedProps(changedProps, datasourceParameters.getText());
	        checkAndAddChangedProps(changedProps, translatorParameters.getText());

	        return changedProps;
		
	}
	
	

	protected void initFields() {
		
		if (isEditMode()) {
			alias.setText(getDatasource().getName());
			alias.setEnabled(false);
			
			Map<String, String> dsProps = getDatasource().getAllConnectionProperties();
			
			DatasourceParametersUtils.copyValue(dsProps.get(HOST),     hostField);
			DatasourceParametersUtils.copyValue(dsProps.get(DB),       dbField);
			DatasourceParametersUtils.copyValue(dsProps.get(PORT),     portField);
			DatasourceParametersUtils.copyValue(dsProps.get(SSL),      sslCheck);
			DatasourceParametersUtils.copyValue(dsProps.get(USER_NAME),     usernameField);
			DatasourceParametersUtils.copyValue(dsProps.get(PASSWORD), passwordField);
			DatasourceParametersUtils.copyValue(dsProps.get(CHECK_VALID_CONNECTION_SQL), checkValidConnectionSql);
			// properties from jdbc-properties
			Map<String, String> jdbcProps = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			jdbcProps.putAll(new JDBCPropertiesParser().parse(dsProps.get(JDBC_PROPERTIES)));
			
			// The auth area must read the full map before the auth keys are removed below, and the
			// type it returns decides which radio button is selected.
			DVServerAuthorizationType authType = this.authArea.initControls(jdbcProps);
			checkAuthTypeButton(authType);
			
			// jdbc-properties without auth
			jdbcProps.remove("authType");
			jdbcProps.remove("configurationUrl");
			jdbcProps.remove("clientId");
			jdbcProps.remove("clientSecret");
			jdbcProps.remove("user");
			jdbcProps.remove("password");
			jdbcProps.remove("accessToken");
			jdbcProps.remove("refreshToken");			
			// The auth keys are kept out of the JDBC text because createTemplateInternal appends
			// the auth area's parameters again on save, and they would otherwise appear twice.
			jdbcParameters.setText(JDBCUtils.buildParametersString(jdbcProps, ";"));
			
			// The stored model and translator strings are shown as they are, replacing the preset
			// from createControl.
			DatasourceParametersUtils.copyValue(getDatasource().getAllModelProperties(), datasourceParameters);
			DatasourceParametersUtils.copyValue(getDatasource().getAllTranslatorProperties(), translatorParameters);
		}
		initAdvancedConnectionProperties();
	}
	
	/**
	 * A null type leaves the default selection. Any other type clears the no-auth radio and
	 * selects one, falling back to no-auth for types other than OAUTH2 and OPENID_CONNECT. The
	 * clearing is needed because a program call to setSelection on an SWT radio neither deselects
	 * its siblings nor fires a selection event.
	 */
	private void checkAuthTypeButton(DVServerAuthorizationType authType) {
		if (authType != null) {
			noAuthTypeButton.setSelection(false);
			if (authType == DVServerAuthorizationType.OAUTH2) {
				oAuth2Button.setSelection(true);
		    } else if(authType == DVServerAuthorizationType.OPENID_CONNECT) {
		    	openIdButton.setSelection(true);
		    } else {
		    	noAuthTypeButton.setSelection(true);
		    }
		}
	}
	
	
	/**
	 * Replaces the whole JDBC parameter text, including anything initFields put there.
	 */
	public void setJdbcParametersString(String string) {		
		jdbcParameters.setText(string);
	}

}
