/*
 * Turns each user row into a name, a login flag and a list of role names split from the
 * comma-separated roles column, then hands them to the subclass.
 */
package com.tellenia.dv.gui.admin.backend.jdbc.users;

import com.tellenia.dv.gui.admin.backend.jdbc.IRowProcessor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public abstract class UserRowProcessor implements IRowProcessor {

    @Override
    public void processRow(ResultSet rs) throws SQLException {
        String name = rs.getString("name");
        boolean loginAllowed = rs.getBoolean("loginAllowed");
        String roles = rs.getString("roles");

        List<String> roleNames = new ArrayList<String>();
        // Splitting on commas, trimming and dropping blanks turns "admin, ,viewer " into [admin,
        // viewer], and an empty column gives an empty list.
        for (String roleName : roles.split(",")) {
            roleName = roleName.trim();
            if (!roleName.isEmpty()) {
                roleNames.add(roleName);
            }
        }

        processRow(name, loginAllowed, roleNames);
    }

    protected abstract void processRow(String name, boolean loginAllowed,
            List<String> roleNames);

}
