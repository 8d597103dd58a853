/*
 * Extends the JDBC data source page for Teradata with a "Schema parameters" field that holds the
 * importer.schemaPattern and importer.defaultSchema entries. That field is added by the
 * specific-settings controls registered in both constructors. A listener on the database field
 * rewrites both entries whenever the database name changes, swapping the old name for the new one.
 * prevSchemaText remembers the last database text, and additionalSchemaPatterns keeps other
 * patterns while the database is blank, so they return when a name is typed again. In edit mode
 * the two entries are moved out of the general model parameters into this field, and
 * createTemplateInternal appends them back when saving.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource.jdbc;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.Schemas.DatasourceTemplate;
import com.tellenia.dv.gui.admin.backend.Schemas.ModelPropertiesParser;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.IDatasourceWizard;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.dwh.ISpecificSettings;
import com.google.common.base.Joiner;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class DatasourceTeradataParameters extends DatasourceJDBCParameters {

    private static final String SCHEMA_PATTERN = "importer.schemaPattern";
    private static final String DEFAULT_SCHEMA = "importer.defaultSchema";

    /**
     * The comma variant is used when a defaultSchema entry follows. Its greedy group backtracks to
     * the last comma, so for importer.schemaPattern="a,b",importer.defaultSchema=a it captures
     * a,b. The no-comma variant captures up to a quote or the end of the text.
     */
    private static final Pattern SCHEMA_PATTERN_REGEX_COMMA = Pattern.compile(
            SCHEMA_PATTERN + "\\s*=\\s*\"?([^\"]+)\"?\\s*,");
    private static final Pattern SCHEMA_PATTERN_REGEX_NO_COMMA = Pattern.compile(
            SCHEMA_PATTERN + "\\s*=\\s*\"?([^\"]+)\"?\\s*");
    private static final Pattern DEFAULT_SCHEMA_REGEX = Pattern.compile(
            DEFAULT_SCHEMA + "\\s*=\\s*(.+)\\s*");

    private final ModifyListener modifyListener = this::updateSchemaParams;

    private Text datasourceSchemaParameters;
    /**
     * This starts empty, so the first non-blank database name takes the "previously blank" branch
     * of updateSchemaParams.
     */
    private String prevSchemaText = "";
    /**
     * Holds the schema patterns other than the database name, saved when the database field is
     * cleared and reused by appendSavedPatters.
     */
    private String additionalSchemaPatterns;

    public DatasourceTeradataParameters(IDatasourceWizard owner) {
        super(owner);
        setSpecificSettings(new TeradataSpecificControls());
    }

    public DatasourceTeradataParameters(IDatasourceWizard owner, Schema datasource) {
        super(owner, datasource);
        setSpecificSettings(new TeradataSpecificControls());
    }

    @Override
    protected DatasourceTemplate createTemplateInternal(boolean skipValidation) throws BackEndException {
        DatasourceTemplate template = super.createTemplateInternal(skipValidation);
        String datasourceProperties = template.getModelProperties().trim();
        String extraParams = datasourceSchemaParameters.getText().trim();

        // The comma is added only when both parts are non-empty, so neither side leaves a dangling
        // separator.
        if (!datasourceProperties.isEmpty() && !extraParams.isEmpty()) {
            datasourceProperties += ",";
        }

        template.setModelProperties(datasourceProperties + extraParams);
        return template;
    }

    @Override
    protected Set<String> getChangedPropsInternal() {
        Set<String> changedProps = super.getChangedPropsInternal();
        checkAndAddChangedProps(changedProps, datasourceSchemaParameters.getText());
        return changedProps;
    }

    @Override
    protected void initFields() {
        super.initFields();
        if (isEditMode()) {
            setExistingSchemaParams();
            cleanSchemaParametersFromDatasourceParameters();
        }
    }

    private void cleanSchemaParametersFromDatasourceParameters() {
        Map<String, String> params = new ModelPropertiesParser().parse(datasourceParameters.getText());
        // Keys are matched ignoring case, so importer.SchemaPattern is removed as well.
        for (Iterator<Map.Entry<String, String>> iter = params.entrySet().iterator(); iter.hasNext(); ) {
            Map.Entry<String, String> entry = iter.next();
            if (entry.getKey().equalsIgnoreCase(SCHEMA_PATTERN) ||
                    entry.getKey().equalsIgnoreCase(DEFAULT_SCHEMA)) {
                iter.remove();
            }
        }
        String cleanedParams = Joiner.on(",").withKeyValueSeparator("=").join(params);
        datasourceParameters.setText(cleanedParams);
    }

    private void updateSchemaParams(ModifyEvent e) {
        // Trace with the schema field holding
        // importer.schemaPattern="sales,extra",importer.defaultSchema=sales and prevSchemaText
        // "sales". Clearing the database saves "extra" and empties the field. Typing "hr"
        // afterwards gives importer.schemaPattern="hr,extra",importer.defaultSchema=hr. Changing
        // "hr" to "hrx" rewrites only the entries equal to "hr".
        if (prevSchemaText.equals(getCurrentTextForSchema())) {
            return;
        }
        String newSchema = getCurrentTextForSchema();
        if (StringUtils.isBlank(newSchema)) {
            String currentSchemaPattern = createNewSchemaPattern();
            // convert maps entries equal to the old name to the now-blank text, and the blank
            // filter drops them, so only the other patterns are saved, with their quotes stripped.
            additionalSchemaPatterns = currentSchemaPattern == null ? "" : currentSchemaPattern.replace("\"", "");
            datasourceSchemaParameters.setText("");
        } else if (StringUtils.isBlank(prevSchemaText) && StringUtils.isNotBlank(newSchema)) {
            setSchemaParams(appendSavedPatters(newSchema), newSchema);
            additionalSchemaPatterns = "";
        } else {
            String newSchemaPattern = createNewSchemaPattern();
            String newDefaultSchema = createNewDefaultSchema();
            setSchemaParams(newSchemaPattern, newDefaultSchema);
        }
        // This is updated after each handled change, so every keystroke compares against the text
        // of the previous one.
        prevSchemaText = getCurrentTextForSchema();
    }

    private String createNewSchemaPattern() {
        String schemaParams = datasourceSchemaParameters.getText();
        Matcher matcher = getSchemaMatcher(schemaParams);
        if (matcher.find()) {
            String values = matcher.group(1);
            String[] splitted = values.split(",");
            List<String> newValues = Arrays.stream(splitted)
                    .map(this::convert)
                    .filter(StringUtils::isNotBlank)
                    .collect(Collectors.toList());
            String newSchemaPattern = String.join(",", newValues);
            // Quotes are added only for several patterns, because a single value has no inner
            // comma to protect.
            if (newValues.size() > 1) {
                newSchemaPattern = new StringBuilder("\"")
                        .append(newSchemaPattern)
                        .append("\"")
                        .toString();
            }
            return newSchemaPattern;
        }
        // Null means the field has no schemaPattern entry; getSchemaParams then leaves that entry
        // out.
        return null;
    }

    private String getCurrentTextForSchema() {
        if (dbField != null) {
            return dbField.getText();
        }
        return "";
    }

    private String createNewDefaultSchema() {
        String schemaParams = datasourceSchemaParameters.getText();
        Matcher matcher = DEFAULT_SCHEMA_REGEX.matcher(schemaParams);
        if (matcher.find()) {
            String value = matcher.group(1);
            return convert(value);
        }
        return null;
    }


    private String convert(String value) {
        String trimmed = value.trim();
        // The comparison uses the trimmed value, but a value that does not match is returned
        // untrimmed.
        return trimmed.equals(prevSchemaText) ? getCurrentTextForSchema() : value;
    }

    private Matcher getSchemaMatcher(String schemaParams) {
        Pattern pattern = schemaParams.contains(DEFAULT_SCHEMA)
                ? SCHEMA_PATTERN_REGEX_COMMA
                : SCHEMA_PATTERN_REGEX_NO_COMMA;
        return pattern.matcher(schemaParams);
    }

    private String appendSavedPatters(String newSchema) {
        return StringUtils.isNotBlank(additionalSchemaPatterns)
                ? new StringBuilder("\"").append(newSchema).append(",").append(additionalSchemaPatterns).append("\"")
                .toString()
                : newSchema;
    }

    private void setExistingSchemaParams() {
        Map<String, String> modelProperties = new ModelPropertiesParser().parse(getDatasource().getModelProperties());
        String schemaPattern = getIgnoreCase(modelProperties, SCHEMA_PATTERN);
        String defaultSchema = getIgnoreCase(modelProperties, DEFAULT_SCHEMA);
        setSchemaParams(schemaPattern, defaultSchema);
    }

    private static String getIgnoreCase(Map<String, String> map, String key) {
        // An exact lookup comes first; otherwise the first case-insensitive match in the map's
        // iteration order wins.
        String value = map.get(key);
        if (value != null) {
            return value;
        }
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(key)) {
                return entry.getValue();
            }
        }
        return null;
    }

    private void setSchemaParams(String schemaPattern, String defaultSchema) {
        String schemaParams = getSchemaParams(schemaPattern, defaultSchema);
        // When neither value is valid, the field keeps its current text instead of being cleared.
        if (schemaParams != null) {
            datasourceSchemaParameters.setText(schemaParams);
        }
    }

    /**
     * Both valid gives importer.schemaPattern=hr,importer.defaultSchema=hr; only the default gives
     * importer.defaultSchema=hr; neither gives null.
     */
    private String getSchemaParams(String schemaPattern, String defaultSchema) {
        String schemaParams = null;
        if (validParam(schemaPattern)) {
            schemaParams = new StringBuilder(SCHEMA_PATTERN).append("=").append(schemaPattern).toString();
        }
        if (validParam(defaultSchema)) {
            String defaultSchemaParam = new StringBuilder(DEFAULT_SCHEMA).append("=")
                    .append(defaultSchema).toString();
            if (schemaParams == null) {
                schemaParams = defaultSchemaParam;
            } else {
                schemaParams += "," + defaultSchemaParam;
            }
        }
        return schemaParams;
    }

    private boolean validParam(String value) {
        // The literal string "null" counts as missing, like a blank value.
        if (StringUtils.isNotBlank(value) && !"null".equals(value)) {
            return true;
        }
        return false;
    }

    private class TeradataSpecificControls implements ISpecificSettings {
        @Override
        public void createSpecificControl(Composite container) {
            // schema parameters
            Label label = new Label(container, SWT.NONE);
            label.setText("Schema parameters");
            datasourceSchemaParameters = new Text(container, SWT.BORDER);
            GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
            layoutData.horizontalSpan = 2;
            datasourceSchemaParameters.setLayoutData(layoutData);
            datasourceSchemaParameters.setToolTipText("Enter the additional data source parameters (see Help F1 for examples)");

            // dbField comes from the superclass and must already exist when this runs; its
            // listener drives updateSchemaParams.
            dbField.addModifyListener(modifyListener);
        }

        @Override
        public void createAuthSpecificControl(Composite container) {
        }
    }
}
