/*
 * Adapts the row-processing callback for permission rows: processRow(ResultSet) reads the role,
 * resource, permission, condition, isConstraint, mask, maskOrder and mappedToRole columns as
 * strings and hands them to the subclass's typed processRow, so subclasses never touch the
 * ResultSet.
 */
package com.tellenia.dv.gui.admin.backend.jdbc.users;

import com.tellenia.dv.gui.admin.backend.jdbc.IRowProcessor;

import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class PermissionsRowProcessor implements IRowProcessor {

    @Override
    public void processRow(ResultSet rs) throws SQLException {

        String roleName = rs.getString("role");
        String resource = rs.getString("resource");
        String permissionString = rs.getString("permission");

        String condition = rs.getString("condition");
        String isConstraint = rs.getString("isConstraint");
        String mask = rs.getString("mask");
        String maskOrder = rs.getString("maskOrder");
        String mappedToRole = rs.getString("mappedToRole");

        // Every value, including isConstraint, is passed as a raw string, and a SQL NULL column
        // arrives as null.
        processRow(roleName, resource, permissionString, condition, isConstraint, mask, maskOrder, mappedToRole);

    }

    protected abstract void processRow(String roleName,
            String resource, String permissionString, String condition,
            String isConstraint, String mask, String maskOrder,
            String mappedToRole);

}
