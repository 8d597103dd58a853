/*
 * Builds a JFace wizard for editing an existing data source that shows a single parameter page
 * chosen by data source type. The constructor resolves the type from the given schema. addPages
 * uses that type to build the page and registers it through setDsPage, and getStartingPage adjusts
 * the page's database label before it is shown. performFinish delegates the save to the page's
 * editDatasource and counts a non-null result as success. Two volatile flags, one for editing and
 * one for connection testing, together back isInProgress.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.help.IHelpService;
import com.tellenia.dv.gui.admin.studio.NotificationService;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.google.DatasourceBigQueryPage;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.google.DatasourceGoogleAdWordsParameters;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.google.DatasourceGoogleAdsParameters;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.google.DatasourceGoogleAnalyticsParameters;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.jdbc.DatasourceClickhouseParams;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.jdbc.DatasourceExasolParameters;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.jdbc.DatasourceJDBCParameters;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.jdbc.DatasourceKdbParams;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.jdbc.DatasourcePureJDBCParameters;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.jdbc.DatasourceTeradataParameters;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.mssql.DatasourceMSSQLParameters;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.netsuite.DatasourceNetsuiteParameters;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.nosql.DatasourceAzureTableParameters;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.nosql.DatasourceMongoDbParameters;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.nosql.DatasourceNeo4jParameters;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.typeselector.Datasource;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;

/**
 * Supplies the back end, Eclipse context, help service and notification service to its page,
 * because every page is built with this wizard as its first argument.
 */
