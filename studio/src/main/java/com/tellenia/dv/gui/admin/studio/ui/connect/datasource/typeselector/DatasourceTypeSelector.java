/*
 * A wizard page shows a searchable tree of data source types, records the type the user picks and
 * chooses the follow-on page, filling it with defaults for that type. Key releases in the search
 * field pass its text to the tree's filter and refresh the tree. Each tree selection goes through
 * processNewSelection. It rejects anything that is not a Datasource, and any type the model
 * disallows. For an allowed type it stores the choice here and on the owning wizard and sets the
 * flag that enables Next. getNextPage then maps the stored type to a page supplied by the owner
 * and writes port, SSL, label, validation SQL and parameter strings onto it. createControl must
 * run before getNextPage, because getNextPage reads the tree viewer when no type is stored yet.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource.typeselector;

import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.AddDatasourceWizard;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.DatasourceExcelPage;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.DatasourceParameters;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.jdbc.DatasourceJDBCParameters;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.netsuite.DatasourceNetsuiteParameters;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.typeselector.filter.AddDatasourceFilter;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Every page this one leads to, and the tree model, come from the owning wizard, which is also
 * told which type was chosen.
 */
public class DatasourceTypeSelector extends WizardPage {
    private static final String ADD_DATA_SOURCE = "Select data source type";
    private TreeViewer treeViewer;
    private DatasourceTreeModel model;
    /**
     * Stays null until an allowed type is selected. A later rejected selection does not clear it;
     * it only turns canFlipToNextPage to false.
     */
    private Datasource selectedDatasource;
    /**
     * Written only by processNewSelection. It is read by canFlipToNextPage() and by the
     * double-click handler.
     */
    private boolean canFlipToNextPage;
    /**
     * Created in the constructor, so it already exists when the search listeners and the tree
     * viewer use it.
     */
    private AddDatasourceFilter searchFilter;
    private Text searchField;
    /**
     * Supplies every page that getNextPage can return, and receives the chosen type through
     * setSelectedDatasource.
     */
    private AddDatasourceWizard owner;

    /**
     * Only stores collaborators and sets the title and description; no widgets exist until
     * createControl runs.
     */
    public DatasourceTypeSelector(final AddDatasourceWizard owner, final DatasourceTreeModel model) {
        super(ADD_DATA_SOURCE);
        this.model = model;
        setTitle(ADD_DATA_SOURCE);
        setDescription("Please select the data source type.");
        this.searchFilter = new AddDatasourceFilter();
        this.owner = owner;
    }

    /**
     * {@inheritDoc}
     *
     * @see org.eclipse.jface.wizard.WizardPage#canFlipToNextPage()
     */
    @Override
    public boolean canFlipToNextPage() {
        // Returns the stored flag alone, so enabling Next never runs getNextPage. That method
        // writes defaults onto the target pages.
        return this.canFlipToNextPage;
    }

    /**
     * {@inheritDoc}
     *
     * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
     */
    @Override
    public void createControl(final Composite parent) {
        // The page image is loaded by its key through UiTools.
        super.setImageDescriptor(UiTools.getPNGImageDescriptor("new-datasource-64"));
        final Composite area = new Composite(parent, SWT.NONE);
        area.setLayout(new GridLayout(1, false));
        // The search field is created first, so it sits above the tree in the one-column grid. Its
        // listeners use treeViewer, which createTreeView assigns next. They only fire on user
        // input, after both widgets exist.
        createSearchField(area);
        createTreeView(area);
        setControl(area);
        // The page starts out incomplete. Next is driven by the overridden canFlipToNextPage
        // instead.
        setPageComplete(false);
    }

