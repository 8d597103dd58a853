/*
 * Typed view over a version result map whose string entries are the version, the build and three
 * component names. It also has a static helper that reads the version from a backend and falls
 * back to "N/A".
 */
package com.tellenia.dv.gui.admin.backend.jdbc.api;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;

import java.util.Map;

public class ServerVersion {
    static final String VERSION = "version";
    static final String BUILD = "build";
    static final String INTERFACES = "interfaces";
    static final String CORE = "core";
    static final String INFRASTRUCTURE = "infrastructure";

    private Map<String, Object> result;

    public ServerVersion(Map<String, Object> result) {
        this.result = result;
    }

    public Map<String, Object> asMap() {
        return result;
    }

    public String getVersion() {
        return (String)result.get("version");
    }

    public String getBuild() {
        return (String)result.get("build");
    }

    public String getInterfaces() {
        return (String)result.get("interfaces");
    }

    public String getCore() {
        return (String)result.get("core");
    }

    public String getInfrastructure() {
        return (String)result.get("infrastructure");
    }

    /**
     * Returns "N/A" when backEnd is null, when it is not yet initialized, or when getVersionInfo
     * throws BackEndException. The null check runs first, so isInitialized is never called on
     * null.
     */
    static public String getServerVersion(IBackEnd backEnd) {
        try {
            if (backEnd == null || backEnd.isInitialized() == false) {
                return "N/A";
            }

            return backEnd.getVersionInfo().getVersion();
        } catch (BackEndException e) {
        }
        return "N/A";
    }
}
