/*
 * Builds the wizard page that collects JDBC settings for a DWH data source, with a second text,
 * "Schema parameters", that holds only the importer.schemaPattern and importer.defaultSchema
 * entries. initFields strips those two keys from the general parameters text, and
 * createTemplateInternal appends the schema text back to the model properties, so each key is kept
 * in one widget. In add mode the schema entries are derived from the typed schema name; otherwise
 * they are read from the existing DWH schema through the back end. After the form is built, a
 * modify listener on the schema field, or the database field for Teradata, rewrites the entries so
 * that the old schema name follows the typed text. setHasSchema, setDefaultSchemaValue and
 * setDefaultDatabaseLabel only take effect before createControl, while the setters that touch
 * widgets need it to have run.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource.dwh;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.Schemas.DatasourceTemplate;
import com.tellenia.dv.gui.admin.backend.Schemas.ModelPropertiesParser;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.IDatasourceWizard;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.WizardType;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.jdbc.DatasourceJDBCParameters;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.typeselector.Datasource;
import com.google.common.base.Joiner;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * parameters page for DWH
 *
 */
public class DWHJDBCParameters extends DatasourceJDBCParameters {


    private static final String SCHEMA_PATTERN = "importer.schemaPattern";

    private static final String DEFAULT_SCHEMA = "importer.defaultSchema";

    /**
     * Used when the schema text also holds a default schema entry, so the trailing comma ends the
     * capture before that entry. For importer.schemaPattern="A,B",importer.defaultSchema=A group 1
     * is A,B. For unquoted importer.schemaPattern=A,importer.defaultSchema=A the greedy group
     * backtracks to the only comma and gives A.
     */
    private static final Pattern SCHEMA_PATTERN_REGEX_COMMA = Pattern.compile(SCHEMA_PATTERN + "\\s*=\\s*\"?([^\"]+)\"?\\s*,");

    /**
     * Used when there is no default schema entry: the capture runs to a quote or to the end, so
     * importer.schemaPattern=A,B yields A,B.
     */
    private static final Pattern SCHEMA_PATTERN_REGEX_NO_COMMA = Pattern.compile(SCHEMA_PATTERN + "\\s*=\\s*\"?([^\"]+)\"?\\s*");

    /**
     * The capture takes everything after the equals sign. When this entry comes last, as
     * getSchemaParams writes it, the capture is just the schema name.
     */
    private static final Pattern DEFAULT_SCHEMA_REGEX = Pattern.compile(DEFAULT_SCHEMA + "\\s*=\\s*(.+)\\s*");


    /**
     * Shows the schema row, picks the field that getDWHSchemaName reads, and decides whether add
     * mode writes schema entries at all.
     */
    private boolean hasSchema;
    /**
     * Initial schema field text, read only in createControl.
     */
    private String defaultSchemaValue;
    private String predefinedAliasName;
    private String defaultDbFieldLabel;
    private Text schemaField;

    /**
     * Schema text as of the last rewrite, upper-cased when isSchemaUpper. convert renames pattern
     * entries equal to it, and updateSchemaParams compares against it to skip events that left the
     * text unchanged. updateDatasourceParams sets it during createControl before the listener is
     * attached, so it is non-null when the listener runs.
     */
    private String prevSchemaText;
    /**
     * Pattern entries other than the schema name, saved without quotes when the schema is cleared
     * and put back by appendSavedPatters when a name is typed again. It is null until the schema
     * is first cleared.
     */
    private String additionalSchemaPatterns;

    private Text datasourceSchemaParameters;
    private Label schemaLabel;
    protected Label portLabel;

    /**
     * A single instance, so that removeDbModifyListener detaches exactly what addModifyListener or
     * addDbModifyListener attached.
     */
    private final ModifyListener modifyListener;
    protected ISpecificSettings specificSettings;

    /**
     * Both constructors start with the schema row hidden and an empty default. Callers show the
     * row with setHasSchema before createControl or with setSchemaFieldVisible after it.
     */
    public DWHJDBCParameters(IDatasourceWizard owner, String alias) {
        super(owner);
        hasSchema = false;
        defaultSchemaValue = "";
        modifyListener = this::updateSchemaParams;

        defaultDbFieldLabel = "Database";
        predefinedAliasName = alias;
    }

