/*
 * Defines the ON clause of a Join in two forms: a comparison of one column from each side with an
 * operator, and an empty placeholder. Both keep a reference to the Join they were made for, and
 * Join's factory methods create them. Each form gives a display string and SQL text, and toString
 * returns the SQL text.
 */
package com.tellenia.dv.gui.admin.studio.ui.viewseditor.model;

import com.tellenia.dv.gui.admin.backend.utils.JDBCUtils;

public interface JoinCondition {
    static class ColumnJoinCondition implements JoinCondition {
        private Join joinDefinition;

        private SourceColumn leftColumn;

        private String operator;

        private SourceColumn rightColumn;

        protected ColumnJoinCondition(Join joinDefinition, SourceColumn leftColumn, SourceColumn rightColumn, String operator) {
            this.joinDefinition = joinDefinition;
            this.leftColumn = leftColumn;
            this.rightColumn = rightColumn;
            this.operator = operator;
        }

        /**
         * No spaces are added, so simple names id and cust_id with operator "=" give "id=cust_id".
         */
        public String dispayName() {
            return String.format("%s%s%s", leftColumn.getSimpleName(), operator, rightColumn.getSimpleName());
        }

        public Join getJoinDefinition() {
            return joinDefinition;
        }

        public SourceColumn getLeftColumn() {
            return leftColumn;
        }

        public SourceColumn getRightColumn() {
            return rightColumn;
        }

        public String getOperator() {
            return operator;
        }

        /**
         * Uses qualified names, source alias or table name plus column, so this gives "ON", then
         * escaped o.cust_id, "=", escaped c.id. The operator is inserted as given, without
         * escaping.
         */
        public String toSQL() {
            return String.format("ON %s %s %s", JDBCUtils.escape(leftColumn.getFullName()), operator,
                    JDBCUtils.escape(rightColumn.getFullName()));
        }

        @Override
        public String toString() {
            return toSQL();
        }
    }
    static class EmptyJoinCondition implements JoinCondition {
        private Join joinDefinition;

        protected EmptyJoinCondition(Join joinDefinition) {
            this.joinDefinition = joinDefinition;
        }

        /**
         * Both the display name and the SQL text are empty, so a join with no condition shows
         * nothing and adds no ON text.
         */
        public String dispayName() {
            return "";
        }

        public Join getJoinDefinition() {
            return joinDefinition;
        }

        public String toSQL() {
            return "";
        }

        @Override
        public String toString() {
            return toSQL();
        }
    }
    String dispayName();

    Join getJoinDefinition();

    String toSQL();
}
