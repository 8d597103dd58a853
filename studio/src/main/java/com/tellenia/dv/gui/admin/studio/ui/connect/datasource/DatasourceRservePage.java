/*
 * Builds the wizard page for an Rserve data source: an alias, host, port, user and password,
 * free-text data source parameters, plus the parent's advanced section and test-connection button.
 * createTemplateInternal turns the four connection fields into a comma-joined property string and
 * copies the free-text fields into the template unchanged. getChangedPropsInternal compares each
 * field and both parameter strings with the stored values. initFields fills the controls from the
 * existing data source when editing.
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
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class DatasourceRservePage extends DatasourceParameters {

	private final static String USER = "user";
	private final static String PASSWORD = "password";
	private final static String HOST = "host";
	private final static String PORT = "port";

	private Text hostField;
	private Text portField;
	private Text loginField;
	private Text passwordField;

	public DatasourceRservePage(IDatasourceWizard owner) {
		super("Enter data source parameters", owner);
	}

	public DatasourceRservePage(IDatasourceWizard owner, Schema datasource) {
		super("Enter data source parameters", owner, datasource);
	}

	@Override
	public void createControl(Composite parent) {
		Composite area = new Composite(parent, SWT.NULL);
		area.setLayout(new GridLayout(1, false));

		Composite container = new Composite(area, SWT.NULL);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		container.setLayout(new GridLayout(3, false));

		Label l;

		l = new Label(container, SWT.NULL);
		l.setText("Alias");

		// Each text control spans two of the three grid columns, with its label in the first
		// column.
		alias = new Text(container, SWT.BORDER);
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2;
		alias.setLayoutData(layoutData);
		alias.addModifyListener(aliasNameListener);
		alias.setToolTipText("Enter the alias the data source will have on the CData Virtuality Server");

		l = new Label(container, SWT.NULL);
		l.setText("Host");

		hostField = new Text(container, SWT.BORDER);
		hostField.setLayoutData(layoutData);
		// New data sources start with host localhost and port 6311; in edit mode initFields
		// overwrites these defaults.
		hostField.setText("localhost");
		hostField.setToolTipText("Enter the host address of the data source");

		l = new Label(container, SWT.NULL);
		l.setText("Port");

		portField = new Text(container, SWT.BORDER);
		portField.setLayoutData(layoutData);
		portField.setText("6311");
		portField.setToolTipText("Enter the port number to connect to");

		l = new Label(container, SWT.NULL);
		l.setText("User name");

		loginField = new Text(container, SWT.BORDER);
		loginField.setLayoutData(layoutData);
		loginField.setToolTipText("Enter the username that will be used to connect to the data source");

		l = new Label(container, SWT.NULL);
		l.setText("Password");

		passwordField = new Text(container, SWT.PASSWORD | SWT.BORDER);
		passwordField.setLayoutData(layoutData);
		passwordField.setToolTipText("Enter the password that will be used to connect to the data source");

		l = new Label(container, SWT.NULL);
		l.setText("Data source parameters");

		datasourceParameters = new Text(container, SWT.BORDER);
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2;
		datasourceParameters.setLayoutData(layoutData);
		datasourceParameters.setToolTipText("Enter the additional data source parameters (see Help F1 for examples)");

		createAdvancedSettingsSection(container);
		createTestConnectionButton(container);

		// Runs after every control exists, because it writes into them and calls
		// initAdvancedConnectionProperties.
		initFields();

		setControl(area);
		// The page counts as complete at once; no field is checked here.
		setPageComplete(true);

	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// Title, description and message are rebuilt each time the page is shown, so they follow
		// the type currently chosen in the wizard.
		setTitle("Enter data source parameters (" + owner.getDatasourceType().getName() + ")");
		setDescription(String.format("Please enter the %s connection parameters.", owner.getDatasourceType().getName()));
		setMessage(String.format("Please enter the %s connection parameters.", owner.getDatasourceType().getName()));
	}

	@Override
	protected DatasourceTemplate createTemplateInternal(boolean skipValidation) throws BackEndException {
		DatasourceTemplate template = new DatasourceTemplate();

		// Each entry comes from DatasourceParametersUtils.getText for its property key; Joiner's
		// skipNulls drops any null entries, so no empty slots appear in the list.
		final String[] connectionparamsArr = { DatasourceParametersUtils.getText(hostField, HOST),
				DatasourceParametersUtils.getText(portField, PORT), DatasourceParametersUtils.getText(loginField, USER),
				DatasourceParametersUtils.getText(passwordField, PASSWORD) };

		final String connectionParams = Joiner.on(",").skipNulls().join(connectionparamsArr);
		template.setJndiName(alias.getText());
		template.setConnectionOrResourceAdapterProperties(connectionParams);
		// The connection template and translator names come from the wizard's selected type, not
		// from the page.
		template.setJbossCliTemplateName(owner.getDatasourceType().getConnectionTemplateName());
		template.setTranslatorName(owner.getDatasourceType().getTranslatorName());
		template.setModelProperties(datasourceParameters.getText());
		template.setTranslatorProperties(translatorParameters.getText());

		return template;
	}

	@Override
	protected Set<String> getChangedPropsInternal() {
		// Starts from an empty set rather than the parent's result, so only the fields listed
		// below can be reported.
		Set<String> changedProps = new HashSet<String>();

		checkAndAddChangedProp(changedProps, hostField, HOST);
		checkAndAddChangedProp(changedProps, portField, PORT);
		checkAndAddChangedProp(changedProps, loginField, USER);
		checkAndAddChangedProp(changedProps, passwordField, PASSWORD);
		// The two free-text strings are compared key by key through checkAndAddChangedProps, not
		// by their field as a whole.
		checkAndAddChangedProps(changedProps, datasourceParameters.getText());
		checkAndAddChangedProps(changedProps, translatorParameters.getText());

		return changedProps;
	}

	private void initFields() {
		if (isEditMode()) {
			alias.setText(getDatasource().getName());
			// In edit mode the alias is filled from the existing name and locked, so it cannot be
			// changed.
			alias.setEnabled(false);

			Map<String, String> dsProps = getDatasource().getAllConnectionProperties();

			DatasourceParametersUtils.copyValue(dsProps.get(HOST), hostField);
			DatasourceParametersUtils.copyValue(dsProps.get(PORT), portField);
			DatasourceParametersUtils.copyValue(dsProps.get(USER), loginField);
			DatasourceParametersUtils.copyValue(dsProps.get(PASSWORD), passwordField);

			DatasourceParametersUtils
					.copyValue(getDatasource().getAllModelProperties(), datasourceParameters);

			DatasourceParametersUtils.copyValue(getDatasource().getAllTranslatorProperties(), translatorParameters);
		}
		// Called in create mode too, so the advanced section is set up whether or not a data
		// source is being edited.
		initAdvancedConnectionProperties();
	}
}
