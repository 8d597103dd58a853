/*
 * Reads "name" and "result" from a result map via toString, so any value type works. A missing or
 * null entry throws NullPointerException.
 */
package com.tellenia.dv.gui.admin.backend.jdbc.api;

import java.util.Map;

public class UserPropertyResult {

    private Map<String, Object> result;

    public UserPropertyResult(Map<String, Object> result) {
        this.result = result;
    }

    public Map<String, Object> asMap() {
        return result;
    }


    public String getName(){
        return result.get("name").toString();
    }

    public String getResult(){
        return result.get("result").toString();
    }
}
