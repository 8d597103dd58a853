/*
 * Stores a data source template as string fields: a JNDI name, a JBoss CLI template name, a
 * translator name, and three property groups (connection or resource adapter, translator, model).
 * Each property group has a matching encrypted field. The getters and setters only store and
 * return these strings. The three getAll methods merge each group with its encrypted counterpart
 * into one comma-separated string, so a caller gets a single property list per group whichever
 * half is filled.
 */
package com.tellenia.dv.gui.admin.backend.Schemas;

/**
 * Holds the properties of a data source template.
 */
public class DatasourceTemplate {

    private String jndiName;
    private String jbossCliTemplateName;

    private String connectionOrResourceAdapterProperties;
    private String encryptedProperties;

    private String translatorName;

    private String encryptedTranslatorProperties;
    private String translatorProperties;

    private String modelProperties;
    private String encryptedModelProperties;

    public String getJndiName() {
        return jndiName;
    }

    public void setJndiName(String jndiName) {
        this.jndiName = jndiName;
    }

    public String getJbossCliTemplateName() {
        return jbossCliTemplateName;
    }

    public void setJbossCliTemplateName(String jbossCliTemplateName) {
        this.jbossCliTemplateName = jbossCliTemplateName;
    }

    public String getConnectionOrResourceAdapterProperties() {
        return connectionOrResourceAdapterProperties;
    }

    public void setConnectionOrResourceAdapterProperties(String connectionOrResourceAdapterProperties) {
        this.connectionOrResourceAdapterProperties = connectionOrResourceAdapterProperties;
    }

    public String getEncryptedProperties() {
        return encryptedProperties;
    }

    public void setEncryptedProperties(String encryptedProperties) {
        this.encryptedProperties = encryptedProperties;
    }

    public String getTranslatorName() {
        return translatorName;
    }

    public void setTranslatorName(String translatorName) {
        this.translatorName = translatorName;
    }

    public String getEncryptedTranslatorProperties() {
        return encryptedTranslatorProperties;
    }

    public void setEncryptedTranslatorProperties(String encryptedTranslatorProperties) {
        this.encryptedTranslatorProperties = encryptedTranslatorProperties;
    }

    public String getTranslatorProperties() {
        return translatorProperties;
    }

    public void setTranslatorProperties(String translatorProperties) {
        this.translatorProperties = translatorProperties;
    }

    public String getModelProperties() {
        return modelProperties;
    }

    public void setModelProperties(String modelProperties) {
        this.modelProperties = modelProperties;
    }

    public String getEncryptedModelProperties() {
        return encryptedModelProperties;
    }

    public void setEncryptedModelProperties(String encryptedModelProperties) {
        this.encryptedModelProperties = encryptedModelProperties;
    }

    /**
     * Adds a comma only when both parts are non-null, e.g. "a=1" and "b=2" give "a=1,b=2". "a=1"
     * with null gives "a=1", null with "b=2" gives "b=2", and both null gives null. Only null is
     * tested here, not blankness, so "" with "b=2" gives ",b=2".
     */
    public String getAllModelProperties() {
        if (modelProperties != null && encryptedModelProperties != null) {
            return modelProperties + "," + encryptedModelProperties;
        } else if (modelProperties != null) {
            return modelProperties;
        }
        return encryptedModelProperties;
    }

    /**
     * A part counts only when it is non-null and not blank; whitespace-only text is blank under
     * String.isBlank. Both usable parts are joined as "plain,encrypted", and a usable plain part
     * alone is returned. Otherwise the encrypted value comes back exactly as stored, which may be
     * null, blank or the one usable part.
     */
    public String getAllConnectionProperties() {
        if (connectionOrResourceAdapterProperties != null && !connectionOrResourceAdapterProperties.isBlank() &&
                encryptedProperties != null && !encryptedProperties.isBlank()) {
            return connectionOrResourceAdapterProperties + "," + encryptedProperties;
        } else if (connectionOrResourceAdapterProperties != null && !connectionOrResourceAdapterProperties.isBlank()) {
            return connectionOrResourceAdapterProperties;
        }
        return encryptedProperties;
    }

    /**
     * Applies the same selection to translator properties: "x=1" with " " gives "x=1", while " "
     * with "y=2" gives "y=2".
     */
    public String getAllTranslatorProperties() {
        if (translatorProperties != null && !translatorProperties.isBlank() && encryptedTranslatorProperties != null
                && !encryptedTranslatorProperties.isBlank()) {
            return translatorProperties + "," + encryptedTranslatorProperties;
        } else if (translatorProperties != null && !translatorProperties.isBlank()) {
            return translatorProperties;
        }
        return encryptedTranslatorProperties;
    }

}
