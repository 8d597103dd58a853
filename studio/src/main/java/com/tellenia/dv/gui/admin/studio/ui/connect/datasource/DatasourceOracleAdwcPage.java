/*
 * Builds and fills the wizard page for an Oracle Autonomous Data Warehouse data source, on top of
 * the shared JDBC parameter page. createControl lays out the alias, credentials, TNS alias, TNS
 * admin directory, wallet file and parameter fields, then calls initFields. In edit mode
 * initFields copies the stored connection and model properties back into those fields.
 * createTemplateInternal reads the same fields, checks them, and appends tns, TNS_ADMIN and wallet
 * entries to the parent's comma-separated connection properties. Schema parameters go both ways
 * through one SchemaParamsSynchronizer that these methods share.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.Schemas.DatasourceTemplate;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.jdbc.DatasourceJDBCParameters;
import com.tellenia.dv.gui.admin.studio.ui.error.ExceptionUtils;

import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Page to create Oracle ADWC (Autonomous Data Warehouse Cloud) data source
 * 
 */
public class DatasourceOracleAdwcPage extends DatasourceJDBCParameters {

	/**
	 * Group 1 is one arbitrary character followed by every character up to the next comma,
	 * semicolon or ampersand. For a URL containing TNS_ADMIN=/opt/w/;x=1, group 1 is /opt/w/.
	 */
	private static final String TNS_ADMIN_REGEX = "TNS_ADMIN=(.[^,;&]+)[,;&]?";

	/**
	 * Each key is used three times for its field: when building the template, when reporting the
	 * field as changed, and when reading the stored connection property back.
	 */
	private static final String TNS = "tns";
	private static final String TNS_ADMIN = "TNS_ADMIN";
	private static final String WALLET = "wallet";

	private Text tnsField;
	private Text tnsAdminField;
	private Text walletField;

	private Text datasourceSchemaParameters;
	private SchemaParamsSynchronizer schemaParamsSynchronizer;

	public DatasourceOracleAdwcPage(IDatasourceWizard owner, Schema datasource) {
		super(owner, datasource);
	}

	public DatasourceOracleAdwcPage(IDatasourceWizard owner) {
		super(owner);

	}