    public DWHJDBCParameters(IDatasourceWizard owner, Schema datasource) {
        super(owner, datasource);
        hasSchema = false;
        defaultSchemaValue = "";
        modifyListener = this::updateSchemaParams;

        defaultDbFieldLabel = "Database";
        predefinedAliasName = datasource.getName();
    }

    @Override
    public void createControl(Composite parent) {
        Composite area = new Composite(parent, SWT.NONE);
        area.setLayout(new GridLayout(1, false));

        Composite container = new Composite(area, SWT.NONE);
        container.setLayoutData(new GridData(GridData.FILL_BOTH));
        int cols = 3;
        container.setLayout(new GridLayout(cols, false));

        /* alias */
        Label l = new Label(container, SWT.NONE);
        l.setText("Alias");
        GridData layoutData = new GridData();
        // The alias row is left out of the grid layout, but the inherited alias text is still
        // created and filled with the predefined name.
        layoutData.exclude = true;
        l.setLayoutData(layoutData);
        alias = new Text(container, SWT.BORDER);
        layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = 2;
        layoutData.exclude = true;
        alias.setLayoutData(layoutData);
        alias.setText(predefinedAliasName);
        alias.setToolTipText("Enter the alias the data source will have on the CData Virtuality Server");

        /* host */
        hostLabel = new Label(container, SWT.NONE);
        hostLabel.setText("Host");
        layoutData = new GridData();
        // Host, port and database rows are laid out only when their is...Visible hook returns
        // true, and subclasses may override those hooks.
        layoutData.exclude = !isHostVisible();
        hostLabel.setLayoutData(layoutData);
        hostField = new Text(container, SWT.BORDER);
        layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = 2;
        layoutData.exclude = !isHostVisible();
        hostField.setLayoutData(layoutData);
        hostField.setText("localhost");
        hostField.setFocus();
        hostField.setToolTipText("Enter the host address of the data source");

        /* port */
        portLabel = new Label(container, SWT.NONE);
        portLabel.setText("Port");
        layoutData = new GridData();
        layoutData.exclude = !isPortVisible();
        portLabel.setLayoutData(layoutData);
        portField = new Text(container, SWT.BORDER);
        layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = 2;
        layoutData.exclude = !isPortVisible();
        portField.setLayoutData(layoutData);
        portField.setToolTipText("Enter the port number to connect to");

        /*add SSL*/
        sslCheck=new Button(container,SWT.CHECK);
        sslCheck.setText("SSL");
        sslCheck.setToolTipText("Enable encrypted connection via SSL");
        // The inherited SSL check box is created but hidden and kept out of the layout.
        layoutData = new GridData();
        layoutData.exclude = true;
        sslCheck.setLayoutData(layoutData);
        sslCheck.setVisible(false);

        /* database */
        dbLabel = new Label(container, SWT.NONE);
        dbLabel.setText(defaultDbFieldLabel);
        layoutData = new GridData();
        layoutData.exclude = !isDbVisible();
        dbLabel.setLayoutData(layoutData);
        dbField = new Text(container, SWT.BORDER);
        layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = 2;
        layoutData.exclude = !isDbVisible();
        dbField.setLayoutData(layoutData);
        dbField.setToolTipText("Enter the name of the " + defaultDbFieldLabel + " in the data source");

        /* schema */
        schemaLabel = new Label(container, SWT.NONE);
        schemaLabel.setText("Schema");
        layoutData = new GridData();
        // The schema row follows hasSchema as set at this moment. setSchemaFieldVisible changes it
        // afterwards.
        layoutData.exclude = !hasSchema;
        schemaLabel.setLayoutData(layoutData);
        schemaField = new Text(container, SWT.BORDER);
        schemaField.setText(defaultSchemaValue);
        layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = 2;
        layoutData.exclude = !hasSchema;
        schemaField.setLayoutData(layoutData);
        schemaField.setToolTipText("Enter the name of the schema in the data source");

        /* username */
        l = new Label(container, SWT.NONE);
        l.setText("User name");
        usernameField = new Text(container, SWT.BORDER);
        layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = 2;
        usernameField.setLayoutData(layoutData);
        usernameField.setToolTipText("Enter the username that will be used to connect to the data source");

        /* password */
        l = new Label(container, SWT.NONE);
        l.setText("Password");
        passwordField = new Text(container, SWT.BORDER | SWT.PASSWORD);
        layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = 2;
        passwordField.setLayoutData(layoutData);
        passwordField.setToolTipText("Enter the password that will be used to connect to the data source");

        /* validation query */
        l = new Label(container, SWT.NONE);
        l.setText("Validation query");
        checkValidConnectionSql = new Text(container, SWT.BORDER);
        layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = 2;
        checkValidConnectionSql.setLayoutData(layoutData);
        checkValidConnectionSql.setToolTipText("Enter the additional JDBC parameters");

        /* auth controls */
        if (getSpecificSettings() instanceof ISpecificSettings)
            getSpecificSettings().createAuthSpecificControl(container);

        /* jdbc parameters */
        l = new Label(container, SWT.NONE);
        l.setText("Data source parameters");
        datasourceParameters = new Text(container, SWT.BORDER);
        layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = 2;
        datasourceParameters.setLayoutData(layoutData);
        // Default general parameter. The schema keys go in the separate text below instead.
        datasourceParameters.setText("importer.useFullSchemaName=false");
        datasourceParameters.setToolTipText("Enter the additional data source parameters (see Help F1 for examples)");

        l = new Label(container, SWT.NONE);
        l.setText("Schema parameters");
        // Holds only the schema pattern and default schema entries. updateDatasourceParams fills
        // it at the end of createControl.
        datasourceSchemaParameters = new Text(container, SWT.BORDER);
        layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = 2;
        datasourceSchemaParameters.setLayoutData(layoutData);
        datasourceSchemaParameters.setText("");
        datasourceSchemaParameters.setToolTipText("Enter the additional data source parameters (see Help F1 for examples)");

        /* specific controls */
        if (getSpecificSettings() instanceof ISpecificSettings)
            getSpecificSettings().createSpecificControl(container);

        /* advanced */
        createAdvancedSettingsSection(container);
        if (shouldCreateTestConnectionButton()) {
            createTestConnectionButton(container);
        }

        // initialization
        initFields();

        setControl(area);
        setPageComplete(true);
        // updateDatasourceParams sets prevSchemaText, and the listener is attached last. As a
        // result, the setText calls above do not reach updateSchemaParams, which dereferences
        // prevSchemaText.
        updateDatasourceParams();
        addModifyListener();
    }

