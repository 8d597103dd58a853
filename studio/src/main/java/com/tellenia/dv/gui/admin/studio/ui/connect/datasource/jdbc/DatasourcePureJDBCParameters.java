/*
 * Builds the wizard page for a generic JDBC data source and turns what the user typed into a
 * DatasourceTemplate. createControl lays out text fields for the alias, the connection settings,
 * the translator name and the extra model parameters, then calls initFields, which fills them from
 * the existing schema when the page edits one. createTemplateInternal and getChangedPropsInternal
 * read those same widgets, so they can only run after createControl. The connection values are
 * stored and read back under the shared key constants, and the translator name falls back to the
 * selected data source type's default when its field is empty.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource.jdbc;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.Schemas.DatasourceTemplate;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.DatasourceParameters;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.DatasourceParametersUtils;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.IDatasourceWizard;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.typeselector.Datasource;
import com.google.common.base.Joiner;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class DatasourcePureJDBCParameters extends DatasourceParameters {

    /**
     * These keys tie the connection fields to their stored properties: createTemplateInternal
     * writes under them, initFields reads them back from the schema in edit mode, and
     * getChangedPropsInternal reports them by name, so renaming one breaks prefill and change
     * tracking for that field.
     */
    private static final String CONNECTION_URL = "connection-url"; //$NON-NLS-1$
    private static final String DRIVER = "driver"; //$NON-NLS-1$
    private static final String DRIVER_CLASS = "driver-class"; //$NON-NLS-1$
    private static final String USER_NAME = "user-name"; //$NON-NLS-1$
    private static final String PASSWORD = "password";   //$NON-NLS-1$

    private Text connectionURL;
    private Text driverField;
    private Text driverClassField;
    private Text usernameField;
    private Text passwordField;

    /**
     * translatorName mirrors this field through its modify listener and is what getTranslatorName
     * prefers over the type default.
     */
    private Text translatorNameField;
    private String translatorName;

    public DatasourcePureJDBCParameters(IDatasourceWizard owner) {
        super("Enter data source parameters", owner); //$NON-NLS-1$
    }

    /**
     * Passes an existing schema to the superclass, and initFields later reads it through
     * getDatasource when the page is in edit mode.
     */
    public DatasourcePureJDBCParameters(IDatasourceWizard owner, Schema datasource) {
        super("Enter data source parameters", owner, datasource); //$NON-NLS-1$
    }

    @Override
    public void createControl(Composite parent) {

        // The outer area has one column; the inner container has three, and each row puts a label
        // in one cell and a text spanning the other two.
        Composite area = new Composite(parent, SWT.NONE);
        area.setLayout(new GridLayout(1, false));

        final Composite container = new Composite(area, SWT.NONE);
        container.setLayoutData(new GridData(GridData.FILL_BOTH));
        container.setLayout(new GridLayout(3, false));

        // alias
        Label l = new Label(container, SWT.NONE);
        l.setText("Alias"); //$NON-NLS-1$
        // alias and aliasNameListener come from the superclass, which reacts to alias edits; focus
        // starts here because the alias is the first field.
        alias = new Text(container, SWT.BORDER);
        GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = 2;
        alias.setLayoutData(layoutData);
        alias.setFocus();
        alias.addModifyListener(aliasNameListener);
        alias.setToolTipText("Enter the alias the data source will have on the Example Hub"); //$NON-NLS-1$

        // connection url
        l = new Label(container, SWT.NONE);
        l.setText("Connection URL"); //$NON-NLS-1$
        connectionURL = new Text(container, SWT.BORDER);
        layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = 2;
        connectionURL.setLayoutData(layoutData);
        connectionURL.setToolTipText("Enter the connection URL of the data source"); //$NON-NLS-1$

        // driver
        l = new Label(container, SWT.NONE);
        l.setText("Driver"); //$NON-NLS-1$
        driverField = new Text(container, SWT.BORDER);
        layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = 2;
        driverField.setLayoutData(layoutData);
        driverField.setToolTipText("Enter the name of the driver to be used"); //$NON-NLS-1$

        // driver class
        l = new Label(container, SWT.NONE);
        l.setText("Driver class"); //$NON-NLS-1$
        driverClassField = new Text(container, SWT.BORDER);
        layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = 2;
        driverClassField.setLayoutData(layoutData);
        driverClassField.setToolTipText("Enter the class of the driver to be used"); //$NON-NLS-1$

        // username
        l = new Label(container, SWT.NONE);
        l.setText("User name"); //$NON-NLS-1$
        usernameField = new Text(container, SWT.BORDER);
        layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = 2;
        usernameField.setLayoutData(layoutData);
        usernameField.setToolTipText("Enter the username that will be used to connect to the data source"); //$NON-NLS-1$

        // password
        l = new Label(container, SWT.NONE);
        l.setText("Password"); //$NON-NLS-1$
        // SWT.PASSWORD masks the typed characters.
        passwordField = new Text(container, SWT.PASSWORD | SWT.BORDER);
        layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = 2;
        passwordField.setLayoutData(layoutData);
        passwordField.setToolTipText("Enter the password that will be used to connect to the data source"); //$NON-NLS-1$

        // TranslatorName
        l = new Label(container, SWT.NONE);
        l.setText("Translator name"); //$NON-NLS-1$
        translatorNameField = new Text(container, SWT.BORDER);
        layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = 2;
        translatorNameField.setLayoutData(layoutData);
        translatorNameField.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                translatorName = translatorNameField.getText();
            }
        });
        // SWT fires the modify listener on setText, so translatorName starts as the JDBC type's
        // translator name before the user types anything.
        translatorNameField.setText(Datasource.JDBC.getTranslatorName());
        translatorNameField.setToolTipText("Enter the translator name that will be used to connect to the data source"); //$NON-NLS-1$

        // model parameters
        l = new Label(container, SWT.NONE);
        l.setText("Data source parameters"); //$NON-NLS-1$
        datasourceParameters = new Text(container, SWT.BORDER);
        // This default value is shown when a data source is created; in edit mode initFields
        // copies the stored model properties into this field.
        datasourceParameters.setText("importer.useFullSchemaName=false"); //$NON-NLS-1$
        layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = 2;
        datasourceParameters.setLayoutData(layoutData);
        datasourceParameters.setToolTipText("Enter the additional data source parameters (see Help F1 for examples)"); //$NON-NLS-1$

        // initFields runs after every text widget exists, because it writes into them, including
        // translatorParameters.
        createAdvancedSettingsSection(container);
        createTestConnectionButton(container);
        initFields();
        setControl(area);
        // The page is marked complete at once, so this page does not hold back the wizard until
        // fields are filled.
        setPageComplete(true);

    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        // With no type selected, the title and messages keep their previous values.
        if (owner.getDatasourceType() != null) {
            setTitle(new StringBuilder("Enter data source parameters") //$NON-NLS-1$
                    .append(" (") //$NON-NLS-1$
                    .append(owner.getDatasourceType().getName()).append(')').toString());

            setDescription(
                    String.format(
                            "Please enter the %s connection parameters." //$NON-NLS-1$
                            , owner.getDatasourceType().getName()));
            setMessage(
                    String.format(
                            "Please enter the %s connection parameters." //$NON-NLS-1$
                            , owner.getDatasourceType().getName()));


        }
    }

    /**
     * The connection values become one comma-joined string; skipNulls drops every field for which
     * getText returns null, so empty fields add no blank items. For example, if only the URL and
     * the user name yield values, the result has exactly two items and one comma.
     */
    @Override
    protected DatasourceTemplate createTemplateInternal(boolean skipValidation) throws BackEndException {
        final DatasourceTemplate template = new DatasourceTemplate();

        // fill the properties
        String[] connectionparamsArr = {DatasourceParametersUtils.getText(connectionURL, CONNECTION_URL),
                DatasourceParametersUtils.getText(driverField, DRIVER),
                DatasourceParametersUtils.getText(driverClassField, DRIVER_CLASS),
                DatasourceParametersUtils.getText(usernameField, USER_NAME),
                DatasourceParametersUtils.getText(passwordField, PASSWORD)};
        String connectionParams = Joiner.on(",").skipNulls().join(connectionparamsArr); //$NON-NLS-1$

        template.setJndiName(alias.getText());
        template.setConnectionOrResourceAdapterProperties(connectionParams);
        // This needs a selected data source type; unlike setVisible, there is no null check here.
        template.setJbossCliTemplateName(owner.getDatasourceType().getConnectionTemplateName());
        template.setTranslatorName(getTranslatorName());

        template.setModelProperties(datasourceParameters.getText());
        template.setTranslatorProperties(translatorParameters.getText());

        return template;
    }

    /**
     * Collects the names of connection keys whose fields differ from the stored values, plus the
     * changed keys found in the two free-text parameter strings.
     */
    @Override
    protected Set<String> getChangedPropsInternal() {
        final Set<String> changedProps = new HashSet<String>();
        checkAndAddChangedProp(changedProps, connectionURL, CONNECTION_URL);
        checkAndAddChangedProp(changedProps, driverField, DRIVER);
        checkAndAddChangedProp(changedProps, driverClassField, DRIVER_CLASS);
        checkAndAddChangedProp(changedProps, usernameField, USER_NAME);
        checkAndAddChangedProp(changedProps, passwordField, PASSWORD);

        checkAndAddChangedProps(changedProps, datasourceParameters.getText());
        checkAndAddChangedProps(changedProps, translatorParameters.getText());
        return changedProps;
    }

    /**
     * An empty or null translatorName falls back to the type's translator, so clearing the field
     * never yields an empty translator name.
     */
    protected String getTranslatorName() {
        return ((translatorName != null) && !translatorName.isEmpty()) ? translatorName : owner.getDatasourceType()
        .getTranslatorName();
    }

    /**
     * In edit mode, the alias is filled and disabled, and each connection field is filled from the
     * schema's properties under the same keys used for saving. initAdvancedConnectionProperties
     * runs in both modes.
     */
    private void initFields() {
        if (isEditMode()) {
            alias.setText(getDatasource().getName());
            alias.setEnabled(false);

            Map<String, String> dsProps = getDatasource().getAllConnectionProperties();
            DatasourceParametersUtils.copyValue(dsProps.get(CONNECTION_URL), connectionURL);
            DatasourceParametersUtils.copyValue(dsProps.get(DRIVER), driverField);
            DatasourceParametersUtils.copyValue(dsProps.get(DRIVER_CLASS), driverClassField);
            DatasourceParametersUtils.copyValue(dsProps.get(USER_NAME), usernameField);
            DatasourceParametersUtils.copyValue(dsProps.get(PASSWORD), passwordField);

            DatasourceParametersUtils.copyValue(getDatasource().getAllModelProperties(), datasourceParameters);
            DatasourceParametersUtils.copyValue(getDatasource().getAllTranslatorProperties(), translatorParameters);
            DatasourceParametersUtils.copyValue(getDatasource().getTranslatorName(), translatorNameField);

        }
        initAdvancedConnectionProperties();
    }

    /**
     * The translator name is set again after the superclass builds the template, so the returned
     * template always carries the resolved name from getTranslatorName.
     */
    @Override
    protected DatasourceTemplate getTemplate(boolean skipValidation) throws BackEndException {
        final DatasourceTemplate template = super.getTemplate(skipValidation);
        template.setTranslatorName(getTranslatorName());
        return template;
    }

}