	@Override
	public void createControl(Composite parent) {
		Composite area = new Composite(parent, SWT.NONE);
		area.setLayout(new GridLayout(1, false));

		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		container.setLayout(new GridLayout(3, false));

		// Alias
		Label l = new Label(container, SWT.NONE);
		l.setText("Alias");

		alias = new Text(container, SWT.BORDER);
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2;
		alias.setLayoutData(layoutData);
		alias.setFocus();
		alias.addModifyListener(aliasNameListener);
		alias.setToolTipText("Enter the alias the data source will have on the CData Virtuality Server");

		// User
		l = new Label(container, SWT.NONE);
		l.setText("User name");
		usernameField = new Text(container, SWT.BORDER);
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2;
		usernameField.setLayoutData(layoutData);
		usernameField.setToolTipText("Enter the username that will be used to connect to the data source");

		// Password
		l = new Label(container, SWT.NONE);
		l.setText("Password");
		passwordField = new Text(container, SWT.PASSWORD | SWT.BORDER);
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2;
		passwordField.setLayoutData(layoutData);
		passwordField.setToolTipText("Enter the password that will be used to connect to the data source");

		// TNS
		l = new Label(container, SWT.NONE);
		l.setText("TNS alias");
		tnsField = new Text(container, SWT.BORDER);
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2;
		tnsField.setLayoutData(layoutData);

		// TNS Admin
		l = new Label(container, SWT.NONE);
		l.setText("TNS admin");
		tnsAdminField = new Text(container, SWT.BORDER);
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		tnsAdminField.setLayoutData(layoutData);
		Button selectTnsAdmin = new Button(container, SWT.NONE);
		selectTnsAdmin.setImage(UiTools.getPNGImage("open"));
		selectTnsAdmin.setText("Select ");

		selectTnsAdmin.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog dirDialog = new DirectoryDialog(getShell(), SWT.OPEN | SWT.APPLICATION_MODAL);
				dirDialog.setText("Select TNS admin directory");
				String openDir = dirDialog.open();

				if (openDir != null) {
					// The chosen directory gets forward slashes and a trailing slash, so
					// C:\ora\wallet becomes C:/ora/wallet/. A cancelled dialog returns null and
					// leaves the field as it was.
					tnsAdminField.setText(openDir.replace("\\", "/")+"/");
				}
			}
		});

		selectTnsAdmin.setLayoutData(new GridData());

		// wallet
		l = new Label(container, SWT.NONE);
		l.setText("Wallet");
		walletField = new Text(container, SWT.BORDER);
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		walletField.setLayoutData(layoutData);

		Button selectFile = new Button(container, SWT.NONE);
		selectFile.setImage(UiTools.getPNGImage("open"));
		selectFile.setText("Select ");

		selectFile.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog fileDialog = new FileDialog(getShell(), SWT.OPEN | SWT.APPLICATION_MODAL);
				fileDialog.setOverwrite(true);
				fileDialog.setText("Select wallet file");
				String openFile = fileDialog.open();

				if (openFile != null) {
					// The wallet path only has its backslashes converted and gets no trailing
					// slash, because it names a file rather than a directory.
					walletField.setText(openFile.replace("\\", "/"));
				}
			}
		});

		selectFile.setLayoutData(new GridData());
		// Custom connection parameters
		l = new Label(container, SWT.NONE);
		l.setText("Data source parameters");
		datasourceParameters = new Text(container, SWT.BORDER);
		// This is the default for a new data source; initFields runs later and may overwrite it.
		datasourceParameters.setText("importer.useFullSchemaName=false");
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2;
		datasourceParameters.setLayoutData(layoutData);
		datasourceParameters.setToolTipText("Enter the additional data source parameters (see Help F1 for examples)");
		// Custom schema parameters
		l = new Label(container, SWT.NONE);
		l.setText("Schema parameters");
		datasourceSchemaParameters = new Text(container, SWT.BORDER);
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2;
		datasourceSchemaParameters.setLayoutData(layoutData);
		datasourceSchemaParameters.setToolTipText("Enter the additional data source parameters (see Help F1 for examples)");

		// This must exist before initFields below, which calls initSchemaParamsField on it in edit
		// mode.
		schemaParamsSynchronizer = new SchemaParamsSynchronizer(usernameField, datasourceParameters, datasourceSchemaParameters);
		schemaParamsSynchronizer.setSchemaUpper(true);

		// Advance Section
		createAdvancedSettingsSection(container);

		// initFields runs after every field is created because it writes into them. The page is
		// marked complete at once, and the checks happen in createTemplateInternal.
		initFields();
		setControl(area);
		setPageComplete(true);
	}

	@Override
	protected boolean shouldcreateJDBCControls() {
		return true;
	}

	@Override
	protected DatasourceTemplate createTemplateInternal(boolean skipValidation) throws BackEndException {

		String tnsText = DatasourceParametersUtils.getText(tnsField, TNS);
		String tnsAdminText = DatasourceParametersUtils.getText(tnsAdminField, TNS_ADMIN);
		if (tnsAdminText != null) {
			// A typed TNS admin value is normalised the same way as a dialog choice, so a value
			// ending in C:\ora\wallet becomes C:/ora/wallet/ whether or not the user added the
			// slash.
			tnsAdminText = tnsAdminText.replace("\\", "/");
			if (!tnsAdminText.endsWith("/")) {
				tnsAdminText += "/";
			}
		}
		String walletText = DatasourceParametersUtils.getText(walletField, WALLET);

		// When checking is on, a TNS alias is required, plus at least one of TNS admin or wallet,
		// so a page with only a wallet file passes.
		if (!skipValidation) {
			if (tnsText == null || tnsText.isBlank()) {
				throw new BackEndException("No TNS alias is specified.");
			}
			if ((tnsAdminText == null || tnsAdminText.isBlank()) && (walletText == null || walletText.isBlank())) {
				throw new BackEndException("TNS admin or wallet must be specified.");
			}
		}

		// The parent builds the base template first, and the ADWC entries are appended after it in
		// the order tns, TNS_ADMIN, wallet. Each entry is set on its own when no properties exist
		// yet; otherwise it is joined after a comma, so properties P and entry E give P,E.
		DatasourceTemplate template = super.createTemplateInternal(skipValidation);

		// TNS alias
		template.setConnectionOrResourceAdapterProperties(template.getConnectionOrResourceAdapterProperties() == null ? tnsText :  template.getConnectionOrResourceAdapterProperties()+","+tnsText);

		// TNS admin and wallet are appended only when they are not blank, so an unused one leaves
		// no empty entry.
		if (tnsAdminText != null && !tnsAdminText.isBlank()) {
			template.setConnectionOrResourceAdapterProperties(template.getConnectionOrResourceAdapterProperties() == null ? tnsAdminText :  template.getConnectionOrResourceAdapterProperties()+","+tnsAdminText);

		}
		if (walletText != null && !walletText.isBlank()) {
			template.setConnectionOrResourceAdapterProperties(template.getConnectionOrResourceAdapterProperties() == null ? walletText :  template.getConnectionOrResourceAdapterProperties()+","+walletText);

		}

		schemaParamsSynchronizer.appendSchemaParams(template);

		return template;
	}

	@Override
	protected Set<String> getChangedPropsInternal() {
		Set<String> changedProps = super.getChangedPropsInternal();

		checkAndAddChangedProp(changedProps, tnsField, TNS);
		checkAndAddChangedProp(changedProps, tnsAdminField, TNS_ADMIN);
		checkAndAddChangedProp(changedProps, walletField, WALLET);

		return changedProps;
	}

	@Override
	protected void initFields() {
		// The parent fills its own fields first. The ADWC block below runs only in edit mode,
		// while initAdvancedConnectionProperties runs in both modes.
		super.initFields();

		if (isEditMode()) {
			Map<String, String> dsProps = getDatasource().getAllConnectionProperties();
			DatasourceParametersUtils.copyValue(dsProps.get(TNS), tnsField);
			DatasourceParametersUtils.copyValue(dsProps.get(TNS_ADMIN), tnsAdminField);
			DatasourceParametersUtils.copyValue(dsProps.get(WALLET), walletField);

			schemaParamsSynchronizer.initSchemaParamsField(getDatasource().getAllModelProperties());

			// If no TNS_ADMIN connection property was stored, the value is taken from the
			// connection URL. The field stays empty if the URL has no match.
			if (tnsAdminField.getText() == null || tnsAdminField.getText().isBlank()) {
				Matcher matcher = Pattern.compile(TNS_ADMIN_REGEX).matcher(getDatasource().getConnectionUrl());
				if (matcher.find()) {
					tnsAdminField.setText(matcher.group(1));
				}
			}

		}

		initAdvancedConnectionProperties();
	}

	@Override
	public String editDatasource() {

		// Any exception is reported through ExceptionUtils together with a supplier for the server
		// version. null is returned so the caller can tell that the update failed.
		try {
			return recreateDatasource();
		} catch (Exception e) {
			ExceptionUtils.handleException(e, "Can't update data source", () -> ServerVersion.getServerVersion(owner.getBackEnd()));
			return null;
		}

	}

}