    public void addModifyListener() {
        final Datasource datasourceType = getOwner().getDatasourceType();
        // Mirrors getCurrentTextForSchema: Teradata tracks the database field, and every other
        // type, or Teradata with no database field, tracks the schema field.
        if (datasourceType == Datasource.TERADATA && dbField != null) {
            dbField.addModifyListener(modifyListener);
        } else {
            schemaField.addModifyListener(modifyListener);
        }
    }

    /**
     * With removeDbModifyListener, this stops and restarts tracking of the database field. Both
     * methods do nothing before the field exists.
     */
    public void addDbModifyListener() {
        if (dbField != null) {
            dbField.addModifyListener(modifyListener);
        }
    }

    public void removeDbModifyListener() {
        if (dbField != null) {
            dbField.removeModifyListener(modifyListener);
        }
    }
    
    @Override
    protected boolean shouldcreateJDBCControls() {
        return true;
    }

    public void setHasSchema(boolean hasSchema) {
        this.hasSchema = hasSchema;
    }

    public void setDefaultDatabaseLabel(String label) {
        defaultDbFieldLabel = label;
    }

    /* The schema field can contain the actual schema name or name of the database that corresponds to it.
     * This method returns the actual name of the schema
     */
    public String getDWHSchemaName() {
        if (hasSchema)
            return schemaField.getText();
        else
            return dbField.getText();
    }

