/*
 * Models one join between two sources in a view editor, with a join type, an ON condition and an
 * ignored flag. Every setter stores the new value and then reports the old and new values through
 * DomainBean's firePropertyChange, under one of the property name constants. Changing either
 * source also replaces the condition with an empty one, so listeners get the source event first
 * and the condition event second. The condition factories build conditions that point back at this
 * join, but they do not install them; setCondition does that.
 */
package com.tellenia.dv.gui.admin.studio.ui.viewseditor.model;

import com.tellenia.dv.gui.admin.backend.utils.DomainBean;

import java.beans.PropertyChangeEvent;

public class Join extends DomainBean {
    /**
     * The constants' names with underscores become spaces when shown, so LEFT_OUTER_JOIN displays
     * as "LEFT OUTER JOIN".
     */
    public static enum Type {
        CROSS_JOIN, FULL_OUTER_JOIN, INNER_JOIN, LEFT_OUTER_JOIN, RIGHT_OUTER_JOIN;

        @Override
        public String toString() {
            return super.toString().replace("_", " ");
        }
    }

    public static final String CONDITION_PROPERTY = "condition";

    public static final String JOINTYPE_PROPERTY = "type";
    public static final String LEFTSOURCE_PROPERTY = "leftSource";
    public static final String RIGHTSOURCE_PROPERTY = "rightSource";
    public static final String IGNORED_PROPERTY = "ignored";

    private JoinCondition condition;

    private Source leftTable;


    private Source rightTable;

    private Type type;

    private boolean ignored;

    /**
     * A new join starts as an inner join with an empty condition and is not ignored. The fields
     * are set directly, so construction fires no events.
     */
    public Join(Source leftTable, Source rightTable) {
        this.leftTable = leftTable;
        this.rightTable = rightTable;
        this.type = Type.INNER_JOIN;
        this.condition = createEmptyJoinCondition();
        this.ignored = false;
    }

    /**
     * The returned condition refers to this join but is not yet its condition; pass it to
     * setCondition to install it and notify listeners.
     */
    public JoinCondition createColumnJoinClause(SourceColumn left, SourceColumn right, String operator) {
        return new JoinCondition.ColumnJoinCondition(this, left, right, operator);
    }

    public JoinCondition createEmptyJoinCondition() {
        return new JoinCondition.EmptyJoinCondition(this);
    }

    public JoinCondition getCondition() {
        return condition;
    }



    public Source getLeftSource() {
        return leftTable;
    }



    public Source getRightSource() {
        return rightTable;
    }



    public Type getType() {
        return type;
    }

    public boolean isIgnored() {
        return ignored;
    }

    public void setCondition(JoinCondition condition) {
        JoinCondition oldCondition = this.condition;
        this.condition = condition;
        firePropertyChange(new PropertyChangeEvent(this, CONDITION_PROPERTY, oldCondition, condition));
    }

    public void setIgnored(boolean ingnored) {
        // The old value is boxed so the event carries Boolean objects for both the old and the new
        // value.
        Boolean previousValue = this.ignored;
        this.ignored = ingnored;
        firePropertyChange(new PropertyChangeEvent(this, IGNORED_PROPERTY, previousValue, ingnored));
    }

    public void setLeftSource(Source leftTable) {
        Source oldLeftTable = this.leftTable;
        this.leftTable = leftTable;
        firePropertyChange(new PropertyChangeEvent(this, LEFTSOURCE_PROPERTY, oldLeftTable, leftTable));
        // A column condition names columns of the old source, so it is replaced with an empty
        // condition after the source changes.
        setCondition(createEmptyJoinCondition());
    }

    public void setRightSource(Source rightTable) {
        Source oldRightTable = this.rightTable;
        this.rightTable = rightTable;
        firePropertyChange(new PropertyChangeEvent(this, RIGHTSOURCE_PROPERTY, oldRightTable, rightTable));
        setCondition(createEmptyJoinCondition());
    }

    public void setType(Type type) {
        Type oldType = this.type;
        this.type = type;
        firePropertyChange(new PropertyChangeEvent(this, JOINTYPE_PROPERTY, oldType, type));
    }

    @Override
    public String toString() {
        // Uses each source's alias if it has one, else its table name; for example, tables orders
        // and customers aliased c give "orders : c".
        return new StringBuilder(String.valueOf(getLeftSource().getNameInContext())).append(" : ").append(getRightSource().getNameInContext()).toString();
    }
}
