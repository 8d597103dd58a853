/*
 * Maps a user name to a UserType by exact label match, using OTHER for any other name.
 */
package com.tellenia.dv.gui.admin.backend.users;

import java.util.HashMap;
import java.util.Map;

public enum UserType {
    ADMIN("admin"), INTERNAL_BACKUP("internal-backup"), OTHER("other");
    
    private final String name; 
    
    /**
     * Filled once by the static block. getUserType("admin") gives ADMIN, while "Admin" gives
     * OTHER.
     */
    private static final Map<String, UserType> nameToUserType = new HashMap<>(UserType.values().length);
    static {
    	for (final UserType userType : UserType.values()) {
    		nameToUserType.put(userType.name, userType);
    	}
    }
    
    private UserType(String name) {
        this.name = name;
    }
    
    public static UserType getUserType(String name) {
    	return nameToUserType.getOrDefault(name, OTHER);
    }
}
