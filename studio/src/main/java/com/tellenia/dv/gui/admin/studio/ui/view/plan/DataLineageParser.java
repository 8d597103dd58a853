/*
 * Turns a query plan XML tree into lineage nodes by overriding the hooks of QueryPlanParser. Plan
 * nodes named Project, Access, TupleLimit or Sort are skipped, each kept node is marked for custom
 * serialization, and only a whitelist of properties is kept. Kept properties are built as
 * LineageProperty objects under display names, such as OUTPUT_COLS as Columns and SYMBOL_MAP as
 * Mapping. The type, set operation, USE_ALL and warnings properties are never stored on a node:
 * processProperty turns them into the node's presentable name, name suffix and warnings, while
 * addProperty keeps them out of the property list.
 */
package com.tellenia.dv.gui.admin.studio.ui.view.plan;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Node;

public class DataLineageParser extends QueryPlanParser {

    /**
     * Matched against the "name" attribute of each XML plan node in isValid; the match is exact
     * and case-sensitive.
     */
    private static final Set<String> IGNORED_NODES = new HashSet<>(
            Arrays.asList("Project", "Access", "TupleLimit", "Sort"));
    /**
     * These three are compared exactly with PlanNode.getName(), so only nodes named "Join",
     * "Source" or "Select" get the node-specific property rules below.
     */
    private static final String JOIN_NODE_NAME = "Join";
    private static final String SOURCE_NODE_NAME = "Source";
    private static final String SELECT_NODE_NAME = "Select";
    /**
     * The TYPE_PROPERTY_* and SET_OPERATION_PROPERTY_* values are compared case-insensitively in
     * processProperty with the first value of the matching property.
     */
    public static final String TYPE_PROPERTY_TABLE = "TABLE";
    public static final String TYPE_PROPERTY_VIEW = "VIEW";
    public static final String TYPE_PROPERTY_MAT_TABLE = "MAT_TABLE";
    public static final String TYPE_PROPERTY_MAT_AGGR = "MAT_AGGR";
    public static final String TYPE_PROPERTY_MAT_JOIN = "MAT_JOIN";
    public static final String TYPE_PROPERTY_XML_TABLE = "XML_TABLE";
    public static final String TYPE_PROPERTY_OBJECT_TABLE = "OBJECT_TABLE";
    public static final String TYPE_PROPERTY_TEXT_TABLE = "TEXT_TABLE";
    public static final String TYPE_PROPERTY_ARRAY_TABLE = "ARRAY_TABLE";
    public static final String TYPE_PROPERTY_TEMP_TABLE = "TEMP_TABLE";
    public static final String TYPE_PROPERTY_PROCEDURE = "PROCEDURE";
    public static final String TYPE_PROPERTY_FILE = "FILE";
    public static final String TYPE_PROPERTY_CTE = "CTE";
    public static final String SET_OPERATION_PROPERTY_UNION = "UNION";
    public static final String SET_OPERATION_PROPERTY_INTERSECT = "INTERSECT";
    public static final String SET_OPERATION_PROPERTY_EXCEPT = "EXCEPT";

    @Override
    protected boolean isValid(PlanNode current, Node node) {
        // Every plan element must carry a "name" attribute: without one, getNamedItem returns null
        // and the next line throws a NullPointerException.
        Node nameNode = node.getAttributes().getNamedItem("name");
        String name = nameNode.getNodeValue();
        return !IGNORED_NODES.contains(name);
    }

    @Override
    protected void processCurrentNode(PlanNode current) {
        current.setCustomSerialization(true);
    }

    @Override
    protected Property createProperty(String propertyName, PlanNode currentNode) {
        // The raw name is mapped first, so every DataLineageUtil name test sees display names such
        // as "Name". "type", "SET_OPERATION", "USE_ALL" and "WARNINGS" have no mapping and keep
        // their raw names, which is why the tests in addProperty still match them.
        return new LineageProperty(getPropertyName(propertyName, currentNode), currentNode);
    }

