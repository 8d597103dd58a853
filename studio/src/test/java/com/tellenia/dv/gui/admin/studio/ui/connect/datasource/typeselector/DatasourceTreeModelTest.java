/*
 * Tests how DatasourceTreeModel reads the installed license to decide which data sources may be
 * chosen. Each model is built on an IBackEnd proxy that answers only getLicenseInfo, so any other
 * backend call the model makes fails the test with an UnsupportedOperationException naming that
 * method.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource.typeselector;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.LicenseInfo;
import com.tellenia.dv.gui.admin.backend.jdbc.api.InstalledLicense;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DatasourceTreeModelTest {

    private static DatasourceTreeModel model(String limitInfo) {
        Map<String, Object> license = new HashMap<>();
        license.put("holder", "CN=Acme, C=DE");
        license.put("trial", Boolean.TRUE);
        // limitInfo is the only entry the tests vary; null stands for a license that carries no
        // limit text.
        license.put("limitInfo", limitInfo);
        LicenseInfo info = new LicenseInfo(new InstalledLicense(license));
        // A dynamic proxy implements the whole interface with one handler, so no stub class is
        // needed.
        IBackEnd backEnd = (IBackEnd) Proxy.newProxyInstance(IBackEnd.class.getClassLoader(),
                new Class<?>[] { IBackEnd.class }, (proxy, method, args) -> {
                    if (method.getName().equals("getLicenseInfo")) {
                        return info;
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
        return new DatasourceTreeModel(backEnd);
    }

    @Test
    void licenseLimitAllowsOnlyListedTranslators() {
        // Only the allowed datasources part of the limit text restricts the choice: the two names
        // listed there admit their types, an unlisted type is refused, and MORE is still allowed.
        DatasourceTreeModel model = model("users: 5 - allowed datasources: mysql5, Oracle - cores: 2");

        assertTrue(model.isTrialLicense());
        assertTrue(model.isDatasourceAllowed(Datasource.MYSQL));
        assertTrue(model.isDatasourceAllowed(Datasource.ORACLE));
        assertFalse(model.isDatasourceAllowed(Datasource.POSTGRESQL));
        assertTrue(model.isDatasourceAllowed(Datasource.MORE));
    }

    @Test
    void withoutLimitEverySourceIsAllowed() {
        // Without limit text, or with limit text that has no allowed datasources part, every type
        // is allowed.
        assertTrue(model(null).isDatasourceAllowed(Datasource.POSTGRESQL));
        assertTrue(model("users: 5").isDatasourceAllowed(Datasource.MSSQL));
    }
}
