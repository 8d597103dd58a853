/*
 * Reads license information from the backend once, at construction. From it, the class derives the
 * set of translator names the license permits and whether the license is a trial. It also supplies
 * the fixed category list and the top-level data source list for the type selector. The label
 * provider asks it whether each data source is allowed. An empty allowed set means the license
 * sets no data source limit.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource.typeselector;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.LicenseInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DatasourceTreeModel {
    
    /**
     * Marker searched for inside the license limit text. The text after it, cut at the first "- "
     * if there is one, is a comma-separated list of names.
     */
    private static final String ALLOWED_DATASOURCES_LIMIT = "allowed datasources:";
    /**
     * Holds trimmed, lower-cased translator names. It stays empty when no limit is configured, and
     * then every data source is allowed.
     */
    private final Set<String> allowedDatasources = new HashSet<>();
    private boolean isTrialLicense;
    
    public DatasourceTreeModel(IBackEnd backend) {
        LicenseInfo licenseInfo = backend.getLicenseInfo();
        this.isTrialLicense = licenseInfo.isTrial();
        initAllowedDatasources(licenseInfo);
    }
    
    /**
     * Returns a new list on each call, always with the same five categories in the same order.
     */
    public List<DatasourceCategory> getCategories() {
        List<DatasourceCategory> categories = new ArrayList<DatasourceCategory>();
        
        categories.add(DatasourceCategory.APPLICATIONS);
        categories.add(DatasourceCategory.DATABASES);
        categories.add(DatasourceCategory.NOSQL);
        categories.add(DatasourceCategory.FILES);
        categories.add(DatasourceCategory.OTHERS);
        
        return categories;
    }
    
    public boolean isDatasourceAllowed(Datasource datasource) {
        // MORE is always allowed, and with no configured limit every data source is allowed.
        if (allowedDatasources.isEmpty() || datasource == Datasource.MORE ) {
            return true;
        } else {
            // contains is case-sensitive and the entries are lower-cased, so a translator name
            // only matches when it is itself lower case.
            String translatorName = datasource.getTranslatorName();
            return allowedDatasources.contains(translatorName);
        }
        
    }

    public List<Datasource> getDatasources() {
        // MORE is the only top-level data source, returned in an immutable single-element list.
        return Collections.singletonList(Datasource.MORE);
    }

    public boolean isTrialLicense() {
        return isTrialLicense;
    }
    
    private void initAllowedDatasources(LicenseInfo licenseInfo) {
        String limitInfo = licenseInfo.getLimitInfo();
        if (limitInfo == null || !limitInfo.contains(ALLOWED_DATASOURCES_LIMIT)) {
            //no data source limit configured
            return;
        }
        //get allowed data sources value
        int start = limitInfo.indexOf(ALLOWED_DATASOURCES_LIMIT);
        // Only the first occurrence of the marker is used. For example, "x allowed datasources:
        // Oracle, mysql - other" leaves " Oracle, mysql - other"; cutting at "- " gives " Oracle,
        // mysql ", and splitting and trimming yields {"oracle", "mysql"}.
        String allowedDatasourcesStr = limitInfo.substring(start + ALLOWED_DATASOURCES_LIMIT.length());
        //there is possibility that datasources limit value is located in the middle of limitInfo
        //and it's content is followed by some additional configuration. In that case rest of the
        //configuration should be deleted
        int end = allowedDatasourcesStr.indexOf("- ");
        if (end != -1) {
            allowedDatasourcesStr = allowedDatasourcesStr.substring(0, end);
        }
        // If nothing follows the marker, split returns one empty string and the set receives "".
        // The set is then non-empty, so only MORE is allowed.
        String[] datasourcesValues = allowedDatasourcesStr.split(",");
        for (String ds : datasourcesValues) {
            String transformedDs = ds.trim().toLowerCase();
            allowedDatasources.add(transformedDs);
        }
    }

}
