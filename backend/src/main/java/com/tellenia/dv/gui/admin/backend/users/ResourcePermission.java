/*
 * Represents one role's grant on a resource as an ordered set of actions. Each entry is tagged
 * with how it applies (EXACT, PARENT or ALL), whether it is a transient placeholder, and the
 * condition, constraint, mask and mask order copied from a Permission. Only EXACT entries are
 * editable. Action edits and role changes fire property-change events, and equals and hashCode let
 * EXACT entries read from different resources compare equal when their grant matches.
 */
package com.tellenia.dv.gui.admin.backend.users;

import com.tellenia.dv.gui.admin.backend.utils.DomainBean;
import com.tellenia.dv.gui.admin.backend.utils.SQLStringSplitter;

import java.beans.PropertyChangeEvent;
import java.util.LinkedHashSet;
import java.util.Set;

public class ResourcePermission extends DomainBean {

    public enum Type {
        ALL, PARENT, EXACT;
    }

    public static String ROLE_PROPERTY = "role"; //$NON-NLS-1$
    public static String RESOURCE_PROPERTY = "resource"; //$NON-NLS-1$
    public static String PERMISSION_PROPERTY = "permissions"; //$NON-NLS-1$

    /**
     * A transient placeholder grants all seven actions on the resource, has no security
     * attributes, and is equal only to itself.
     */
    public static ResourcePermission createTransientPermission(Role role, String resource) {
        return new ResourcePermission(role, ResourcePermission.Type.EXACT, "CRUDEAL", resource, true); //$NON-NLS-1$
    }

    public static ResourcePermission createPermission(Permission permission, Role role, Type type, String permissionString, String resource) {
        ResourcePermission resourcePermission = new ResourcePermission(role, type, permissionString, resource, false);
        // Copies condition, constraint, mask and mask order from the source permission; its mapped
        // role is not carried over.
        resourcePermission.setSecurityPermissions(permission.getCondition(), permission.getConstraint(), permission.getMask(), permission.getMaskOrder());
        return resourcePermission;
    }

    public static ResourcePermission createExactPermission(Permission permission, Role role, String permissionString, String resource) {
        return createPermission(permission, role, ResourcePermission.Type.EXACT, permissionString, resource);
    }


    private Role role;
    private final Type type;
    private final boolean transientPermission;
    /**
     * Insertion-ordered, so getPermissionString emits letters in the order the actions were added.
     */
    private final Set<Permission.Action> permissions = new LinkedHashSet<Permission.Action>();
    private String resource;

    private String condition;
    private String constraint;
    private String mask;
    private String maskOrder;


    private ResourcePermission(Role role, Type type, String permissionString, String resource, boolean transientPermission) {
        this.role = role;
        this.type = type;
        this.resource = resource;
        this.transientPermission = transientPermission;

        // Upper-casing first lets lower-case letters count; letters that match no action are
        // ignored, repeats collapse, and actions are added in enum order, so "rux", "RUU" and "UR"
        // all yield READ, UPDATE.
        permissionString = permissionString.toUpperCase();

        for (Permission.Action action : Permission.Action.values()) {
            if (permissionString.indexOf(action.getIdentifier()) >= 0) {
                permissions.add(action);
            }
        }
    }

    public boolean isEditable(){
        if (type == Type.EXACT) {
            return true;
        }
        return false;
    }

    public String getPermissionString(){
        String result = ""; //$NON-NLS-1$
        // Builds the string from each action's first letter, so {READ, UPDATE} gives "RU".
        for (Permission.Action action : permissions) {
            result += action.name().charAt(0);
        }
        return result.toUpperCase();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ResourcePermission){
            ResourcePermission perm =(ResourcePermission) obj;

            // A transient entry never equals a non-transient one, whatever the other fields hold.
            boolean eqTransient = transientPermission == perm.isTransient();

            if (eqTransient && perm.isTransient()) { // transient permissions are matched only if it is the same permission
                if (this == obj) {
                    return true;
                }
                return false;
            }

            boolean eqType = type.equals(perm.getType());
            boolean eqRole = role.equals(perm.getRole());
            // An EXACT entry names the resource it was read from, which differs for each selected
            // table or column, so only PARENT and ALL entries compare their resource.
            boolean eqRes = type == Type.EXACT || (resource == null ? perm.getResource() == null : resource.equals(perm.getResource()));

            boolean eqPermission = getPermissionString().equals(perm.getPermissionString());

            // The four security strings are compared with SQLStringSplitter.compare rather than
            // String.equals.
            boolean eqCondition = SQLStringSplitter.compare(condition, perm.getCondition());
            boolean eqConstraint = SQLStringSplitter.compare(constraint, perm.getConstraint());
            boolean eqMask = SQLStringSplitter.compare(mask, perm.getMask());
            boolean eqMaskOrder = SQLStringSplitter.compare(maskOrder, perm.getMaskOrder());


            // Every check must hold; eqTransient is false only when exactly one side is transient,
            // since two transient entries have already returned above.
            if (eqTransient && eqRole && eqPermission && eqType && eqRes && eqCondition && eqConstraint && eqMask && eqMaskOrder) {
                return true;
            }
            return false;
        }
        else return false;
    }

    /**
     * For role "dev", a PARENT entry on "model" hashes "devmodel" and an EXACT entry hashes "dev",
     * which matches the fields that equals compares.
     */
    @Override
    public int hashCode() {
        // Uses role name and, except for EXACT entries, resource, all fields equals() checks among
        // them, so equal objects share a hash; a null role throws.
        return (getRole().getName() + (type == Type.EXACT ? "" : resource)).hashCode();
    }

    /**
     * Fires on every call, even when the action was already present, with a null old value and the
     * set itself as the new value.
     */
    public void addPermission(Permission.Action action){
        permissions.add(action);
        firePropertyChange(new PropertyChangeEvent(
                this, PERMISSION_PROPERTY, null, permissions));
    }

    /**
     * Like addPermission, fires even when the action was absent.
     */
    public void removePermission(Permission.Action action){
        permissions.remove(action);
        firePropertyChange(new PropertyChangeEvent(
                this, PERMISSION_PROPERTY, null, permissions));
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

    /**
     * @param role the role to set
     */
    public void setRole(Role role) {
        String propertyName = ROLE_PROPERTY;
        Role oldRole = this.role;
        this.role = role;
        firePropertyChange(new PropertyChangeEvent(
                this,
                propertyName,
                oldRole,
                role));
    }

    public boolean isAllowed(Permission.Action action){
        return permissions.contains(action);
    }

    /**
     * @return the type
     */
    public Type getType() {
        return type;
    }

    /**
     * @return the transientPermission
     */
    public boolean isTransient() {
        return transientPermission;
    }

    /**
     * Sets the security attributes without firing any event; they take part in equals but not in
     * hashCode.
     */
    public void setSecurityPermissions(String condition, String isConstraint, String mask, String maskOrder) {
        this.condition = condition;
        this.constraint = isConstraint;
        this.mask = mask;
        this.maskOrder = maskOrder;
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

}
