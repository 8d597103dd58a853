/*
 * Builds the wizard page that collects SFTP connection settings and turns them into a
 * DatasourceTemplate. createControl lays out the widgets and, when editing, fills them from the
 * stored schema through initFields. It then wires the key-file radio so updateControls enables
 * only the credential field that matches the chosen radio. createTemplateInternal reads the
 * widgets back into one comma-joined connection string keyed by the constants below, and
 * getChangedPropsInternal reports which of those keys differ. Reading, writing and change tracking
 * must therefore all use the same keys.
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
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class DatasourceSFTPPage extends DatasourceParameters {

	/**
	 * Property keys shared by createTemplateInternal, getChangedPropsInternal and initFields.
	 * Renaming one changes the key written for new sources and the key read back from saved ones.
	 */
	private static final String USER = "user"; //$NON-NLS-1$
	private static final String PASSWORD = "password"; //$NON-NLS-1$
	private static final String HOST = "host"; //$NON-NLS-1$
	private static final String REMOTE_DIRECTORY = "remoteDirectory"; //$NON-NLS-1$
	private static final String PORT = "port"; //$NON-NLS-1$
	private static final String PRIVATE_KEY = "privatekey"; //$NON-NLS-1$
	private static final String DECOMPRESSED_COMPRESSED_FILES  = "decompressCompressedFiles"; //$NON-NLS-1$

	/**
	 * These widgets are created in createControl and stay null until it runs, so every other
	 * method relies on the page control having been built first.
	 */
	private Text hostField;
	private Text remoteDirectoryField;
	private Text portField;
	private Text loginField;
	private Text passwordField;
	private Text privatekeyField;
	/**
	 * Both radios sit in the same container, so SWT keeps at most one of them selected; together
	 * they decide which credential reaches the template.
	 */
	private Button privatekeyRb;
	private Button passwordRb;
	private Button decompressBtn;

	public DatasourceSFTPPage(IDatasourceWizard owner) {
		super("Enter data source parameters", owner); //$NON-NLS-1$
	}

	/**
	 * Passes the stored schema to the base class, where initFields reads its name and properties
	 * to prefill the page.
	 */
	public DatasourceSFTPPage(IDatasourceWizard owner, Schema datasource) {
		super("Enter data source parameters", owner, datasource); //$NON-NLS-1$
	}

	@Override
	public void createControl(Composite parent) {
		// The outer one-column composite is what setControl receives. The three-column container
		// inside it holds a label followed by a field spanning two columns.
		Composite area = new Composite(parent, SWT.NONE);
		area.setLayout(new GridLayout(1, false));

		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout layout = new GridLayout(3, false);
		container.setLayout(layout);

		Label l = new Label(container, SWT.NONE);
		l.setText("Alias");

		alias = new Text(container, SWT.BORDER);
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2;
		alias.setLayoutData(layoutData);
		alias.addModifyListener(aliasNameListener);
		alias.setToolTipText("Enter the alias the data source will have on the Acme Federation Server");

		l = new Label(container, SWT.NONE);
		l.setText("Host");
		hostField = new Text(container, SWT.BORDER);
		// The GridData created for the alias spans two columns and is handed to each of the
		// following text fields as well.
		hostField.setLayoutData(layoutData);
		hostField.setToolTipText("Enter the host address of the data source");

		l = new Label(container, SWT.NONE);
		l.setText("Remote Directory");
		remoteDirectoryField = new Text(container, SWT.BORDER);
		remoteDirectoryField.setLayoutData(layoutData);
		remoteDirectoryField.setToolTipText("Enter the default remote directory (optional)");

		l = new Label(container, SWT.NONE);
		l.setText("Port");
		portField = new Text(container, SWT.BORDER);
		portField.setLayoutData(layoutData);
		// 22 is the default for a new source; in edit mode initFields overwrites it with the
		// stored port.
		portField.setText("22");
		portField.setToolTipText("Enter the port number to connect to");
		
		l = new Label(container, SWT.NONE);
		l.setText("User name");
		loginField = new Text(container, SWT.BORDER);
		loginField.setLayoutData(layoutData);
		loginField.setToolTipText("Enter the username that will be used to connect to the data source");
		
		passwordRb = new Button(container, SWT.RADIO);
		passwordRb.setText("Password");
		// Password is the default credential; initFields may switch to the key file when editing.
		passwordRb.setSelection(true); 
		passwordField = new Text(container, SWT.BORDER | SWT.PASSWORD);
		passwordField.setLayoutData(layoutData);
		passwordField.setToolTipText("Enter the password that will be used to connect to the data source");
		
		privatekeyRb = new Button(container, SWT.RADIO);
		privatekeyRb.setText("Key file path");
		privatekeyRb.setSelection(false);
		privatekeyField = new Text(container, SWT.BORDER);
		privatekeyField.setLayoutData(layoutData);
		privatekeyField.setToolTipText("Enter the private key path in the filesystem"); //$NON-NLS-1$

		l = new Label(container, SWT.NONE);
		l.setText("Data source parameters");

		datasourceParameters = new Text(container, SWT.BORDER);
		datasourceParameters.setLayoutData(layoutData);
		datasourceParameters.setToolTipText("Enter the additional data source parameters (see Help F1 for examples)");
		
		l = new Label(container, SWT.NONE);
		l.setText("Decompress Files");
		
		decompressBtn = new Button(container, SWT.CHECK);
		layoutData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		layoutData.horizontalSpan = 2;
		decompressBtn.setLayoutData(layoutData);
		decompressBtn.setToolTipText("Enable TLS session");

		// The advanced settings and the test button come from the base class and are laid out
		// below the fields.
		createAdvancedSettingsSection(container);
		createTestConnectionButton(container);

		// initFields must run after every widget above exists, since it writes into them and into
		// the base-class sections.
		initFields();
		setControl(area);
		setPageComplete(true);
		// Only the key radio gets a listener. SWT sends a selection event to a radio both when it
		// becomes selected and when it loses selection, so clicking Password also fires this and
		// refreshes the fields.
		privatekeyRb.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				updateControls();
			}
		});
		// Runs once after initFields so the enabled state matches the radio chosen from saved
		// properties. For example, a source saved with only privatekey opens with the password
		// field disabled.
		updateControls();
	}

	/**
	 * Enables exactly one of the two credential fields; the disabled one keeps its text.
	 */
	private void updateControls() {
		boolean hasPrivatekey = privatekeyRb.getSelection();
		privatekeyField.setEnabled(hasPrivatekey);
		passwordField.setEnabled(!hasPrivatekey);
	}
	
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// The title and messages are set on each visibility change, so they follow whichever data
		// source type the owner currently has.
		setTitle("Enter data source parameters" + " (" + owner.getDatasourceType().getName() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		setDescription(String.format("Please enter the %s connection parameters.", owner.getDatasourceType().getName()));
		setMessage(String.format("Please enter the %s connection parameters.", owner.getDatasourceType().getName()));
	}

	@Override
	protected DatasourceTemplate createTemplateInternal(boolean skipValidation) throws BackEndException {
		final DatasourceTemplate template = new DatasourceTemplate();
		// Stays null when neither radio is selected, and skipNulls then leaves the credential out
		// of the string entirely.
		String passOrKey = null;
		if(passwordRb.getSelection()) {
			passOrKey =  DatasourceParametersUtils.getText(passwordField, PASSWORD);
		} else if(privatekeyRb.getSelection()) {
			passOrKey =  DatasourceParametersUtils.getText(privatekeyField, PRIVATE_KEY);
		}
		// The order here fixes the order in the joined string: host, remote directory, port, user,
		// the chosen credential, then the decompress flag.
		final String[] connectionparamsArr = new String[] {
				DatasourceParametersUtils.getText(hostField, HOST),
				DatasourceParametersUtils.getText(remoteDirectoryField, REMOTE_DIRECTORY),
				DatasourceParametersUtils.getText(portField, PORT),
				DatasourceParametersUtils.getText(loginField, USER),
				passOrKey,
				DatasourceParametersUtils.getText(decompressBtn, DECOMPRESSED_COMPRESSED_FILES)
		};
		// Null entries are dropped rather than producing empty segments. For example, if only the
		// host and port entries are non-null, the result is those two joined by a single comma.
		String connectionParams = Joiner.on(",").skipNulls().join(connectionparamsArr);
		template.setJndiName(alias.getText());
		template.setConnectionOrResourceAdapterProperties(connectionParams);
		// The template and translator names come from the data source type chosen in the owning
		// wizard, not from this page.
		template.setJbossCliTemplateName(owner.getDatasourceType().getConnectionTemplateName());
		template.setTranslatorName(owner.getDatasourceType().getTranslatorName());
		template.setModelProperties(datasourceParameters.getText());
		template.setTranslatorProperties(translatorParameters.getText());
		return template;
	}
	
	@Override
	protected Set<String> getChangedPropsInternal() {
		final Set<String> changedProps = new HashSet<String>();
		checkAndAddChangedProp(changedProps, hostField, HOST);
		checkAndAddChangedProp(changedProps, remoteDirectoryField, REMOTE_DIRECTORY);
		checkAndAddChangedProp(changedProps, portField, PORT);
		checkAndAddChangedProp(changedProps, loginField, USER);
		// Both credential fields are passed to the check regardless of which radio is selected.
		checkAndAddChangedProp(changedProps, passwordField, PASSWORD);
		checkAndAddChangedProp(changedProps, privatekeyField, PRIVATE_KEY);
		checkAndAddChangedProp(changedProps, decompressBtn, DECOMPRESSED_COMPRESSED_FILES);
		// The free-text model and translator parameters go through the plural helper, which
		// receives the whole text rather than a single key.
		checkAndAddChangedProps(changedProps, datasourceParameters.getText());
		checkAndAddChangedProps(changedProps, translatorParameters.getText());
		return changedProps;
	}

	private void initFields() { 
		// Outside edit mode only the advanced properties are initialised, so the widgets keep the
		// defaults set in createControl.
		if (isEditMode()) {
			alias.setText(getDatasource().getName());
			alias.setEnabled(false);
            // Both radios are cleared first so that the branch below leaves exactly one selected.
            passwordRb.setSelection(false);
            privatekeyRb.setSelection(false);  
			// Runs before the stored properties are copied in just below, so it tests the saved
			// values directly rather than the field text; the key radio is chosen only for a
			// source saved with a key file and no password.
			if(getDatasource().getAllConnectionProperties().get(PASSWORD) == null
					&& getDatasource().getAllConnectionProperties().get(PRIVATE_KEY) != null) {
				privatekeyRb.setSelection(true);
			} else {
				passwordRb.setSelection(true);
			}
			
			// Copies each stored property into its widget using the same keys that
			// createTemplateInternal writes.
			final Map<String, String> dsProps = getDatasource().getAllConnectionProperties();
			DatasourceParametersUtils.copyValue(dsProps.get(HOST), hostField);
			DatasourceParametersUtils.copyValue(dsProps.get(REMOTE_DIRECTORY), remoteDirectoryField);
			DatasourceParametersUtils.copyValue(dsProps.get(PORT), portField);
			DatasourceParametersUtils.copyValue(dsProps.get(USER), loginField);
			DatasourceParametersUtils.copyValue(dsProps.get(PASSWORD), passwordField);
			DatasourceParametersUtils.copyValue(dsProps.get(PRIVATE_KEY), privatekeyField);
			DatasourceParametersUtils.copyValue(dsProps.get(DECOMPRESSED_COMPRESSED_FILES), decompressBtn);
			DatasourceParametersUtils.copyValue(getDatasource().getAllModelProperties(), datasourceParameters);
			DatasourceParametersUtils.copyValue(getDatasource().getAllTranslatorProperties(), translatorParameters);
		}
		// Called in both modes so the base-class advanced section is always initialised.
		initAdvancedConnectionProperties();
	}
}
