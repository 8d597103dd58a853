/*
 * Holds one display property of a query plan node and turns its raw plan values into text for the
 * plan view. Each value is rewritten as it is added, based on the property name and the owning
 * node's name, and `getTextValue` later renders the stored values as a header plus lines. The
 * "Columns" property is shown either in full up to a cap or, after path highlighting, as only the
 * columns on the selected path. Several internal properties render as null so they drop out of
 * node text.
 */
package com.tellenia.dv.gui.admin.studio.ui.view.plan;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class LineageProperty extends Property {

	/**
	 * Cap on how many column lines are shown when no highlight presentation is set; any extra
	 * columns are replaced by the shortcut marker.
	 */
	private static final int MAX_ALLOWED_COLUMNS = 3;

	private static final String MORE_COLUMNS_SHORTCUT = ".....";

	private final PlanNode node;

	/**
	 * Newline-joined subset of columns on the highlighted path, set by the path highlighter; null
	 * or blank means the capped full list is shown.
	 */
	private String columnsPresentation;

	public LineageProperty(String name, PlanNode node) {
		super(name);
		this.node = node;
	}

	@Override
	public void addValue(String value) {
		// Values are normalized before storage, so every stored value is already in its display
		// form.
		super.addValue(getPropertyValue(value));
	}

	/**
	 * The Group and Sort checks must come first because they also apply to properties named
	 * "Columns". Example on a Group node: "{a=x, b=y}" becomes "x, y". A Mapping value "{a=b}"
	 * becomes "a is b", the " is " form that the path highlighter splits symbol maps on.
	 */
	private String getPropertyValue(String value) {
		if (isGroupColumns()) {
			return getGroupAliases(value);
		}
		if (isSortCols()) {
			return getSortAliases(value);
		}
		if (getName().equals("Mapping") || getName().equals("EXPOSED_SYMBOL_MAP")) {
			return value.replace("=", " is ").replace("{", "").replace("}", "");
		}
		if (getName().equals("Columns") || getName().equals("Condition")
				|| getName().equals("EXPOSED_OUTPUT_COLS")) {
			return value.replace("[", "").replace("]", "");
		}
		return value;
	}

	@Override
	public String getTextValue() {
		// Returning null hides these properties, because PlanNode joins property texts with
		// skipNulls.
		if (getName().contains("Child ") || getName().contains("Mapping")
				|| getName().contains("EXPOSED_OUTPUT_COLS") || getName().contains("EXPOSED_SYMBOL_MAP")) {
			return null;
		}
		StringBuilder builder = new StringBuilder();
		if (!getValues().isEmpty()) {
			String propertyName = getPropertyName();
			if (propertyName != null) {
				builder.append(propertyName);
			}
			appendPropertyLines(builder);
			// A name property has no header and is followed by a line break instead.
			if (DataLineageUtil.isNameProperty(this)) {
				builder.append(System.lineSeparator());
			}
			return builder.toString();
		}
		return null;
	}

	private String getPropertyName() {
		if (DataLineageUtil.isNameProperty(this)) {
			return null;
		}
		// "Owner" keeps its value on the header line; every other property puts its values on the
		// lines after the header.
		if (isOwnerProperty()) {
			return getName() + ": ";
		}
		return getName() + ":" + System.lineSeparator();
	}

	private boolean isOwnerProperty() {
		return "Owner".equals(getName());
	}

	private void appendPropertyLines(StringBuilder builder) {
		List<String> values = getValues();
		if ("Columns".equals(getName())) {
			// Only the first stored value is split into columns.
			String propertyValues = getValues().get(0);
			List<String> splittedValues = DataLineageUtil.getSplittedValues(propertyValues);
			int valuesNum = splittedValues.size();
			if (StringUtils.isNotBlank(this.columnsPresentation)) {
				builder.append(this.columnsPresentation);
				// The shortcut is added when the full column count exceeds the number of
				// presentation lines. Example: 5 columns with presentation "a\nb" gives 5 > 2, so
				// "....." is appended.
				if (shouldAppendShortcut(valuesNum)) {
					builder.append("\n");
					builder.append(MORE_COLUMNS_SHORTCUT);
				}
				return;
			}
			// toIndex is min(valuesNum, 3). Example: 5 columns keeps the first 3 and adds "....."
			// as a fourth line.
			int toIndex = valuesNum < MAX_ALLOWED_COLUMNS ? valuesNum : MAX_ALLOWED_COLUMNS;
			List<String> allowedValues = splittedValues.subList(0, toIndex);
			if (valuesNum > MAX_ALLOWED_COLUMNS) {
				allowedValues.add(MORE_COLUMNS_SHORTCUT);
			}
			String formattedValues = String.join(System.lineSeparator(), allowedValues);
			values = Collections.singletonList(formattedValues);
		}
		// The list is appended in its `toString` form, which is bracketed and comma-separated.
		builder.append(values);
	}

	private boolean shouldAppendShortcut(int valuesNum) {
		// Splits on "\n", which matches the separator the highlighter uses when it builds the
		// presentation.
		String[] columnsPresentations = this.columnsPresentation.split("\\n");
		if (valuesNum > columnsPresentations.length) {
			return true;
		}
		return false;
	}

	@Override
	public List<String> getValues() {
		// Every read of values in this class goes through this formatted view, not through the raw
		// inherited list.
		return DataLineageUtil.formatPropertyValues(this, values);
	}

	private String getGroupAliases(String value) {
		value = value.replace("{", "").replace("}", "");
		List<String> aliases = Arrays.stream(value.split(",")).map(e -> e.split("=")).map(this::getAlias)
				.collect(Collectors.toList());
		return String.join(", ", aliases);
	}

	private String getSortAliases(String value) {
		value = value.replace("[", "").replace("]", "");
		// Keeps the alias after " AS "; for example, "[x AS y]" becomes "y".
		List<String> aliases = Arrays.stream(value.split(",")).map(e -> e.split("\\s+AS\\s+")).map(this::getAlias)
				.collect(Collectors.toList());
		return String.join(", ", aliases);
	}

	private String getAlias(String[] splitted) {
		// Two parts take the right side; no separator, or more than one, falls back to the first
		// part.
		return splitted.length == 2 ? splitted[1] : splitted[0];
	}

	private boolean isGroupColumns() {
		if ("Group".equals(node.getName()) && "Columns".equals(getName())) {
			return true;
		}
		return false;
	}

	private boolean isSortCols() {
		if ("Sort".equals(node.getName()) && "Columns".equals(getName())) {
			return true;
		}
		return false;
	}

	/**
	 * Passing null clears the highlight, so the capped full column list is shown again.
	 */
	public void setColumnsPresentation(String columnsPresentation) {
		this.columnsPresentation = columnsPresentation;
	}

}
