/*
 * Static helpers shared by the lineage parser and label provider. They hold the raw plan property
 * names and their display names, test LineageProperty instances by exact name, and normalize value
 * text. Raw values are split on commas outside parentheses, then trimmed and reshaped per
 * property: two-line Materialized values are joined, Type values are lowercased, and comma spacing
 * is unified. The alias helpers split path values around an uppercase AS keyword.
 */
package com.tellenia.dv.gui.admin.studio.ui.view.plan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class DataLineageUtil {

    public static final String CHILD_PROPERTY_PREFIX = "Child";
    public static final String OUTPUT_COLS_NAME = "OUTPUT_COLS";
    public static final String SYMBOL_MAP_NAME = "SYMBOL_MAP";
    public static final String MAPPING_PROPERTY_NAME = "Mapping";
    public static final String COLUMNS_PROPERTY_NAME = "Columns";
    public static final String JOIN_CRITERIA_NAME = "JOIN_CRITERIA";
    public static final String CONDITION_PROPERTY_NAME = "Condition";
    public static final String JOIN_TYPE_NAME = "JOIN_TYPE";
    public static final String JOIN_TYPE_PROPERTY_NAME = "Type";
    public static final String SELECT_CRITERIA_NAME = "SELECT_CRITERIA";
    public static final String SELECTION_PROPERTY_NAME = "Selection";
    /**
     * Needs whitespace on both sides of AS and is case-sensitive, so a lowercase "as" never splits
     * a value.
     */
    public static final String ALIAS_KEYWORD_REGEX = "\\s+AS\\s+";
    public static final String GROUP_NODE_NAME = "Group";
    public static final String SORT_NODE_NAME = "Sort";
    public static final String MATERIALIZED_PROPERTY_ORIGINAL = "REC_OPT_LAST_MATERIALIZED";
    public static final String MATERIALIZED_PROPERTY_NEW = "Materialized";
    public static final String NAME_PROPERTY_ORIGINAL = "name";
    public static final String NAME_PROPERTY_NEW = "Name";
    public static final String TYPE_PROPERTY_NAME = "type";
    public static final String OWNER_PROPERTY_ORIGINAL = "owner";
    public static final String OWNER_PROPERTY_NEW = "Owner";
    public static final String EXPOSED_COLS_NAME = "EXPOSED_OUTPUT_COLS";
    public static final String EXPOSED_SYMBOL_MAP_NAME = "EXPOSED_SYMBOL_MAP";
    public static final String SET_OPERATION_PROPERTY_NAME = "SET_OPERATION";
    public static final String USE_ALL_PROPERTY_NAME = "USE_ALL";
    public static final String WARNINGS_PROPERTY_NAME = "WARNINGS";
    public static final String FILE_DIRECTORY_NAME = "FILE_DIRECTORY";
    public static final String FILE_DIRECTORY_PROPERTY_NAME = "Directory";

    public static List<String> getMenuEntries(String original) {
        return normalizeOutputColsValue(original);
    }

    /**
     * Square brackets are removed everywhere, including inside values, before splitting, e.g. "[a,
     * f(b, c)]" gives [a, f(b, c)].
     */
    public static List<String> normalizeOutputColsValue(String original) {
        // first remove all occurrences of "[" and "]"
        String noBrackets = original.replaceAll("\\[|\\]", StringUtils.EMPTY);
        return getSplittedValues(noBrackets);
    }

    public static List<PlanNode> filterEmptyNodes(List<PlanNode> nodes) {
        return nodes.stream().filter(DataLineageUtil::isNotEmpty)
                .collect(Collectors.toList());
    }

    /**
     * A node counts as non-empty when at least one property name does not start with Child; a node
     * with no properties, or with only Child properties, is empty.
     */
    public static boolean isNotEmpty(PlanNode node) {

        for (Property property : node.getProperties()) {
            if (!property.getName().startsWith(DataLineageUtil.CHILD_PROPERTY_PREFIX)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each is*Property test matches only LineageProperty instances and compares the display name
     * exactly, so the parser's renamed names apply: "Name" for names, but "type" for types.
     */
    public static boolean isNameProperty(Property property) {
        if (property instanceof LineageProperty) {
            return DataLineageUtil.NAME_PROPERTY_NEW.equals(property.getName());
        }
        return false;
    }

    public static boolean isTypeProperty(Property property) {
        if (property instanceof LineageProperty) {
            return DataLineageUtil.TYPE_PROPERTY_NAME.equals(property.getName());
        }
        return false;
    }

    public static boolean isSetOperationProperty(Property property) {
        if (property instanceof LineageProperty) {
            return DataLineageUtil.SET_OPERATION_PROPERTY_NAME.equals(property.getName());
        }
        return false;
    }

    public static boolean isUseAllProperty(Property property) {
        if (property instanceof LineageProperty) {
            return DataLineageUtil.USE_ALL_PROPERTY_NAME.equals(property.getName());
        }
        return false;
    }

    public static boolean isWarningsProperty(Property property) {
        if (property instanceof LineageProperty) {
            return DataLineageUtil.WARNINGS_PROPERTY_NAME.equals(property.getName());
        }
        return false;
    }

    public static boolean isUseAllPropertyTrue(Property property) {
        if (isUseAllProperty(property)) {
            String useAllValue = property.getFirstValue();
            // The first value is lowercased and compared with "true", so "TRUE" and "True" both
            // count. The value must not be null, since toLowerCase is called on it directly.
            return Boolean.TRUE.toString().equals(useAllValue.toLowerCase());
        }
        return false;
    }

    public static boolean isColsProperty(Property property) {
        if (property instanceof LineageProperty) {
            return DataLineageUtil.COLUMNS_PROPERTY_NAME.equals(property.getName());
        }
        return false;
    }

    public static boolean isExposedColsProperty(Property property) {
        if (property instanceof LineageProperty) {
            return DataLineageUtil.EXPOSED_COLS_NAME.equals(property.getName());
        }
        return false;
    }

    /**
     * The steps run in a fixed order: trim each value, join two-line Materialized values,
     * lowercase Type values, then normalize commas. For example, " INNER , LEFT " under Type
     * becomes "inner, left".
     */
    public static List<String> formatPropertyValues(Property property, List<String> values) {
        // remove leading and trailing whitespaces
        List<String> trimmedValues = trimValues(values);
        trimmedValues = trimMaterializedProp(property, trimmedValues);
        trimmedValues = lowerCaseJoinType(property, trimmedValues);
        // normalize the separators of comma separated parts inside each value
        return trimmedValues.stream()
                .map(DataLineageUtil::trimValue)
                .collect(Collectors.toList());
    }

    /**
     * Splits only at commas where the running parenthesis count is exactly zero, e.g. "a, f(b, c),
     * d" gives [a, f(b, c), d].
     */
    public static List<String> getSplittedValues(String propertyValues) {
        List<String> res = new ArrayList<>();

        int openBracketCount = 0; // we have to count brackets count because we don't want to split between '(' and ')' characters

        // The loop stops as soon as the remaining text holds no comma, so the last segment is
        // never scanned.
        for (int i = 0; i < propertyValues.length() && propertyValues.contains(","); i++) {
            char ch = propertyValues.charAt(i);
            if (ch == ')') {
                openBracketCount--;
            } else if (ch == '(') {
                openBracketCount++;
            } else if (ch == ',' && openBracketCount == 0) {
                // Adjacent separators add an empty string here, e.g. "a,,b" gives [a, "", b]; only
                // a blank remainder at the end is dropped.
                res.add(propertyValues.substring(0, i).trim());
                propertyValues = propertyValues.substring(i + 1);
                // After the processed prefix is cut off, i is set to -1 so that the loop's
                // increment restarts the scan at index 0 of the shorter string.
                i = -1;
            }
        }

        // Blank or comma-free input reaches this point with nothing split, giving either an empty
        // list or a single trimmed element.
        if (StringUtils.isNotBlank(propertyValues)) {
            res.add(propertyValues.trim());
        }

        return res;
    }

    /**
     * The copy has the same name and is bound to the given node; each value is added to it one at
     * a time through addValue.
     */
    public static LineageProperty clone(PlanNode node, LineageProperty original) {
        LineageProperty clone = new LineageProperty(original.getName(), node);
        original.getValues().stream()
                .forEach(clone::addValue);
        return clone;
    }

    /**
     * Keeps the part before the first " AS ", e.g. "t.col AS c" gives "t.col"; a value without AS
     * is only trimmed.
     */
    public static String removeAlias(String pathValue) {
        return pathValue.split(DataLineageUtil.ALIAS_KEYWORD_REGEX)[0].trim();
    }

    /**
     * Returns the part after the first AS, e.g. "t.col AS c" gives "c", or the whole trimmed value
     * when there is no alias.
     */
    public static String getExistingAlias(String pathValue) {
        String[] values = pathValue.split(DataLineageUtil.ALIAS_KEYWORD_REGEX);
        return values.length > 1 ? values[1].trim() : values[0].trim();
    }

    private static List<String> trimValues(List<String> values) {
        return values.stream().map(String::trim).collect(Collectors.toList());
    }

    private static String trimValue(String value) {
        // Ignores parentheses and drops trailing empty parts from split, e.g. "f(a,b) ," gives
        // "f(a, b)".
        List<String> trimmed = Arrays.stream(value.split(","))
                .map(String::trim)
                .collect(Collectors.toList());
        return String.join(", ", trimmed);
    }

    private static List<String> lowerCaseJoinType(Property property, List<String> values) {
        // The test is against "Type", the display name that getPropertyName gives JOIN_TYPE, so
        // only join types are lowercased.
        if (!JOIN_TYPE_PROPERTY_NAME.equals(property.getName())) {
            return values;
        }
        return values.stream().map(String::toLowerCase).collect(Collectors.toList());
    }

    private static List<String> trimMaterializedProp(Property property, List<String> values) {
        if (!MATERIALIZED_PROPERTY_NEW.equals(property.getName())) {
            return values;
        }
        List<String> trimmed = new ArrayList<>(values.size());
        for (String value : values) {
            String[] splitted = value.split("\n");
            // Only values of exactly two lines are joined with a single space, e.g. "x\n y" gives
            // "x y"; values of one line or of three or more lines are kept as they are.
            if (splitted.length == 2) {
                String trimmedValue = new StringBuilder(splitted[0].trim()).append(" ").append(splitted[1].trim()).toString();
                trimmed.add(trimmedValue);
            } else {
                trimmed.add(value);
            }
        }
        return trimmed;
    }

    public static boolean shouldShowWarnings(Object obj) {
        if (obj instanceof PlanNode) {
            PlanNode node = (PlanNode) obj;
            // A PlanNode must return non-null presentable warnings here; anything that is not a
            // PlanNode never shows warnings.
            String presentableWarnings = node.getPresentableWarnings();
            return !presentableWarnings.isEmpty();
        }
        return false;
    }

}
