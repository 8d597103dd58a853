/*
 * Declares the set of SQL strings and boolean switches the exporters depend on. Each area gets one
 * method, so an implementation can supply different query text while the exporters stay unchanged.
 * Each String method returns the statement to execute. Every column a row processor reads must
 * appear in that statement under the expected label.
 */
package com.tellenia.dv.export.jdbc;

public interface ISqlFacade {

    String getConnectionsAndDataSources();

    String getCurrentDwh();

    String getDefaultOptionValue();

    String getOptionValues();

    String getMaterializedTable();

    String getPermissions();

    String getProcDefinitions();

    String getFunctionDefinitions();

    String getRecommendedIndexes();

    String getRecommendedOptimizations();

    String getRecOptSymbols();

    String getRoles();

    String getScheduleJobs();

    String getSchedules();

    String getUsers();

    String getUserLimits();

    String getViewDefinitions();

    String getVirtualSchemas();

    String getViewAndProcCreationOrder();

    String createOptimizationQuery();

    String getServerVersion();

    String getSchemaResourceDescriptions();

    String getCreationParams();

    String getAuthMechanism();

    String getLdapAllowCreateTempTables();

    String getWarning();

    String getSystemPropertyValues();

    String getSshKeyPairs();

    String getSshTunnels();

    String getGlobalJobEmailNotification();

    String getGlobalJobSlackNotification();

    String getSMTPConfigurations();

    boolean notEncryptedSshTunnelProxyPassword();

    String getAttrs();
    
    /**
     * DataShopExporter reads the schemaName and name columns from each row of this query.
     */
    String getDataShopObjects();
    
    String getServerBuildDate();

    /**
     * ConnectorExporter reads the name column of each row and deploys the connectors in the order
     * the rows are returned.
     */
    String getConnectors();

    String getReplaceDomainName();
    
    String getModuleName();
    
    String getReadPathOfAsyncThreadCount();
    
    String getQueueHandlers();
    
    /**
     * In DefaultSqlFacade this and the other two boolean methods all return false.
     */
    boolean exportFrom2421();
    
    String getJobUuids();
    
    String getScheduleUuids();
    
    boolean addRoleSsoPostfix();

}