    /**
     * {@inheritDoc}
     *
     * @see org.eclipse.jface.wizard.WizardPage#getNextPage()
     */
    @Override
    public IWizardPage getNextPage() {
        // If the wizard asks for the next page before any selection event has been handled, the
        // current tree selection is processed directly. If it still yields no allowed type, there
        // is no next page.
        if (selectedDatasource == null) {
            final IStructuredSelection selection = (IStructuredSelection) treeViewer.getSelection();
            processNewSelection(selection);
            if (selectedDatasource == null) {
                return null;
            }
        }
        // Several types share one parameter page instance, so values left by an earlier choice
        // stay on it. The mandatory flag and the translator parameters are reset here for every
        // type, and only the cases that need them set them again (MYSQL and SAPADS the flag, and
        // MSSQL_JTDS, MEMSQL, SAS, SAPADS and NETEZZA the parameters). The other cases likewise
        // overwrite the fields they rely on.
        owner.getPageTwoJDBC().setDBMandatory(false);
        owner.getPageTwoJDBC().setTranslatorParametersString("");
        // selectedDatasource cannot be null here, because of the early return above, so the switch
        // on the enum does not throw.
        switch (selectedDatasource) {
            // The types from here to the Google Analytics case only return their own page from the
            // owner; nothing is preset on it.
            case ADWORDS:
                return owner.getPageTwoGoogleAdWords();
            case ANALYTICS:
                return owner.getPageTwoGoogleAnalytics();
            case BIGQUERY:
                ((DatasourceParameters) owner.getPageTwoGoogleBigQuery()).getCheckValidConnectionSql().setText("select 1");
                return owner.getPageTwoGoogleBigQuery();
            case TELLENIA:
                // The server page gets "select 1" as its validation query and
                // importer.useFullSchemaName=TRUE as its data source parameters.
                owner.getPageDVserver().getCheckValidConnectionSql().setText("select 1");
                owner.getPageDVserver().setDatasourceParametersString("importer.useFullSchemaName=TRUE");
                return owner.getPageDVserver();
            // DB2 defaults to port 50000. DB2AS400 and DB2ZOS run the same steps with port 446.
            // All three use "VALUES 1" as the validation query.
            case DB2:
                owner.getPageTwoJDBC().getPortField().setText("50000");
                owner.getPageTwoJDBC().setSslEnabled(false);
                owner.getPageTwoJDBC().setDbLabelText("Database");
                // On the shared JDBC page, each case that writes validation SQL calls
                // addCheckValidConnectionSql first. Each case that writes none calls
                // disposeCheckValidConnectionSql. A new type on that page needs one of the two.
                owner.getPageTwoJDBC().addCheckValidConnectionSql();
                owner.getPageTwoJDBC().getCheckValidConnectionSql().setText("VALUES 1");
                owner.getPageTwoJDBC().setDatasourceParametersString("importer.useFullSchemaName=TRUE");
                return owner.getPageTwoJDBC();
            case DB2AS400:
                owner.getPageTwoJDBC().getPortField().setText("446");
                owner.getPageTwoJDBC().setSslEnabled(false);
                owner.getPageTwoJDBC().setDbLabelText("Database");
                owner.getPageTwoJDBC().addCheckValidConnectionSql();
                owner.getPageTwoJDBC().getCheckValidConnectionSql().setText("VALUES 1");
                owner.getPageTwoJDBC().setDatasourceParametersString("importer.useFullSchemaName=TRUE");
                return owner.getPageTwoJDBC();
            case DB2ZOS:
                owner.getPageTwoJDBC().getPortField().setText("446");
                owner.getPageTwoJDBC().setSslEnabled(false);
                owner.getPageTwoJDBC().setDbLabelText("Database");
                owner.getPageTwoJDBC().addCheckValidConnectionSql();
                owner.getPageTwoJDBC().getCheckValidConnectionSql().setText("VALUES 1");
                owner.getPageTwoJDBC().setDatasourceParametersString("importer.useFullSchemaName=TRUE");
                return owner.getPageTwoJDBC();
            // Derby writes no data source parameters string, so the shared page keeps the string
            // the previous type left on it.
            case DERBY:
                owner.getPageTwoJDBC().getPortField().setText("1527");
                owner.getPageTwoJDBC().setSslEnabled(false);
                owner.getPageTwoJDBC().setDbLabelText("Database");
                owner.getPageTwoJDBC().disposeCheckValidConnectionSql();
                return owner.getPageTwoJDBC();
            // The types from here to H2 only return their own page; nothing is preset on it.
            case DHL:
                return owner.getDHLPage();
            case FILE:
                return owner.getFilePage();
            case GOOGLEADS:
                return owner.getPageTwoGoogleAds();
            case S3:
                return owner.getS3Page();
            case SFTP:
                return owner.getSftpPage();
            case SCP:
                return owner.getScpPage();
            case FTP:
                return owner.getFtpPage();
            case H2:
                return owner.getH2Page();
            // Unlike most JDBC types, Hive leaves the database label and the data source parameters
            // as the previous type set them on the shared page.
            case HIVE:
                // "show databases" is written as Hive's validation query in place of the select
                // used by most cases.
                owner.getPageTwoJDBC().getPortField().setText("10000");
                owner.getPageTwoJDBC().setSslEnabled(false);
                owner.getPageTwoJDBC().addCheckValidConnectionSql();
                owner.getPageTwoJDBC().getCheckValidConnectionSql().setText("show databases");
                return owner.getPageTwoJDBC();
            case INGRES:
                owner.getPageTwoJDBC().getPortField().setText("21071");
                owner.getPageTwoJDBC().setSslEnabled(false);
                owner.getPageTwoJDBC().setDbLabelText("Database");
                owner.getPageTwoJDBC().disposeCheckValidConnectionSql();
                return owner.getPageTwoJDBC();
            case INTERSYSTEMSCACHE:
                owner.getPageTwoJDBC().getPortField().setText("1972");
                owner.getPageTwoJDBC().setSslEnabled(false);
                // For InterSystems Caché the database field is labelled "Namespace", and the
                // validation SQL field is disposed.
                owner.getPageTwoJDBC().setDbLabelText("Namespace");
                owner.getPageTwoJDBC().disposeCheckValidConnectionSql();
                owner.getPageTwoJDBC().setDatasourceParametersString("importer.useFullSchemaName=TRUE");
                return owner.getPageTwoJDBC();
            // The generic JDBC type uses its own page, with no defaults written here.
            case JDBC:
                return owner.getPureJDBCPage();
            case LDAP:
                return owner.getLdapPage();
            case MONGODB:
                return owner.getPageTwoMongoDb();
            case NEO4J:
                return owner.getPageTwoNeo4j();
            // MSSQL uses its own page, not the shared JDBC page. The translator reset above does
            // not touch it, so its translator string is written explicitly, with the same values
            // as MSSQL_JTDS.
            case MSSQL:
                owner.getPageMSSQLParameters().getPortField().setText("1433");
                owner.getPageMSSQLParameters().setSslEnabled(false);
                owner.getPageMSSQLParameters().setDbLabelText("Database");
                owner.getPageMSSQLParameters().addCheckValidConnectionSql();
                owner.getPageMSSQLParameters().getCheckValidConnectionSql().setText("select 1");
                // The string is a list of comma-separated key=value pairs. The quoted "TABLE,VIEW"
                // keeps its inner comma inside the one tableTypes value.
                owner.getPageMSSQLParameters().setDatasourceParametersString(
                        "importer.schemaPattern=dbo,importer.useFullSchemaName=FALSE,importer.tableTypes=\"TABLE,VIEW\", importer.importIndexes=TRUE");
                owner.getPageMSSQLParameters().setTranslatorParametersString("SupportsOrderByString=false");
                return owner.getPageMSSQLParameters();
            case MSSQL_JTDS:
                owner.getPageTwoJDBC().getPortField().setText("1433");
                owner.getPageTwoJDBC().setSslEnabled(false);
                owner.getPageTwoJDBC().setDbLabelText("Database");
                owner.getPageTwoJDBC().addCheckValidConnectionSql();
                owner.getPageTwoJDBC().getCheckValidConnectionSql().setText("select 1");
                owner.getPageTwoJDBC().setDatasourceParametersString(
                        "importer.schemaPattern=dbo,importer.useFullSchemaName=FALSE,importer.tableTypes=\"TABLE,VIEW\", importer.importIndexes=TRUE");
                owner.getPageTwoJDBC().setTranslatorParametersString("SupportsOrderByString=false");
                return owner.getPageTwoJDBC();
            // Aurora MySQL falls through to the MySQL settings. These label the database field
            // "Schema" and set it mandatory again after the reset at the top.
            case MYSQL:
            case AWS_AURORA_MYSQL:
                owner.getPageTwoJDBC().getPortField().setText("3306");
                owner.getPageTwoJDBC().setSslEnabled(false);
                owner.getPageTwoJDBC().setDbLabelText("Schema");
                owner.getPageTwoJDBC().addCheckValidConnectionSql();
                owner.getPageTwoJDBC().getCheckValidConnectionSql().setText("select 1");
                owner.getPageTwoJDBC().setDatasourceParametersString(
                        "importer.useFullSchemaName=FALSE,importer.tableTypes=\"TABLE,VIEW\", importer.importIndexes=TRUE");
                owner.getPageTwoJDBC().setDBMandatory(true);
                return owner.getPageTwoJDBC();
            // Aurora PostgreSQL shares these settings. The validation query is "select 0" and the
            // schema pattern is public.
            case POSTGRESQL:
            case AWS_AURORA_POSTGRES:
                owner.getPageTwoJDBC().getPortField().setText("5432");
                owner.getPageTwoJDBC().setSslEnabled(false);
                owner.getPageTwoJDBC().setDbLabelText("Database");
                owner.getPageTwoJDBC().addCheckValidConnectionSql();
                owner.getPageTwoJDBC().getCheckValidConnectionSql().setText("select 0");
                owner.getPageTwoJDBC().setDatasourceParametersString(
                        "importer.schemaPattern=public,importer.useFullSchemaName=FALSE,importer.tableTypes=\"TABLE,VIEW\", importer.importIndexes=TRUE");
                return owner.getPageTwoJDBC();
            // MemSQL uses the same port and label as MySQL but leaves the field optional. It also
            // writes translator upload settings, where maxChunkSize 1048576 equals 1024 × 1024.
            case MEMSQL:
                owner.getPageTwoJDBC().getPortField().setText("3306");
                owner.getPageTwoJDBC().setSslEnabled(false);
                owner.getPageTwoJDBC().setDbLabelText("Schema");
                owner.getPageTwoJDBC().addCheckValidConnectionSql();
                owner.getPageTwoJDBC().getCheckValidConnectionSql().setText("select 1");
                owner.getPageTwoJDBC().setDatasourceParametersString(
                        "importer.useFullSchemaName=FALSE,importer.tableTypes=\"TABLE,VIEW\", importer.importIndexes=TRUE");
                owner.getPageTwoJDBC().setTranslatorParametersString("uploadMode=BULKINSERTSINGLETHREAD,maxChunkSize=1048576,numberOfThreads=3");
                return owner.getPageTwoJDBC();
            case OLAP_XMLA:
                return owner.getOlapxmlaPage();
            // Oracle has its own page. The database field is labelled "SID", the validation query
            // selects from DUAL, and loading of table and column comments is off.
            case ORACLE:
                owner.getOraclePage().getPortField().setText("1521");
                owner.getOraclePage().setSslEnabled(false);
                owner.getOraclePage().setDbLabelText("SID");
                owner.getOraclePage().addCheckValidConnectionSql();
                owner.getOraclePage().getCheckValidConnectionSql().setText("SELECT 1 FROM DUAL");
                owner.getOraclePage().setDatasourceParametersString(
                        "importer.useFullSchemaName=FALSE,importer.tableTypes=\"TABLE,VIEW\",importer.importIndexes=TRUE,importer.loadAllOracleTableComments=FALSE,importer.loadAllOracleColumnComments=FALSE");
                return owner.getOraclePage();
            // Only the data source parameters and the disposal of the validation field are written
            // for ADWC; port and SSL are left as the page has them.
            case ORACLE_ADWC:
                owner.getOracleAdwcPage().setDatasourceParametersString(
                        "importer.useFullSchemaName=FALSE,importer.tableTypes=\"TABLE,VIEW\", importer.importIndexes=TRUE");
                owner.getOracleAdwcPage().disposeCheckValidConnectionSql();
                return owner.getOracleAdwcPage();
            case PAVI:
                return owner.getPaviPage();
            case REDSHIFT:
                owner.getPageTwoRedshift().getPortField().setText("5439");
                // Redshift is the only case that turns SSL on by default. Every other case that
                // sets SSL passes false.
                owner.getPageTwoRedshift().setSslEnabled(true);
                owner.getPageTwoRedshift().setDbLabelText("Database");
                owner.getPageTwoRedshift().addCheckValidConnectionSql();
                owner.getPageTwoRedshift().getCheckValidConnectionSql().setText("select 0");
                owner.getPageTwoRedshift().setDatasourceParametersString(
                        "importer.schemaPattern=public,importer.useFullSchemaName=FALSE,importer.tableTypes=\"TABLE,VIEW\"");
                return owner.getPageTwoRedshift();
            case REDIS:
                return owner.getRedisPage();
            case SALESFORCE:
                return owner.getPageSalesForce();
            case SALESFORCE41:
                return owner.getPageSalesForce41();
            case WS:
                return owner.getWebServicePage();
            case SAP:
                // The SAP endpoint URL is rewritten on every visit, so an edit made before going
                // back is replaced.
                owner.getSAPPage().setEndpointURL("http://localhost:8065/");
                return owner.getSAPPage();
            case SAP_HANA:
                // SAP HANA shows the proprietary warning and sets label, port and disposal. It
                // writes neither SSL nor data source parameters.
                owner.getPageTwoJDBC().createProprietaryWarning();
                owner.getPageTwoJDBC().setDbLabelText("Database");
                owner.getPageTwoJDBC().getPortField().setText("39013");
                owner.getPageTwoJDBC().disposeCheckValidConnectionSql();
                return owner.getPageTwoJDBC();
            case SAS:
                owner.getPageTwoJDBC().getPortField().setText("5010");
                owner.getPageTwoJDBC().setSslEnabled(false);
                // SAS relabels the database field "App name" and pre-fills it through setDb with
                // "app-name". It also writes its own translator flags.
                owner.getPageTwoJDBC().setDbLabelText("App name");
                owner.getPageTwoJDBC().disposeCheckValidConnectionSql();
                owner.getPageTwoJDBC().setDatasourceParametersString("importer.useFullSchemaName=true");
                owner.getPageTwoJDBC().setTranslatorParametersString(
                        "ForceQuotedIdentifiers=false,SupportsOrderBy=true");
                owner.getPageTwoJDBC().setDb("app-name");
                return owner.getPageTwoJDBC();
            case VERTICA:
                owner.getPageTwoJDBC().getPortField().setText("5433");
                owner.getPageTwoJDBC().setSslEnabled(false);
                owner.getPageTwoJDBC().setDbLabelText("Database");
                owner.getPageTwoJDBC().addCheckValidConnectionSql();
                owner.getPageTwoJDBC().getCheckValidConnectionSql().setText("select 0");
                owner.getPageTwoJDBC().setDatasourceParametersString(
                        "importer.schemaPattern=public,importer.useFullSchemaName=FALSE,importer.tableTypes=\"TABLE,VIEW\", importer.importIndexes=TRUE");
                return owner.getPageTwoJDBC();
            case EXCEL:
                // Excel's page is returned as is, with no defaults written.
                final DatasourceExcelPage excelPage = owner.getExcelPage();
                return excelPage;
            case INFORMIX:
                return owner.getInformixPage();
            case CASSANDRA:
                return owner.getCassandraPage();
            case TERADATA:
                // The page is chosen by an overridable hook. Both candidates are typed as
                // DatasourceJDBCParameters, so the same setup calls apply to either. Only the
                // shared JDBC page was cleared by the reset above. No port is set in this case.
                final DatasourceJDBCParameters usedTeradataPage = shouldUseJDBCBasedTeradataPage() ?
                        owner.getPageTwoJDBC() : owner.getTeradataPage();
                usedTeradataPage.createProprietaryWarning();
                usedTeradataPage.setSslEnabled(false);
                usedTeradataPage.setDbLabelText("Database");
                usedTeradataPage.addCheckValidConnectionSql();
                usedTeradataPage.getCheckValidConnectionSql().setText("select 0");
                usedTeradataPage.setDatasourceParametersString(
                        "importer.useFullSchemaName=FALSE,importer.tableTypes=\"TABLE,VIEW\"");
                return usedTeradataPage;
            case NETSUITE:
                // NetSuite gets "select 0" as validation SQL and the proprietary warning on its
                // own page.
                final DatasourceNetsuiteParameters netsuitePage = owner.getNetsuitePage();
                netsuitePage.addCheckValidConnectionSql();
                netsuitePage.getCheckValidConnectionSql().setText("select 0");
                netsuitePage.createProprietaryWarning();
                return netsuitePage;
            case EXASOL:
                // Exasol uses port 8563 and quoted identifiers. Its database label is not set
                // here.
                owner.getExasolPage().getPortField().setText("8563");
                owner.getExasolPage().setSslEnabled(false);
                owner.getExasolPage().addCheckValidConnectionSql();
                owner.getExasolPage().getCheckValidConnectionSql().setText("select 0");
                owner.getExasolPage().setDatasourceParametersString(
                        "importer.useFullSchemaName=FALSE");
                owner.getExasolPage().setTranslatorParametersString(
                        "ForceQuotedIdentifiers=true,SupportsOrderBy=true");
                return owner.getExasolPage();
            case AZURE:
                // Azure writes the same port, schema and translator values as the MSSQL case, on
                // its own page.
                owner.getAzurePage().getPortField().setText("1433");
                owner.getAzurePage().setSslEnabled(false);
                owner.getAzurePage().addCheckValidConnectionSql();
                owner.getAzurePage().getCheckValidConnectionSql().setText("select 1");
                owner.getAzurePage().setDatasourceParametersString(
                        "importer.schemaPattern=dbo,importer.useFullSchemaName=FALSE,importer.tableTypes=\"TABLE,VIEW\", importer.importIndexes=TRUE");
                owner.getAzurePage().setTranslatorParametersString("SupportsOrderByString=false");
                return owner.getAzurePage();
            case AZURE_BLOB:
                return owner.getAzureBlobPage();
            case RSERVE:
                return owner.getRservePage();
            // SAP ADS shows the proprietary warning, relabels the field "Catalog" and gives it a
            // tooltip. It makes the field mandatory again after the reset and disposes the
            // validation SQL field.
            case SAPADS:
                owner.getPageTwoJDBC().createProprietaryWarning();
                owner.getPageTwoJDBC().getPortField().setText("6262");
                owner.getPageTwoJDBC().setSslEnabled(false);
                owner.getPageTwoJDBC().setDbLabelText("Catalog");
                owner.getPageTwoJDBC().setDatasourceParametersString(
                        "importer.useFullSchemaName=FALSE,importer.tableTypes=\"TABLE\"");
                owner.getPageTwoJDBC().setTranslatorParametersString("supportsNativeQueries=true");
                owner.getPageTwoJDBC().setDb("catalog");
                owner.getPageTwoJDBC().setdbToolTipText("Absolute path of the Advantage Data Dictionary (.add file) or the path to the directory containing free tables");
                owner.getPageTwoJDBC().setDBMandatory(true);
                owner.getPageTwoJDBC().disposeCheckValidConnectionSql();
                return owner.getPageTwoJDBC();
            case SNOWFLAKE:
                // Snowflake sets no port, and its schema pattern is the upper-case PUBLIC.
                owner.getSnowflakePage().setSslEnabled(false);
                owner.getSnowflakePage().setDbLabelText("Database");
                owner.getSnowflakePage().addCheckValidConnectionSql();
                owner.getSnowflakePage().getCheckValidConnectionSql().setText("select 0");
                owner.getSnowflakePage().setDatasourceParametersString(
                        "importer.schemaPattern=PUBLIC,importer.useFullSchemaName=FALSE,importer.tableTypes=\"TABLE,VIEW\"");
                return owner.getSnowflakePage();
            case SYBASE:
                owner.getPageTwoJDBC().getPortField().setText("2638");
                owner.getPageTwoJDBC().setSslEnabled(false);
                owner.getPageTwoJDBC().setDbLabelText("Database");
                owner.getPageTwoJDBC().disposeCheckValidConnectionSql();
                return owner.getPageTwoJDBC();
            case NETEZZA:
                // Netezza and Sybase both dispose the validation field. Only Netezza writes
                // parameter and translator strings.
                owner.getPageTwoJDBC().getPortField().setText("5480");
                owner.getPageTwoJDBC().setSslEnabled(false);
                owner.getPageTwoJDBC().setDbLabelText("Database");
                owner.getPageTwoJDBC().disposeCheckValidConnectionSql();
                owner.getPageTwoJDBC().setDatasourceParametersString("importer.useFullSchemaName=false");
                owner.getPageTwoJDBC().setTranslatorParametersString("supportsNativeQueries=true");
                return owner.getPageTwoJDBC();
            case KDB:
                // The KDB page is not covered by the reset at the top, so both parameter strings
                // are cleared explicitly here.
                owner.getKdbPage().getPortField().setText("5010");
                owner.getKdbPage().setSslEnabled(false);
                owner.getKdbPage().disposeCheckValidConnectionSql();
                owner.getKdbPage().setDatasourceParametersString("");
                owner.getKdbPage().setTranslatorParametersString("");
                return owner.getKdbPage();
            case CLICKHOUSE:
                // ClickHouse uses port 8123 and makes the database mandatory on its own page. Its
                // importer uses "default" as the default schema, without catalog names.
                owner.getClickhousePage().getPortField().setText("8123");
                owner.getClickhousePage().setDbLabelText("Database");
                owner.getClickhousePage().setDBMandatory(true);
                owner.getClickhousePage().setSslEnabled(false);
                owner.getClickhousePage().disposeCheckValidConnectionSql();
                owner.getClickhousePage().setDatasourceParametersString(
                        "importer.defaultSchema=default,importer.useCatalogName=false,importer.useFullSchemaName=true");
                owner.getClickhousePage().setTranslatorParametersString("supportsNativeQueries=true");
                return owner.getClickhousePage();
            case AZURE_TABLE:
                return owner.getAzureTablePage();
            case ODATA2:
                return owner.getODataV2Page();
            case ODATA4:
                return owner.getODataV4Page();
            // MORE leads to a further page of types; the tree comparator keeps it last.
            case MORE:
                return owner.getMoreDataSourcesPage();
            // Any type without a case here yields no next page.
            default:
                return null;
        }

    }

