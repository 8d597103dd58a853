/*
 * Builds the wizard page for a data source reached by host, port and login, with an optional
 * remote directory and a decompress option, and converts it into a DatasourceTemplate.
 * createControl lays out a three-column grid, adds the advanced section and the control from
 * createTestConnectionButton, then calls initFields, which fills the widgets from the stored data
 * source in edit mode. createTemplateInternal joins the connection fields into one comma-separated
 * string and adds the model and translator properties. getChangedPropsInternal reports which of
 * those keys differ from the initial values.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.Schemas.DatasourceTemplate;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.google.common.base.Joiner;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class DatasourceSCPPage extends DatasourceParameters {

	/**
	 * Connection property keys used when writing the template, when reading stored properties back
	 * in edit mode, and when comparing for changes.
	 */
	private static final String USER = "user";
	private static final String PASSWORD = "password";
	private static final String HOST = "host";
	private static final String REMOTE_DIRECTORY = "remoteDirectory";
	private static final String PORT = "port";
	private static final String DECOMPRESSED_COMPRESSED_FILES = "decompressCompressedFiles";

	private Text hostField;
	private Text remoteDirectoryField;
	private Text portField;
	private Text loginField;
	private Text passwordField;
	private Button decompressBtn;

	public DatasourceSCPPage(final IDatasourceWizard owner) {
		super("Enter data source parameters", owner);
	}

	public DatasourceSCPPage(final IDatasourceWizard owner, final Schema datasource) {
		super("Enter data source parameters", owner, datasource);
	}

	@Override
	public void createControl(final Composite parent) {
		Composite area = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		area.setLayout(layout);

		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout containerLayout = new GridLayout(3, false);
		container.setLayout(containerLayout);

		Label l = new Label(container, SWT.NONE);
		l.setText("Alias");
		this.alias = new Text(container, SWT.BORDER);
		GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		layoutData.horizontalSpan = 2;
		this.alias.setLayoutData(layoutData);
		this.alias.addModifyListener(aliasNameListener);
		this.alias.setToolTipText("Enter the alias the data source will have on the CData Virtuality Server");

		l = new Label(container, SWT.NONE);
		l.setText("Host");
		this.hostField = new Text(container, SWT.BORDER);
		hostField.setLayoutData(layoutData);
		hostField.setToolTipText("Enter the host address of the data source");

		l = new Label(container, SWT.NONE);
		l.setText("Remote Directory");
		this.remoteDirectoryField = new Text(container, SWT.BORDER);
		remoteDirectoryField.setLayoutData(layoutData);
		remoteDirectoryField.setToolTipText("Enter the default remote directory (optional)");

		l = new Label(container, SWT.NONE);
		l.setText("Port");
		this.portField = new Text(container, SWT.BORDER);
		portField.setLayoutData(layoutData);
		// Prefilled with 22 for a new data source; in edit mode initFields later passes the stored
		// port to copyValue for this field.
		portField.setText("22");
		portField.setToolTipText("Enter the port number to connect to");

		l = new Label(container, SWT.NONE);
		l.setText("User name");
		this.loginField = new Text(container, SWT.BORDER);
		loginField.setLayoutData(layoutData);
		loginField.setToolTipText("Enter the username that will be used to connect to the data source");

		l = new Label(container, SWT.NONE);
		l.setText("Password");
		this.passwordField = new Text(container, SWT.BORDER | SWT.PASSWORD);
		passwordField.setLayoutData(layoutData);
		passwordField.setToolTipText("Enter the password that will be used to connect to the data source");

		l = new Label(container, SWT.NONE);
		l.setText("Data source parameters");
		this.datasourceParameters = new Text(container, SWT.BORDER);
		layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		layoutData.horizontalSpan = 2;
		this.datasourceParameters.setLayoutData(layoutData);
		this.datasourceParameters
				.setToolTipText("Enter the additional data source parameters (see Help F1 for examples)");

		l = new Label(container, SWT.NONE);
		l.setText("Decompress Files");
		decompressBtn = new Button(container, SWT.CHECK);
		layoutData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		layoutData.horizontalSpan = 2;
		decompressBtn.setLayoutData(layoutData);
		decompressBtn.setToolTipText("Enable TLS session");

		// Both are added before initFields, so initAdvancedConnectionProperties and the edit-mode
		// copies run on widgets that already exist.
		createAdvancedSettingsSection(container);

		createTestConnectionButton(container);

		initFields();

		setControl(area);
		// Marked complete immediately; no field, including the port, is validated before the
		// wizard can move on.
		setPageComplete(true);
	}

	/**
	 * Returns the live port widget rather than its text, so callers can read or change it after
	 * createControl; before that call the field is null.
	 */
	public Text getPortField() {
		return this.portField;
	}

	@Override
	public void setVisible(final boolean visible) {
		// Recomputed on each visibility change from the owner's current datasource type; there is
		// no null check here, so the type must be set before the page is shown.
		super.setVisible(visible);
		setTitle(new StringBuilder("Enter data source parameters (").append(this.owner.getDatasourceType().getName())
				.append(")").toString());
		setDescription(String.format("Please enter the %s connection parameters.",
				this.owner.getDatasourceType().getName()));
		setMessage(String.format("Please enter the %s connection parameters.", this.owner.getDatasourceType().getName()));
	}

	@Override
	protected DatasourceTemplate createTemplateInternal(final boolean skipValidation) throws BackEndException {
		DatasourceTemplate template = new DatasourceTemplate();
		// The order is host, remote directory, port, user, password, decompress flag; the port is
		// passed as the typed text, with no numeric check on this page.
		final String[] connectionparamsArr = new String[] { DatasourceParametersUtils.getText(hostField, HOST),
				DatasourceParametersUtils.getText(remoteDirectoryField, REMOTE_DIRECTORY), DatasourceParametersUtils.getText(portField, PORT), 
				DatasourceParametersUtils.getText(loginField, USER), DatasourceParametersUtils.getText(passwordField, PASSWORD),
				DatasourceParametersUtils.getText(decompressBtn, DECOMPRESSED_COMPRESSED_FILES)};
		// Null entries are skipped, so an optional value whose helper returns null leaves no gap
		// between commas.
		String connectionParams = Joiner.on(",").skipNulls().join(connectionparamsArr);

		template.setJndiName(alias.getText());
		template.setConnectionOrResourceAdapterProperties(connectionParams);
		template.setJbossCliTemplateName(this.owner.getDatasourceType().getConnectionTemplateName());
		template.setTranslatorName(this.owner.getDatasourceType().getTranslatorName());
		template.setModelProperties(datasourceParameters.getText());
		template.setTranslatorProperties(translatorParameters.getText());

		return template;
	}
	
	@Override
	protected Set<String> getChangedPropsInternal() {
		Set<String> changedProps = new HashSet<String>();
		
		// Each field is compared under the same key it is written with, so renaming a key constant
		// changes both the stored property and change detection.
		checkAndAddChangedProp(changedProps, hostField, HOST);
		checkAndAddChangedProp(changedProps, remoteDirectoryField, REMOTE_DIRECTORY);
		checkAndAddChangedProp(changedProps, portField, PORT);
		checkAndAddChangedProp(changedProps, loginField, USER);
		checkAndAddChangedProp(changedProps, passwordField, PASSWORD);
		checkAndAddChangedProp(changedProps, decompressBtn, DECOMPRESSED_COMPRESSED_FILES);
		
		checkAndAddChangedProps(changedProps, datasourceParameters.getText());
		checkAndAddChangedProps(changedProps, translatorParameters.getText());
		
		return changedProps;
	}

	/**
	 * Called once from createControl after all widgets exist. In edit mode it shows the existing
	 * name in a disabled alias field and copies each stored connection property, plus the model
	 * and translator property strings, into its widget. In both modes it then runs
	 * initAdvancedConnectionProperties.
	 */
	private void initFields() {
		if (isEditMode()) {
			this.alias.setText(getDatasource().getName());
			this.alias.setEnabled(false);

			final Map<String, String> dsProps = getDatasource().getAllConnectionProperties();
			DatasourceParametersUtils.copyValue(dsProps.get(HOST), hostField);
			DatasourceParametersUtils.copyValue(dsProps.get(REMOTE_DIRECTORY), remoteDirectoryField);
			DatasourceParametersUtils.copyValue(dsProps.get(PORT), portField);
			DatasourceParametersUtils.copyValue(dsProps.get(USER), loginField);
			DatasourceParametersUtils.copyValue(dsProps.get(PASSWORD), passwordField);
			DatasourceParametersUtils.copyValue(dsProps.get(DECOMPRESSED_COMPRESSED_FILES), decompressBtn);
			DatasourceParametersUtils.copyValue(getDatasource().getAllModelProperties(), datasourceParameters);
			DatasourceParametersUtils.copyValue(getDatasource().getAllTranslatorProperties(), translatorParameters);
		}

		initAdvancedConnectionProperties();
	}

}
