/*
 * A JFace wizard that adds a data source. addPages builds a type-selector page and one parameter
 * page per source kind, and each page is handed this wizard. Through the wizard, pages reach the
 * injected back end, Eclipse context, help service and notification service, and they share the
 * chosen Datasource through setSelectedDatasource and getDatasourceType. Finish is enabled only on
 * an IDatasourceWizardPage. performFinish then hands the work to the current page's addDatasource
 * in a forked, non-cancelable runnable, and a volatile flag reports that work through
 * isInProgress.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.help.IHelpService;
import com.tellenia.dv.gui.admin.studio.NotificationService;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.fb.DatasourceFacebookParameters;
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
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.twitter.DatasourceTwitterParameters;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.typeselector.Datasource;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.typeselector.DatasourceTreeModel;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.typeselector.DatasourceTypeSelector;
import com.tellenia.dv.gui.admin.studio.ui.error.ExceptionUtils;

import java.lang.reflect.InvocationTargetException;

import javax.inject.Inject;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;

/**
 * Implements IsInProgress so other code can ask whether an add is currently running in the
 * background.
 */
public class AddDatasourceWizard extends Wizard implements IDatasourceWizard, IsInProgress {
	/**
	 * Each page field stays null until addPages runs; the getters below return the same instance
	 * afterwards.
	 */
	protected DatasourceFilePage filePage;
	protected DatasourceH2FilePage h2Page;
	protected DataSourceLDAPPage ldapPage;
	protected DatasourceOLAPXMLAParameters olapxmlaPage;
	protected DatasourceTypeSelector pageOne;
	protected DatasourceSalesForceParameters pageSalesForce;
	protected DatasourceSalesForce41Parameters pageSalesForce41;
	protected DatasourceGoogleAdWordsParameters pageTwoGoogleAdWords;
	protected DatasourceGoogleAdsParameters pageTwoGoogleAds;
	protected DatasourceGoogleAnalyticsParameters pageTwoGoogleAnalytics;
	protected DatasourceBigQueryPage pageTwoGoogleBigQuery;
	protected DatasourceJDBCParameters pageTwoJDBC;
	/**
	 * Declared with the general JDBC page type but holds a DatasourceRedshiftParameters instance,
	 * and several fields below follow the same pattern.
	 */
	protected DatasourceJDBCParameters pageTwoRedshift;
	protected DatasourceMongoDbParameters pageTwoMongoDb;
	protected DatasourceNeo4jParameters pageTwoNeo4j;
	protected DatasourcePaviPage paviPage;
	protected DatasourcePureJDBCParameters pureJDBCPage;
	protected DatasourceSAPPage sapPage;
	protected DatasourceDHLPage dhlPage;
	protected DatasourceRedisPage redisPage;
	protected DatasourceDVserverPage pageDVserver;
	protected DatasourceExcelPage excelPage;
	protected DatasourceInformixPage informixPage;
	protected DatasourceCassandraPage cassandraPage;

	protected DatasourceJDBCParameters azurePage;

	protected DatasourceAzureBlobPage azureBlobPage;

	protected DatasourceJDBCParameters pageMSSQLParameters;
	protected DatasourceJDBCParameters kdbPage;
	protected DatasourceClickhouseParams clickhousePage;
	protected DatasourceTeradataParameters teradataPage;
	protected DatasourceJDBCParameters exasolPage;
	/**
	 * Null until setSelectedDatasource is called, so getDatasourceType can return null before a
	 * type is chosen.
	 */
	protected Datasource selectedDatasource = null;
	protected DatasourceAzureTableParameters azureTablePage;

	protected DatasourceWebServicePage webServicePage;
	protected DatasourceODataV2Page oDataV2Page;
	protected DatasourceODataV4Page oDataV4Page;

	protected MoreDataSourcesPage moreDataSourcesPage;

	/**
	 * Injected fields are null until injection completes, and addPages reads backEnd, so injection
	 * must happen before the pages are built.
	 */
	@Inject
	private IEclipseContext context;

	@Inject
	private IBackEnd backEnd;

	@Inject
	private IHelpService helpService;

	@Inject
	private NotificationService notificationService;

	private DatasourceFacebookParameters fbPage;
	private DatasourceTwitterParameters twitterPage;
	private DatasourceS3Page s3Page;
	private DatasourceFTPPage ftpPage;
	private DatasourceSCPPage scpPage;
	private DatasourceSFTPPage sftpPage;
	private DatasourceRservePage rservePage;
	private DatasourceNetsuiteParameters netSuitePage;
	protected DatasourceJDBCParameters oraclePage;
	protected DatasourceJDBCParameters oracleAdwcPage;
	protected DatasourceJDBCParameters snowflakePage;
	/**
	 * Volatile because performFinish writes it from the forked runnable thread while isInProgress
	 * may be read from the UI thread.
	 */
	private volatile boolean isAddingDataSource;

