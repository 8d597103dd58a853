/*
 * Builds the connection page for an Oracle data source identified by a TNS alias, a TNS admin
 * directory and a wallet file, in place of host, port and database. Both constructors install an
 * inner settings object, and its createSpecificControl creates the three text fields. initFields
 * refills those fields in edit mode, so the controls must exist first. createTemplateInternal
 * validates the values and appends them to the base template's comma-separated connection
 * properties. getChangedPropsInternal reports which of the three changed.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource.dwh;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.Schemas.DatasourceTemplate;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.DatasourceParametersUtils;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.IDatasourceWizard;
import com.tellenia.dv.gui.admin.studio.ui.error.ExceptionUtils;

import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class DWHOracleAdwcParameters extends DWHJDBCParameters {

	/**
	 * Captures the TNS_ADMIN value in a connection URL up to the next comma, semicolon or
	 * ampersand; for "...?TNS_ADMIN=/opt/w/&x=1" group 1 is "/opt/w/".
	 */
	private static final String TNS_ADMIN_REGEX = "TNS_ADMIN=(.[^,;&]+)[,;&]?";
	private static final String TNS = "tns";
	private static final String TNS_ADMIN = "TNS_ADMIN";
	private static final String WALLET = "wallet";

	/**
	 * These fields are assigned only in createSpecificControl, so they stay null until the base
	 * page builds the specific controls.
	 */
	private Text tnsField;
	private Text tnsAdminField;
	private Text walletField;

	public DWHOracleAdwcParameters(final IDatasourceWizard owner, final Schema datasource) {
		super(owner, datasource);
		this.setSpecificSettings(new OracleAdwcSpecificSettingsImpl());
	}

	public DWHOracleAdwcParameters(final IDatasourceWizard owner, final String alias) {
		super(owner, alias);
		this.setSpecificSettings(new OracleAdwcSpecificSettingsImpl());
	}

	/**
	 * Builds three rows: TNS alias, TNS admin with a directory chooser, and wallet with a file
	 * chooser; it adds nothing to the authentication area.
	 */
	private class OracleAdwcSpecificSettingsImpl implements ISpecificSettings {

		@Override
		public void createSpecificControl(final Composite container) {
			Label label = new Label(container, SWT.NONE);
			label.setText("TNS alias");
			DWHOracleAdwcParameters.this.tnsField = new Text(container, SWT.BORDER);
			GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
			// The alias spans two columns, while the other two fields leave the third column free
			// for their Select buttons.
			layoutData.horizontalSpan = 2;
			DWHOracleAdwcParameters.this.tnsField.setLayoutData(layoutData);

			label = new Label(container, SWT.NONE);
			label.setText("TNS admin");
			DWHOracleAdwcParameters.this.tnsAdminField = new Text(container, SWT.BORDER);
			layoutData = new GridData(GridData.FILL_HORIZONTAL);
			DWHOracleAdwcParameters.this.tnsAdminField.setLayoutData(layoutData);

			final Button selectTnsAdmin = new Button(container, SWT.NONE);
			selectTnsAdmin.setImage(UiTools.getPNGImage("open"));
			selectTnsAdmin.setText("Select ");
			selectTnsAdmin.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(final SelectionEvent e) {
					final DirectoryDialog dirDialog = new DirectoryDialog(getShell(),SWT.OPEN | SWT.APPLICATION_MODAL);
					dirDialog.setText("Select TNS admin directory");
					final String openDir = dirDialog.open();
					if (openDir != null) {
						// Backslashes become forward slashes and a trailing slash is added, so
						// C:\net\admin is stored as C:/net/admin/.
						DWHOracleAdwcParameters.this.tnsAdminField.setText(openDir.replace("\\", "/") + "/");
					}
				}
			});
			selectTnsAdmin.setLayoutData(new GridData());

			label = new Label(container, SWT.NONE);
			label.setText("Wallet");
			DWHOracleAdwcParameters.this.walletField = new Text(container, SWT.BORDER);
			layoutData = new GridData(GridData.FILL_HORIZONTAL);
			DWHOracleAdwcParameters.this.walletField.setLayoutData(layoutData);

			final Button selectFile = new Button(container, SWT.NONE);
			selectFile.setImage(UiTools.getPNGImage("open"));
			selectFile.setText("Select ");
			selectFile.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(final SelectionEvent e) {
					final FileDialog fileDialog = new FileDialog(getShell(),SWT.OPEN | SWT.APPLICATION_MODAL);
					fileDialog.setOverwrite(true);
					fileDialog.setText("Select wallet file");
					final String openFile = fileDialog.open();
					if (openFile != null) {
						// Only the slashes are normalised here; no trailing slash is added,
						// because this is a file path.
						DWHOracleAdwcParameters.this.walletField.setText(openFile.replace("\\", "/"));
					}
				}
			});
			selectFile.setLayoutData(new GridData());
		}

		@Override
		public void createAuthSpecificControl(final Composite parent) {
		}
	}

	@Override
	public void createControl(final Composite parent) {
		super.createControl(parent);
		// The overrides below hide host, port and database, and the host default is blanked once
		// the base controls exist.
		this.setHostFieldDefaultValue("");
	}

	@Override
	public boolean isHostVisible() {
		return false;
	}

	@Override
	public boolean isPortVisible() {
		return false;
	}

	@Override
	public boolean isDbVisible() {
		return false;
	}

	@Override
	protected DatasourceTemplate createTemplateInternal(boolean skipValidation) throws BackEndException {
		final String tnsText = DatasourceParametersUtils.getText(this.tnsField, TNS);
		String tnsAdminText = DatasourceParametersUtils.getText(this.tnsAdminField, TNS_ADMIN);
		// A typed value gets the same treatment as the directory chooser: "C:\adm" becomes
		// "C:/adm/", and text already ending in "/" keeps its slash.
		if(tnsAdminText != null) {
			tnsAdminText = tnsAdminText.replace("\\", "/");
			if(!tnsAdminText.endsWith("/")) {
				tnsAdminText = tnsAdminText + "/";
			}
		}
		final String walletText = DatasourceParametersUtils.getText(this.walletField, WALLET);

		// With validation on, an alias is required, plus at least one of TNS admin or wallet;
		// blank text counts as missing.
		if(!skipValidation) {
			if(tnsText == null || tnsText.isBlank()) {
				throw new BackEndException("No TNS alias is specified.");
			}

			if((tnsAdminText == null || tnsAdminText.isBlank()) && (walletText == null || walletText.isBlank())) {
				throw new BackEndException("TNS admin or wallet must be specified.");
			}
		}

		final DatasourceTemplate template = super.createTemplateInternal(skipValidation);
		// The alias is appended first, then TNS admin and wallet only when they are not blank.
		// With base properties "a" and texts T, A, W the result is "a,T,A,W", and with no base
		// properties it is "T,A,W".
		template.setConnectionOrResourceAdapterProperties(template.getConnectionOrResourceAdapterProperties() == null ? tnsText : template.getConnectionOrResourceAdapterProperties() + "," + tnsText);
		if (tnsAdminText != null && !tnsAdminText.isBlank()) {
			template.setConnectionOrResourceAdapterProperties(template.getConnectionOrResourceAdapterProperties() == null ? tnsAdminText : template.getConnectionOrResourceAdapterProperties() + "," + tnsAdminText);
		}

		if (walletText != null && !walletText.isBlank()) {
			template.setConnectionOrResourceAdapterProperties(template.getConnectionOrResourceAdapterProperties() == null ? walletText : template.getConnectionOrResourceAdapterProperties() + "," + walletText);
		}
		return template;
	}

	@Override
	protected Set<String> getChangedPropsInternal() {
		final Set<String> changedProps = super.getChangedPropsInternal();
		checkAndAddChangedProp(changedProps, this.tnsField, TNS);
		checkAndAddChangedProp(changedProps, this.tnsAdminField, TNS_ADMIN);
		checkAndAddChangedProp(changedProps, this.walletField, WALLET);
		return changedProps;
	}

	@Override
	protected void initFields() {
		super.initFields();
		// The saved tns, TNS_ADMIN and wallet properties are copied back into the fields only in
		// edit mode.
		if (isEditMode()) {
			final Map<String, String> dsProps = getDatasource().getAllConnectionProperties();
			DatasourceParametersUtils.copyValue(dsProps.get(TNS), this.tnsField);
			DatasourceParametersUtils.copyValue(dsProps.get(TNS_ADMIN), this.tnsAdminField);
			DatasourceParametersUtils.copyValue(dsProps.get(WALLET), this.walletField);

			// When no TNS_ADMIN property was saved, the directory is read from the connection URL
			// with TNS_ADMIN_REGEX; if the URL holds none, the field stays empty.
			if(this.tnsAdminField.getText() == null || this.tnsAdminField.getText().isBlank()) {
				final Matcher matcher = Pattern.compile(TNS_ADMIN_REGEX).matcher(getDatasource().getConnectionUrl());
			    if (matcher.find()) {
			    	this.tnsAdminField.setText(matcher.group(1));
			    }
			}
		}
		initAdvancedConnectionProperties();
	}

	@Override
	protected boolean shouldCreateTestConnectionButton() {
		return false;
	}

	@Override
	protected boolean isSchemaUpper() {
		return true;
	}

	@Override
	public String editDatasource() {
		// Any failure while recreating is reported through ExceptionUtils, with the server version
		// fetched lazily, and null is returned.
		try {
			return recreateDatasource();
		} catch (final Exception e) {
			ExceptionUtils.handleException(e, "Can't update data source", () -> {return ServerVersion.getServerVersion(this.owner.getBackEnd());});
			return null;
		}
	}
}
