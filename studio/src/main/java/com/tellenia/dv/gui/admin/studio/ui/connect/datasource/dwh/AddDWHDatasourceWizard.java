/*
 * Wizard that adds the analytical storage data source. A first page picks the storage type, and a
 * parameter page for each kind collects its connection settings. While building the pages it asks
 * the back end for the current storage alias, and it refuses by throwing BackEndRuntimeException
 * if storage is already configured. Finish is allowed only from a parameter page. After the
 * inherited finish succeeds, the schema name from that page is sent to the back end as the storage
 * schema.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource.dwh;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.AddDatasourceWizard;

import javax.inject.Inject;

public class AddDWHDatasourceWizard extends AddDatasourceWizard {

    @Inject
    public AddDWHDatasourceWizard() {
        super();
        setWindowTitle("Add Analytical Storage"); //$NON-NLS-1$
    }

    @Override
    public void addPages() {
        pageOne = new DWHTypeSelector(this, new DWHTreeModel(getBackEnd()));

        try {
            // The alias is refreshed first so that the configured check and the alias given to
            // each parameter page reflect the server's current state.
            this.getBackEnd().getDatasourceService().refreshDwhAlias();
            if (this.getBackEnd().getDatasourceService().isDWHConfigured()) {
                // Throwing here stops addPages before any page is added to the wizard.
                throw new BackEndRuntimeException("Analytical Storage has been already configured."); //$NON-NLS-1$
            }
            // Each parameter page receives the alias the service reports at that moment.
            pageTwoJDBC = new DWHJDBCParameters(this, this.getBackEnd().getDatasourceService().getDwhAlias());
            pageTwoRedshift = new DWHRedshiftParameters(this, this.getBackEnd().getDatasourceService().getDwhAlias());
            azurePage = new DWHAzureParameters(this, this.getBackEnd().getDatasourceService().getDwhAlias());
            oraclePage = new DWHOracleParameters(this, this.getBackEnd().getDatasourceService().getDwhAlias());
            oracleAdwcPage = new DWHOracleAdwcParameters(this, this.getBackEnd().getDatasourceService().getDwhAlias());
            snowflakePage = new DWHSnowflakeParameters(this, this.getBackEnd().getDatasourceService().getDwhAlias());
            exasolPage = new DWHExasolParameters(this, this.getBackEnd().getDatasourceService().getDwhAlias());
            pageMSSQLParameters = new DWHMSSQLParameters(this, this.getBackEnd().getDatasourceService().getDwhAlias());
        } catch (BackEndException e) {
            // The checked BackEndException is rethrown as an unchecked BackEndRuntimeException
            // with a fixed message.
            throw new BackEndRuntimeException("Can`t update current Analytical Storage settings"); //$NON-NLS-1$
        }
        // The type selector is added first, so the wizard opens on it. The parameter pages follow
        // in a fixed order.
        addPage(pageOne);
        addPage(pageTwoJDBC);
        addPage(pageTwoRedshift);
        addPage(azurePage);
        addPage(oraclePage);
        addPage(oracleAdwcPage);
        addPage(snowflakePage);
        addPage(exasolPage);
        addPage(pageMSSQLParameters);
    }

    @Override
    public boolean canFinish() {
        // Finish is enabled only on one of the eight parameter pages and never on the type
        // selector, so performFinish runs with one of those pages current.
        if (    getContainer().getCurrentPage() == pageTwoJDBC || 
                getContainer().getCurrentPage() == pageTwoRedshift ||
                getContainer().getCurrentPage() == azurePage ||
                getContainer().getCurrentPage() == oraclePage ||
                getContainer().getCurrentPage() == oracleAdwcPage ||
                getContainer().getCurrentPage() == snowflakePage ||
                getContainer().getCurrentPage() == pageMSSQLParameters ||
                getContainer().getCurrentPage() == exasolPage
                    ) {
            return true;
        }
        return false;
    }

    @Override
    public boolean performFinish() {

        // The schema is set only after the inherited finish reports success. On failure this
        // returns false and the wizard stays open.
        if (super.performFinish()) {
            // The cast requires the current page to be a DWHJDBCParameters, and a page of any
            // other type would throw ClassCastException. The name is read here, outside the
            // callback, while that page is still current.
            final String dwhSchemaName = ((DWHJDBCParameters)getContainer().getCurrentPage()).getDWHSchemaName();
            
            // safeExecute's result becomes the finish result. The server version is passed as a
            // supplier, so it is computed only if safeExecute asks for it.
            return UiTools.safeExecute(new ExceptionExecutable() {
                @Override
                public void run() throws Exception {
                    AddDWHDatasourceWizard.this.getBackEnd().getDatasourceService().setDwhDataSourceSchema(dwhSchemaName);
                }
            },"Unable to finish Analytical Storage setup",  //$NON-NLS-1$
            "Data source successfully added, but wizard is unable to finish Analytical Storage setup due to server exception and may operate improperly.", //$NON-NLS-1$
            () -> ServerVersion.getServerVersion(getBackEnd()));
        }
        return false;
    }


}