	/**
	 * Requesting a progress monitor lets the container show progress for the getContainer().run
	 * call in performFinish.
	 */
	@Inject
	public AddDatasourceWizard() {
		setNeedsProgressMonitor(true);
		setWindowTitle("Add data source");
	}

	@Override
	public void addPages() {
		// The type selector gets a tree model built from the injected back end, so backEnd must
		// already be set here.
		pageOne = new DatasourceTypeSelector(this, new DatasourceTreeModel(backEnd));
		pageTwoJDBC = new DatasourceJDBCParameters(this);
		pageTwoRedshift = new DatasourceRedshiftParameters(this);
		pageTwoMongoDb = new DatasourceMongoDbParameters(this);
		pageTwoNeo4j = new DatasourceNeo4jParameters(this);
		pageTwoGoogleAnalytics = new DatasourceGoogleAnalyticsParameters(this);
		pageTwoGoogleBigQuery = new DatasourceBigQueryPage(this);
		pageTwoGoogleAdWords = new DatasourceGoogleAdWordsParameters(this);
		pageTwoGoogleAds = new DatasourceGoogleAdsParameters(this);
		pageSalesForce = new DatasourceSalesForceParameters(this);
		pageSalesForce41 = new DatasourceSalesForce41Parameters(this);
		pageDVserver = new DatasourceDVserverPage(this);
		filePage = new DatasourceFilePage(this);
		s3Page = new DatasourceS3Page(this);
		h2Page = new DatasourceH2FilePage(this);
		ldapPage = new DataSourceLDAPPage(this);
		olapxmlaPage = new DatasourceOLAPXMLAParameters(this);
		pureJDBCPage = new DatasourcePureJDBCParameters(this);
		paviPage = new DatasourcePaviPage(this);
		webServicePage = new DatasourceWebServicePage(this);
		sapPage = new DatasourceSAPPage(this);
		dhlPage = new DatasourceDHLPage(this);
		redisPage = new DatasourceRedisPage(this);
		fbPage = new DatasourceFacebookParameters(this);
		twitterPage = new DatasourceTwitterParameters(this);
		excelPage = new DatasourceExcelPage(this);
		scpPage = new DatasourceSCPPage(this);
		ftpPage = new DatasourceFTPPage(this);
		sftpPage = new DatasourceSFTPPage(this);
		informixPage = new DatasourceInformixPage(this);
		cassandraPage = new DatasourceCassandraPage(this);
		netSuitePage = new DatasourceNetsuiteParameters(this);
		azurePage = new DatasourceAzurePage(this);
		azureBlobPage = new DatasourceAzureBlobPage(this);
		rservePage = new DatasourceRservePage(this);
		oraclePage = new DatasourceOraclePage(this);
		oracleAdwcPage = new DatasourceOracleAdwcPage(this);
		snowflakePage = new DatasourceSnowflakePage(this);
		pageMSSQLParameters = new DatasourceMSSQLParameters(this);
		kdbPage = new DatasourceKdbParams(this);
		clickhousePage = new DatasourceClickhouseParams(this);
		teradataPage = new DatasourceTeradataParameters(this);
		exasolPage = new DatasourceExasolParameters(this);
		azureTablePage = new DatasourceAzureTableParameters(this);
		oDataV2Page = new DatasourceODataV2Page(this);
		oDataV4Page = new DatasourceODataV4Page(this);

		// Unlike the other pages, this one is built without a reference to the wizard.
		moreDataSourcesPage = new MoreDataSourcesPage();

		// JFace uses the first added page as the starting page, so the type selector must stay
		// first; the rest follow in addPage order, which differs slightly from construction order.
		addPage(pageOne);
		addPage(pageTwoJDBC);
		addPage(pageTwoRedshift);
		addPage(pageTwoMongoDb);
		addPage(pageTwoNeo4j);
		addPage(pageTwoGoogleAnalytics);
		addPage(pageTwoGoogleAdWords);
		addPage(pageTwoGoogleAds);
		addPage(pageTwoGoogleBigQuery);
		addPage(pageSalesForce);
		addPage(pageSalesForce41);
		addPage(pageDVserver);
		addPage(filePage);
		addPage(s3Page);
		addPage(ldapPage);
		addPage(pureJDBCPage);
		addPage(olapxmlaPage);
		addPage(paviPage);
		addPage(webServicePage);
		addPage(h2Page);
		addPage(sapPage);
		addPage(dhlPage);
		addPage(redisPage);
		addPage(fbPage);
		addPage(twitterPage);
		addPage(excelPage);
		addPage(ftpPage);
		addPage(scpPage);
		addPage(sftpPage);
		addPage(informixPage);
		addPage(cassandraPage);
		addPage(netSuitePage);
		addPage(azurePage);
		addPage(azureBlobPage);
		addPage(rservePage);
		addPage(oraclePage);
		addPage(oracleAdwcPage);
		addPage(snowflakePage);
		addPage(pageMSSQLParameters);
		addPage(kdbPage);
		addPage(clickhousePage);
		addPage(teradataPage);
		addPage(exasolPage);
		addPage(azureTablePage);
		addPage(oDataV2Page);
		addPage(oDataV4Page);
		addPage(moreDataSourcesPage);

	}

