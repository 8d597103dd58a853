/*
 * Wraps a result map and exposes its "optimizationID" and "optimizationType" entries as typed
 * values. asMap returns the same map instance, so changes made through it show up in the getters.
 */
package com.tellenia.dv.gui.admin.backend.jdbc.api;

import java.util.Map;

public class CreateOptimization {
    static final String OPTIMIZATIONID = "optimizationID";
    
    static final String OPTIMIZATIONTYPE = "optimizationType";
    

    private Map<String, Object> result;

    public CreateOptimization(Map<String, Object> result) {
        this.result = result;
    }

    public Map<String, Object> asMap() {
        return result;
    }
            
    public Long getOptimizationID() {
        return (Long)result.get("optimizationID");
    }
    
    public String getOptimizationType() {
        return (String)result.get("optimizationType");
    }
        

}
