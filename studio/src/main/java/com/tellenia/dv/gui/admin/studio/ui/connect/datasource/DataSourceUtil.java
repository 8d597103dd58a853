/*
 * Static helpers for the data source pages: they edit comma-separated key=value parameter strings
 * (setting, replacing or removing one parameter by regex, dropping listed keys, or splitting into
 * a map), build and toggle a warning row, and decide whether a stored data source may be edited.
 * No method keeps state; only the precompiled patterns are shared.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource;

import com.tellenia.dv.gui.admin.backend.Schemas.ModelPropertiesParser;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.typeselector.Datasource;
import com.google.common.base.Joiner;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSourceUtil {
    private static Logger LOGGER = LoggerFactory.getLogger(DataSourceUtil.class);
    /**
     * Each pattern matches an optional leading comma, any whitespace, the parameter name and a
     * non-empty value running to the next comma; group 1 is the value alone.
     */
    private static final Pattern IMPORTER_CATALOG_PATTERN = Pattern.compile(",?\\s*importer\\.catalog=([^,]+)");
    private static final Pattern BUCKET_NAME_PATTERN = Pattern.compile(",?\\s*bucketName=([^,]+)");
    private static final Pattern BUCKET_PREFIX_PATTERN = Pattern.compile(",?\\s*bucketPrefix=([^,]+)");
    private static final Pattern FOLDER_IN_BUCKET_PATTERN = Pattern.compile(",?\\s*folderInBucket=([^,]+)");
    public static final String BLOB_AZURE_UPLOAD_MODE = "blob_azure";
    public static final String BLOB_AZURE_DIRECT_WRITE_UPLOAD_MODE = "blob_azure_direct_write";
    public static final String BLOB_AZURE_MULTI_THREAD_UPLOAD_MODE = "blob_azure_multi_thread";
    public static final String AZURE_MSI_CONNECTION_TEMPLATE = "azure_msi";

    public static String appendCatalogParam(String params, String db) {
        return appendParam(IMPORTER_CATALOG_PATTERN, params, "importer.catalog", db);
    }

    public static String appendBucketNameParam(String params, String bucketName) {
        return appendParam(BUCKET_NAME_PATTERN, params, "bucketName", bucketName);
    }

    public static String appendBucketPrefixParam(String params, String bucketPrefix) {
        return appendParam(BUCKET_PREFIX_PATTERN, params, "bucketPrefix", bucketPrefix);
    }

    public static String appendFolderInBucketParam(String params, String folderInBucket) {
        return appendParam(FOLDER_IN_BUCKET_PATTERN, params, "folderInBucket", folderInBucket);
    }

    /**
     * Only the first match is changed. With "a=1,bucketName=x,b=2", value "y" replaces group 1 to
     * give "a=1,bucketName=y,b=2"; an empty value replaces the whole match, comma included, to
     * give "a=1,b=2".
     */
    private static String appendParam(Pattern paramPattern, String params, String paramName, String value) {
        Matcher matcher = paramPattern.matcher(params);
        String result;
        if (matcher.find()) {
            int start = value.isEmpty() ? matcher.start(0) : matcher.start(1);
            int end = value.isEmpty() ? matcher.end(0) : matcher.end(1);
            result = new StringBuilder(params).replace(start, end, value).toString();

            // Removing the first parameter leaves the comma that followed it: "bucketName=x,b=2"
            // becomes ",b=2" and is cut to "b=2"; a lone "," is left as it is.
            if (result.startsWith(",") && result.length() > 1) {
                result = result.substring(1);
            }
        } else {
            // With no match the parameter is appended, with a comma only when params is not empty,
            // so "" with value "y" gives "bucketName=y".
            String paramExpression = paramName + "=" + value;
            if (!params.isEmpty()) {
                paramExpression = "," + paramExpression;
            }
            result = params + paramExpression;
        }
        return result.trim();
    }

    public static Composite createWarningControl(Composite parent, int horizontalSpan, String message) {
        Composite warningParent = new Composite(parent, SWT.NONE);
        warningParent.setLayout(new GridLayout(2, false));
        GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = horizontalSpan;
        warningParent.setLayoutData(layoutData);

        Label warningIcon = new Label(warningParent, SWT.NONE);
        warningIcon.setImage(UiTools.getPNGImage("warning"));

        Label warningText = new Label(warningParent, SWT.WRAP);
        warningText.setText(message);
        warningText.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false));
        return warningParent;
    }

    /**
     * Casts the layout data to GridData, so the composite must carry GridData, as those from
     * createWarningControl do; exclude makes GridLayout skip the hidden row's space, but the
     * parent's layout has to run again before that shows.
     */
    public static void tweakWarningControlVisibility(Composite warningField, boolean visible) {
        GridData gridData = (GridData) warningField.getLayoutData();
        gridData.exclude = !visible;
        warningField.setVisible(visible);
    }

    /**
     * Parses the string, removes each listed key through the iterator (removing from the map
     * directly while iterating would throw ConcurrentModificationException), and rejoins the rest
     * as key=value pairs joined by commas in the parsed map's iteration order.
     */
    public static String cleanProperties(String propertiesStr, List<String> propertiesToRemove) {
        Map<String, String> properties = new ModelPropertiesParser().parse(propertiesStr);
        Iterator<Map.Entry<String, String>> iter = properties.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            String name = entry.getKey();
            if (propertiesToRemove.contains(name)) {
                iter.remove();
            }
        }
        return Joiner.on(",").withKeyValueSeparator("=").join(properties);
    }

    /**
     * Returns false for the FACEBOOK and TWITTER types and for any schema whose type cannot be
     * determined, which is logged; true for every other type.
     */
    public static boolean allowDatasourceEdit(Schema datasource) {
        try {
            Datasource datasourceType = Datasource.getDatasourceType(datasource);
            if (datasourceType != Datasource.FACEBOOK && datasourceType != Datasource.TWITTER) {
                return true;
            } else {
                return false;
            }
        } catch (UnsupportedDatasourceException e) {
            LOGGER.error("Unknown datasource type", e);
            return false;
        }
    }

    /**
     * Splits on every comma and then at the first '=' of each piece, so "a=1,b=x=y,c" gives a=1
     * and b=x=y; pieces without '=' are dropped, a repeated key keeps its last value, an empty
     * string yields an empty map, and a comma inside a value splits it.
     */
    public static Map<String, String> fromPropertiesStr(String propertiesStr) {
        Map<String, String> properties = new HashMap<>();
        for (String keyValue : propertiesStr.split(",")) {
            int index = keyValue.indexOf('=');
            if (index != -1) {
                String name = keyValue.substring(0, index);
                String value = keyValue.substring(index + 1);
                properties.put(name, value);
            }
        }
        return properties;
    }
}