	@Override
	public boolean canFinish() {
		// Finish depends only on the type of the current page, not on whether its fields are
		// filled in, so the page itself must validate in addDatasource.
		return getContainer().getCurrentPage() instanceof IDatasourceWizardPage;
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
		return this.notificationService;
	}

	@Override
	public IHelpService getHelpService() {
		return helpService;
	}

	@Override
	public Datasource getDatasourceType() {
		return selectedDatasource;
	}

	public DatasourceFilePage getFilePage() {
		return filePage;
	}

	public IWizardPage getS3Page() {
		return s3Page;
	}

	public DatasourceH2FilePage getH2Page() {
		return h2Page;
	}

	public DatasourceFacebookParameters getFacebookPage() {
		return fbPage;
	}

	public DatasourceTwitterParameters getTwitterPage() {
		return twitterPage;
	}

	public DatasourceExcelPage getExcelPage() {
		return excelPage;
	}

	public DatasourceInformixPage getInformixPage() {
		return informixPage;
	}

	public DataSourceLDAPPage getLdapPage() {
		return ldapPage;
	}

	public DatasourceOLAPXMLAParameters getOlapxmlaPage() {
		return olapxmlaPage;
	}

	public DatasourceRedisPage getRedisPage() {
		return redisPage;
	}

	public DatasourceDVserverPage getPageDVserver() {
		return pageDVserver;
	}

	public DatasourceSalesForceParameters getPageSalesForce() {
		return pageSalesForce;
	}

	public DatasourceSalesForce41Parameters getPageSalesForce41() {
		return pageSalesForce41;
	}

	public DatasourceGoogleAdWordsParameters getPageTwoGoogleAdWords() {
		return pageTwoGoogleAdWords;
	}

	/**
	 * The field's Ads page type must be assignable to the AdWords page type for this declared
	 * return type to compile.
	 */
	public DatasourceGoogleAdWordsParameters getPageTwoGoogleAds() {
		return pageTwoGoogleAds;
	}

	public DatasourceGoogleAnalyticsParameters getPageTwoGoogleAnalytics() {
		return pageTwoGoogleAnalytics;
	}

	public IWizardPage getPageTwoGoogleBigQuery() {
		return pageTwoGoogleBigQuery;
	}

	public DatasourceJDBCParameters getPageTwoJDBC() {
		return pageTwoJDBC;
	}

	public DatasourceDHLPage getDHLPage() {
		return dhlPage;
	}

	public DatasourceMongoDbParameters getPageTwoMongoDb() {
		return pageTwoMongoDb;
	}

	public DatasourceNeo4jParameters getPageTwoNeo4j() {
		return pageTwoNeo4j;
	}

	public DatasourceJDBCParameters getPageTwoRedshift() {
		return pageTwoRedshift;
	}

	public DatasourcePaviPage getPaviPage() {
		return paviPage;
	}

	public DatasourcePureJDBCParameters getPureJDBCPage() {
		return pureJDBCPage;
	}

	public DatasourceWebServicePage getWebServicePage() {
		return webServicePage;
	}

	public DatasourceSAPPage getSAPPage() {
		return sapPage;
	}

	public DatasourceFTPPage getFtpPage() {
		return ftpPage;
	}

	public DatasourceSCPPage getScpPage() {
		return scpPage;
	}

	public DatasourceSFTPPage getSftpPage() {
		return sftpPage;
	}

	public DatasourceCassandraPage getCassandraPage() {
		return cassandraPage;
	}

	public DatasourceNetsuiteParameters getNetsuitePage() {
		return netSuitePage;
	}

	public DatasourceJDBCParameters getAzurePage() {
		return azurePage;
	}

	public DatasourceAzureBlobPage getAzureBlobPage() {
		return azureBlobPage;
	}

	public DatasourceRservePage getRservePage() {
		return rservePage;
	}

	public DatasourceJDBCParameters getOraclePage() {
		return oraclePage;
	}

