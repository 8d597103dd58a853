/*
 * Typed view over a dependency result map that holds a dependent resource, its parent resource and
 * a permission role name and text. Every getter casts its entry to String, and asMap returns the
 * map the object was built with.
 */
package com.tellenia.dv.gui.admin.backend.jdbc.api;

import java.util.Map;

public class ResourceDependencies {
    static final String DEPENDENTRESOURCENAME = "dependentResourceName";
    static final String DEPENDENTRESOURCETYPE = "dependentResourceType";
    static final String PARENTRESOURCENAME = "parentResourceName";
    static final String PARENTRESOURCETYPE = "parentResourceType";
    static final String PERMISSIONROLENAME = "permissionRoleName";
    static final String PERMISSIONTEXT = "permissionText";

    /**
     * The map is held by reference, not copied, so later changes by the caller are visible to the
     * getters. A null map makes every getter throw NullPointerException.
     */
    private Map<String, Object> result;

    public ResourceDependencies(Map<String, Object> result) {
        this.result = result;
    }

    public Map<String, Object> asMap() {
        return result;
    }

    public String getDependentResourceName() {
        return (String) result.get("dependentResourceName");
    }

    public String getDependentResourceType() {
        return (String)result.get("dependentResourceType");
    }

    public String getParentResourceName() {
        return (String) result.get("parentResourceName");
    }

    public String getParentResourceType() {
        return (String)result.get("parentResourceType");
    }

    public String getPermissionRoleName() {
        return (String) result.get("permissionRoleName");
    }

    public String getPermissionText() {
        return (String)result.get("permissionText");
    }


}