    @Override
    protected void addProperty(PlanNode current, Property property) {
        // Dropping these four keeps them out of the node's property list, so they never show as
        // rows and never make DataLineageUtil.isNotEmpty treat the node as having content.
        if (DataLineageUtil.isTypeProperty(property) || DataLineageUtil.isSetOperationProperty(property)
                || DataLineageUtil.isUseAllProperty(property) || DataLineageUtil.isWarningsProperty(property)) {
            return;
        }

        if (DataLineageUtil.isNameProperty(property)) {
            // the name property always goes first, before any Child properties
            current.getProperties().add(0, property);
        } else {
            super.addProperty(current, property);
        }

    }

    @Override
    protected boolean ignoreProperty(boolean prevNodeIgnored, Node propertyNode, PlanNode currentNode) {
        // When the caller reports that the previous node was ignored, the property is dropped
        // without its attributes being read.
        if (prevNodeIgnored) {
            return true;
        }
        // Takes the first attribute by position, not by name, so the property element must have at
        // least one attribute, and its first one must hold the property name.
        Node nameNode = propertyNode.getAttributes().item(0);
        String name = nameNode.getNodeValue();
        // A Group node's output columns are dropped before the whitelist is checked; its columns
        // come from SYMBOL_MAP instead, which getPropertyName renames to Columns.
        if (isGroupCols(currentNode, name)) {
            return true;
        }
        // A property is kept only if one of these tests matches. Several tests also depend on the
        // node: JOIN_CRITERIA is kept on a Join node but dropped on a Select node, and "name" is
        // kept only on Source nodes.
        return !(isLineageProp(name) || isJoinType(currentNode, name) || isJoinCondition(currentNode, name)
                || isSelectCriteria(currentNode, name) || isMaterializedProp(currentNode, name)
                || isNameProp(currentNode, name) || isOwnerProp(currentNode, name) || isTypeProp(currentNode, name)
                || isExposedLineageProp(name) || isSetOperationProp(currentNode, name)
                || isUseAllProp(currentNode, name) || isWarningsProperty(name)
                || isFileDirectoryProp(currentNode, name));
    }

    @Override
    protected void processProperty(PlanNode node, Property property) {
        // Type values map to display names regardless of case, e.g. "mat_join" gives "Materialized
        // join". A value that matches none of them leaves the presentable name as it was.
        if (DataLineageUtil.isTypeProperty(property)) {
            String typeValue = property.getFirstValue();
            String presentationName = null;
            if (TYPE_PROPERTY_MAT_TABLE.equalsIgnoreCase(typeValue)) {
                presentationName = "Materialized table";
            } else if (TYPE_PROPERTY_MAT_JOIN.equalsIgnoreCase(typeValue)) {
                presentationName = "Materialized join";
            } else if (TYPE_PROPERTY_MAT_AGGR.equalsIgnoreCase(typeValue)) {
                presentationName = "Materialized aggregation";
            } else if (TYPE_PROPERTY_TABLE.equalsIgnoreCase(typeValue)) {
                presentationName = "Table";
            } else if (TYPE_PROPERTY_VIEW.equalsIgnoreCase(typeValue)) {
                presentationName = "View";
            } else if (TYPE_PROPERTY_XML_TABLE.equalsIgnoreCase(typeValue)) {
                presentationName = "XML table";
            } else if (TYPE_PROPERTY_OBJECT_TABLE.equalsIgnoreCase(typeValue)) {
                presentationName = "Object table";
            } else if (TYPE_PROPERTY_TEXT_TABLE.equalsIgnoreCase(typeValue)) {
                presentationName = "Text table";
            } else if (TYPE_PROPERTY_ARRAY_TABLE.equalsIgnoreCase(typeValue)) {
                presentationName = "Array table";
            } else if (TYPE_PROPERTY_TEMP_TABLE.equalsIgnoreCase(typeValue)) {
                presentationName = "Temporary table";
            } else if (TYPE_PROPERTY_PROCEDURE.equalsIgnoreCase(typeValue)) {
                presentationName = "Procedure";
            } else if (TYPE_PROPERTY_FILE.equalsIgnoreCase(typeValue)) {
                presentationName = "File";
            } else if (TYPE_PROPERTY_CTE.equalsIgnoreCase(typeValue)) {
                presentationName = "CTE";
            }
            if (presentationName != null) {
                node.setPresentableName(presentationName);
            }
        } else if (DataLineageUtil.isSetOperationProperty(property)) {
            // Works like the type branch: "union", "intersect" or "except" in any case gives the
            // capitalised name, and any other value changes nothing.
            String setOperationValue = property.getFirstValue();
            String presentationName = null;
            if (SET_OPERATION_PROPERTY_UNION.equalsIgnoreCase(setOperationValue)) {
                presentationName = "Union";
            } else if (SET_OPERATION_PROPERTY_INTERSECT.equalsIgnoreCase(setOperationValue)) {
                presentationName = "Intersect";
            } else if (SET_OPERATION_PROPERTY_EXCEPT.equalsIgnoreCase(setOperationValue)) {
                presentationName = "Except";
            }
            if (presentationName != null) {
                node.setPresentableName(presentationName);
            }
        } else if (DataLineageUtil.isUseAllPropertyTrue(property)) {
            node.setPresentableNameSuffix(" all");
        } else if (DataLineageUtil.isWarningsProperty(property)) {
            // Each value of the warnings property is added to the node as a separate warning.
            property.getValues().stream().forEach(node::addWarning);
        }
    }