    @Override
    public void setDatasourceParametersString(String parameters) {
        // Needs createControl to have run. The schema text is then rebuilt from the schema name in
        // add mode, or reloaded from the DWH schema otherwise.
        datasourceParameters.setText(parameters);
        updateDatasourceParams();
    }

    public void setDefaultSchemaName(String defaultSchema) {
        // SWT fires a modify event on setText, so the listener may rewrite the entries first.
        // updateDatasourceParams then sets them again for the wizard mode.
        schemaField.setText(defaultSchema);
        updateDatasourceParams();
    }

    @Override
    protected DatasourceTemplate createTemplateInternal(boolean skipValidation) throws BackEndException {
        DatasourceTemplate template = super.createTemplateInternal(skipValidation);
        final String datasourceProperties = template.getModelProperties().trim();
        final String extraParams = datasourceSchemaParameters.getText().trim();
        // The comma is added only when both sides are non-empty: a=1 with importer.defaultSchema=S
        // gives a=1,importer.defaultSchema=S, and an empty side gives the other unchanged.
        final String delim = !datasourceProperties.isEmpty() && !extraParams.isEmpty() ? "," : "";
        template.setModelProperties(datasourceProperties + delim + extraParams);
        return template;
    }

    @Override
    protected Set<String> getChangedPropsInternal() {
        Set<String> changedProps = super.getChangedPropsInternal();
        // The null and disposed checks let this run before createControl or after the widgets are
        // gone.
        if(datasourceSchemaParameters!=null && !datasourceSchemaParameters.isDisposed())
            checkAndAddChangedProps(changedProps, datasourceSchemaParameters.getText());
        return changedProps;
    }

    /**
     * Shows or hides the schema text field
     */
    public void setSchemaFieldVisible(boolean visible) {
        hasSchema = visible;
        ((GridData) schemaLabel.getLayoutData()).exclude = !hasSchema;
        ((GridData) schemaField.getLayoutData()).exclude = !hasSchema;
        schemaLabel.setVisible(hasSchema);
        schemaField.setVisible(hasSchema);
        // Changing exclude alone does not move the other rows, so the parent is laid out again.
        schemaField.getParent().layout();
        // In add mode the schema entries depend on hasSchema, so they are rebuilt here.
        updateDatasourceParams();
    }