    /**
     * @return selected datasource
     */
    public Datasource getSelectedDatasource() {
        // Returns null until an allowed type has been selected.
        return selectedDatasource;
    }


    /**
     * Whether the Teradata type should use the generic JDBC page instead of the dedicated Teradata page.
     */
    protected boolean shouldUseJDBCBasedTeradataPage() {
        // Fixed to false here, so Teradata goes to the dedicated Teradata page unless a subclass
        // overrides this.
        return false;
    }

    /**
     * Builds a bordered search box with search and cancel icons. Its key listener updates the
     * filter, its selection listener handles the cancel icon, and a page-change listener gives it
     * focus.
     */
    protected void createSearchField(final Composite area) {
        searchField = new Text(area, SWT.BORDER | SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL);
        searchField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        this.searchField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(final KeyEvent keyEvent) {
                // Each key release copies the whole field text into the filter, not just the key
                // typed.
                searchFilter.setSearchText(searchField.getText());
                // refresh re-runs the filter on every node. expandAll comes after it, so matches
                // under categories that were collapsed become visible.
                treeViewer.refresh();
                treeViewer.expandAll();
            }
        });


        searchField.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetDefaultSelected(final SelectionEvent event) {
                // Pressing the cancel icon sends a default-selection event with detail
                // ICON_CANCEL. Any other default selection, such as Enter, is ignored.
                if (event.detail == SWT.ICON_CANCEL) {
                    searchFilter.setSearchText("");
                    treeViewer.refresh();
                    treeViewer.expandAll();
                }
            }

            @Override
            public void widgetSelected(final SelectionEvent event) {
            }
        });

        // Needs the owner's container. If it is not yet a WizardDialog at this point, no focus
        // listener is added.
        addFocusListener();

    }

    /**
     * Gives the search field keyboard focus each time the wizard dialog switches to this page.
     * This works only when the container is a WizardDialog.
     */
    private void addFocusListener() {
        final IWizardContainer container = owner.getContainer();
        if (container instanceof WizardDialog) {
            final WizardDialog wizardDialog = (WizardDialog) container;
            wizardDialog.addPageChangedListener(event -> {
                // Compares by identity, so focus moves only when this page instance becomes
                // current.
                if (event.getSelectedPage() == this) {
                    searchField.setFocus();
                }
            });
        }
    }

    /**
     * Places the tree in a vertically scrolling composite that expands in both directions, so the
     * tree fills the page. It wires tooltips, labels and content to the model, then adds sorting,
     * listeners and the search filter.
     */
    protected void createTreeView(final Composite area) {
        final ScrolledComposite scrolledComposite = new ScrolledComposite(area, SWT.VERTICAL);
        scrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        scrolledComposite.setExpandHorizontal(true);
        scrolledComposite.setExpandVertical(true);
        // SWT.MULTI lets several rows be selected, but processNewSelection reads only the first
        // selected element.
        this.treeViewer = new TreeViewer(scrolledComposite, SWT.BORDER | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
        final Tree tree = treeViewer.getTree();
        scrolledComposite.setContent(tree);
        DatasourceToolTipSupport.enableFor(this.treeViewer);
        this.treeViewer.setLabelProvider(new DatasourceTreeLabelProvider(model));
        this.treeViewer.setContentProvider(new DatasourceTreeContentProvider());
        // Sorting has three rules. MORE always sorts after everything, for example MORE against
        // ORACLE gives 1. Any two categories rank as equal instead of being compared by label. All
        // other pairs fall back to the default label comparison.
        this.treeViewer.setComparator(new ViewerComparator() {
            @Override
            public int compare(final Viewer viewer, final Object e1, final Object e2) {
                if (e1 == Datasource.MORE) {
                    return 1;
                }
                if (e2 == Datasource.MORE) {
                    return -1;
                }
                if (e1 == Datasource.MORE && e2 == Datasource.MORE) {
                    return 0;
                }
                if (e1 instanceof DatasourceCategory && e2 instanceof DatasourceCategory) {
                    return 0;
                }
                return super.compare(viewer, e1, e2);
            }
        });

        // The input is set only after the label and content providers, and the filter and
        // expandAll come after it.
        this.treeViewer.setInput(model);
        addListeners();
        this.treeViewer.addFilter(searchFilter);
        treeViewer.expandAll();
    }

    /**
     * Post-selection events are used, which JFace delays while the user navigates with the
     * keyboard. A double-click jumps straight to the next page.
     */
    private void addListeners() {
        this.treeViewer.addPostSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(final SelectionChangedEvent event) {
                final IStructuredSelection selection = (IStructuredSelection) event.getSelection();
                processNewSelection(selection);
            }
        });
        this.treeViewer.addDoubleClickListener(new IDoubleClickListener() {
            @Override
            public void doubleClick(final DoubleClickEvent event) {
                // Calling getNextPage here also writes that type's defaults onto the target page
                // before it is shown.
                final IWizardPage nextPage = getNextPage();
                if (nextPage != null && canFlipToNextPage) {
                    // Moves the wizard directly to the page, as pressing Next would.
                    getWizard().getContainer().showPage(nextPage);
                }
            }
        });

    }

    /**
     * Has three outcomes. A missing or non-Datasource first element (a category, or an empty
     * selection where getFirstElement is null) disables Next. A disallowed type is also
     * deselected. An allowed type is stored and enables Next.
     */
    private void processNewSelection(final IStructuredSelection selection) {
        final boolean isDatasource = selection.getFirstElement() instanceof Datasource;
        if (!isDatasource) {
            canFlipToNextPage = false;
            // updateButtons makes the container ask canFlipToNextPage again, so Next reflects the
            // new flag.
            getWizard().getContainer().updateButtons();
            return;
        }
        Datasource ds = (Datasource) selection.getFirstElement();
        if (!model.isDatasourceAllowed(ds)) {
            canFlipToNextPage = false;
            final Tree tree = treeViewer.getTree();
            // A Datasource is selected at this point, so the tree has at least one selected item.
            // Only the first selected item is removed.
            final TreeItem selectedTreeItem = tree.getSelection()[0];
            tree.deselect(selectedTreeItem);
            getWizard().getContainer().updateButtons();;
            return;
        }
        selectedDatasource = ds;
        // The owning wizard keeps its own copy of the chosen type.
        owner.setSelectedDatasource(selectedDatasource);

        canFlipToNextPage = true;
        getWizard().getContainer().updateButtons();

    }
}
