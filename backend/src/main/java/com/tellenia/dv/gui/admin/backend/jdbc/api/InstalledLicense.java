/*
 * Typed view over a license result map: each getter casts the entry stored under one of the eight
 * keys named by the constants, and asMap hands back the same map instance.
 */
package com.tellenia.dv.gui.admin.backend.jdbc.api;

import java.sql.Timestamp;
import java.util.Map;

public class InstalledLicense {
    static final String EXPDATE = "expDate";
    static final String TRIAL = "trial";
    static final String HOLDER = "holder";
    static final String STARTDATE = "startDate";
    static final String CONSUMERTYPE = "consumerType";
    static final String CONSUMERAMOUNT = "consumerAmount";
    static final String INFO = "info";
    static final String LIMIT_INFO = "limitInfo";

    private Map<String, Object> result;

    public InstalledLicense(Map<String, Object> result) {
        this.result = result;
    }

    public Map<String, Object> asMap() {
        return result;
    }

    /**
     * Dates must be stored as java.sql.Timestamp; a plain java.util.Date under this key throws
     * ClassCastException here.
     */
    public Timestamp getExpDate() {
        return (Timestamp)result.get("expDate");
    }

    public Boolean getTrial() {
        return (Boolean)result.get("trial");
    }

    public String getHolder() {
        return (String) result.get("holder");
    }

    public Timestamp getStartDate() {
        return (Timestamp)result.get("startDate");
    }

    public String getConsumerType() {
        return (String)result.get("consumerType");
    }

    /**
     * An absent key yields null, so unboxing this into an int without a check throws
     * NullPointerException.
     */
    public Integer getConsumerAmount() {
        return (Integer)result.get("consumerAmount");
    }

    public String getInfo() {
        return (String) result.get("info");
    }

    public String getLimitInfo() {
        return (String) result.get("limitInfo");
    }


}