    @Override
    protected void initFields() {
        super.initFields();
        final String dsParams = datasourceParameters.getText();
        final Map<String, String> params = new ModelPropertiesParser().parse(dsParams);
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
        // Removal goes through the iterator so the map can be changed while it is walked. Keys
        // match ignoring case.
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            if (entry.getKey().equalsIgnoreCase(SCHEMA_PATTERN) || entry.getKey().equalsIgnoreCase(DEFAULT_SCHEMA)) {
                iterator.remove();
            }
        }
        // For example, importer.useFullSchemaName=false,importer.defaultSchema=X becomes
        // importer.useFullSchemaName=false.
        final String cleanedParams = Joiner.on(",").withKeyValueSeparator("=").join(params);
        datasourceParameters.setText(cleanedParams);
        initAdvancedConnectionProperties();
    }

    @Override
    protected String generateConnectionScript() throws BackEndException {
        Set<String> changedProps = getChangedProps();
        final DatasourceTemplate template = getTemplate(true);
        // The schema name sent is the schema field when its row is shown, otherwise the database
        // field.
        return owner.getBackEnd().getDatasourceService().generateDwhConnectionScript(template, getDatasource(), getDWHSchemaName(), changedProps, propsParser);
    }

    /**
     * update datasourceSchemaParameters when changing datasource type or changing schema text field
     */
    private void updateDatasourceParams() {
        // Add mode derives the entries from the typed name. Other modes read them from the DWH
        // schema on the server through UiTools.safeExecute, with a message for failure.
        if (owner.getWizardType()== WizardType.ADD) {
            updateDatasourceParamsBySchema();
        } else {
            UiTools.safeExecute(() -> setExistingDatasourceParams(), "Can't update data source params from existing dwh.", () -> ServerVersion.getServerVersion(owner.getBackEnd()));
        }
        // Baseline for the first comparison in updateSchemaParams.
        prevSchemaText = getCurrentTextForSchema();
    }

    private String getCurrentTextForSchema() {
        final boolean isTeradata = owner.getDatasourceType() == Datasource.TERADATA;
        final String schema;
        if (isTeradata && dbField != null) {
            schema = dbField.getText();
        } else {
            schema = schemaField.getText();
        }
        // Upper-casing here keeps comparisons with prevSchemaText and replaced values in the same
        // case.
        return schema != null && isSchemaUpper() ? schema.toUpperCase() : schema;
    }

    private void setExistingDatasourceParams() throws BackEndException {
        final Schema dwhSchema = owner.getBackEnd().getSchemaService().getDwhSchema();
        // Keys are matched ignoring case, as in initFields.
        final Map<String, String> modelProperties = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        modelProperties.putAll(new ModelPropertiesParser().parse(dwhSchema.getModelProperties()));
        // A missing key gives null, which getSchemaParams treats as absent. If both keys are
        // missing, the schema text is left as it was.
        final String schemaPattern = modelProperties.get(SCHEMA_PATTERN);
        final String defaultSchema = modelProperties.get(DEFAULT_SCHEMA);
        setSchemaParams(schemaPattern, defaultSchema);
    }

    private void setSchemaParams(String schemaPattern, String defaultSchema) {
        final String schemaParams = getSchemaParams(schemaPattern, defaultSchema);
        // A null result leaves the text untouched rather than clearing it.
        if (schemaParams != null) {
            datasourceSchemaParameters.setText(schemaParams);
        }
    }

    /**
     * ("A","B") gives importer.schemaPattern=A,importer.defaultSchema=B, and ("A","null") gives
     * importer.schemaPattern=A. Both invalid gives null. The pattern is used as given, so a quoted
     * list keeps its quotes.
     */
    private String getSchemaParams(String schemaPattern, String defaultSchema) {
        String schemaParams = null;
        if (validParam(schemaPattern)) {
            schemaParams = SCHEMA_PATTERN + "=" + schemaPattern;
        }
        if (validParam(defaultSchema)) {
            final String defaultSchemaParam = DEFAULT_SCHEMA + "=" + defaultSchema;
            if (schemaParams == null) {
                schemaParams = defaultSchemaParam;
            } else {
                schemaParams += "," + defaultSchemaParam;
            }
        }
        return schemaParams;
    }

    private boolean validParam(String value) {
        // The literal text null is rejected in the same way as a blank value.
        if (StringUtils.isNotBlank(value) && !"null".equals(value)) {
            return true;
        }
        return false;
    }

    private String createNewSchemaPattern() {
        final String schemaParams = datasourceSchemaParameters.getText();
        final Matcher matcher = getSchemaMatcher(schemaParams);
        // If there is no schema pattern entry, this returns null. updateSchemaParams then keeps no
        // saved pattern entries when the schema becomes blank.
        if (matcher.find()) {
            final String values = matcher.group(1);
            // With prevSchemaText A and current text C, the values A,B become C,B and are quoted
            // as "C,B" because there is more than one. A single value stays unquoted, and entries
            // that convert to blank are dropped.
            String[] splitted = values.split(",");
            final List<String> newValues = Arrays.stream(splitted)
                    .map(this::convert)
                    .filter(StringUtils::isNotBlank)
                    .collect(Collectors.toList());
            String newSchemaPattern = String.join(",", newValues);
            if (newValues.size() > 1) {
                newSchemaPattern = '"' + newSchemaPattern + '"';
            }
            return newSchemaPattern;
        }
        return null;
    }

    private Matcher getSchemaMatcher(String schemaParams) {
        // The regex is chosen by whether a default schema entry is present anywhere in the text.
        final Pattern pattern = schemaParams.contains(DEFAULT_SCHEMA) ? SCHEMA_PATTERN_REGEX_COMMA : SCHEMA_PATTERN_REGEX_NO_COMMA;
        final Matcher matcher = pattern.matcher(schemaParams);
        return matcher;
    }

    private String createNewDefaultSchema() {
        final String schemaParams = datasourceSchemaParameters.getText();
        final Matcher matcher = DEFAULT_SCHEMA_REGEX.matcher(schemaParams);
        // importer.defaultSchema=A, with prevSchemaText A and current text C, returns C. Any other
        // name is returned unchanged.
        if (matcher.find()) {
            final String value = matcher.group(1);
            return convert(value);
        }
        return null;
    }

    private String convert(String value) {
        String trimmed = value.trim();
        // The comparison uses the trimmed value, but an unmatched value is returned untrimmed, so
        // its spacing is kept.
        return trimmed.equals(prevSchemaText) ? getCurrentTextForSchema() : value;
    }

    private void updateSchemaParams(ModifyEvent e) {
        // Also skips events from programmatic setText calls that did not change the effective
        // text.
        if (prevSchemaText.equals(getCurrentTextForSchema())) return;
        final String newSchema = getCurrentTextForSchema();
        // Example: with prevSchemaText A and schema text
        // importer.schemaPattern="A,B",importer.defaultSchema=A, clearing the field saves B and
        // empties the text. A is dropped because it converts to blank.
        if (StringUtils.isBlank(newSchema)) {
            additionalSchemaPatterns = StringUtils.replace(createNewSchemaPattern(), "\"", "");
            datasourceSchemaParameters.setText("");
        } else if (StringUtils.isBlank(prevSchemaText) && StringUtils.isNotBlank(newSchema)) {
            setSchemaParams(appendSavedPatters(newSchema), newSchema);
            additionalSchemaPatterns = "";
        } else {
            // Renames entries equal to the old name. If neither entry is found, both values are
            // null and the text is left as it was.
            final String newSchemaPattern = createNewSchemaPattern();
            final String newDefaultSchema = createNewDefaultSchema();
            setSchemaParams(newSchemaPattern, newDefaultSchema);
        }
        // Each change becomes the baseline for the next event, so renaming follows the text
        // keystroke by keystroke.
        prevSchemaText = getCurrentTextForSchema();

    }

    private String appendSavedPatters(String newSchema) {
        // With saved B, the name C gives "C,B" in quotes. With nothing saved, it gives C alone.
        return StringUtils.isNotBlank(additionalSchemaPatterns) ? '"' + newSchema + "," + additionalSchemaPatterns + '"' : newSchema;
    }

    /**
     * Updates datasource parameters based on schema
     */
    private void updateDatasourceParamsBySchema() {
        // Cleared first, so a hidden schema row or a blank name leaves add mode with no schema
        // entries. The name S gives importer.schemaPattern=S,importer.defaultSchema=S.
        datasourceSchemaParameters.setText("");
        if (hasSchema && !getDWHSchemaName().trim().isEmpty()) {
            final String schema = getDWHSchemaName().trim();
            setSchemaParams(schema, schema);
        }
    }

    /**
     * Read only in createControl, so it must be set before that call.
     */
    public void setDefaultSchemaValue(String defaultSchemaValue) {
        this.defaultSchemaValue = defaultSchemaValue;
    }

    @Override
    public ISpecificSettings getSpecificSettings() {
        return specificSettings;
    }

    @Override
    public void setSpecificSettings(ISpecificSettings specificSettings) {
        this.specificSettings = specificSettings;
    }

    /**
     * Overridable hooks read in createControl. Each row is shown by default.
     */
    public boolean isHostVisible() {
        return true;
    }

    public boolean isPortVisible() {
        return true;
    }

    public boolean isDbVisible() {
        return true;
    }

    /**
     * Always reads the schema field, unlike getDWHSchemaName, which falls back to the database
     * field.
     */
    public String getSchema() {
        return schemaField.getText();
    }

    protected boolean shouldCreateTestConnectionButton() {
        return true;
    }

    /**
     * When true, the schema text is compared and written in upper case.
     */
    protected boolean isSchemaUpper() {
        return false;
    }

}
