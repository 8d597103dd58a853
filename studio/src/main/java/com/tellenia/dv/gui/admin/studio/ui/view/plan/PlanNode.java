/*
 * A node in a query plan tree, holding its name, parent, children and an ordered list of
 * properties. It builds the node's label and tooltip text by joining the properties' renderings,
 * reads optimization ids from the REC_OPT_IDS property, and carries the path flag set during
 * lineage highlighting. Warnings are collected as they are added and formatted into a single
 * cached string when first requested.
 */
package com.tellenia.dv.gui.admin.studio.ui.view.plan;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a query plan node
 */
public class PlanNode {

	/**
	 * Used as the display name that replaces "AccessNode", and matched by the label provider to
	 * choose the access icon.
	 */
	public static final String ACCESS_NODE = "Source Access";
	
	private String name;
	private String presentableName;
	private String presentableNameSuffix;
	private PlanNode superNode;
	private List<PlanNode> nodes = new ArrayList<>();
	private List<Property> properties = new ArrayList<>();
	/**
	 * A LinkedHashMap keeps entries in insertion order.
	 */
	private Map<String, String> matTableToReplicationDateMap = new LinkedHashMap<>();

	/**
	 * Set and cleared by NodePathHighlighter when marking a lineage path.
	 */
	private boolean isPathPart;
	
	/**
	 * When true, the name is followed by a line break and properties are separated by "\n" instead
	 * of ",\n".
	 */
	private boolean customSerialization;
	
	private List<String> warnings = new ArrayList<>();
	
	/**
	 * Built on the first call to `getPresentableWarnings` and returned unchanged after that.
	 */
	private String presentableWarnings = null;

	public PlanNode(String name, PlanNode superNode) {
		this.name = name;
		this.superNode = superNode;
	}

	/**
	 * Displayed name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Contained nodes
	 */
	public List<PlanNode> getNodes() {
		return this.nodes;
	}
	
	public boolean isOptimized() {
		return !getOptimizationIds().isEmpty();
	}
	
	public List<Long> getOptimizationIds() {
		Property recOptIds = getPropertyByName("REC_OPT_IDS");
		if (recOptIds != null && !recOptIds.getValues().isEmpty()) {
			List<Long> ids = new ArrayList<>();
			// Only the first value is read. Example: "12, x, 7" yields [12, 7], because
			// non-numeric entries are skipped.
			for (String val : recOptIds.getValues().get(0).split(",")) {
				try {
					ids.add(Long.valueOf(val.trim()));
				} catch (NumberFormatException e) {
					// non-numeric ids are skipped
				}
			}
			return ids;
		}
		return Collections.emptyList();
	}

	/**
	 * Node's properties
	 */
	public List<Property> getProperties() {
		return this.properties;
	}

	public PlanNode getSuperNode() {
		return this.superNode;
	}

	public Property getPropertyByName(String propertyName) {
		for (Property property : properties) {
			// Names are compared case-insensitively and the first match wins.
			if (property.getName().equalsIgnoreCase(propertyName)) {
				return property;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return getString(false);
	}

	public String getToolTipString() {
		return getString(true);
	}

	private String getString(boolean showAll) {
		StringBuilder sb = new StringBuilder();
		// This overwrites the name field itself, so after the first rendering `getName` returns
		// the display name. A JoinNode takes the first value of its "Join Type" property.
		if (name.equalsIgnoreCase("AccessNode")) {
			name = ACCESS_NODE;
		} else if (name.equalsIgnoreCase("JoinNode")) {
			Property joinType = getPropertyByName("Join Type");
			name = joinType.getFirstValue();
		}
		
		sb.append(getPresentableName());
		if (customSerialization) {
			sb.append(System.lineSeparator());
		}
		
		List<String> propertiesString = new ArrayList<>();
		for (Property property : properties) {
			// The tooltip form uses `getTextValue`, whose null results are then dropped by
			// skipNulls; the label form uses `toString`.
			if (showAll) {
				propertiesString.add(property.getTextValue());
			} else {
				propertiesString.add(property.toString());
			}
		}

		String propertiesArrayString = Joiner.on(getPropertiesDelimiter()).skipNulls().join(propertiesString).trim();
		if (!propertiesArrayString.isEmpty()) {
			// A non-empty joined string means at least one property exists. When the first
			// property is a name property, the text is appended without a leading newline.
			if (DataLineageUtil.isNameProperty(properties.get(0))) {
				sb.append(propertiesArrayString);
			} else {
				sb.append("\n").append(propertiesArrayString);
			}
		}

		return sb.toString();
	}

	private String getPropertiesDelimiter() {
		return customSerialization ? "\n" : ",\n";
	}

	public Map<String, String> getMatTableToReplicationDateMap() {
		return matTableToReplicationDateMap;
	}

	public boolean isPathPart() {
		return isPathPart;
	}

	public void setPathPart(boolean isPathPart) {
		this.isPathPart = isPathPart;
	}
	
	public void setCustomSerialization(boolean customSerialization) {
		this.customSerialization = customSerialization;
	}

	public String getPresentableName() {
		if (presentableName == null) {
			// With no presentable name, the raw name is used, and the suffix is applied only
			// alongside a presentable name.
			return name;
		}
		if (presentableNameSuffix == null) {
			return presentableName;
		}
		return new StringBuilder(presentableName).append(presentableNameSuffix).toString();
	}

	public void setPresentableName(String presentableName) {
		this.presentableName = presentableName;
	}

	public void setPresentableNameSuffix(String presentableNameSuffix) {
		this.presentableNameSuffix = presentableNameSuffix;
	}
	
	public void addWarning(String warning) {
		warnings.add(warning);
	}
	
	public String getPresentableWarnings() {
		if (presentableWarnings == null) {
			List<String> formattedWarnings = new ArrayList<>();
			for (String warning : warnings) {
				// Indentation after each newline is removed; for example, "a\n   b" becomes
				// "a\nb".
				formattedWarnings.add(warning.replaceAll("\n\\s+", "\n").trim());
			}
			presentableWarnings = String.join("\n", formattedWarnings);
		}
		return presentableWarnings;
	}

}
