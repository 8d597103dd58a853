/*
 * Wraps a result map and reads its "nameInDv" and "nameInSource" entries as strings. The constants
 * hold the same keys the getters spell out literally, so renaming a key means changing both.
 */
package com.tellenia.dv.gui.admin.backend.jdbc.api;

import java.util.Map;

public class CurrentDWH {
    static final String NAMEINDV = "nameInDv";
    
    static final String NAMEINSOURCE = "nameInSource";
    

    private Map<String, Object> result;

    public CurrentDWH(Map<String, Object> result) {
        this.result = result;
    }

    public Map<String, Object> asMap() {
        return result;
    }
            
    public String getNameInDv() {
        return (String)result.get("nameInDv");
    }
    
    public String getNameInSource() {
        return (String)result.get("nameInSource");
    }
        

}
