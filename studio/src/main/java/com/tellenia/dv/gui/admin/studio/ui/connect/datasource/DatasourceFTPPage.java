/*
 * Builds an SWT wizard page for an FTP-style data source. The form has host, remote directory,
 * port, user and password fields, four check boxes and free-text model parameters, laid out in a
 * four-column grid. createControl builds the widgets and then calls initFields, which in edit mode
 * fills them from the saved schema's connection, model and translator properties.
 * createTemplateInternal reads the widgets back into a DatasourceTemplate, joining the connection
 * values into one comma-separated string. getChangedPropsInternal runs the same widgets through
 * the base-class change checks. All three use the key constants below, so each widget reads and
 * writes the same property.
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

public class DatasourceFTPPage extends DatasourceParameters {
	    
	/**
	 * Property keys under which each widget's value is written in createTemplateInternal, looked
	 * up in initFields and checked in getChangedPropsInternal; renaming one changes the property
	 * name used in all three places.
	 */
	private static final String USER = "user";
	private static final String PASSWORD = "password";
	private static final String HOST = "host";
	private static final String REMOTE_DIRECTORY = "remoteDirectory";
	private static final String PORT = "port";
	private static final String SECURE = "secure";
	private static final String EXPLICIT_TLS = "explicitTls";
	private static final String PASSIVE = "passive";
	private static final String DECOMPRESSED_COMPRESSED_FILES = "decompressCompressedFiles";

	/**
	 * Widgets assigned only in createControl, so template building, change checks and initFields
	 * depend on the page control having been created first.
	 */
	private Text hostField;
	private Text remoteDirectoryField;
	private Text portField;
	private Text loginField;
	private Text passwordField;
	private Button secureCheck;
	private Button explicitTlsCheck;
	private Button passiveCheck;
	private Button decompressBtn;


	/**
	 * Passes only the wizard to the base class; the overload below also hands over a saved Schema.
	 */
	public DatasourceFTPPage(IDatasourceWizard owner) {
		super("Enter data source parameters", owner);
	}
	
	public DatasourceFTPPage(IDatasourceWizard owner, Schema datasource) {
		super("Enter data source parameters", owner, datasource);
	}
	
	@Override
	public void createControl(Composite parent) {
		// area is the outer one-column composite handed to setControl; the form sits in container,
		// a four-column grid where each label takes one column and each input spans the other
		// three.
		Composite area = new Composite(parent, SWT.NONE);
		area.setLayout(new GridLayout(1, false));

		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		container.setLayout(new GridLayout(4, false));
		
		Label l = new Label(container, SWT.NONE);
		l.setText("Alias");

		// alias is a base-class field; attaching aliasNameListener lets base-class code react to
		// every edit of the alias.
		alias = new Text(container, SWT.BORDER);
		GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		layoutData.horizontalSpan = 3;
		alias.setLayoutData(layoutData);
		alias.addModifyListener(aliasNameListener);
		alias.setToolTipText("Enter the alias the data source will have on the CData Virtuality Server");

		l = new Label(container, SWT.NONE);
		l.setText("Host");

		hostField = new Text(container, SWT.BORDER);
		layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		layoutData.horizontalSpan = 3;
		hostField.setLayoutData(layoutData);
		hostField.setToolTipText("Enter the host address of the data source");
		
		l = new Label(container, SWT.NONE);
		l.setText("Remote Directory");

		remoteDirectoryField = new Text(container, SWT.BORDER);
		layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		layoutData.horizontalSpan = 3;
		remoteDirectoryField.setLayoutData(layoutData);
		remoteDirectoryField.setToolTipText("Enter the default remote directory (optional)");
		
		l = new Label(container, SWT.NONE);
		l.setText("Port");
		
		portField = new Text(container, SWT.BORDER);
		layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		layoutData.horizontalSpan = 3;
		portField.setLayoutData(layoutData);
		// Port starts at 21; the Secure and Explicit TLS listeners below overwrite it whenever
		// those boxes are toggled, replacing anything the user typed.
		portField.setText("21");
		portField.setToolTipText("Enter the port number to connect to");
		
		// subcontainer spans all four grid columns and holds the four check boxes, each followed
		// by its label, in one eight-column row with 15-pixel gaps and no side margin so it lines
		// up with the grid's left edge.
		Composite subcontainer = new Composite(container, SWT.NONE);
		layoutData = new GridData(SWT.BEGINNING, SWT.CENTER, true, false, 4, 1);
		subcontainer.setLayoutData(layoutData);
		GridLayout layout = new GridLayout(8, false);
		layout.horizontalSpacing = 15;
		layout.marginWidth = 0;
		subcontainer.setLayout(layout);
		
		decompressBtn = new Button(subcontainer, SWT.CHECK);
		layoutData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		layoutData.horizontalSpan = 1;
		decompressBtn.setLayoutData(layoutData);
		decompressBtn.setToolTipText("Enable TLS session");
		
		l = new Label(subcontainer, SWT.NONE);
		l.setText("Decompress Files");
		
		passiveCheck = new Button(subcontainer, SWT.CHECK);
		layoutData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		layoutData.horizontalSpan = 1;
		passiveCheck.setLayoutData(layoutData);
		passiveCheck.setToolTipText("Enable passive mode");
		passiveCheck.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Boolean.valueOf(passiveCheck.getSelection()).toString();
					
			}
		});
		// Passive mode is ticked by default for a new data source.
		passiveCheck.setSelection(true);
		
		l = new Label(subcontainer, SWT.NONE);
		l.setText("Passive Mode");
		
		secureCheck = new Button(subcontainer, SWT.CHECK);
		layoutData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		layoutData.horizontalSpan = 1;
		secureCheck.setLayoutData(layoutData);
		secureCheck.setToolTipText("Enable TLS session");
		// Explicit TLS is enabled only while Secure is ticked. Ticking Secure sets port 990;
		// unticking sets 21 and also clears Explicit TLS, so it ends up both disabled and
		// unticked. explicitTlsCheck is read when the event fires, by which time createControl has
		// assigned it further down.
		secureCheck.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				explicitTlsCheck.setEnabled(secureCheck.getSelection());
				if (secureCheck.getSelection()) {
					portField.setText("990");
				}
				else {
					portField.setText("21");
					explicitTlsCheck.setSelection(false);
				}
			}
		});
		
		l = new Label(subcontainer, SWT.NONE);
		l.setText("Secure");
		
		explicitTlsCheck = new Button(subcontainer, SWT.CHECK);
		layoutData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		layoutData.horizontalSpan = 1;
		explicitTlsCheck.setLayoutData(layoutData);
		explicitTlsCheck.setToolTipText("Enable passive mode");
		// Explicit TLS on sets port 21 and off sets 990. Example: ticking Secure gives 990, then
		// ticking Explicit TLS gives 21, and unticking it returns to 990.
		explicitTlsCheck.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (explicitTlsCheck.getSelection()) {
					portField.setText("21");
				}
				else {
					portField.setText("990");
				}
			}
		});

		l = new Label(subcontainer, SWT.NONE);
		l.setText("Explicit TLS");

		l = new Label(container, SWT.NONE);
		l.setText("User name");

		loginField = new Text(container, SWT.BORDER);
		layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		layoutData.horizontalSpan = 3;
		loginField.setLayoutData(layoutData);
		loginField.setToolTipText("Enter the username that will be used to connect to the data source");

		l = new Label(container, SWT.NONE);
		l.setText("Password");

		// SWT.PASSWORD masks the typed characters on screen.
		passwordField = new Text(container, SWT.BORDER | SWT.PASSWORD);
		layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		layoutData.horizontalSpan = 3;
		passwordField.setLayoutData(layoutData);
		passwordField.setToolTipText("Enter the password that will be used to connect to the data source");
				
		l = new Label(container, SWT.NONE);
		l.setText("Data source parameters");
		
		// datasourceParameters is a base-class field; its text goes to the template's model
		// properties, not into the joined connection string.
		datasourceParameters = new Text(container,  SWT.BORDER);
		layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		layoutData.horizontalSpan = 3;
		datasourceParameters.setLayoutData(layoutData);
		datasourceParameters.setToolTipText("Enter the additional data source parameters (see Help F1 for examples)");

		// The 4 matches this container's column count.
		createAdvancedSettingsSection(container, 4);
		
		createTestConnectionButton(container);		
		
		// initFields must run after every widget exists, because it writes into them and reads
		// secureCheck's state.
		initFields();
		
		setControl(area);
		// The page is marked complete at once, without waiting for any field to be filled.
		setPageComplete(true);
	}
	
	/**
	 * Gives other code direct access to the port field, the same widget the Secure and Explicit
	 * TLS listeners rewrite.
	 */
	public Text getPortField() {
		return portField;
	}
	
	/**
	 * On every show or hide, title, description and message are rebuilt from the wizard's current
	 * data source type name, so they follow a type chosen earlier in the wizard.
	 */
	@Override
	public void setVisible(boolean b) {
		super.setVisible(b);
		setTitle("Enter data source parameters (" + owner.getDatasourceType().getName() + ")");
		setDescription(String.format("Please enter the %s connection parameters.", owner.getDatasourceType().getName()));
		setMessage(String.format("Please enter the %s connection parameters.", owner.getDatasourceType().getName()));
	}
	
	@Override
	protected DatasourceTemplate createTemplateInternal(boolean skipValidation)
			throws BackEndException {
		DatasourceTemplate template = new DatasourceTemplate();
		
		// Nine slots, one per connection widget, filled in the order they appear in the final
		// string. DatasourceParametersUtils.getText turns each widget and key into a text piece or
		// null.
		String[] connectionparamsArr=new String[9];
		
		connectionparamsArr[0] = DatasourceParametersUtils.getText(hostField,HOST);
		connectionparamsArr[1] = DatasourceParametersUtils.getText(remoteDirectoryField,REMOTE_DIRECTORY);
		connectionparamsArr[2] = DatasourceParametersUtils.getText(portField,PORT);
		connectionparamsArr[3] = DatasourceParametersUtils.getText(loginField,USER);
		connectionparamsArr[4] = DatasourceParametersUtils.getText(secureCheck,SECURE);
		connectionparamsArr[5] = DatasourceParametersUtils.getText(explicitTlsCheck, EXPLICIT_TLS);
		connectionparamsArr[6] = DatasourceParametersUtils.getText(passiveCheck, PASSIVE);
		connectionparamsArr[7] = DatasourceParametersUtils.getText(passwordField, PASSWORD);		
		connectionparamsArr[8] = DatasourceParametersUtils.getText(decompressBtn, DECOMPRESSED_COMPRESSED_FILES);		
		
		// skipNulls drops null slots, so pieces A, null, B join to "A,B" with no empty entry
		// between commas.
		String connectionParams = Joiner.on(",")
				.skipNulls()
				.join(connectionparamsArr);

		// The alias becomes the JNDI name, and the template name and translator come from the
		// wizard's chosen data source type. The two free-text fields are passed exactly as typed.
		template.setJndiName(alias.getText());
		template.setConnectionOrResourceAdapterProperties(connectionParams);		
		template.setJbossCliTemplateName(owner.getDatasourceType().getConnectionTemplateName());
		template.setTranslatorName(owner.getDatasourceType().getTranslatorName());
		template.setModelProperties(datasourceParameters.getText());		
		template.setTranslatorProperties(translatorParameters.getText());		
		
		return template;
	}

	@Override
	protected Set<String> getChangedPropsInternal() {
		// Checks the same nine key/widget pairs as createTemplateInternal, then lets
		// checkAndAddChangedProps add keys from the model and translator parameter text. Using a
		// set means a key reported twice appears once.
		Set<String> changedProps = new HashSet<String>();

		checkAndAddChangedProp(changedProps, hostField, HOST);
		checkAndAddChangedProp(changedProps, remoteDirectoryField, REMOTE_DIRECTORY);
		checkAndAddChangedProp(changedProps, portField, PORT);
		checkAndAddChangedProp(changedProps, loginField, USER);
		checkAndAddChangedProp(changedProps, secureCheck, SECURE);
		checkAndAddChangedProp(changedProps, explicitTlsCheck, EXPLICIT_TLS);
		checkAndAddChangedProp(changedProps, passiveCheck, PASSIVE);
		checkAndAddChangedProp(changedProps, passwordField, PASSWORD);
		checkAndAddChangedProp(changedProps, decompressBtn, DECOMPRESSED_COMPRESSED_FILES);
		
		checkAndAddChangedProps(changedProps, datasourceParameters.getText());		
		checkAndAddChangedProps(changedProps, translatorParameters.getText());
		
		return changedProps;
	}

	private void initFields() {
        // In edit mode the alias shows the saved name and is locked, and each widget gets the
        // saved value under its key; a key absent from the map hands null to copyValue.
        if (isEditMode()) {
            alias.setText(getDatasource().getName());
            alias.setEnabled(false);

            Map<String, String> dsProps = getDatasource().getAllConnectionProperties();
            DatasourceParametersUtils.copyValue(dsProps.get(HOST), hostField);
            DatasourceParametersUtils.copyValue(dsProps.get(REMOTE_DIRECTORY), remoteDirectoryField);
            DatasourceParametersUtils.copyValue(dsProps.get(PORT), portField);
            DatasourceParametersUtils.copyValue(dsProps.get(SECURE), secureCheck);
            DatasourceParametersUtils.copyValue(dsProps.get(EXPLICIT_TLS), explicitTlsCheck);
            DatasourceParametersUtils.copyValue(dsProps.get(PASSIVE), passiveCheck);
            DatasourceParametersUtils.copyValue(dsProps.get(USER), loginField);
            DatasourceParametersUtils.copyValue(dsProps.get(PASSWORD), passwordField);
            DatasourceParametersUtils.copyValue(dsProps.get(DECOMPRESSED_COMPRESSED_FILES), decompressBtn);
            DatasourceParametersUtils.copyValue(getDatasource().getAllModelProperties(), datasourceParameters);
            DatasourceParametersUtils.copyValue(getDatasource().getAllTranslatorProperties(), translatorParameters);
            
        }
		// Runs in both modes. Programmatic setSelection fires no SWT selection event, so the
		// Secure listener did not run while values were loaded, and Explicit TLS must be enabled
		// or disabled here to match Secure. For the same reason, a loaded port is not overwritten
		// by the listeners.
		explicitTlsCheck.setEnabled(secureCheck.getSelection());
		// The base class sets up its advanced connection settings after this page's own fields are
		// filled.
		initAdvancedConnectionProperties();
	}

}