    /**
     * Exposed columns and symbol maps have no mapping in getPropertyName, so they stay under their
     * raw names. DataLineageUtil.isExposedColsProperty relies on this when it compares against
     * EXPOSED_COLS_NAME.
     */
    private boolean isExposedLineageProp(String name) {
        if (!(name.equals(DataLineageUtil.EXPOSED_COLS_NAME)
                || name.equals(DataLineageUtil.EXPOSED_SYMBOL_MAP_NAME))) {
            return false;
        }
        return true;
    }

    private boolean isWarningsProperty(String name) {
        return name.equals(DataLineageUtil.WARNINGS_PROPERTY_NAME);
    }

    private boolean isLineageProp(String name) {
        if (!(name.equals(DataLineageUtil.OUTPUT_COLS_NAME) || name.equals(DataLineageUtil.SYMBOL_MAP_NAME))) {
            return false;
        }
        return true;
    }

    /**
     * The materialized, owner, file directory, type, set operation and use-all tests match on the
     * property name alone, so these properties are kept on nodes of every kind.
     */
    private boolean isMaterializedProp(PlanNode currentNode, String propertyName) {
        return propertyName.equals(DataLineageUtil.MATERIALIZED_PROPERTY_ORIGINAL);
    }

    private boolean isNameProp(PlanNode currentNode, String propertyName) {
        if (SOURCE_NODE_NAME.equals(currentNode.getName()) && propertyName.equals(DataLineageUtil.NAME_PROPERTY_ORIGINAL)) {
            return true;
        }
        return false;
    }

    private boolean isOwnerProp(PlanNode currentNode, String propertyName) {
        return propertyName.equals(DataLineageUtil.OWNER_PROPERTY_ORIGINAL);
    }

    private boolean isFileDirectoryProp(PlanNode currentNode, String propertyName) {
        return propertyName.equals(DataLineageUtil.FILE_DIRECTORY_NAME);
    }

    private boolean isTypeProp(PlanNode currentNode, String propertyName) {
        return propertyName.equals(DataLineageUtil.TYPE_PROPERTY_NAME);
    }

    private boolean isSetOperationProp(PlanNode currentNode, String propertyName) {
        return propertyName.equals(DataLineageUtil.SET_OPERATION_PROPERTY_NAME);
    }

    private boolean isUseAllProp(PlanNode currentNode, String propertyName) {
        return propertyName.equals(DataLineageUtil.USE_ALL_PROPERTY_NAME);
    }

