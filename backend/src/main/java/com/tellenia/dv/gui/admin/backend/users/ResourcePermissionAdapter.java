/*
 * Reads and rewrites role permissions for a selected schema, tables or columns, using the
 * UserService both for the list of roles and for every change. Each find method walks every
 * permission of every role and classifies it against each selected resource as an exact name
 * match, a match on an enclosing table or schema, or the wildcard resource. Each update method
 * first calls the matching find method to get the current set, then diffs that set against the
 * requested list, removing what dropped out before adding what is new. When several tables or
 * columns are selected, the find step requires all of them to carry identical permission sets.
 */
package com.tellenia.dv.gui.admin.backend.users;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.Schemas.Column;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.backend.Schemas.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ResourcePermissionAdapter  {
    /**
     * Permission resource value that matches any schema, table or column; it is compared after
     * upper-casing, which leaves it unchanged.
     */
    private static final String ASTERIKS  = "*";

    /**
     * Supplies the roles read by the find methods and carries out every permission removal and
     * addition.
     */
    private UserService userService;

    public ResourcePermissionAdapter(UserService userService) {
        this.userService = userService;
    }

    /**
     * Reports whether all sets hold the same elements by comparing each against the first, by size
     * and by containment both ways; zero or one set counts as equal. It overloads rather than
     * overrides Object.equals.
     */
    private boolean equals(Collection<Set<ResourcePermission>> sets) {
        if (sets.size() < 2) {
            return true;
        }
        Iterator<Set<ResourcePermission>> iterator = sets.iterator();
        Set<ResourcePermission> first = iterator.next();
        while(iterator.hasNext()) {
            Set<ResourcePermission> current = iterator.next();
            if (current.size() != first.size() || !current.containsAll(first) || !first.containsAll(current)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds one permission set per table, then returns the common set if all tables agree and
     * otherwise throws MixedPermissionException. A table listed twice shares one map entry. The
     * list must hold at least one table: with none, equals returns true and next() on the empty
     * values throws NoSuchElementException.
     */
    public Set<ResourcePermission> findTablePermissions(List<Table> tables) throws MixedPermissionException, BackEndException {
        // LinkedHashMap keeps the tables' order, so the returned set is the first table's. Every
        // set starts empty so that a table with no matching permission still takes part in the
        // comparison.
        Map<Table, Set<ResourcePermission>> permissions = new LinkedHashMap<Table, Set<ResourcePermission>>();
        for(Table table : tables) {
            permissions.put(table, new HashSet<ResourcePermission>());
        }
        List<Role> roles = userService.getRoles();

        for (Role role : roles) {
            for (Permission permission : role.getPermissions()) {
                for(Table table : tables) {
                    // Every permission is tried against every table, so the cost grows with roles
                    // times permissions times tables.
                    ResourcePermission resPermission = createResourcePermission(table, permission);
                    if(resPermission != null) {
                        permissions.get(table).add(resPermission);
                    }
                }
            }
        }

        // Example: for tables T1 and T2 where one role has an exact permission only on T1, the
        // sets are {T1 permission} and {}, their sizes differ, and the selection is reported as
        // mixed.
        if(equals(permissions.values())) {
            return permissions.values().iterator().next();
        } else {
            throw new MixedPermissionException("Selected resource has mixed permissions");
        }
    }

    /**
     * Works like findTablePermissions but for columns, with an extra table level between column
     * and schema when classifying; it needs at least one column in the same way.
     */
    public Set<ResourcePermission> findColumnPermissions(List<Column> columns) throws MixedPermissionException, BackEndException {
        Map<Column, Set<ResourcePermission>> permissions = new LinkedHashMap<Column, Set<ResourcePermission>>();
        for(Column column : columns) {
            permissions.put(column, new HashSet<ResourcePermission>());
        }
        List<Role> roles = userService.getRoles();

        for (Role role : roles) {
            for (Permission permission : role.getPermissions()) {
                for(Column column : columns) {
                    ResourcePermission resPermission = createResourcePermission(column, permission);
                    if(resPermission != null) {
                        permissions.get(column).add(resPermission);
                    }
                }
            }
        }

        if(equals(permissions.values())) {
            return permissions.values().iterator().next();
        } else {
            throw new MixedPermissionException("Selected resource has mixed permissions");
        }
    }

    /**
     * A single schema needs no agreement check, so this returns every exact or wildcard permission
     * from all roles, or an empty set if none match. Permissions on tables or columns inside the
     * schema are not collected.
     */
    public Set<ResourcePermission> findSchemaPermissions(Schema schema) throws BackEndException {
        Set<ResourcePermission> permissions = new HashSet<ResourcePermission>();
        List<Role> roles = userService.getRoles();

        for (Role role : roles) {
            for (Permission permission : role.getPermissions()) {
                ResourcePermission resPermission = createResourcePermission(schema, permission);
                if(resPermission != null) {
                    permissions.add(resPermission);
                }
            }
        }
        return permissions;
    }

    /**
     * Classifies one permission against one table, trying the most specific match first: exact
     * full name, then schema name, then the wildcard; null means the permission does not apply.
     * Both sides are upper-cased, so matching ignores case. Example: a resource "Sales" against a
     * table whose schema name is "sales" and whose full name differs gives a PARENT permission
     * whose resource is "sales", taken from the table rather than from the permission.
     */
    private ResourcePermission createResourcePermission(Table table, Permission permission) {
        String tableName = table.getFullName().toUpperCase();
        String schemaName = table.getSchemaName().toUpperCase();
        String permissionResource = permission.getResource().toUpperCase();
        // Tested before the schema name, so a resource equal to both is reported as exact.
        if(tableName.equals(permissionResource)) {
            return ResourcePermission.createExactPermission(permission, permission.getRole(), permission.getPermissionString(), permission.getResource());                    
        } 
        if (schemaName.equals(permissionResource)){
            return ResourcePermission.createPermission(permission, permission.getRole(), ResourcePermission.Type.PARENT, permission.getPermissionString(), table.getSchemaName());
        }
        if (permissionResource.equals(ASTERIKS)) {
            return ResourcePermission.createPermission(permission, permission.getRole(), ResourcePermission.Type.ALL, permission.getPermissionString(), ASTERIKS);
        }
        return null;
    }

    /**
     * Like the table variant, but a column has two enclosing levels, tried from nearest to
     * farthest: column full name, table full name, schema name, then the wildcard.
     */
    private ResourcePermission createResourcePermission(Column column, Permission permission) {
        String columnName = column.getFullName().toUpperCase();
        String tableName = column.getTable().getFullName().toUpperCase();
        String schemaName = column.getTable().getSchemaName().toUpperCase();
        String permissionResource = permission.getResource().toUpperCase();
        if(columnName.equals(permissionResource)) {
            return ResourcePermission.createExactPermission(permission, permission.getRole(), permission.getPermissionString(), permission.getResource());                    
        } 
        if (tableName.equals(permissionResource)) {
            return ResourcePermission.createPermission(permission, permission.getRole(), ResourcePermission.Type.PARENT, permission.getPermissionString(), column.getTable().getFullName());
        }
        if (schemaName.equals(permissionResource)){
            return ResourcePermission.createPermission(permission, permission.getRole(), ResourcePermission.Type.PARENT, permission.getPermissionString(), column.getTable().getSchemaName());
        }        
        if (permissionResource.equals(ASTERIKS)) {
            return ResourcePermission.createPermission(permission, permission.getRole(), ResourcePermission.Type.ALL, permission.getPermissionString(), ASTERIKS);
        }
        return null;
    }

    /**
     * Only an exact schema name or the wildcard apply at this level. The exact permission records
     * the upper-cased resource text rather than the permission's own spelling.
     */
    private ResourcePermission createResourcePermission(Schema schema, Permission permission) {
        String schemaName = schema.getName().toUpperCase();
        String permissionResource = permission.getResource().toUpperCase();
        if(schemaName.equals(permissionResource)) {
            return ResourcePermission.createExactPermission(permission, permission.getRole(), permission.getPermissionString(), permissionResource);                    
        }
        if (permissionResource.equals(ASTERIKS)) {
            return ResourcePermission.createPermission(permission, permission.getRole(), ResourcePermission.Type.ALL, permission.getPermissionString(), ASTERIKS);
        }
        return null;
    }

    /**
     * Refuses a non-editable permission with BackEndException; otherwise asks UserService to
     * remove the role's permissions on the schema's name.
     */
    private void removeSchemaPermissions(Schema schema, ResourcePermission resourcePermission) throws BackEndException  {
        if (!resourcePermission.isEditable()) {
            throw new BackEndException("Parent resource permissions are not editable in this context");
        }
        userService.removeRolePermissions(resourcePermission.getRole(), Arrays.asList(schema.getName()));

    }
    /**
     * Collects every selected table's full name so that one call removes the role's permissions on
     * all of them. A non-editable permission stops with BackEndException before any call is made.
     */
    private void removeTablePermissions(List<Table> tables, ResourcePermission resourcePermission) throws BackEndException {
        if (!resourcePermission.isEditable()) {
            throw new BackEndException("Parent resource permissions are not editable in this context");
        }
        List<String> resources = new ArrayList<String>();
        for(Table table : tables) {
            resources.add(table.getFullName());
        }
        userService.removeRolePermissions(resourcePermission.getRole(), resources);
    }

    private void removeColumnPermissions(List<Column> columns, ResourcePermission resourcePermission) throws BackEndException {
        if (!resourcePermission.isEditable()) {
            throw new BackEndException("Parent resource permissions are not editable in this context");
        }
        List<String> resources = new ArrayList<String>();
        for(Column column : columns) {
            resources.add(column.getFullName());
        }
        userService.removeRolePermissions(resourcePermission.getRole(), resources);
    }

    /**
     * Grants the role the same permission string, condition, constraint, mask and mask order on
     * every selected table in one call; no editability check is made here.
     */
    private void setTablePermissions(List<Table> tables, ResourcePermission resourcePermission) throws BackEndException {
        List<String> resources = new ArrayList<String>();
        for(Table table : tables) {
            resources.add(table.getFullName());
        }
        userService.addRolePermissions(resourcePermission.getRole(), resources, resourcePermission.getPermissionString(), 
                resourcePermission.getCondition(), resourcePermission.getConstraint(), 
                resourcePermission.getMask(), resourcePermission.getMaskOrder());
    }

    private void setColumnPermissions(List<Column> columns, ResourcePermission resourcePermission) throws BackEndException {
        List<String> resources = new ArrayList<String>();
        for(Column column : columns) {
            resources.add(column.getFullName());
        }
        userService.addRolePermissions(resourcePermission.getRole(), resources, resourcePermission.getPermissionString(), 
                resourcePermission.getCondition(), resourcePermission.getConstraint(), 
                resourcePermission.getMask(), resourcePermission.getMaskOrder());
    }

    /**
     * Schema counterpart of setTablePermissions, sending a one-element list that holds the schema
     * name.
     */
    private void setSchemaPermissions(Schema schema, ResourcePermission resourcePermission) throws BackEndException {
        userService.addRolePermissions(resourcePermission.getRole(), Arrays.asList(schema.getName()), resourcePermission.getPermissionString(), 
                resourcePermission.getCondition(), resourcePermission.getConstraint(), 
                resourcePermission.getMask(), resourcePermission.getMaskOrder());
    }

    /**
     * Throws MixedPermissionException before changing anything if the tables disagree. The
     * caller's newPermissions list is changed in place and must be mutable; afterwards it holds
     * only the permissions that were added.
     */
    @SuppressWarnings("unchecked")
    public void updateTablePermissions(List<Table> tables, List<ResourcePermission> newPermissions) throws MixedPermissionException, BackEndException {
        Set<ResourcePermission> currentPermissions = findTablePermissions(tables);

        // Example: current {A, B} and requested [B, C] give removals {A}. The next step trims the
        // requested list to [C], and B is left untouched.
        Set<ResourcePermission> removePermissions = new HashSet<ResourcePermission>(currentPermissions);
        removePermissions.removeAll(newPermissions);

        newPermissions.removeAll(currentPermissions);

        // Removals run before additions, so a BackEndException from a non-editable permission
        // stops the update before anything is added, though removals already made stay made.
        for(ResourcePermission removed : removePermissions) {
            removeTablePermissions(tables, removed);
        }
        for(ResourcePermission newPermission : newPermissions) {
            setTablePermissions(tables, newPermission);
        }
    }

    /**
     * Column counterpart of updateTablePermissions, with the same mixed-selection check and the
     * same in-place trimming of the caller's list.
     */
    @SuppressWarnings("unchecked")
    public void updateColumnPermissions(List<Column> columns, List<ResourcePermission> newPermissions) throws MixedPermissionException, BackEndException {
        Set<ResourcePermission> currentPermissions = findColumnPermissions(columns);

        Set<ResourcePermission> removePermissions = new HashSet<ResourcePermission>(currentPermissions);
        removePermissions.removeAll(newPermissions);

        newPermissions.removeAll(currentPermissions);

        for(ResourcePermission removed : removePermissions) {
            removeColumnPermissions(columns, removed);
        }
        for(ResourcePermission newPermission : newPermissions) {
            setColumnPermissions(columns, newPermission);
        }
    }

    /**
     * Schema counterpart, with no mixed check; the requested list is likewise trimmed in place to
     * the additions.
     */
    @SuppressWarnings("unchecked")
    public void updateSchmaPermissions(Schema schema, List<ResourcePermission> newPermissions) throws BackEndException {
        Set<ResourcePermission> currentPermissions = findSchemaPermissions(schema);

        Set<ResourcePermission> removePermissions = new HashSet<ResourcePermission>(currentPermissions);
        removePermissions.removeAll(newPermissions);

        newPermissions.removeAll(currentPermissions);

        for(ResourcePermission removed : removePermissions) {
            removeSchemaPermissions(schema, removed);
        }
        for(ResourcePermission newPermission : newPermissions) {
            setSchemaPermissions(schema, newPermission);
        }
    }

}
