/*
 * Edits an existing analytical storage (DWH) data source through a parameters page chosen by the
 * data source type. addPages builds and configures that page before the wizard shows it.
 * performFinish first lets the parent wizard finish. It then reads the schema name entered on that
 * page and sends it to the backend's datasource service, with any server error reported through
 * UiTools.safeExecute.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.help.IHelpService;
import com.tellenia.dv.gui.admin.studio.NotificationService;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.dwh.DWHAzureParameters;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.dwh.DWHExasolParameters;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.dwh.DWHJDBCParameters;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.dwh.DWHMSSQLParameters;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.dwh.DWHOracleAdwcParameters;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.dwh.DWHOracleParameters;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.dwh.DWHRedshiftParameters;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.dwh.DWHSnowflakeParameters;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.typeselector.Datasource;

import org.eclipse.e4.core.contexts.IEclipseContext;

/**
 * performFinish relies on addPages having stored a DWHJDBCParameters page through setDsPage,
 * because it casts getDsPage() to that type.
 */
public class EditDwhWizard extends EditDatasourceWizard implements IsInProgress {

    public EditDwhWizard(IBackEnd backEnd,
                         Schema datasource,
                         IHelpService helpService,
                         NotificationService notificationService,
                         IEclipseContext eclipseContext) throws UnsupportedDatasourceException {
        super(backEnd, datasource, helpService, notificationService, eclipseContext);
    }

    @Override
    public void addPages() {
        Datasource datasource = getDatasourceType();

        DWHJDBCParameters page;

        // Types with their own page class get it. Every other type, such as TERADATA, MYSQL or
        // AWS_AURORA_MYSQL, falls to the generic DWHJDBCParameters page.
        switch(datasource) {
            case MSSQL:
                page = new DWHMSSQLParameters(this, getDatasource());
                break;
            case ORACLE:
                page = new DWHOracleParameters(this, getDatasource());
                break;
            case ORACLE_ADWC:
                page = new DWHOracleAdwcParameters(this, getDatasource());
                break;
            case REDSHIFT:
                page = new DWHRedshiftParameters(this, getDatasource());
                break;
            case EXASOL:
                page = new DWHExasolParameters(this, getDatasource());
                break;
            case AZURE:
                page = new DWHAzureParameters(this, getDatasource());
                break;
            case SNOWFLAKE:
                page = new DWHSnowflakeParameters(this, getDatasource());
                break;
            default:
                page = new DWHJDBCParameters(this, getDatasource());
                break;
        }

        setDsPage(page);

        // Configuration splits three ways. TERADATA gets a database field labelled Database and no
        // schema field. MYSQL and AWS_AURORA_MYSQL relabel the database field Schema and make it
        // required. All other types get a separate schema field.
        if (datasource == Datasource.TERADATA) {
            page.setDefaultDatabaseLabel("Database");
        } else if(datasource.equals(Datasource.MYSQL) || datasource.equals(Datasource.AWS_AURORA_MYSQL)) {
            page.setDefaultDatabaseLabel("Schema");
            page.setDBMandatory(true);
        } else {
            page.setHasSchema(true);
            // Only plain ORACLE is relabelled SID; ORACLE_ADWC keeps its page's own label.
            if (datasource.equals(Datasource.ORACLE)) {
                page.setDefaultDatabaseLabel("SID");
            }

            // The schema field is prefilled with the backend's DWH name in source. If the backend
            // throws BackEndException, "public" is used instead so the page still opens.
            try {
                page.setDefaultSchemaValue(getBackEnd().getSchemaService().getDwhNameInSource());
            } catch (BackEndException e) {
                page.setDefaultSchemaValue("public");
            }
        }
    }

    @Override
    public boolean performFinish() {
        // If the parent wizard's finish fails, no schema is sent and false is returned, which
        // keeps the JFace wizard open.
        if(super.performFinish()) {
            // The cast holds because addPages only ever stores a DWHJDBCParameters page or one of
            // its subclasses.
            final String dwhSchemaName = ((DWHJDBCParameters)getDsPage()).getDWHSchemaName();

            // The result of safeExecute becomes the finish result. A failure is reported with the
            // given title and message, and safeExecute also receives a supplier for the server
            // version.
            return UiTools.safeExecute(
                        new ExceptionExecutable(){
                            @Override
                            public void run() throws Exception {
                                // isEditing is raised around the backend call and cleared in
                                // finally, so it drops back even if setDwhDataSourceSchema throws.
                                isEditing = true;

                                try {
                                    getBackEnd().getDatasourceService().setDwhDataSourceSchema(dwhSchemaName);
                                } finally{
                                    isEditing = false;
                                }
                            }
                        },
                        "Unable to finish Analytical Storage setup",
                        "Data source successfully added, but wizard is unable to finish Analytical Storage setup due to server exception and may operate improperly.",
                        () -> ServerVersion.getServerVersion(getBackEnd())
                    );
        }
        return false;
    }

}
