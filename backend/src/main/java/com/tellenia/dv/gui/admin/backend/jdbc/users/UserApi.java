/*
 * Reads the SYSADMIN Roles, Users and Permissions tables through the inherited query helper and
 * feeds each row to the matching typed row processor. Each call runs one unfiltered SELECT * and
 * returns nothing, so results reach the caller only through the processor's callbacks.
 */
package com.tellenia.dv.gui.admin.backend.jdbc.users;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.jdbc.api.SysAdminApi;

import javax.sql.DataSource;

public class UserApi extends SysAdminApi {

    public UserApi(DataSource ds) {
        super(ds);
    }

    public void getRoles(RoleRowProcessor rowProcessor) throws BackEndException {
        query("SELECT * FROM SYSADMIN.Roles").query(rowProcessor);
    }

    public void getUsers(UserRowProcessor rowProcessor) throws BackEndException {
        query("SELECT * FROM SYSADMIN.Users").query(rowProcessor);
    }

    public void getPermissions(PermissionsRowProcessor rowProcessor)
            throws BackEndException {
        query("SELECT * FROM SYSADMIN.Permissions").query(rowProcessor);
    }

}