	public DatasourceJDBCParameters getOracleAdwcPage() {
		return oracleAdwcPage;
	}

	public DatasourceJDBCParameters getSnowflakePage() {
		return snowflakePage;
	}

	public DatasourceJDBCParameters getPageMSSQLParameters() {
		return pageMSSQLParameters;
	}


	public DatasourceJDBCParameters getKdbPage() {
		return kdbPage;
	}

	/**
	 * Returns the ClickHouse page through the general JDBC page type.
	 */
	public DatasourceJDBCParameters getClickhousePage() {
		return clickhousePage;
	}

	public DatasourceTeradataParameters getTeradataPage() {
		return teradataPage;
	}

	public MoreDataSourcesPage getMoreDataSourcesPage() {
		return moreDataSourcesPage;
	}

	public DatasourceJDBCParameters getExasolPage() {
		return exasolPage;
	}

	public DatasourceAzureTableParameters getAzureTablePage() {
		return azureTablePage;
	}

	public DatasourceODataV2Page getODataV2Page() {
		return oDataV2Page;
	}

	public DatasourceODataV4Page getODataV4Page() {
		return oDataV4Page;
	}

	@Override
	public boolean performFinish() {
		// The cast runs on the UI thread before forking, so the runnable works with a page
		// reference fixed at the moment Finish was pressed.
		final DatasourceParameters dsPage = (DatasourceParameters)getContainer().getCurrentPage();
		try {
			// fork=true runs the add off the UI thread, and cancelable=false gives the user no way
			// to abort it from the progress dialog.
			getContainer().run(true, false, new IRunnableWithProgress() {
				@Override
				public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					// Set inside the runnable, so the flag is true only while the background work
					// is actually executing.
					isAddingDataSource = true;
					monitor.beginTask("Adding the data source ...", IProgressMonitor.UNKNOWN);
					// The page does the actual creation and returns the new name, or null when
					// nothing was added.
					final String dsName = dsPage.addDatasource();
					monitor.done();

					// a null name means the data source was not added
					if (dsName == null) {
						// This exception propagates out of run and is caught below, which makes
						// performFinish return false and keeps the wizard open.
						throw new InterruptedException();
					}
				}
			});
		} catch (final Exception e) {
			// Any failure, including an InvocationTargetException that wraps an error from
			// addDatasource, only returns false here and is not reported by this method.
			return false;
		} finally {
			// Cleared in finally so isInProgress reads false after both success and failure.
			this.isAddingDataSource = false;
		}
		return true;
	}

	@Override
	public boolean isInProgress() {
		// Reads the volatile flag that performFinish sets and clears.
		return this.isAddingDataSource;
	}
	@Override
	public void setInProgress(boolean isAddingDataSource) {
		// Lets other code set the flag directly; the next performFinish overwrites whatever value
		// was set here.
		this.isAddingDataSource = isAddingDataSource;
	}

	public void setSelectedDatasource(Datasource selectedDatasource) {
		// Stores the chosen type for getDatasourceType; no code here ever resets it to null.
		this.selectedDatasource = selectedDatasource;
	}

	/**
	 * Does nothing unless the page requests statistics. Otherwise it reads the page options,
	 * creates a gathering job for the data source alias, and starts it by the returned job id.
	 */
	protected void createStatisticsJob(GatherStatData page, String alias) {
		if (page.gatherStats()) {
			boolean gatherNetworkStats = page.gatherNetworkStats();
			boolean gatherTableStats = page.gatherTableStats();
			boolean gathetColumnStats = page.gathetColumnStats();
			String tableExcludes = page.getTableExcludes();
			boolean gatherForOnlyTablesWithoutStats = page.getGatherForOnlyTablesWithoutStats();

			try {
				// The back-end call takes table, column, then network flags, which is a different
				// order from the reads above, so keep the arguments matched by name.
				Long jobId = backEnd.getDatasourceService().createGatherStatisticsJob(alias, gatherTableStats, gathetColumnStats,
						gatherNetworkStats, tableExcludes, gatherForOnlyTablesWithoutStats);
				// Reached only when creation succeeded, so runJob always gets the id the back end
				// just returned.
				backEnd.getJobService().runJob(jobId);
			} catch (BackEndException e) {
				// A BackEndException from either call is reported here and is not rethrown. The
				// server version is passed as a lambda, so it is looked up only if the handler
				// calls it.
				ExceptionUtils.handleException(e, "Statistic job not created",
						() -> ServerVersion.getServerVersion(backEnd));
			}
		}
	}

	@Override
	public WizardType getWizardType() {
		// Identifies this wizard to shared page code as the add variant.
		return WizardType.ADD;
	}

}
