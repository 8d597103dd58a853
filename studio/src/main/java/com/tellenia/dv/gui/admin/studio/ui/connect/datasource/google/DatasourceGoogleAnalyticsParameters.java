/*
 * Builds a wizard page that collects Google Analytics connection settings (alias, client e-mail, a
 * client key, timeout and extra parameters) and turns them into a DatasourceTemplate.
 * createControl builds the SWT widgets and ends by calling initFields, which fills them from the
 * existing datasource in edit mode and then enables only the key input that matches the selected
 * radio button. Three radio buttons choose the key source: a path on the server, a local file
 * whose bytes are Base64-encoded into clientKeyTxt, or Base64 text typed directly.
 * createTemplateInternal and getChangedPropsInternal read the server path when that radio is
 * selected and clientKeyTxt otherwise, so a local file reaches the template only as encoded text.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource.google;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.Schemas.DatasourceTemplate;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.DatasourceParameters;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.DatasourceParametersUtils;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.IDatasourceWizard;
import com.google.common.base.Joiner;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

public class DatasourceGoogleAnalyticsParameters extends DatasourceParameters {

	private static final String GOOGLE_DATA_SOURCE = "Enter Google Analytics parameters";
	/**
	 * These property keys are shared by template building, changed-property detection and
	 * edit-mode loading, so renaming one affects all three paths.
	 */
	private static final String CLIENTKEYPATH = "clientkeypath";
	private static final String CLIENTEMAIL = "clientemail";
	private static final String TIMEOUT = "timeout";

	private Text clienteMailTxt;
	private Spinner timeoutSpinner;
	private Button clientKeyPathOnServerRadioButton;
	private Text clientKeyPathOnServerTxt;
	private Button clientKeyPathLocallyRadioButton;
	private Text clientKeyPathLocallyTxt;
	private Button clientKeyBase64EncodedRadioButton;
	/**
	 * Holds the Base64 key for both the local-file and the direct-entry options; the local-file
	 * listeners write their encoded output here.
	 */
	private Text clientKeyTxt;

	public DatasourceGoogleAnalyticsParameters(IDatasourceWizard owner) {
		super(GOOGLE_DATA_SOURCE, owner);
	}

	/**
	 * Hands an existing datasource to the superclass; initFields reads it back through
	 * getDatasource when isEditMode is true.
	 */
	public DatasourceGoogleAnalyticsParameters(IDatasourceWizard owner, Schema datasource) {
		super(GOOGLE_DATA_SOURCE, owner, datasource);
	}

	@Override
	public void createControl(Composite parent) {

		// A two-column grid puts each label or radio button in the first column and its input in
		// the second.
		Composite area = new Composite(parent, SWT.NONE);

		GridData layout = new GridData(GridData.FILL_BOTH);
		area.setLayoutData(layout);

		area.setLayout(new GridLayout(2, false));

		Label analyticsLab = new Label(area, SWT.NONE);
		analyticsLab.setText("Alias");
		alias = new Text(area, SWT.BORDER);
		
		GridData charInputLayoutData = new GridData(768);
		alias.setLayoutData(charInputLayoutData);
		alias.addModifyListener(aliasNameListener);
		alias.setToolTipText("Enter the alias the data source will have on the CData Virtuality Server");

		Label clienteMailLab = new Label(area, SWT.NONE);
		clienteMailLab.setText("Client e-mail");
		clienteMailTxt = new Text(area, SWT.BORDER);
		clienteMailTxt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		clienteMailTxt.setToolTipText("Enter the client e-mail");
	
		clientKeyPathOnServerRadioButton = new Button(area, SWT.RADIO); 
		clientKeyPathOnServerRadioButton.setText("Key file path on the server");
		// The server-path option starts selected; initFields may switch to the Base64 option when
		// an edited datasource holds an encoded key.
		clientKeyPathOnServerRadioButton.setSelection(true);
		clientKeyPathOnServerTxt = new Text(area, SWT.BORDER);
		clientKeyPathOnServerTxt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		clientKeyPathOnServerTxt.setToolTipText("Enter the path to the certificate that is preinstalled in the CData Virtuality Server");
		
		// Each radio listener enables its own input and disables the other two, so one key source
		// is editable at a time.
		clientKeyPathOnServerRadioButton.addSelectionListener(new SelectionAdapter() {
			 public void widgetSelected(SelectionEvent e) {
				 clientKeyPathOnServerTxt.setEnabled(true);
				 clientKeyPathLocallyTxt.setEnabled(false);
				 clientKeyTxt.setEnabled(false);
            }
		});
		
		clientKeyPathLocallyRadioButton = new Button(area, SWT.RADIO);
		clientKeyPathLocallyRadioButton.setText("Key file path locally");
		clientKeyPathLocallyRadioButton.addSelectionListener(new SelectionAdapter() {
			 public void widgetSelected(SelectionEvent e) {
				 clientKeyPathOnServerTxt.setEnabled(false);
				 clientKeyPathLocallyTxt.setEnabled(true);
				 clientKeyTxt.setEnabled(false);
				 // Choosing the local option re-encodes any path already typed, so clientKeyTxt
				 // shows that file rather than an older key. An empty path leaves clientKeyTxt as
				 // it was, and a read failure is only printed.
				 if (clientKeyPathLocallyTxt.getText() != null && !clientKeyPathLocallyTxt.getText().isEmpty()) {
					try {
						clientKeyTxt.setText(DatasourceParametersUtils.encodeFileContentsToBase64Binary(clientKeyPathLocallyTxt.getText()));
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				 }
        }
   		});
		
		GridData clientKeyLayoutData = new GridData(GridData.FILL_HORIZONTAL);
		clientKeyLayoutData.horizontalSpan = 1;

		// The local path field and the file-chooser button share a nested two-column panel, so
		// together they fill the single input cell beside the radio button.
		Composite clientKeyPanel = new Composite(area, SWT.NONE);
		clientKeyPanel.setLayout(UiTools.createZeroMarginGridLayout(2));
		clientKeyPanel.setLayoutData(clientKeyLayoutData);

		clientKeyPathLocallyTxt = new Text(clientKeyPanel, SWT.BORDER);
		clientKeyPathLocallyTxt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		clientKeyPathLocallyTxt.setToolTipText("Enter the local path to the certificate");
		// A typed local path is encoded as soon as it names an existing file, so clientKeyTxt
		// follows the typed path and not an older key.
		clientKeyPathLocallyTxt.addListener(SWT.Modify, new Listener() {
			public void handleEvent(Event event) {
				String path = clientKeyPathLocallyTxt.getText();
				// Encoding happens only while the local option is selected and the text names an
				// existing regular file. While typing, a partial path such as "C:\keys\a" is
				// ignored; only the complete name "C:\keys\a.p12" triggers encoding.
				if (clientKeyPathLocallyRadioButton.getSelection() && path != null && new File(path).isFile()) {
					try {
						clientKeyTxt.setText(DatasourceParametersUtils.encodeFileContentsToBase64Binary(path));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		});

		Button selectKeyFileButton = new Button(clientKeyPanel, SWT.NONE);
		selectKeyFileButton.setText("Select key file...");
		selectKeyFileButton.setToolTipText("Open the Client Key File with .p12 or .pfx extension");
		selectKeyFileButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				FileDialog fileDialog = new FileDialog(getShell(), SWT.OPEN | SWT.APPLICATION_MODAL);
				fileDialog.setText("Select file to open");
				String[] filterExtensions = { "*.p12", "*.pfx" };
				String[] filterNames = { "*.p12", "*.pfx" };

				fileDialog.setFilterExtensions(filterExtensions);
				fileDialog.setFilterNames(filterNames);

				// open returns null when the dialog is cancelled, and the fields then stay
				// unchanged.
				String fileName = fileDialog.open();
				try {
					if (fileName != null && !fileName.isEmpty()) {
						// Setting the path fires the Modify listener, which already encodes the
						// file if the local option is selected. The explicit encode on the next
						// line also fills clientKeyTxt when that option is not selected.
						clientKeyPathLocallyTxt.setText(fileName);
						clientKeyTxt.setText(DatasourceParametersUtils.encodeFileContentsToBase64Binary(fileName));
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});

 		clientKeyBase64EncodedRadioButton = new Button(area, SWT.RADIO);
		clientKeyBase64EncodedRadioButton.setText("Key Base64 encoded");
		GridData key64GridData = new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1);
		clientKeyBase64EncodedRadioButton.setLayoutData(key64GridData);
		clientKeyBase64EncodedRadioButton.addSelectionListener(new SelectionAdapter() {
			 public void widgetSelected(SelectionEvent e) {
				 clientKeyPathOnServerTxt.setEnabled(false);
				 clientKeyPathLocallyTxt.setEnabled(false);
				 clientKeyTxt.setEnabled(true);
			}
		});
		
		// Multi-line and wrapping because an encoded key is long; this field takes both typed
		// Base64 input and the output of local-file encoding.
		clientKeyTxt = new Text(area, SWT.BORDER | SWT.WRAP | SWT.MULTI | SWT.V_SCROLL);
		 GridData layoutData = new GridData(1808);
			clientKeyTxt.setLayoutData(layoutData);
			clientKeyTxt.setToolTipText("Enter the contents of the certificate (Base64 encoded) to transfer to CData Virtuality Server");

		Label timeoutLabel = new Label(area, SWT.NONE);
		timeoutLabel.setText("Timeout (seconds)");
		// Arrow keys step by 5 and page keys by 20, so one page up from the default 60 gives 80;
		// values are capped at 1000.
		timeoutSpinner = new Spinner(area, SWT.BORDER);
		timeoutSpinner.setPageIncrement(20);
		timeoutSpinner.setIncrement(5);
		timeoutSpinner.setMaximum(1000);
		timeoutSpinner.setSelection(60);
		timeoutSpinner.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		timeoutSpinner.setToolTipText("Enter the connection timeout in seconds");

		Label dataSourceParametersLabel = new Label(area, SWT.NONE);
		dataSourceParametersLabel.setText("Data source parameters");

		datasourceParameters = new Text(area, SWT.BORDER);
		// The default model parameter applies to new datasources; in edit mode initFields
		// overwrites it with the stored model properties.
		datasourceParameters.setText("importer.useFullSchemaName=false");
		datasourceParameters.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		datasourceParameters.setToolTipText("Enter the additional data source parameters (see Help F1 for examples)");

		int span = 2;
		createAdvancedSettingsSection(area, span);

		int span2 = 1;
		createTestConnectionButtonWithDivider(area, span2);

		CLabel serverFileNotice = new CLabel(area, SWT.NONE);
		serverFileNotice.setText("The \u200bkey file\u200b path on \u200bthe\u200b server is relative to \u200bthe\u200b server folder.");
		layoutData = new GridData(768);
		layoutData.horizontalSpan = 2;
		serverFileNotice.setImage(UiTools.getPNGImage("warning"));
		serverFileNotice.setLayoutData(layoutData);

		CLabel timeoutNotice = new CLabel(area, SWT.NONE);
		timeoutNotice.setText("Timeout of 0 means infinite timeout.");
		layoutData = new GridData(768);
		layoutData.horizontalSpan = 2;
		timeoutNotice.setImage(UiTools.getPNGImage("warning"));
		timeoutNotice.setLayoutData(layoutData);

		// initFields must run after every widget exists, because it writes to them and sets their
		// enabled state.
		initFields();

		setControl(area);
		// The page is complete from the start; required input is checked later in
		// createTemplateInternal.
		setPageComplete(true);
	}

	/**
	 * Title, description and message are set again each time the page is shown, using the
	 * datasource type name from the owner wizard.
	 */
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		setTitle(GOOGLE_DATA_SOURCE);
		setDescription(String.format("Please enter the %s connection parameters.", owner.getDatasourceType().getName()));
		setMessage(String.format("Please enter the %s connection parameters.", owner.getDatasourceType().getName()));
	}

	@Override
	protected DatasourceTemplate createTemplateInternal(boolean skipValidation) throws BackEndException {
		// Only the server-path option is validated, and only when skipValidation is false; a path
		// of spaces counts as empty. The other options pass clientKeyTxt through even if it is
		// empty.
		if (!skipValidation && clientKeyPathOnServerRadioButton.getSelection() && clientKeyPathOnServerTxt.getText().trim().isEmpty()) {
			throw new BackEndException("Key file path on the server is not provided.");
		}
		
		DatasourceTemplate template = new DatasourceTemplate();
		
		// A server path is stored with a leading "/" so it can be told apart from a Base64 key
		String keyText;
		// For example, "keys/ga.p12" becomes "/keys/ga.p12", while "/keys/ga.p12" is kept as is.
		// initFields strips this slash again when loading.
		if (clientKeyPathOnServerRadioButton.getSelection()) {
			if (!clientKeyPathOnServerTxt.getText().startsWith("/")) {
				keyText = "/" + clientKeyPathOnServerTxt.getText();
			} else {
				keyText = clientKeyPathOnServerTxt.getText();
			}
		} else {
			keyText = clientKeyTxt.getText();
		}
		
		// Each entry is built by DatasourceParametersUtils. skipNulls drops entries that come back
		// null before the rest are joined with commas, so a null e-mail entry leaves just the key
		// and timeout entries.
		String[] connectionparamsArr = { 
				DatasourceParametersUtils.getEscapedString(CLIENTKEYPATH, keyText), 
				DatasourceParametersUtils.getText(clienteMailTxt, CLIENTEMAIL),
				DatasourceParametersUtils.getText(timeoutSpinner, TIMEOUT),
			};
		String connectionParams = Joiner.on(",").skipNulls().join(connectionparamsArr);
		// The alias becomes the JNDI name; the template name and translator come from the
		// datasource type chosen in the owner wizard.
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
		Set<String> changedProps = new HashSet<String>();
		// The key property is compared against whichever field supplies it: the server path field
		// or clientKeyTxt for both the local and Base64 options.
		if (clientKeyPathOnServerRadioButton.getSelection()) {
			checkAndAddChangedProp(changedProps, clientKeyPathOnServerTxt, CLIENTKEYPATH);
		} else {
			checkAndAddChangedProp(changedProps, clientKeyTxt, CLIENTKEYPATH);
		}
		
		checkAndAddChangedProp(changedProps, clienteMailTxt, CLIENTEMAIL);
		checkAndAddChangedProp(changedProps, timeoutSpinner, TIMEOUT);
		// The free-form model and translator parameter strings are passed whole for per-property
		// comparison.
		checkAndAddChangedProps(changedProps, datasourceParameters.getText());
		checkAndAddChangedProps(changedProps, translatorParameters.getText());

		return changedProps;
	}

	private void initFields() {
		if (isEditMode()) {
			alias.setText(getDatasource().getName());
			// In edit mode the alias is shown but locked, because it is the name the existing
			// datasource is stored under.
			alias.setEnabled(false);

			Map<String, String> dsProps = getDatasource().getAllConnectionProperties();

			// A stored key without a leading "/" is treated as Base64 text and selects the Base64
			// option; a missing key defaults to "" and takes this branch too. A stored
			// "/keys/ga.p12" instead fills the server field with "keys/ga.p12".
			if (!dsProps.getOrDefault(CLIENTKEYPATH, "").startsWith("/")) {
				DatasourceParametersUtils.copyValue(dsProps.get(CLIENTKEYPATH), clientKeyTxt);
				clientKeyBase64EncodedRadioButton.setSelection(true);
				clientKeyPathOnServerRadioButton.setSelection(false);
			} else {	
				DatasourceParametersUtils.copyValue(dsProps.get(CLIENTKEYPATH).substring(1), clientKeyPathOnServerTxt);
			}
			DatasourceParametersUtils.copyValue(dsProps.get(CLIENTEMAIL), clienteMailTxt);
			DatasourceParametersUtils.copyValue(dsProps.get(TIMEOUT), timeoutSpinner);
			DatasourceParametersUtils.copyValue(getDatasource().getAllModelProperties(), datasourceParameters);
			DatasourceParametersUtils.copyValue(getDatasource().getAllTranslatorProperties(), translatorParameters);
		}
		// Runs in both modes so that field enablement matches the radio state after loading. In
		// create mode only the server path field is enabled, and initFields never selects the
		// local option, so its path field starts disabled.
		clientKeyPathOnServerTxt.setEnabled(clientKeyPathOnServerRadioButton.getSelection());
		clientKeyPathLocallyTxt.setEnabled(clientKeyPathLocallyRadioButton.getSelection());
		clientKeyTxt.setEnabled(clientKeyBase64EncodedRadioButton.getSelection());
		initAdvancedConnectionProperties();
	}
}
