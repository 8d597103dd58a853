/*
 * Models one role's permission on a resource as a string of action letters, plus the condition,
 * constraint, mask, mask order and mapped role read with it. An action is tested by looking for
 * its first letter in the string, and toString lists the allowed actions. Changes to the resource
 * or the permission string fire property-change events that are also forwarded to the owning role,
 * while the security fields are set without any event.
 */
package com.tellenia.dv.gui.admin.backend.users;

import com.tellenia.dv.gui.admin.backend.utils.DomainBean;
import com.tellenia.dv.gui.admin.backend.utils.Presentable;
import com.tellenia.dv.gui.admin.backend.utils.PresentableUtils;
import com.google.common.base.Joiner;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;

public class Permission extends DomainBean implements Presentable {

    /**
     * Each action is keyed by the first letter of its name; the seven letters C, R, U, D, E, A and
     * L are distinct, and FULL_PERMISSIONS lists them all.
     */
    public enum Action {
        CREATE, READ, UPDATE, DELETE, EXECUTE, ALTER, LANGUAGE;
        public char getIdentifier(){
            return this.toString().charAt(0);
        }
    }
    public static String FULL_PERMISSIONS = "CRUDEAL"; //$NON-NLS-1$
    public static String RESOURCE_PROPERTY = "resource"; //$NON-NLS-1$
    public static String PERMISSION_PROPERTY = "permissionString"; //$NON-NLS-1$

    private String resource;
    private String permission;
    private Role role;
    private Role mappedToRole;
    private String condition;
    private String constraint;
    private String mask;
    private String maskOrder;


     public Permission(Role role, String resource, String permission) {
        this.role = role;
        this.resource = resource;
        // The letters are stored upper-cased, so isAllowed and equals match whatever case was read
        // from the database; a null permission throws here.
        this.permission = permission.toUpperCase();
    }

    /**
     * @return the role
     */
    public Role getRole() {
        return role;
    }

    public String getResource() {
        return resource;
    }

    public String getPermissionString() {
        return permission;
    }

    /**
     * Two permissions are equal when resource, permission string and role match; condition,
     * constraint, mask, mask order and mapped role are not compared.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (obj instanceof Permission) {
                if (!((Permission) obj).getResource().equals(resource) || !((Permission) obj).getPermissionString().equals(permission) || !((Permission) obj).getRole().equals(role)) return false;
                return true;
        }
        else return false;
    }

    public boolean isAllowed(Action action) {
        // For permission "CRU", UPDATE's identifier 'U' is found and the result is true, while
        // DELETE's 'D' is not.
        if (permission.toUpperCase().indexOf(action.getIdentifier()) >= 0) return true;
        else return false;
    }

    /**
     * @return the condition
     */
    public String getCondition() {
        return condition;
    }

    /**
     * @return the constraint
     */
    public String getConstraint() {
        return constraint;
    }

    /**
     * @return the mask
     */
    public String getMask() {
        return mask;
    }

    /**
     * @return the maskOrder
     */
    public String getMaskOrder() {
        return maskOrder;
    }

    /**
     * @return the mappedToRole
     */
    public Role getMappedToRole() {
        return mappedToRole;
    }

    /**
     * @param permissionString the permissionString to set
     */
    protected void setPermissionString(String permissionString) {
        // Fires only on a real change, carrying the old and new strings; the new string is stored
        // as given, without upper-casing.
        if (!this.permission.equals(permissionString)) {
            String propertyName = PERMISSION_PROPERTY;
            String permission = this.permission;
            this.permission = permissionString;
            firePropertyChange(new PropertyChangeEvent(
                    this,
                    propertyName,
                    permission,
                    permissionString));
        }
    }

    protected void setResource(String resource) {
        if (!this.resource.equals(resource)) {
            String propertyName = RESOURCE_PROPERTY;
            String oldResource = this.resource;
            this.resource = resource;
            firePropertyChange(new PropertyChangeEvent(
                    this,
                    propertyName,
                    oldResource,
                    resource));
        }
    }

    /**
     * Stores the security attributes without firing any event.
     */
    public void setSecurityPermissions(String condition, String isConstraint, String mask, String maskOrder, Role mappedToRole) {
        this.condition = condition;
        this.constraint = isConstraint;
        this.mask = mask;
        this.maskOrder = maskOrder;
        this.mappedToRole = mappedToRole;

    }

    @Override
    public String toString(){
        // Walks the actions in enum order, so resource "v.t" with "UR" prints "v.t : READ,UPDATE".
        List<String> list = new ArrayList<String>();
        for (Action action : Action.values()) {
            if (this.isAllowed(action)) {
                list.add(action.name());
            }
        }
        return getResource() + " : " + Joiner.on(",").join(  list );
    }

    @Override
    protected void firePropertyChange(PropertyChangeEvent event) {
        super.firePropertyChange(event);
        // Forwarding lets listeners on the role see edits to any of its permissions; a permission
        // without a role notifies only its own listeners.
        if (role != null) {
            role.firePermissionChanged(event);
        }
    }

    @Override
    public String getPresentation() {
        return PresentableUtils.getAuditLogPresentation(getResource());
    }

}