    /**
     * Maps raw plan property names to display names, e.g. OUTPUT_COLS to Columns and JOIN_CRITERIA
     * on a Join node to Condition. The Group check must come before the SYMBOL_MAP branch, or a
     * Group symbol map would become Mapping instead of Columns. Names with no rule, such as type
     * or EXPOSED_OUTPUT_COLS, are returned unchanged.
     */
    private String getPropertyName(String propertyName, PlanNode currentNode) {
        if (isGroupSymbolMap(currentNode, propertyName)) {
            return DataLineageUtil.COLUMNS_PROPERTY_NAME;
        }
        if (propertyName.equals(DataLineageUtil.OUTPUT_COLS_NAME)) {
            return DataLineageUtil.COLUMNS_PROPERTY_NAME;
        } else if (propertyName.equals(DataLineageUtil.SYMBOL_MAP_NAME)) {
            return DataLineageUtil.MAPPING_PROPERTY_NAME;
        } else if (propertyName.equals(DataLineageUtil.NAME_PROPERTY_ORIGINAL)) {
            return DataLineageUtil.NAME_PROPERTY_NEW;
        } else if (propertyName.equals(DataLineageUtil.OWNER_PROPERTY_ORIGINAL)) {
            return DataLineageUtil.OWNER_PROPERTY_NEW;
        } else if (propertyName.equals(DataLineageUtil.MATERIALIZED_PROPERTY_ORIGINAL)) {
            return DataLineageUtil.MATERIALIZED_PROPERTY_NEW;
        } if (isJoinType(currentNode, propertyName)) {
            return DataLineageUtil.JOIN_TYPE_PROPERTY_NAME;
        }
        if (isJoinCondition(currentNode, propertyName)) {
            return DataLineageUtil.CONDITION_PROPERTY_NAME;
        }
        if (isSelectCriteria(currentNode, propertyName)) {
            return DataLineageUtil.SELECTION_PROPERTY_NAME;
        }
        if (propertyName.equals(DataLineageUtil.FILE_DIRECTORY_NAME)) {
            return DataLineageUtil.FILE_DIRECTORY_PROPERTY_NAME;
        }
        return propertyName;
    }

    private boolean isSelectCriteria(PlanNode currentNode, String propertyName) {
        String nodeName = currentNode.getName();
        if (SELECT_NODE_NAME.equals(nodeName) && DataLineageUtil.SELECT_CRITERIA_NAME.equals(propertyName)) {
            return true;
        }
        return false;
    }

    private boolean isJoinCondition(PlanNode currentNode, String propertyName) {
        String nodeName = currentNode.getName();
        if (JOIN_NODE_NAME.equals(nodeName) && DataLineageUtil.JOIN_CRITERIA_NAME.equals(propertyName)) {
            return true;
        }
        return false;
    }

    private boolean isJoinType(PlanNode currentNode, String propertyName) {
        String nodeName = currentNode.getName();
        if (JOIN_NODE_NAME.equals(nodeName) && DataLineageUtil.JOIN_TYPE_NAME.equals(propertyName)) {
            return true;
        }
        return false;
    }

    /**
     * In ignoreProperty this drops a Group node's OUTPUT_COLS, leaving the renamed SYMBOL_MAP as
     * that node's only Columns property.
     */
    private boolean isGroupCols(PlanNode currentNode, String propertyName) {
        String nodeName = currentNode.getName();
        if (DataLineageUtil.GROUP_NODE_NAME.equals(nodeName) && propertyName.equals(DataLineageUtil.OUTPUT_COLS_NAME)) {
            return true;
        }
        return false;
    }

    private boolean isGroupSymbolMap(PlanNode currentNode, String propertyName) {
        String nodeName = currentNode.getName();
        if (DataLineageUtil.GROUP_NODE_NAME.equals(nodeName) && propertyName.equals(DataLineageUtil.SYMBOL_MAP_NAME)) {
            return true;
        }
        return false;
    }

}
