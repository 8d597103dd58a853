/*
 * Keeps a separate schema-parameters text field, holding importer.schemaPattern and
 * importer.defaultSchema, in step with a source text field, and merges it back into a datasource
 * template. initSchemaParamsField moves those two keys out of the datasource-parameters field and
 * loads them from a saved properties string into the schema field. After that, every edit of the
 * source field fires updateSchemaParams, which rewrites each schema entry equal to the previous
 * source text (prevSchemaText) into the new text. appendSchemaParams joins the schema field back
 * onto the template's model properties before it is saved.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource;

import com.tellenia.dv.gui.admin.backend.Schemas.DatasourceTemplate;
import com.tellenia.dv.gui.admin.backend.Schemas.ModelPropertiesParser;
import com.google.common.base.Joiner;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.widgets.Text;

public class SchemaParamsSynchronizer {
    private static final String SCHEMA_PATTERN = "importer.schemaPattern";
    private static final String DEFAULT_SCHEMA = "importer.defaultSchema";
    /**
     * Used when the text also holds the default-schema key: the captured value must end at a
     * comma, so for importer.schemaPattern="A,B",importer.defaultSchema=A group 1 is A,B without
     * the quotes and without the default-schema pair.
     */
    private static final Pattern SCHEMA_PATTERN_REGEX_COMMA = Pattern.compile(SCHEMA_PATTERN + "\\s*=\\s*\"?([^\"]+)\"?\\s*,");
    /**
     * Without a trailing comma, the captured value runs to the end of the text or to the next
     * double quote.
     */
    private static final Pattern SCHEMA_PATTERN_REGEX_NO_COMMA = Pattern.compile(SCHEMA_PATTERN + "\\s*=\\s*\"?([^\"]+)\"?\\s*");
    /**
     * Group 1 takes the rest of the text after the equals sign, trailing spaces included; convert
     * trims it only for comparison.
     */
    private static final Pattern DEFAULT_SCHEMA_REGEX = Pattern.compile(DEFAULT_SCHEMA + "\\s*=\\s*(.+)\\s*");
    private final Text sourceField;
    private final Text datasourceParamsField;
    private final Text schemaParamsField;
    /**
     * The source text as it was after the last handled edit; convert matches schema entries
     * against it, so it must still hold the old value while an update runs.
     */
    private String prevSchemaText = "";
    /**
     * Pattern entries left over when the source text is blanked, kept without quotes so they can
     * be re-added once a new schema is typed.
     */
    private String additionalSchemaPatterns;
    /**
     * When set, the source text is upper-cased before it is compared or written into the schema
     * parameters.
     */
    private boolean isSchemaUpper;

    public SchemaParamsSynchronizer(Text sourceField, Text datasourceParamsField, Text schemaParamsField) {
        this.sourceField = sourceField;
        this.datasourceParamsField = datasourceParamsField;
        this.schemaParamsField = schemaParamsField;
        this.sourceField.addModifyListener(this::updateSchemaParams);
    }

    /**
     * Adds a separating comma only when both parts are non-empty, e.g. "a=1" plus
     * "importer.defaultSchema=S" gives "a=1,importer.defaultSchema=S", while an empty side adds no
     * comma.
     */
    public void appendSchemaParams(DatasourceTemplate template) {
        String datasourceProperties = template.getAllModelProperties().trim();
        String extraParams = schemaParamsField.getText().trim();
        if(!datasourceProperties.isEmpty() && !extraParams.isEmpty()) {
            datasourceProperties += ",";
        }
        template.setModelProperties(datasourceProperties + extraParams);
    }

    public void initSchemaParamsField(String modelPropertiesStr) {
        cleanSchemaParametersFromDatasourceParameters();
        setExistingSchemaParams(modelPropertiesStr);
    }

    /**
     * Keys are matched ignoring case and the remaining pairs are rejoined as key=value separated
     * by commas.
     */
    private void cleanSchemaParametersFromDatasourceParameters() {
        Map<String, String> params = new ModelPropertiesParser().parse(datasourceParamsField.getText());
        Iterator<Map.Entry<String, String>> iter = params.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            if (entry.getKey().equalsIgnoreCase(SCHEMA_PATTERN) || entry.getKey().equalsIgnoreCase(DEFAULT_SCHEMA)) {
                iter.remove();
            }
        }
        String cleanedParams = Joiner.on(",").withKeyValueSeparator("=").join(params);
        datasourceParamsField.setText(cleanedParams);
    }

    private void setExistingSchemaParams(String modelPropertiesStr) {
        // Keys are matched ignoring case, as in cleanSchemaParametersFromDatasourceParameters.
        Map<String, String> modelProperties = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        modelProperties.putAll(new ModelPropertiesParser().parse(modelPropertiesStr));
        String schemaPattern = modelProperties.get(SCHEMA_PATTERN);
        String defaultSchema = modelProperties.get(DEFAULT_SCHEMA);
        setSchemaParams(schemaPattern, defaultSchema);
    }

    /**
     * Three cases: the source is blanked, a schema is typed into a blank source, or one schema
     * name is replaced by another.
     */
    private void updateSchemaParams(ModifyEvent e) {
        if (prevSchemaText.equals(getCurrentTextForSchema())) {
            return;
        }

        String newSchema = getCurrentTextForSchema();
        // Example: importer.schemaPattern="OLD,X" with prevSchemaText OLD; convert turns OLD into
        // a blank that is then filtered out, so only X is kept in additionalSchemaPatterns and the
        // field is emptied.
        if (StringUtils.isBlank(newSchema)) {
            String currentSchemaPattern = createNewSchemaPattern();
            additionalSchemaPatterns = currentSchemaPattern == null ? null : currentSchemaPattern.replace("\"", "");//TODO what to do when there are multiple patterns + we remove teh first one
            schemaParamsField.setText("");
        } else if(StringUtils.isBlank(prevSchemaText) && StringUtils.isNotBlank(newSchema)) {
            setSchemaParams(appendSavedPatters(newSchema), newSchema);
            additionalSchemaPatterns = "";
        } else {
            String newSchemaPattern = createNewSchemaPattern();
            String newDefaultSchema = createNewDefaultSchema();
            setSchemaParams(newSchemaPattern, newDefaultSchema);
        }

        // Assigned last, because createNewSchemaPattern and createNewDefaultSchema read the
        // previous value through convert.
        prevSchemaText = getCurrentTextForSchema();
    }

    /**
     * Returns null when the field has no schemaPattern key; entries that become blank after
     * conversion are dropped.
     */
    private String createNewSchemaPattern() {
        String schemaParams = schemaParamsField.getText();
        Matcher matcher = getSchemaMatcher(schemaParams);

        if (matcher.find()) {
            String values = matcher.group(1);
            String[] splitted = values.split(",");
            List<String> newValues = Arrays.stream(splitted).map(this::convert).filter(StringUtils::isNotBlank)
                    .collect(Collectors.toList());
            String newSchemaPattern = String.join(",", newValues);
            // Two or more entries are joined with commas, so the value is quoted to keep it as one
            // property value; a single entry stays unquoted.
            if (newValues.size() > 1) {
                newSchemaPattern = new StringBuilder().
                        append("\"").
                        append(newSchemaPattern).
                        append("\"").toString();
            }
            return newSchemaPattern;
        }

        return null;
    }

    private String getCurrentTextForSchema() {
        if(sourceField != null) {
            return this.isSchemaUpper ? sourceField.getText().toUpperCase() : sourceField.getText();
        } else {
            return "";
        }
    }

    private String createNewDefaultSchema() {
        String schemaParams = schemaParamsField.getText();
        Matcher matcher = DEFAULT_SCHEMA_REGEX.matcher(schemaParams);
        if (matcher.find()) {
            String value = matcher.group(1);
            return convert(value);
        }
        return null;
    }

    /**
     * Compares the trimmed entry but returns the untrimmed original when it does not match, so the
     * spacing of other entries is kept.
     */
    private String convert(String value) {
        String trimmed = value.trim();
        return trimmed.equals(prevSchemaText) ? getCurrentTextForSchema() : value;
    }

    private Matcher getSchemaMatcher(String schemaParams) {
        Pattern pattern = schemaParams.contains(DEFAULT_SCHEMA) ? SCHEMA_PATTERN_REGEX_COMMA : SCHEMA_PATTERN_REGEX_NO_COMMA;
        return pattern.matcher(schemaParams);
    }

    /**
     * Quotes the combined list, e.g. NEW plus saved X gives "NEW,X"; with nothing saved the new
     * schema is returned as is.
     */
    private String appendSavedPatters(String newSchema) {
        return StringUtils.isNotBlank(additionalSchemaPatterns)
                ? new StringBuilder()
                .append("\"")
                .append(newSchema)
                .append(",")
                .append(additionalSchemaPatterns)
                .append("\"")
                .toString()
                : newSchema;
    }

    private void setSchemaParams(String schemaPattern, String defaultSchema) {
        String schemaParams = getSchemaParams(schemaPattern, defaultSchema);
        if (schemaParams != null) {
            schemaParamsField.setText(schemaParams);
        }
    }

    /**
     * Pattern first, then the default schema; returns null when neither value is valid, and
     * setSchemaParams then leaves the field unchanged.
     */
    private String getSchemaParams(String schemaPattern, String defaultSchema) {
        String schemaParams = null;
        if (validParam(schemaPattern)) {
            schemaParams = SCHEMA_PATTERN + "=" + schemaPattern;
        }
        if (validParam(defaultSchema)) {
            String defaultSchemaParam = DEFAULT_SCHEMA + "=" + defaultSchema;
            if (schemaParams == null) {
                schemaParams = defaultSchemaParam;
            } else {
                schemaParams += "," + defaultSchemaParam;
            }
        }
        return schemaParams;
    }

    private boolean validParam(String value) {
        // Rejects blank values and the literal text null.
        if (StringUtils.isNotBlank(value) && !"null".equals(value)) {
            return true;
        }
        return false;
    }

    public void setSchemaUpper(boolean isSchemaUpper) {
        this.isSchemaUpper = isSchemaUpper;
    }
}
