/*
 * Holds the keys of the upload property string that the load options area reads and writes: the
 * shared upload mode and zipped flag, four AWS keys and six Azure keys. LOAD_OPTIONS_PARAMS
 * collects all twelve into an unordered set built once at class load. The private constructor
 * prevents instances.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource;

import java.util.HashSet;
import java.util.Set;

public final class SnowflakeLoadOptionsConstants {
    private SnowflakeLoadOptionsConstants() {
    }

    public static final String UPLOAD_MODE = "uploadMode";

    public static final String UPLOAD_ZIPPED = "uploadZipped";

    public static final String AWS_KEY_ID = "keyId";
    public static final String AWS_SECRET_KEY = "secretKey";
    public static final String AWS_BUCKET_NAME = "bucketName";
    public static final String AWS_REGION = "region";

    public static final String AZURE_STORAGE_ACCOUNT_NAME = "storageAccountName";
    public static final String AZURE_STORAGE_ACCOUNT_KEY = "storageAccountKey";
    public static final String AZURE_SAS_TOKEN = "sasToken";
    public static final String AZURE_CONTAINER_NAME = "containerName";
    public static final String AZURE_EXTERNAL_STAGE_NAME = "externalStageName";
    public static final String AZURE_DEFAULT_ENDPOINTS_PROTOCOL = "defaultEndpointsProtocol";

    /**
     * Filled only by the static block below, so a key declared above is included only if it is
     * also added there.
     */
    public static Set<String> LOAD_OPTIONS_PARAMS = new HashSet<>();

    static {
        LOAD_OPTIONS_PARAMS.add(UPLOAD_MODE);

        LOAD_OPTIONS_PARAMS.add(AWS_KEY_ID);
        LOAD_OPTIONS_PARAMS.add(AWS_SECRET_KEY);
        LOAD_OPTIONS_PARAMS.add(AWS_BUCKET_NAME);
        LOAD_OPTIONS_PARAMS.add(AWS_REGION);

        LOAD_OPTIONS_PARAMS.add(AZURE_STORAGE_ACCOUNT_NAME);
        LOAD_OPTIONS_PARAMS.add(AZURE_STORAGE_ACCOUNT_KEY);
        LOAD_OPTIONS_PARAMS.add(AZURE_SAS_TOKEN);
        LOAD_OPTIONS_PARAMS.add(AZURE_CONTAINER_NAME);
        LOAD_OPTIONS_PARAMS.add(AZURE_EXTERNAL_STAGE_NAME);
        LOAD_OPTIONS_PARAMS.add(AZURE_DEFAULT_ENDPOINTS_PROTOCOL);

        LOAD_OPTIONS_PARAMS.add(UPLOAD_ZIPPED);
    }

}
