/*
 * Builds a wizard page for a Cassandra data source directly on the generic parameters page rather
 * than the JDBC one. createControl lays out alias, address, port, keyspace, credentials and
 * free-form parameter fields, then calls initFields, which fills them from the stored datasource
 * in edit mode. createTemplateInternal validates the required fields and assembles a complete
 * template itself, and getChangedPropsInternal compares each field with its loaded value.
 * setVisible retitles the page with the chosen datasource type name each time it is shown.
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

public class DatasourceCassandraPage extends DatasourceParameters {

    private static final String CASSANDRA_DATA_SOURCE = "Enter Cassandra connection parameters";

    /**
     * Keys used both to write connection properties into the template and to read them back in
     * initFields and getChangedPropsInternal.
     */
    private static final String ADDRESS = "address";
    private static final String KEYSPACE = "keyspace";
    private static final String LOGIN = "username";
    private static final String PASSWORD = "password";
    private static final String PORT = "port";

    protected Text address;
    protected Text keyspace;
    private Text loginField;
    private Text passwordField;
    private Text portField;

    public DatasourceCassandraPage(IDatasourceWizard owner) {
        super(CASSANDRA_DATA_SOURCE, owner);
    }

    public DatasourceCassandraPage(IDatasourceWizard owner, Schema datasource) {
        super(CASSANDRA_DATA_SOURCE, owner, datasource);
    }

    @Override
    public void createControl(Composite parent) {
        Composite area = new Composite(parent, SWT.NONE);
        area.setLayout(new GridLayout(1, false));
        Composite container = new Composite(area, SWT.NONE);
        container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        container.setLayout(new GridLayout(3, false));
        Label l = new Label(container, SWT.NONE);
        l.setText("Alias");
        alias = new Text(container, SWT.BORDER);

        alias.setLayoutData(get2ColumnData());
        alias.setFocus();
        alias.addModifyListener(aliasNameListener);
        alias.setToolTipText("Enter the alias the data source will have on the CData Virtuality Server");

        l = new Label(container, SWT.NONE);
        l.setText("Address");
        address = new Text(container, SWT.BORDER);

        address.setLayoutData(get2ColumnData());
        address.setFocus();
        address.addModifyListener(aliasNameListener);
        address.setToolTipText("Enter the host address of the data source");

        l = new Label(container, SWT.NONE);
        l.setText("Port");
        portField = new Text(container, SWT.BORDER);
        portField.setLayoutData(get2ColumnData());
        portField.setToolTipText("Enter the port number to connect to");

        l = new Label(container, SWT.NONE);
        l.setText("Keyspace");
        keyspace = new Text(container, SWT.BORDER);

        keyspace.setLayoutData(get2ColumnData());
        keyspace.setFocus();
        keyspace.addModifyListener(aliasNameListener);
        keyspace.setToolTipText("Enter the name of the keyspace in the Cassandra data source");

        l = new Label(container, SWT.NONE);
        l.setText("User name");
        loginField = new Text(container, SWT.BORDER);
        loginField.setLayoutData(get2ColumnData());
        loginField.setToolTipText("Enter the username that will be used to connect to the data source");

        l = new Label(container, SWT.NONE);
        l.setText("Password");
        passwordField = new Text(container, SWT.BORDER | SWT.PASSWORD);
        passwordField.setLayoutData(get2ColumnData());
        passwordField.setToolTipText("Enter the password that will be used to connect to the data source");

        l = new Label(container, SWT.NONE);
        l.setText("Data source parameters");
        datasourceParameters = new Text(container, SWT.BORDER);
        datasourceParameters.setLayoutData(get2ColumnData());
        datasourceParameters.setToolTipText("Enter the additional data source parameters (see Help F1 for examples)");

        createAdvancedSettingsSection(container);

        createTestConnectionButton(container);

        setControl(area);
        setPageComplete(true);

        // initFields runs after setControl here, but it still follows the creation of every widget
        // it fills, which is the order it depends on.
        initFields();
    }

    @Override
    protected String getDefaultTranslatorParameters() {
        return "supportsNativeQueries=true";
    }

    /**
     * A new GridData is built on every call because SWT layout data must not be shared between
     * controls; each field spans the two columns to the right of its label.
     */
    private GridData get2ColumnData() {
        GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        layoutData.horizontalSpan = 2;
        return layoutData;
    }

    @Override
    protected DatasourceTemplate createTemplateInternal(boolean skipValidation) throws BackEndException {
        // Unless validation is skipped, blank or whitespace-only alias, address or keyspace aborts
        // with a BackEndException naming the missing field, and no template is built.
        if (false == skipValidation) {
            if (alias.getText().trim().isEmpty()) {
                throw new BackEndException("Alias not defined.");
            }

            if (address.getText().trim().isEmpty()) {
                throw new BackEndException("Address not defined.");
            }

            if (keyspace.getText().trim().isEmpty()) {
                throw new BackEndException("Keyspace not defined.");
            }
        }

        // Skipped null entries drop out of the join, so if only address and keyspace yield values,
        // the connection string holds just those two entries separated by a single comma.
        String[] connectionArr = new String[] {
                DatasourceParametersUtils.getText(address, ADDRESS),
                DatasourceParametersUtils.getText(keyspace, KEYSPACE),
                DatasourceParametersUtils.getText(loginField, LOGIN),
                DatasourceParametersUtils.getText(passwordField, PASSWORD),
                DatasourceParametersUtils.getText(portField, PORT)
        };

        String connectionProperties= Joiner.on(",").skipNulls().join(connectionArr);
        // Unlike the JDBC-based pages, the whole template is built here: the alias becomes the
        // JNDI name and the CLI template and translator names come from the type chosen in the
        // owning wizard.
        DatasourceTemplate template = new DatasourceTemplate();
        template.setJndiName(alias.getText());
        template.setJbossCliTemplateName(owner.getDatasourceType().getConnectionTemplateName());
        template.setTranslatorName(owner.getDatasourceType().getTranslatorName());
        template.setConnectionOrResourceAdapterProperties(connectionProperties);

        template.setModelProperties(datasourceParameters.getText());
        template.setTranslatorProperties(translatorParameters.getText());

        return template;
    }

    @Override
    protected Set<String> getChangedPropsInternal() {
        // Starts from an empty set rather than a parent result, so only the five connection keys
        // and the keys in the two free-form parameter strings are ever reported as changed.
        Set<String> changedProps = new HashSet<>();
        checkAndAddChangedProp(changedProps, address, ADDRESS);
        checkAndAddChangedProp(changedProps, keyspace, KEYSPACE);
        checkAndAddChangedProp(changedProps, loginField, LOGIN);
        checkAndAddChangedProp(changedProps, passwordField, PASSWORD);
        checkAndAddChangedProp(changedProps, portField, PORT);

        checkAndAddChangedProps(changedProps, datasourceParameters.getText());
        checkAndAddChangedProps(changedProps, translatorParameters.getText());
        return changedProps;
    }

    /**
     * Private here, so it replaces nothing in the parent. Advanced connection properties are
     * initialised in both create and edit mode.
     */
    private void initFields() {
        if (isEditMode()) {
            alias.setText(getDatasource().getName());
            // The alias is locked in edit mode because it is the stored datasource name, written
            // back as the JNDI name.
            alias.setEnabled(false);

            Map<String, String> properties = getDatasource().getAllConnectionProperties();
            DatasourceParametersUtils.copyValue(properties.get(ADDRESS), address);
            DatasourceParametersUtils.copyValue(properties.get(PORT), portField);
            DatasourceParametersUtils.copyValue(properties.get(KEYSPACE), keyspace);

            DatasourceParametersUtils.copyValue(properties.get(LOGIN), loginField);
            DatasourceParametersUtils.copyValue(properties.get(PASSWORD), passwordField);
            DatasourceParametersUtils.copyValue(getDatasource().getAllModelProperties(), datasourceParameters);

            DatasourceParametersUtils.copyValue(getDatasource().getAllTranslatorProperties(), translatorParameters);

        }
        initAdvancedConnectionProperties();
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (owner.getDatasourceType() != null) {
            setTitle(CASSANDRA_DATA_SOURCE + " (" + owner.getDatasourceType().getName() + ")");
            setDescription(String.format("Please enter the %s connection parameters.", owner.getDatasourceType().getName()));
            setMessage(String.format("Please enter the %s connection parameters.", owner.getDatasourceType().getName()));
        }
    }
}
