/*
 * Holds one system property row as an immutable triple of type, key and properties text, which
 * PropertiesExporter builds from a query row and reads back when it writes the statement.
 */
package com.tellenia.dv.export.props;

public class SystemProperty {
    private final String propType;
    private final String propKey;
    private final String properties;
    
    public SystemProperty(String propType, String propKey, String properties) {
        this.propType = propType;
        this.propKey = propKey;
        this.properties = properties;
    }
    
    public String getPropType() {
        return propType;
    }
    
    public String getPropKey() {
        return propKey;
    }
    
    public String getProperties() {
        return properties;
    }
}
