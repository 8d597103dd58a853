/*
 * Holds a user's name, login flag, type and live list of roles, and fires a property change event
 * only when the name or login flag actually changes. The user type decides the admin, internal
 * backup and system-user checks, while SSO status comes from the name's suffix.
 */
package com.tellenia.dv.gui.admin.backend.users;

import com.tellenia.dv.gui.admin.backend.utils.DomainBean;
import com.tellenia.dv.gui.admin.backend.utils.NonDisposableWritableList;
import com.tellenia.dv.gui.admin.backend.utils.Presentable;
import com.tellenia.dv.gui.admin.backend.utils.PresentableUtils;

import java.beans.PropertyChangeEvent;
import java.util.List;

public class User extends DomainBean implements Presentable {
    public static String NAME_PROPERTY = "name"; //$NON-NLS-1$
    public static String LOGIN_ALLOWED_PROPERTY = "loginAllowed"; //$NON-NLS-1$

    public final static String SSO_POSTFIX = "@SSO"; //$NON-NLS-1$

    private String name;
    private boolean loginAllowed;
    private UserType userType;
    /**
     * getRoles returns this field itself, so callers add or remove the user's roles directly.
     */
    private final List<Role> roles = new NonDisposableWritableList();

    public User(String name, boolean loginAllowed, UserType userType) {
        this.name = name;
        this.loginAllowed = loginAllowed;
        this.userType = userType;
    }

    public String getName() {
        return this.name;
    }

    public boolean isLoginAllowed() {
        return this.loginAllowed;
    }

    public List<Role> getRoles() {
        return this.roles;
    }

    public void setName(String name) {
        if(this.name.equals(name)) {
            return;
        }
        String propertyName = NAME_PROPERTY;
        String oldName = this.name;
        this.name = name;
        firePropertyChange(new PropertyChangeEvent(this, propertyName, oldName, name));
    }

    /**
     * The old primitive value is boxed so the event carries Boolean old and new values; an
     * unchanged value fires nothing.
     */
    public void setLoginAllowed(boolean loginAllowed) {
        if(this.loginAllowed == loginAllowed) {
            return;
        }
        String propertyName = LOGIN_ALLOWED_PROPERTY;
        Boolean oldValue = this.loginAllowed;
        this.loginAllowed = loginAllowed;
        firePropertyChange(new PropertyChangeEvent(this, propertyName, oldValue, loginAllowed));
    }

    @Override
    public String toString() {
        return this.name;
    }

    @Override
    public String getPresentation() {
        return PresentableUtils.getAuditLogPresentation(getName());
    }

    public boolean isAdmin() {
        if (userType == UserType.ADMIN) {
            return true;
        }
        return false;
    }

    public boolean isInternalBackup() {
        if (userType == UserType.INTERNAL_BACKUP) {
            return true;
        }
        return false;
    }

    /**
     * True for an admin or an internal backup user, false for any other type.
     */
    public boolean isSystemUser() {
        if (isAdmin() || isInternalBackup()) {
            return true;
        }
        return false;

    }

    public boolean isSsoUser() {
        return name.endsWith(SSO_POSTFIX);
    }
}
