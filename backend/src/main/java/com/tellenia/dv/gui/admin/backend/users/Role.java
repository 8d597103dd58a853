/*
 * Holds a role's name, temp-table flag, type and live permission list, and fires a property change
 * event when the name or flag actually changes. Identity is the name alone, because equals and
 * hashCode use only the name, and lookups by resource ignore case. The nested Type enum marks
 * built-in role kinds and which other types each one needs.
 */
package com.tellenia.dv.gui.admin.backend.users;

import com.tellenia.dv.gui.admin.backend.utils.DomainBean;
import com.tellenia.dv.gui.admin.backend.utils.NonDisposableWritableList;
import com.tellenia.dv.gui.admin.backend.utils.Presentable;
import com.tellenia.dv.gui.admin.backend.utils.PresentableUtils;

import java.beans.PropertyChangeEvent;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class Role extends DomainBean implements Presentable {
    public static String NAME_PROPERTY = "name"; //$NON-NLS-1$
    public static String ALLOW_TEMP_TABLES_PROPERTY = "allowCreateTempTables"; //$NON-NLS-1$

    public final static String SSO_POSTFIX = "@SSO"; //$NON-NLS-1$

    private String name;
    private Boolean allowCreateTempTables;
    private Type type;
    /**
     * getPermissions returns this field itself, so callers edit the role's permissions directly.
     */
    private final List<Permission> permissions = new NonDisposableWritableList();

    public Role(String name, Boolean allowCreateTempTables, Type type) {
        this.name = name;
        this.allowCreateTempTables = allowCreateTempTables;
        this.type = type;
    }

    public String getName() {
        return this.name;
    }

    public Boolean getAllowCreateTempTables() {
        return this.allowCreateTempTables;
    }

    public Type getType() {
        return this.type;
    }

    /**
     * Fires no event when the name is unchanged. Because hashCode depends on the name, a role
     * renamed while it is held in a hash set or used as a map key can no longer be found there.
     */
    public void setName(String name) {
        if(this.name.equals(name)) {
            return;
        }
        String propertyName = NAME_PROPERTY;
        String oldName = this.name;
        this.name = name;
        firePropertyChange(new PropertyChangeEvent(this, propertyName, oldName, name));
    }

    public void setAllowTempTables(Boolean allowCreateTempTables) {
        if(this.allowCreateTempTables == allowCreateTempTables) {
            return;
        }
        String propertyName = ALLOW_TEMP_TABLES_PROPERTY;
        Boolean oldValue = this.allowCreateTempTables;
        this.allowCreateTempTables = allowCreateTempTables;
        firePropertyChange(new PropertyChangeEvent(this, propertyName, oldValue, allowCreateTempTables));
    }

    public List<Permission> getPermissions() {
        return this.permissions;
    }

    @Override
    public String toString() {
        return this.name;
    }

    public boolean isAdminRole() {
        if (type == Type.AdminRole) {
            return true;
        }
        return false;
    }

    /**
     * Every type except UserDefined counts as static.
     */
    public boolean isStatic() {
        if (type != Type.UserDefined) {
            return true;
        }
        return false;
    }

    /**
     * Two roles with the same name are equal even if their types or permissions differ.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj == this) {
            return true;
        }
        if(obj instanceof Role) {
            return this.name.equals(((Role)obj).getName());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.name.hashCode();
    }


    @Override
    public String getPresentation() {
        return PresentableUtils.getAuditLogPresentation(getName());
    }

    /**
     * Returns the first permission whose resource equals the argument ignoring case, or null if
     * none does; with duplicates, list order decides.
     */
    public Permission findPermission(String resource) {
        for (Permission permission : permissions) {
            if(permission.getResource().equalsIgnoreCase(resource)) {
                return permission;
            }
        }
        return null;
    }

    /**
     * Lets code in this package or subclasses report a permission change through the role's own
     * property change listeners.
     */
    protected void firePermissionChanged(PropertyChangeEvent event) {
        firePropertyChange(event);
    }

    public enum Type {
        UserDefined,
        AdminRole,
        DvConnectRole,
        DvExportRole(DvConnectRole),
        SuperAdminRole,
        ODataRole,
        DvDeveloperRole,
        BusinessUserRole,
        SqlUserRole,
        SqlDeveloperRole,
        DataSourceAdminRole;

        /**
         * Types of other roles this type depends on. Only DvExportRole lists one, DvConnectRole;
         * all the others have an empty list, and both kinds of list are unmodifiable.
         */
        private final List<Type> requiredRoles;

        Type() {
            this.requiredRoles = Collections.emptyList();
        }

        Type(Type ...requiredRoles) {
            this.requiredRoles = Collections.unmodifiableList(Arrays.asList(requiredRoles));
        }

        public List<Type> getRequiredRoles() {
            return requiredRoles;
        }

    }

    public boolean isSsoRole() {
        return name.endsWith(SSO_POSTFIX);
    }
}
