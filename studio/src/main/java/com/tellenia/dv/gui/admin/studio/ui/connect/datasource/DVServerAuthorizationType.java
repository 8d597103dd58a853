/*
 * Authorization choices, each with a display name and a stored value, plus lookups by either one.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource;

public enum DVServerAuthorizationType {

    /**
     * The None choice stores an empty value, so looking up "" returns MISSING.
     */
    MISSING("None", ""),
    OAUTH2("OAuth 2.0", "OAUTH2"),
    OPENID_CONNECT("OpenID Connect", "OPENID");

    private String name;
    private String value;

    private DVServerAuthorizationType(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * Matches the display name exactly; returns null for no match, including null input.
     */
    public static DVServerAuthorizationType getAuthorizationTypeByName(String name) {
        for (DVServerAuthorizationType authorizationType: values()) {
            if (authorizationType.getName().equals(name)) {
                return authorizationType;
            }
        }

        return null;
    }

    public static DVServerAuthorizationType getAuthorizationTypeByValue(String value) {
        for (DVServerAuthorizationType authorizationType: values()) {
            if (authorizationType.getValue().equals(value)) {
                return authorizationType;
            }
        }

        return null;
    }
}
