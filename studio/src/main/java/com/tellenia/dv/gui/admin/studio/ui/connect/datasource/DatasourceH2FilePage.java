/*
 * Builds a wizard page for a file-based JDBC data source, with fields for alias, file path, user
 * name, password and model parameters in a three-column grid. JDBC properties live in the
 * base-class jdbcParameters field. createControl lays out the widgets, loads saved values through
 * initFields when editing, and adds a warning under the form about the expected path form.
 * createTemplateInternal joins four connection values into the template's connection string,
 * skipping nulls. getChangedPropsInternal checks those four keys plus the model and translator
 * text.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.Schemas.DatasourceTemplate;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.google.common.base.Joiner;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class DatasourceH2FilePage extends DatasourceParameters {

    /**
     * Keys serve both as names in the connection string and as lookups into the saved connection
     * properties; JDBC_PROPERTIES carries the text of the base-class jdbcParameters field.
     */
    private static final String FILE = "file";
    private static final String JDBC_PROPERTIES = "jdbc-properties";
    private static final String PASSWORD = "password";
    private static final String USER_NAME = "user-name";

    private Text fileField;
    private Label fileLabel;
    private Text passwordField;
    private Text usernameField;

    protected DatasourceH2FilePage(IDatasourceWizard owner) {
        super("Enter data source parameters", owner);
    }

    protected DatasourceH2FilePage(IDatasourceWizard owner, Schema datasource) {
        super("Enter data source parameters", owner, datasource);
    }

    @Override
    public void createControl(Composite parent) {
        Composite area = new Composite(parent, SWT.NONE);
        area.setLayout(new GridLayout(1, false));

        Composite container = new Composite(area, SWT.NONE);
        container.setLayoutData(new GridData(GridData.FILL_BOTH));
        // Three-column grid: each label takes one column and each input spans the other two.
        container.setLayout(new GridLayout(3, false));
        Label l = new Label(container, SWT.NONE);
        l.setText("Alias");

        alias = new Text(container, SWT.BORDER);
        GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        layoutData.horizontalSpan = 2;
        alias.setLayoutData(layoutData);
        // Keyboard focus starts in the alias field.
        alias.setFocus();
        alias.addModifyListener(aliasNameListener);

        fileLabel = new Label(container, SWT.NONE);
        fileLabel.setText("File");

        fileField = new Text(container, SWT.BORDER);
        layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        layoutData.horizontalSpan = 2;
        fileField.setLayoutData(layoutData);
        fileField.setToolTipText("Enter the directory path in the filesystem");

        l = new Label(container, SWT.NONE);
        l.setText("User name");

        usernameField = new Text(container, SWT.BORDER);
        layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        layoutData.horizontalSpan = 2;
        usernameField.setLayoutData(layoutData);
        usernameField.setToolTipText("Enter the username that will be used to connect to the data source");

        l = new Label(container, SWT.NONE);
        l.setText("Password");

        passwordField = new Text(container, SWT.BORDER | SWT.PASSWORD);
        layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        layoutData.horizontalSpan = 2;
        passwordField.setLayoutData(layoutData);
        passwordField.setToolTipText("Enter the password that will be used to connect to the data source");

        l = new Label(container, SWT.NONE);
        l.setText("Data source parameters");

        datasourceParameters = new Text(container, SWT.BORDER);
        // New data sources start with this model parameter; in edit mode initFields replaces it
        // via copyValue with the saved model properties.
        datasourceParameters.setText("importer.useFullSchemaName=false");
        layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        layoutData.horizontalSpan = 2;
        datasourceParameters.setLayoutData(layoutData);
        datasourceParameters.setToolTipText("Enter the additional data source parameters (see Help F1 for examples)");

        createAdvancedSettingsSection(container);
        // This page uses the divider variant of the base-class test-connection button, below the
        // advanced settings.
        createTestConnectionButtonWithDivider(container, 2);

        // initFields runs only after every widget, including the base-class sections, has been
        // created, because it writes into them.
        initFields();

        setControl(area);
        setPageComplete(true);

        // The notice is added to area rather than to the grid, so it sits below the whole form.
        CLabel notice = new CLabel(area, SWT.NONE);
        notice.setText("File path without extension. I.e. 'c:\\dvconfig', but not the 'c:\\dvconfig.h2.db'");
        layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        layoutData.horizontalSpan = 2;
        notice.setImage(UiTools.getPNGImage("warning"));
        notice.setLayoutData(layoutData);
    }

    @Override
    protected boolean shouldcreateJDBCControls() {
	    return true;
    }
    
    @Override
    public void setVisible(boolean b) {
        // Title, description and message are rebuilt on each visibility change from the wizard's
        // current data source type name.
        super.setVisible(b);
        setTitle("Enter data source parameters (" + owner.getDatasourceType().getName() + ")");
        setDescription(String.format("Please enter the %s connection parameters.", owner.getDatasourceType().getName()));
        setMessage(String.format("Please enter the %s connection parameters.", owner.getDatasourceType().getName()));
    }

    @Override
    protected DatasourceTemplate createTemplateInternal(boolean skipValidation) throws BackEndException {
        DatasourceTemplate template = new DatasourceTemplate();

        // Four slots: the file via getPathText, then user name, password and JDBC properties via
        // getText. skipNulls means a file entry followed by three nulls yields just the file
        // entry, with no commas.
        String[] connectionparamsArr = new String[4];

        connectionparamsArr[0] = DatasourceParametersUtils.getPathText(fileField, FILE);
        connectionparamsArr[1] = DatasourceParametersUtils.getText(usernameField, USER_NAME);
        connectionparamsArr[2] = DatasourceParametersUtils.getText(passwordField, PASSWORD);
        connectionparamsArr[3] = DatasourceParametersUtils.getText(jdbcParameters, JDBC_PROPERTIES);

        String connectionParams = Joiner.on(",").skipNulls().join(connectionparamsArr);

        // The alias becomes the JNDI name, template name and translator come from the chosen data
        // source type, and the free-text fields are passed as typed.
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
        // Checks the same four key/widget pairs as createTemplateInternal; the model and
        // translator text is handed to checkAndAddChangedProps, and the set keeps each key once.
        Set<String> changedProps = new HashSet<String>();

        checkAndAddChangedProp(changedProps, fileField, FILE);
        checkAndAddChangedProp(changedProps, usernameField, USER_NAME);
        checkAndAddChangedProp(changedProps, passwordField, PASSWORD);
        checkAndAddChangedProp(changedProps, jdbcParameters, JDBC_PROPERTIES);
        checkAndAddChangedProps(changedProps, datasourceParameters.getText());
        checkAndAddChangedProps(changedProps, translatorParameters.getText());

        return changedProps;
    }

    private void initFields() {
        // When editing, the alias shows the saved name and is locked. Each connection widget gets
        // the value stored under its key, including jdbcParameters, and the model and translator
        // text fields get the saved property sets.
        if (isEditMode()) {
            alias.setText(getDatasource().getName());
            alias.setEnabled(false);

            Map<String, String> dsProps = getDatasource().getAllConnectionProperties();
            DatasourceParametersUtils.copyValue(dsProps.get(FILE), fileField);
            DatasourceParametersUtils.copyValue(dsProps.get(USER_NAME), usernameField);
            DatasourceParametersUtils.copyValue(dsProps.get(PASSWORD), passwordField);
            DatasourceParametersUtils.copyValue(dsProps.get(JDBC_PROPERTIES), jdbcParameters);

            DatasourceParametersUtils.copyValue(getDatasource().getAllModelProperties(), datasourceParameters);
            DatasourceParametersUtils.copyValue(getDatasource().getAllTranslatorProperties(), translatorParameters);
        }
        // Runs in both modes, after this page's own fields, so the base-class advanced settings
        // are always initialised.
        initAdvancedConnectionProperties();
    }
}