public class EditDatasourceWizard extends Wizard implements
        IDatasourceWizard, IsInProgress {

    private IBackEnd backEnd;
    private Schema datasource;
    /**
     * Resolved once in the constructor from the schema, and read by both type switches and by
     * getDatasourceType.
     */
    private Datasource datasourceType;
    /**
     * Holds the only page this wizard creates. It is assigned through setDsPage, which also adds
     * it to the wizard's page list.
     */
    private IDatasourceWizardPage dsPage;
    private IHelpService helpService;
    private NotificationService notificationService;
    private IEclipseContext context;

    /**
     * Set only for the duration of performFinish. It is volatile so that a caller of isInProgress
     * on another thread sees the current value.
     */
    protected volatile boolean isEditing;
    /**
     * Written only through setInProgress, and read together with isEditing in isInProgress.
     */
    private volatile boolean isTestingConnection;

    /**
     * The only checked exception comes from resolving the schema's type, so an unsupported schema
     * produces no wizard at all.
     */
    public EditDatasourceWizard(IBackEnd backEnd, Schema datasource, IHelpService helpService, NotificationService notificationService, IEclipseContext context)
        throws UnsupportedDatasourceException {
        this.backEnd = backEnd;
        this.context = context;
        setDatasource(datasource);
        this.helpService = helpService;
        this.notificationService = notificationService;
        this.datasourceType = Datasource.getDatasourceType(datasource);
        setWindowTitle("Edit data source");
        // Makes the JFace wizard dialog reserve a progress monitor area, so long operations can
        // run inside the dialog.
        setNeedsProgressMonitor(true);
    }

    @Override
    public void addPages() {
        // Each case builds a page from this wizard and the schema. Some generic JDBC cases then
        // adjust the page: MYSQL relabels the database field "Schema" and makes it mandatory,
        // while SAS and SAPADS also preset the database value. Types not listed here add no page.
        switch (datasourceType) {
        case ADWORDS: {
            setDsPage(new DatasourceGoogleAdWordsParameters(this, getDatasource()));
        }
            break;
        case ANALYTICS:
            setDsPage(new DatasourceGoogleAnalyticsParameters(this, getDatasource()));
            break;
        case BIGQUERY:
            setDsPage(new DatasourceBigQueryPage(this, getDatasource()));
            break;
        case TELLENIA:
            setDsPage(new DatasourceDVserverPage(this, getDatasource()));
            break;
        case INGRES:
        case DERBY:
        case VERTICA:
        case DB2AS400:
        case DB2ZOS:
        case DB2:
        case POSTGRESQL:
        case AWS_AURORA_POSTGRES:
        case NETEZZA:
        case SAP_HANA:
        case MSSQL_JTDS:
            setDsPage(new DatasourceJDBCParameters(this, getDatasource()));
            ((DatasourceJDBCParameters)getDsPage()).setDbLabelText("Database");
            break;
        case DHL:
            setDsPage(new DatasourceDHLPage(this, getDatasource()));
            break;
        case FILE:
            setDsPage(new DatasourceFilePage(this, getDatasource()));
            break;
        case GOOGLEADS:
            setDsPage(new DatasourceGoogleAdsParameters(this, getDatasource()));
            break;
        case S3:
            setDsPage(new DatasourceS3Page(this, getDatasource()));
            break;
        case SFTP:
            setDsPage(new DatasourceSFTPPage(this, getDatasource()));
            break;
        case SCP:
            setDsPage(new DatasourceSCPPage(this, getDatasource()));
            break;
        case FTP:
            setDsPage(new DatasourceFTPPage(this, getDatasource()));
            break;
        case H2:
            setDsPage(new DatasourceH2FilePage(this, getDatasource()));
            break;
        case HIVE:
        case MEMSQL:
            // HIVE and MEMSQL keep the page's own default database label, since no label text is
            // set for them here.
            setDsPage(new DatasourceJDBCParameters(this, getDatasource()));
            break;
        case INTERSYSTEMSCACHE:
            setDsPage(new DatasourceJDBCParameters(this, getDatasource()));
            ((DatasourceJDBCParameters)getDsPage()).setDbLabelText("Namespace");
            break;
        case JDBC:
            setDsPage(new DatasourcePureJDBCParameters(this, getDatasource()));
            break;
        case LDAP:
            setDsPage(new DataSourceLDAPPage(this, getDatasource()));
            break;
        case MONGODB:
            setDsPage(new DatasourceMongoDbParameters(this, getDatasource()));
            break;
        case NEO4J:
            setDsPage(new DatasourceNeo4jParameters(this, getDatasource()));
            break;
        case MSSQL:
            setDsPage(new DatasourceMSSQLParameters(this, getDatasource()));
            ((DatasourceMSSQLParameters)getDsPage()).setDbLabelText("Database");
            break;
        case MYSQL:
        case AWS_AURORA_MYSQL:
            setDsPage(new DatasourceJDBCParameters(this, getDatasource()));
            ((DatasourceJDBCParameters)getDsPage()).setDbLabelText("Schema");
            ((DatasourceJDBCParameters)getDsPage()).setDBMandatory(true);
            break;
        case OLAP_XMLA:
            setDsPage(new DatasourceOLAPXMLAParameters(this, getDatasource()));
            break;
        case ORACLE:
            setDsPage(new DatasourceOraclePage(this, getDatasource()));
            break;
        case ORACLE_ADWC:
            setDsPage(new DatasourceOracleAdwcPage(this, getDatasource()));
            break;
        case PAVI:
            setDsPage(new DatasourcePaviPage(this, getDatasource()));
            break;
        case REDSHIFT:
            setDsPage(new DatasourceRedshiftParameters(this, getDatasource()));
            ((DatasourceRedshiftParameters)getDsPage()).setDbLabelText("Database");
            break;
        case REDIS:
            setDsPage(new DatasourceRedisPage(this, getDatasource()));
            break;
        case SALESFORCE:
            setDsPage(new DatasourceSalesForceParameters(this, getDatasource()));
            break;
        case SALESFORCE41:
            setDsPage(new DatasourceSalesForce41Parameters(this, getDatasource()));
            break;
        case WS:
            setDsPage(new DatasourceWebServicePage(this, getDatasource()));
            break;
        case SAP:
            setDsPage(new DatasourceSAPPage(this, getDatasource()));
            break;
        case SAS:
            // Presets the database value to "app-name" before the label is changed, so the field
            // starts filled in.
            setDsPage(new DatasourceJDBCParameters(this, getDatasource()));
            ((DatasourceJDBCParameters)getDsPage()).setDb("app-name");
            ((DatasourceJDBCParameters)getDsPage()).setDbLabelText("App name");
            break;
        case EXCEL:
            setDsPage(new DatasourceExcelPage(this, getDatasource()));
            break;
        case INFORMIX:
            setDsPage(new DatasourceInformixPage(this, getDatasource()));
            break;
        case CASSANDRA:
            setDsPage(new DatasourceCassandraPage(this, getDatasource()));
            break;
        case TERADATA:
            setDsPage(new DatasourceTeradataParameters(this, getDatasource()));
            ((DatasourceTeradataParameters)getDsPage()).setDbLabelText("Database");
            break;
        case NETSUITE:
            setDsPage(new DatasourceNetsuiteParameters(this, getDatasource()));
            break;
        case EXASOL:
            setDsPage(new DatasourceExasolParameters(this, getDatasource()));
            break;
        case AZURE:
            setDsPage(new DatasourceAzurePage(this, getDatasource()));
            break;
        case AZURE_BLOB:
            setDsPage(new DatasourceAzureBlobPage(this, getDatasource()));
            break;
        case RSERVE:
            setDsPage(new DatasourceRservePage(this, getDatasource()));
            break;
        case SAPADS:
            // SAPADS reuses the database field as a catalog: the value is preset to "catalog", the
            // field is relabelled, and it is made mandatory.
            setDsPage(new DatasourceJDBCParameters(this, getDatasource()));
            ((DatasourceJDBCParameters)getDsPage()).setDb("catalog");
            ((DatasourceJDBCParameters)getDsPage()).setDbLabelText("Catalog");
            ((DatasourceJDBCParameters)getDsPage()).setDBMandatory(true);
            break;
        case SNOWFLAKE:
            setDsPage(new DatasourceSnowflakePage(this, getDatasource()));
            break;
        case SYBASE:
            setDsPage(new DatasourceJDBCParameters(this, getDatasource()));
            ((DatasourceJDBCParameters)getDsPage()).setDbLabelText("Database");
            break;
        case KDB:
            setDsPage(new DatasourceKdbParams(this, getDatasource()));
            break;
        case CLICKHOUSE:
            // ClickHouse has its own page class, but it still receives the same label and
            // mandatory setup as the generic JDBC page.
            setDsPage(new DatasourceClickhouseParams(this, getDatasource()));
            ((DatasourceJDBCParameters)getDsPage()).setDbLabelText("Database");
            ((DatasourceJDBCParameters)getDsPage()).setDBMandatory(true);
            break;
        case AZURE_TABLE:
            setDsPage(new DatasourceAzureTableParameters(this, getDatasource()));
            break;
        // The braces only scope the call; the break after them ends the case as usual.
        case ODATA2:{
            setDsPage(new DatasourceODataV2Page(this, getDatasource()));
        }
        break;
        case ODATA4:{
            setDsPage(new DatasourceODataV4Page(this, getDatasource()));
        }
        break;

        }

    }

    @Override
    public IBackEnd getBackEnd() {
        return backEnd;
    }

    @Override
    public IEclipseContext getEclipseContext() {
        return context;
    }
    @Override
    public NotificationService getNotificationService() {
        return notificationService;
    }

    @Override
    public IHelpService getHelpService() {
        return helpService;
    }

    /**
     * Runs when JFace asks for the first page to show. It lets the page add its proprietary
     * warning and then sets the label of the database field by type. ORACLE becomes "SID" here,
     * while addPages gave ORACLE no label.
     */
    @Override
    public IWizardPage getStartingPage() {
        // Only pages that extend DatasourceParameters get the warning; other page kinds are
        // skipped without error.
        if(getDsPage() instanceof DatasourceParameters){
            DatasourceParameters datasourceParameters = (DatasourceParameters) getDsPage();
            datasourceParameters.createProprietaryWarning();
        }
        // Every type listed here casts the page to DatasourceJDBCParameters, so each listed type
        // must be given such a page by addPages.
        switch (datasourceType) {
            case VERTICA:
            case INGRES:
            case MSSQL:
            case MSSQL_JTDS:
            case AWS_AURORA_POSTGRES:
            case DB2:
            case DB2ZOS:
            case POSTGRESQL:
            case ORACLE_ADWC:
            case DERBY:
            case TERADATA:
            case SNOWFLAKE:
                ((DatasourceJDBCParameters)getDsPage()).setDbLabelText("Database");
                break;
            case INTERSYSTEMSCACHE:
                ((DatasourceJDBCParameters)getDsPage()).setDbLabelText("Namespace");
                break;
            case ORACLE:
                ((DatasourceJDBCParameters)getDsPage()).setDbLabelText("SID");
                break;
            case SAS:
                ((DatasourceJDBCParameters)getDsPage()).setDbLabelText("App name");
                break;
            case SAPADS:
                ((DatasourceJDBCParameters)getDsPage()).setDbLabelText("Catalog");
                break;
            case REDSHIFT:
                ((DatasourceJDBCParameters)getDsPage()).setDbLabelText("Database");
                ((DatasourceJDBCParameters)getDsPage()).setSslEnabled(true);
                break;
        }
        // The superclass returns the first page added, which here is dsPage.
        return super.getStartingPage();
    }

    @Override
    public Datasource getDatasourceType() {
        return datasourceType;
    }

    /**
     * isEditing is held true around the save so that isInProgress reports busy while the page
     * writes the changes. A true result tells JFace the wizard may close, and a null from
     * editDatasource keeps it open.
     */
    @Override
    public boolean performFinish() {
        isEditing = true;
        boolean result = getDsPage().editDatasource()!=null;
        isEditing = false;
        return result;
    }

    /**
     * Reports busy while either a save or a connection test is running.
     */
    @Override
    public boolean isInProgress() {
        if(isEditing || isTestingConnection){
            return true;
        }
        else
            return false;
    }

    /**
     * Only the connection-test flag can be set from outside; the editing flag is managed by
     * performFinish alone.
     */
    @Override
    public void setInProgress(boolean isInProgress) {
        isTestingConnection = isInProgress;
    }

    public IDatasourceWizardPage getDsPage() {
        return dsPage;
    }

    /**
     * Storing the page and registering it happen together. A second call would add another page to
     * the wizard while dsPage keeps only the last one.
     */
    public void setDsPage(IDatasourceWizardPage dsPage) {
        this.dsPage = dsPage;
        addPage(dsPage);
    }

    public Schema getDatasource() {
        return datasource;
    }

    /**
     * The constructor calls this before it resolves the type, but the type is worked out from the
     * constructor argument, not from this field.
     */
    public void setDatasource(Schema datasource) {
        this.datasource = datasource;
    }

    /**
     * Always EDIT, so anything that receives this wizard as an IDatasourceWizard can tell it is
     * editing an existing data source.
     */
    @Override
    public WizardType getWizardType(){
        return WizardType.EDIT;
    }
}
