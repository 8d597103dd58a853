/*
 * Lists the Snowflake load options, each with a display text and the comma-separated uploadMode
 * values that belong to it, and picks an option from a datasource properties map. A static map
 * built from those values turns the uploadMode property into an option. For the two Azure options
 * the choice comes from whether a sasToken property is present.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public enum SnowflakeLoadOptions {
    AZURE_STORAGE_INTEGRATION("Azure Blob Storage Load (via Storage Integration)",
            "blob_azure,blob_azure_direct_write,blob_azure_multi_thread"),
    AWS("AWS S3 Load", "s3load"),
    AZURE_SAS_TOKEN("Azure Blob Storage Load (via SAS Token)",
            "blob_azure,blob_azure_direct_write,blob_azure_multi_thread"),
    MISSING("No Upload Mode", "");

    private static final Map<String, SnowflakeLoadOptions> uploadValueToLoadOption;

    static {
        // Later constants overwrite earlier ones for the same key, so the shared Azure values map
        // to AZURE_SAS_TOKEN, and the empty list of MISSING yields one empty key.
        uploadValueToLoadOption = new HashMap<>(values().length);
        for (SnowflakeLoadOptions option : values()) {
            Arrays.stream(option.uploadValues.split(","))
                    .forEach(value -> uploadValueToLoadOption.put(value, option));
        }
    }

    private final String text;
    private final String uploadValues;

    SnowflakeLoadOptions(String text, String uploadValues) {
        this.text = text;
        this.uploadValues = uploadValues;
    }

    public String getText() {
        return this.text;
    }

    public String getUploadValues() {
        return uploadValues;
    }

    public static SnowflakeLoadOptions getLoadOption(Map<String, String> properties) {
        String uploadMode = properties.get("uploadMode");
        // The lookup is in lower case, so S3LOAD maps to AWS.
        SnowflakeLoadOptions loadOption = uploadValueToLoadOption.get(uploadMode.toLowerCase());
        // Any result other than AWS or MISSING, including null for an unlisted mode, is settled by
        // the sasToken property: present gives AZURE_SAS_TOKEN, absent gives
        // AZURE_STORAGE_INTEGRATION.
        if (loadOption != AWS && loadOption != MISSING) {
            if (properties.get("sasToken") != null) {
                return AZURE_SAS_TOKEN;
            }
            return AZURE_STORAGE_INTEGRATION;
        }
        return loadOption;
    }

}
