/*
 * Read-only view of an installed license. Most getters pass straight through to the wrapped
 * InstalledLicense. The holder text is parsed once, in the constructor, into HolderInfo fields. A
 * null license or unparseable holder text makes construction throw.
 */
package com.tellenia.dv.gui.admin.backend;

import com.tellenia.dv.gui.admin.backend.jdbc.api.InstalledLicense;
import com.google.common.base.Splitter;

import java.util.Date;
import java.util.Map;

public class LicenseInfo {

    private final HolderInfo holder;
    private InstalledLicense license;

    public LicenseInfo(InstalledLicense installedLicense) {
        license = installedLicense;
        holder = new HolderInfo(license.getHolder());
    }

    public boolean isTrial(){
        return license.getTrial();
    }

    public HolderInfo getHolder(){
        return holder;
    }

    public String getConsumerType() {
        return license.getConsumerType();
    }

    public String getInfo() {
        return license.getInfo();
    }

    public Date getStart() {
        return license.getStartDate();
    }

    public Date getExpiration() {
        return license.getExpDate();
    }

    public int getConsumerAmount() {
        return license.getConsumerAmount();
    }

    public String getLimitInfo() {
        return license.getLimitInfo();
    }

    static public class HolderInfo{

        private final String company;
        private final String location;
        private final String state;
        private final String country;

        public HolderInfo(String holderDescr) {
            // Guava splits on comma-space into key=value pairs, e.g. "CN=Example, L=Town, C=XX"
            // gives company Example, location Town, country XX and a null state. A missing key
            // leaves its field null. An entry without '=' or a repeated key makes split throw
            // IllegalArgumentException.
            Map<String, String> properties = Splitter.on(", ").withKeyValueSeparator("=").split(holderDescr);
            company = properties.get("CN");
            location = properties.get("L");
            state = properties.get("ST");
            country = properties.get("C");
        }

        public String getCompany() {
            return company;
        }

        public String getLocation() {
            return location;
        }

        public String getState() {
            return state;
        }

        public String getCountry() {
            return country;
        }
    }
}
