-- Stand-in for the server: its system procedures. Each starts with a header line
-- "-- SCHEMA.name(parameters in positional order) RETURNS (out values)"; the body follows, one statement per ";".
-- ":p" is the value of parameter p (NULL when not passed); the last statement's rows are the result and its
-- first row gives the out values. A body "JAVA" is the method of the same name in Procedures.
-- STANDIN.require(condition, message) refuses the call with the message when the condition is false.

-- ===== data sources and connections
-- SYSADMIN.createConnection(name, jbossCLITemplateName, connectionOrResourceAdapterProperties, encryptedProperties)
SELECT STANDIN.require(NOT EXISTS(SELECT 1 FROM SYSADMIN.Connections WHERE UPPER(name) = UPPER(:name)), 'Connection ' || :name || ' already exists');
INSERT INTO SYSADMIN.Connections(name, template, properties, encryptedProperties, connectionUrl, creator)
  VALUES (:name, :jbossCLITemplateName, :connectionOrResourceAdapterProperties, :encryptedProperties,
  REGEXP_SUBSTR(:connectionOrResourceAdapterProperties, '(?i)(connection-url|url)=([^,]*)', 1, 1, '', 2), STANDIN.currentUser());

-- SYSADMIN.importConnection(name, jbossCLITemplateName, connectionOrResourceAdapterProperties, encryptedProperties)
CALL SYSADMIN.createConnection(:name, :jbossCLITemplateName, :connectionOrResourceAdapterProperties, :encryptedProperties);

-- SYSADMIN.removeConnection(name)
SELECT STANDIN.require(EXISTS(SELECT 1 FROM SYSADMIN.Connections WHERE name = :name), 'Connection ' || :name || ' doesn''t exist');
DELETE FROM SYSADMIN.Connections WHERE name = :name;

-- SYSADMIN.recreateConnection(name)
SELECT STANDIN.require(EXISTS(SELECT 1 FROM SYSADMIN.Connections WHERE name = :name), 'Connection ' || :name || ' doesn''t exist');
INSERT INTO STANDIN.Recorded(what, detail) VALUES ('recreateConnection', :name);

-- SYSADMIN.testConnection(jbossCLITemplateName, connectionOrResourceAdapterProperties, translator, translatorProperties, encryptedProperties, encryptedTranslatorProperties)
INSERT INTO STANDIN.Recorded(what, detail) VALUES ('testConnection', 'template ' || :jbossCLITemplateName || ', translator ' || :translator || ': the source is not reached');

-- SYSADMIN.createDataSource(name, translator, modelProperties, translatorProperties, encryptedModelProperties, encryptedTranslatorProperties)
SELECT STANDIN.require(NOT EXISTS(SELECT 1 FROM SYSADMIN.DataSources WHERE UPPER(name) = UPPER(:name)), 'Data source ' || :name || ' already exists');
SELECT STANDIN.require(NOT EXISTS(SELECT 1 FROM SYS.Schemas WHERE UPPER(Name) = UPPER(:name)), 'Schema ' || :name || ' already exists');
INSERT INTO SYSADMIN.DataSources(name, translator, modelProperties, translatorProperties, encryptedModelProperties, encryptedTranslatorProperties, creator)
  VALUES (:name, :translator, :modelProperties, :translatorProperties, :encryptedModelProperties, :encryptedTranslatorProperties, STANDIN.currentUser());
EXECUTE IMMEDIATE 'CREATE SCHEMA ' || QUOTE_IDENT(:name);
INSERT INTO STANDIN.Recorded(what, detail) VALUES ('metadata of data source ' || :name, 'not loaded: the source is not reached');

-- SYSADMIN.importDataSource(name, translator, modelProperties, translatorProperties, encryptedModelProperties, encryptedTranslatorProperties)
CALL SYSADMIN.createDataSource(:name, :translator, :modelProperties, :translatorProperties, :encryptedModelProperties, :encryptedTranslatorProperties);

-- SYSADMIN.removeDataSource(name)
SELECT STANDIN.require(EXISTS(SELECT 1 FROM SYSADMIN.DataSources WHERE name = :name), 'Removal failed, data source doesn''t exist: ' || :name);
DELETE FROM SYSADMIN.DataSources WHERE name = :name;
DELETE FROM SYSADMIN.WebBusinessDataShopPublished WHERE schemaName = :name;
EXECUTE IMMEDIATE 'DROP SCHEMA IF EXISTS ' || QUOTE_IDENT(:name) || ' CASCADE';

-- SYSADMIN.refreshDataSource(name)
SELECT STANDIN.require(EXISTS(SELECT 1 FROM SYSADMIN.DataSources WHERE UPPER(name) = UPPER(:name)), 'Refresh failed, data source doesn''t exist: ' || :name);
INSERT INTO STANDIN.Recorded(what, detail) VALUES ('refreshDataSource', :name || ': the source is not reached');

-- SYSADMIN.refreshAllDataSources()
INSERT INTO STANDIN.Recorded(what, detail) SELECT 'refreshDataSource', name || ': the source is not reached' FROM SYSADMIN.DataSources;

-- SYSADMIN.getDataSourceMetadataDiff(name) RETURNS (action, SchemaName, TableName, Name, DataType, Length, Precision, Scale, Radix, NullType, CharOctetLength, DefaultValue, IsAutoIncremented, IsCaseSensitive, IsCurrency, IsLengthFixed, IsSigned, SupportsSelect, SupportsUpdates, MinRange, MaxRange)
SELECT STANDIN.require(EXISTS(SELECT 1 FROM SYSADMIN.DataSources WHERE UPPER(name) = UPPER(:name)), 'Data source doesn''t exist: ' || :name);
SELECT CAST(NULL AS VARCHAR) action, SchemaName, TableName, Name, DataType, Length, Precision, Scale, Radix, NullType, CharOctetLength, DefaultValue,
  IsAutoIncremented, IsCaseSensitive, IsCurrency, IsLengthFixed, IsSigned, SupportsSelect, SupportsUpdates, MinRange, MaxRange
  FROM SYS.Columns WHERE FALSE;

-- SYSADMIN.getAllDataSourcesMetadataDiff() RETURNS (action, SchemaName, TableName, Name, DataType, Length, Precision, Scale, Radix, NullType, CharOctetLength, DefaultValue, IsAutoIncremented, IsCaseSensitive, IsCurrency, IsLengthFixed, IsSigned, SupportsSelect, SupportsUpdates, MinRange, MaxRange)
SELECT CAST(NULL AS VARCHAR) action, SchemaName, TableName, Name, DataType, Length, Precision, Scale, Radix, NullType, CharOctetLength, DefaultValue,
  IsAutoIncremented, IsCaseSensitive, IsCurrency, IsLengthFixed, IsSigned, SupportsSelect, SupportsUpdates, MinRange, MaxRange
  FROM SYS.Columns WHERE FALSE;

-- SYSADMIN.setCurrentDWH(nameInDv, nameInSource)
MERGE INTO STANDIN.Settings(name, val) KEY(name) VALUES ('dwh.nameInDv', :nameInDv), ('dwh.nameInSource', :nameInSource);

-- SYSADMIN.getCurrentDWH() RETURNS (nameInDv, nameInSource)
SELECT (SELECT val FROM STANDIN.Settings WHERE name = 'dwh.nameInDv') nameInDv, (SELECT val FROM STANDIN.Settings WHERE name = 'dwh.nameInSource') nameInSource;

-- ===== virtual schemas, views, procedures, functions
-- SYSADMIN.createVirtualSchema(name) RETURNS (id)
SELECT STANDIN.require(NOT EXISTS(SELECT 1 FROM SYS.Schemas WHERE UPPER(Name) = UPPER(:name)), 'Schema ' || :name || ' already exists');
INSERT INTO SYSADMIN.VirtualSchemas(name, creator) VALUES (:name, STANDIN.currentUser());
EXECUTE IMMEDIATE 'CREATE SCHEMA ' || QUOTE_IDENT(:name);
SELECT id FROM SYSADMIN.VirtualSchemas WHERE name = :name;

-- SYSADMIN.dropVirtualSchema(id)
SELECT STANDIN.require(EXISTS(SELECT 1 FROM SYSADMIN.VirtualSchemas WHERE id = :id AND deletable), 'Virtual schema ' || :id || ' doesn''t exist or can''t be dropped');
EXECUTE IMMEDIATE 'DROP SCHEMA IF EXISTS ' || QUOTE_IDENT((SELECT name FROM SYSADMIN.VirtualSchemas WHERE id = :id)) || ' CASCADE';
DELETE FROM SYSADMIN.ViewDefinitions WHERE name LIKE (SELECT name FROM SYSADMIN.VirtualSchemas WHERE id = :id) || '.%';
DELETE FROM SYSADMIN.ProcDefinitions WHERE name LIKE (SELECT name FROM SYSADMIN.VirtualSchemas WHERE id = :id) || '.%';
DELETE FROM SYSADMIN.FunctionDefinitions WHERE name LIKE (SELECT name FROM SYSADMIN.VirtualSchemas WHERE id = :id) || '.%';
DELETE FROM STANDIN.Procedures WHERE SchemaName = (SELECT name FROM SYSADMIN.VirtualSchemas WHERE id = :id);
DELETE FROM STANDIN.ProcedureParams WHERE SchemaName = (SELECT name FROM SYSADMIN.VirtualSchemas WHERE id = :id);
DELETE FROM STANDIN.Functions WHERE SchemaName = (SELECT name FROM SYSADMIN.VirtualSchemas WHERE id = :id);
DELETE FROM STANDIN.FunctionParams WHERE SchemaName = (SELECT name FROM SYSADMIN.VirtualSchemas WHERE id = :id);
DELETE FROM SYSADMIN.VirtualSchemas WHERE id = :id;

-- SYSADMIN.renameVirtualSchema(id, name)
SELECT STANDIN.require(EXISTS(SELECT 1 FROM SYSADMIN.VirtualSchemas WHERE id = :id), 'Virtual schema ' || :id || ' doesn''t exist');
EXECUTE IMMEDIATE 'ALTER SCHEMA ' || QUOTE_IDENT((SELECT name FROM SYSADMIN.VirtualSchemas WHERE id = :id)) || ' RENAME TO ' || QUOTE_IDENT(:name);
UPDATE SYSADMIN.ViewDefinitions SET name = :name || SUBSTRING(name, LOCATE('.', name)) WHERE name LIKE (SELECT name FROM SYSADMIN.VirtualSchemas WHERE id = :id) || '.%';
UPDATE SYSADMIN.ProcDefinitions SET name = :name || SUBSTRING(name, LOCATE('.', name)) WHERE name LIKE (SELECT name FROM SYSADMIN.VirtualSchemas WHERE id = :id) || '.%';
UPDATE SYSADMIN.FunctionDefinitions SET name = :name || SUBSTRING(name, LOCATE('.', name)) WHERE name LIKE (SELECT name FROM SYSADMIN.VirtualSchemas WHERE id = :id) || '.%';
UPDATE STANDIN.Procedures SET SchemaName = :name WHERE SchemaName = (SELECT name FROM SYSADMIN.VirtualSchemas WHERE id = :id);
UPDATE STANDIN.ProcedureParams SET SchemaName = :name WHERE SchemaName = (SELECT name FROM SYSADMIN.VirtualSchemas WHERE id = :id);
UPDATE STANDIN.Functions SET SchemaName = :name WHERE SchemaName = (SELECT name FROM SYSADMIN.VirtualSchemas WHERE id = :id);
UPDATE STANDIN.FunctionParams SET SchemaName = :name WHERE SchemaName = (SELECT name FROM SYSADMIN.VirtualSchemas WHERE id = :id);
UPDATE SYSADMIN.VirtualSchemas SET name = :name WHERE id = :id;

-- SYSADMIN.refreshSchema(name)
SELECT STANDIN.require(EXISTS(SELECT 1 FROM SYS.Schemas WHERE UPPER(Name) = UPPER(:name)), 'Schema ' || :name || ' doesn''t exist');
UPDATE SYSADMIN.ViewDefinitions SET state = 'READY' WHERE name LIKE :name || '.%';

-- SYSADMIN.refreshAllSchemas()
UPDATE SYSADMIN.ViewDefinitions SET state = 'READY';

-- SYSADMIN.importView(text)
JAVA;

-- SYSADMIN.importProcedure(text)
JAVA;

-- SYSADMIN.importFunction(text)
JAVA;

-- SYSADMIN.getViewAndProcCreationOrder() RETURNS (creationOrder)
SELECT '[' || COALESCE(LISTAGG(x, ', ') WITHIN GROUP (ORDER BY creationDate, id), '') || ']' creationOrder FROM
  (SELECT '(VIEW)' || name x, creationDate, id FROM SYSADMIN.ViewDefinitions UNION ALL SELECT '(PROC)' || name, creationDate, id FROM SYSADMIN.ProcDefinitions);

-- SYSADMIN.getResourceDependencies(resourceName, resourceType, dependencyType) RETURNS (dependentResourceName, dependentResourceType, parentResourceName, parentResourceType, permissionRoleName, permissionText)
JAVA;

-- SYSADMIN.getTypeOfResource(name) RETURNS (type)
SELECT CASE WHEN EXISTS(SELECT 1 FROM SYS.Tables WHERE UPPER(SchemaName || '.' || Name) = UPPER(:name) AND Type = 'View') THEN 'VIEW'
  WHEN EXISTS(SELECT 1 FROM SYS.Tables WHERE UPPER(SchemaName || '.' || Name) = UPPER(:name)) THEN 'TABLE'
  WHEN EXISTS(SELECT 1 FROM SYS.Procedures WHERE UPPER(SchemaName || '.' || Name) = UPPER(:name)) THEN 'PROCEDURE'
  WHEN EXISTS(SELECT 1 FROM SYS.Columns WHERE UPPER(SchemaName || '.' || TableName || '.' || Name) = UPPER(:name)) THEN 'COLUMN'
  ELSE 'UNDEFINED' END type;

-- SYSADMIN.setRemark(name, remark)
DELETE FROM STANDIN.Descriptions WHERE UPPER(name) = UPPER(:name);
INSERT INTO STANDIN.Descriptions SELECT :name, :remark WHERE :remark IS NOT NULL;

-- SYSADMIN.setDataCatalogAttribute(name, attribute, attrValue)
JAVA;

-- SYSADMIN.removeDataCatalogAttribute(name, attribute)
JAVA;

-- SYSADMIN.getDataCatalogAttribute(name, attribute) RETURNS (attrValue)
JAVA;

-- SYSADMIN.webBusinessDataShopPublish(name)
SELECT STANDIN.require(EXISTS(SELECT 1 FROM SYS.Tables WHERE UPPER(SchemaName || '.' || Name) = UPPER(:name)), 'Object ' || :name || ' doesn''t exist');
MERGE INTO SYSADMIN.WebBusinessDataShopPublished(schemaName, name) KEY(schemaName, name)
  SELECT SchemaName, Name FROM SYS.Tables WHERE UPPER(SchemaName || '.' || Name) = UPPER(:name);

-- SYSADMIN.webBusinessDataShopUnpublish(name)
DELETE FROM SYSADMIN.WebBusinessDataShopPublished WHERE UPPER(schemaName || '.' || name) = UPPER(:name);

-- ===== statistics and indexes
-- SYSADMIN.setTableStats(tableName, cardinality)
MERGE INTO STANDIN.TableStats(name, cardinality) KEY(name) VALUES (:tableName, :cardinality);

-- SYSADMIN.setColumnStats(tableName, columnName, distinctCount, nullCount, max, min)
MERGE INTO STANDIN.ColumnStats(name, distinctCount, nullCount, minValue, maxValue) KEY(name) VALUES (:tableName || '.' || :columnName, :distinctCount, :nullCount, :min, :max);

-- SYSADMIN.deleteStatistics(elementName)
DELETE FROM STANDIN.TableStats WHERE UPPER(name) = UPPER(:elementName) OR UPPER(name) LIKE UPPER(:elementName) || '.%';
DELETE FROM STANDIN.ColumnStats WHERE UPPER(name) = UPPER(:elementName) OR UPPER(name) LIKE UPPER(:elementName) || '.%';

-- SYSADMIN.gatherStatistics(datasource, gatherTableCardinalities, gatherColumnCardinalities, gatherNetworkStats, excludeTables)
JAVA;

-- SYSADMIN.checkSortOrder(schemaName, tableName, columnName, maxRows) RETURNS (nr, rnr, str)
JAVA;

-- SYSADMIN.createIndex(recOptId, columnName, indexType, parentRecOptID, indexKind, tableName) RETURNS (id)
JAVA;

-- SYSADMIN.importIndex(recOptId, columnName, indexType, parentRecOptID, indexKind) RETURNS (id)
INSERT INTO SYSADMIN.RecommendedIndexes(recOptID, columnName, type, kind, parentRecOptID) VALUES (:recOptId, :columnName, :indexType, :indexKind, :parentRecOptID);
SELECT MAX(id) id FROM SYSADMIN.RecommendedIndexes;

-- SYSADMIN.dropIndex(recOptId, columnName, indexType, dropPhysical)
DELETE FROM SYSADMIN.RecommendedIndexes WHERE recOptID = :recOptId AND columnName = :columnName AND type = :indexType;

-- SYSADMIN.dropIndexById(indexId, dropPhysical)
DELETE FROM SYSADMIN.RecommendedIndexes WHERE id = :indexId;

-- SYSADMIN.dropIndexByName(tableName, indexName)
EXECUTE IMMEDIATE 'DROP INDEX ' || QUOTE_IDENT((SELECT TABLE_SCHEMA FROM INFORMATION_SCHEMA.INDEXES WHERE UPPER(TABLE_SCHEMA || '.' || TABLE_NAME) = UPPER(:tableName)
  AND INDEX_NAME = :indexName)) || '.' || QUOTE_IDENT(:indexName);

-- SYSADMIN.setIndexStatus(indexId, indexStatus)
UPDATE SYSADMIN.RecommendedIndexes SET status = :indexStatus WHERE id = :indexId;

-- ===== optimizations
-- SYSADMIN.createOptimization(matchDescriptorOrSelectQuery) RETURNS (optimizationID, optimizationType)
INSERT INTO SYSADMIN.RecommendedOptimizations(MatchDescriptor, Type, sourceState, dwhState, lastReplicationState, nextReplicationState, nextSelectState)
  VALUES (:matchDescriptorOrSelectQuery, CASE WHEN UPPER(:matchDescriptorOrSelectQuery) LIKE '%GROUP BY%' THEN 'MAT_AGGR'
  WHEN UPPER(:matchDescriptorOrSelectQuery) LIKE '% JOIN %' THEN 'MAT_JOIN' ELSE 'MAT_TABLE' END, 'OK', 'OK', 'NOT_AVAILABLE', 'OK', 'NOT_AVAILABLE');
UPDATE SYSADMIN.RecommendedOptimizations SET matTablePrefix = 'mat_table_' || ID WHERE matTablePrefix IS NULL;
SELECT ID optimizationID, Type optimizationType FROM SYSADMIN.RecommendedOptimizations WHERE ID = (SELECT MAX(ID) FROM SYSADMIN.RecommendedOptimizations);

-- SYSADMIN.importOptimization(matchDescriptor, matTablePrefix, optType, enabled, frequency, lastUsed, lastMaterialized, dwhState, dwhStateComment, lastReplState, lastReplStateComment, sourceState, sourceStateComment, uuid) RETURNS (optimizationID)
INSERT INTO SYSADMIN.RecommendedOptimizations(MatchDescriptor, matTablePrefix, Type, Enabled, Freq, lastUsed, lastMaterialized, dwhState,
  dwhStateComment, lastReplicationState, lastReplicationStateComment, sourceState, sourceStateComment, nextReplicationState, nextSelectState, uuid)
  VALUES (:matchDescriptor, :matTablePrefix, :optType, COALESCE(:enabled, FALSE), COALESCE(:frequency, 0), :lastUsed, :lastMaterialized, :dwhState,
  :dwhStateComment, :lastReplState, :lastReplStateComment, :sourceState, :sourceStateComment, 'OK', :lastReplState, COALESCE(:uuid, CAST(RANDOM_UUID() AS VARCHAR)));
SELECT MAX(ID) optimizationID FROM SYSADMIN.RecommendedOptimizations;

-- SYSADMIN.deleteOptimization(id)
DELETE FROM SYSADMIN.RecommendedIndexes WHERE recOptID = :id;
DELETE FROM SYSADMIN.RecOptSymbols WHERE recOptId = :id;
DELETE FROM SYSADMIN.MaterializedTable WHERE recOptID = :id;
DELETE FROM SYSADMIN.CreationParams WHERE recOptID = :id;
DELETE FROM SYSADMIN.Schedules WHERE jobID IN (SELECT id FROM SYSADMIN.ScheduleJobs WHERE groupId = :id);
DELETE FROM SYSADMIN.ScheduleJobs WHERE groupId = :id;
DELETE FROM SYSADMIN.RecommendedOptimizations WHERE ID = :id;

-- SYSADMIN.enableOptimization(id, enable, materializeNow)
UPDATE SYSADMIN.RecommendedOptimizations SET Enabled = :enable WHERE ID = :id;
INSERT INTO STANDIN.Recorded(what, detail) SELECT 'materialize optimization ' || :id, 'no data copied' WHERE :materializeNow;

-- SYSADMIN.setOptimizationFrequency(optimizationId, frequency)
UPDATE SYSADMIN.RecommendedOptimizations SET Freq = :frequency WHERE ID = :optimizationId;

-- SYSADMIN.setRecOptAllowIndexCreationByType(recOptId, allowIndexCreationByType)
UPDATE SYSADMIN.RecommendedOptimizations SET allowIndexCreationByType = :allowIndexCreationByType WHERE ID = :recOptId;

-- SYSADMIN.setRecOptAllowIndexCreationByStatus(recOptId, allowIndexCreationByStatus)
UPDATE SYSADMIN.RecommendedOptimizations SET allowIndexCreationByStatus = :allowIndexCreationByStatus WHERE ID = :recOptId;

-- SYSADMIN.createOptimizationQuery(optimizationId) RETURNS (query)
SELECT CASE WHEN UPPER(TRIM(MatchDescriptor)) LIKE 'SELECT %' THEN MatchDescriptor ELSE 'SELECT * FROM ' || MatchDescriptor END query
  FROM SYSADMIN.RecommendedOptimizations WHERE ID = :optimizationId;

-- SYSADMIN.importMatTable(accessState, creationTime, lastModifiedTime, name, recOptId, matTableType) RETURNS (id)
INSERT INTO SYSADMIN.MaterializedTable(accessState, creationTime, lastModified, name, recOptID, type)
  VALUES (:accessState, :creationTime, :lastModifiedTime, :name, :recOptId, :matTableType);
SELECT MAX(id) id FROM SYSADMIN.MaterializedTable;

-- SYSADMIN.importRecOptSymbol(aggrFunction, alias, symbol, type, recOptId) RETURNS (recOptSymbolID)
INSERT INTO SYSADMIN.RecOptSymbols(aggrFunction, alias, symbol, type, recOptId) VALUES (:aggrFunction, :alias, :symbol, :type, :recOptId);
SELECT MAX(ID) recOptSymbolID FROM SYSADMIN.RecOptSymbols;

-- SYSADMIN.createCreationParam(recOptId, paramKey, paramValue) RETURNS (id)
INSERT INTO SYSADMIN.CreationParams(recOptID, paramKey, paramValue) VALUES (:recOptId, :paramKey, :paramValue);
SELECT MAX(id) id FROM SYSADMIN.CreationParams;

-- SYSADMIN.editCreationParam(id, paramKey, paramValue)
UPDATE SYSADMIN.CreationParams SET paramKey = :paramKey, paramValue = :paramValue WHERE id = :id;

-- SYSADMIN.dropCreationParam(id)
DELETE FROM SYSADMIN.CreationParams WHERE id = :id;

-- SYSADMIN.refreshMatView(ViewName, Invalidate) RETURNS (RowsUpdated)
INSERT INTO STANDIN.Recorded(what, detail) VALUES ('refreshMatView', :ViewName || ': no data copied');
SELECT 0 RowsUpdated;

-- ===== jobs and schedules
-- SYSADMIN.createSQLJob(script, description, parallelRunsAllowed, retryCounter, retryDelay, runtimeOut, jobName, uuid) RETURNS (jobid)
INSERT INTO SYSADMIN.ScheduleJobs(jobType, script, description, parallelRunsAllowed, retryCounter, retryDelay, runTimeout, jobName, uuid, "owner", runAs)
  VALUES ('sql', :script, :description, COALESCE(:parallelRunsAllowed, 1), COALESCE(:retryCounter, 0), COALESCE(:retryDelay, 0), COALESCE(:runtimeOut, -1),
  :jobName, COALESCE(:uuid, CAST(RANDOM_UUID() AS VARCHAR)), STANDIN.currentUser(), STANDIN.currentUser());
UPDATE SYSADMIN.ScheduleJobs SET jobName = jobType || '_' || id WHERE jobName IS NULL;
SELECT MAX(id) jobid FROM SYSADMIN.ScheduleJobs;

-- SYSADMIN.changeSQLJob(jobid, script, description, parallelRunsAllowed, retryCounter, retryDelay, runtimeOut)
UPDATE SYSADMIN.ScheduleJobs SET script = :script, description = :description, parallelRunsAllowed = :parallelRunsAllowed, retryCounter = :retryCounter,
  retryDelay = :retryDelay, runTimeout = :runtimeOut WHERE id = :jobid;

-- SYSADMIN.changeJobParameters(jobid, parallelRunsAllowed, retryCounter, retryDelay, runtimeOut, owner, runAs)
UPDATE SYSADMIN.ScheduleJobs SET parallelRunsAllowed = COALESCE(:parallelRunsAllowed, parallelRunsAllowed), retryCounter = COALESCE(:retryCounter, retryCounter),
  retryDelay = COALESCE(:retryDelay, retryDelay), runTimeout = COALESCE(:runtimeOut, runTimeout), "owner" = COALESCE(:owner, "owner"),
  runAs = COALESCE(:runAs, runAs) WHERE id = :jobid;

-- SYSADMIN.createOptimizationJob(recOptId, allowIndexCreation, gatherNativeStats, indexCreationByStatus, parallelRunsAllowed, retryCounter, retryDelay, runtimeOut) RETURNS (id)
SELECT STANDIN.require(EXISTS(SELECT 1 FROM SYSADMIN.RecommendedOptimizations WHERE ID = :recOptId), 'Optimization ' || :recOptId || ' doesn''t exist');
INSERT INTO SYSADMIN.ScheduleJobs(jobType, groupId, description, allowIndexCreation, gatherNativeStats, indexCreationByStatus, parallelRunsAllowed,
  retryCounter, retryDelay, runTimeout, "owner", runAs)
  SELECT 'recopt', ID, 'Materialization of SELECT * FROM ' || MatchDescriptor, :allowIndexCreation, COALESCE(:gatherNativeStats, FALSE), :indexCreationByStatus,
  COALESCE(:parallelRunsAllowed, 1), COALESCE(:retryCounter, 0), COALESCE(:retryDelay, 0), COALESCE(:runtimeOut, -1), STANDIN.currentUser(), STANDIN.currentUser()
  FROM SYSADMIN.RecommendedOptimizations WHERE ID = :recOptId;
UPDATE SYSADMIN.ScheduleJobs SET jobName = jobType || '_' || id WHERE jobName IS NULL;
SELECT MAX(id) id FROM SYSADMIN.ScheduleJobs;

-- SYSADMIN.changeOptimizationJob(jobId, gatherNativeStats, parallelRunsAllowed, retryCounter, retryDelay, runtimeOut) RETURNS (id)
UPDATE SYSADMIN.ScheduleJobs SET gatherNativeStats = :gatherNativeStats, parallelRunsAllowed = :parallelRunsAllowed, retryCounter = :retryCounter,
  retryDelay = :retryDelay, runTimeout = :runtimeOut WHERE id = :jobId;
SELECT id FROM SYSADMIN.ScheduleJobs WHERE id = :jobId;

-- SYSADMIN.createIncrementalOptimizationJob(recOptId, newRowCheckExpression, identityExpression, deleteOldData, gatherNativeStats, parallelRunsAllowed, retryCounter, retryDelay, runtimeOut) RETURNS (id)
SELECT STANDIN.require(EXISTS(SELECT 1 FROM SYSADMIN.RecommendedOptimizations WHERE ID = :recOptId), 'Optimization ' || :recOptId || ' doesn''t exist');
INSERT INTO SYSADMIN.ScheduleJobs(jobType, groupId, description, incremental, newRowCheckExpression, identityExpression, deleteOldData, gatherNativeStats,
  parallelRunsAllowed, retryCounter, retryDelay, runTimeout, "owner", runAs)
  SELECT 'recopt', ID, 'Incremental materialization of SELECT * FROM ' || MatchDescriptor, TRUE, :newRowCheckExpression, :identityExpression,
  COALESCE(:deleteOldData, FALSE), COALESCE(:gatherNativeStats, FALSE), COALESCE(:parallelRunsAllowed, 1), COALESCE(:retryCounter, 0),
  COALESCE(:retryDelay, 0), COALESCE(:runtimeOut, -1), STANDIN.currentUser(), STANDIN.currentUser() FROM SYSADMIN.RecommendedOptimizations WHERE ID = :recOptId;
UPDATE SYSADMIN.ScheduleJobs SET jobName = jobType || '_' || id WHERE jobName IS NULL;
SELECT MAX(id) id FROM SYSADMIN.ScheduleJobs;

-- SYSADMIN.changeIncrementalOptimizationJob(jobId, newRowCheckExpression, identityExpression, deleteOldData, gatherNativeStats, parallelRunsAllowed, retryCounter, retryDelay, runtimeOut) RETURNS (id)
UPDATE SYSADMIN.ScheduleJobs SET newRowCheckExpression = :newRowCheckExpression, identityExpression = :identityExpression, deleteOldData = :deleteOldData,
  gatherNativeStats = :gatherNativeStats, parallelRunsAllowed = :parallelRunsAllowed, retryCounter = :retryCounter, retryDelay = :retryDelay,
  runTimeout = :runtimeOut WHERE id = :jobId;
SELECT id FROM SYSADMIN.ScheduleJobs WHERE id = :jobId;

-- SYSADMIN.createCopyOverSourceTableJob(sourceTable, targetTable, cleanupMethod, description, refreshTarget, allowsAlterTableStatements, retryCounter, retryDelay, runtimeOut, jobName, uuid) RETURNS (jobid)
INSERT INTO SYSADMIN.ScheduleJobs(jobType, description, retryCounter, retryDelay, runTimeout, jobName, uuid, "owner", runAs)
  VALUES ('copyOverSourceTable', 'sourceTable=' || :sourceTable || ',targetTable=' || :targetTable || ',cleanupMethod=' || :cleanupMethod
  || ',description=' || :description || ',refreshTarget=' || :refreshTarget || COALESCE(',allowsAlterTableStatements=' || :allowsAlterTableStatements, ''),
  COALESCE(:retryCounter, 0), COALESCE(:retryDelay, 0), COALESCE(:runtimeOut, -1), :jobName, COALESCE(:uuid, CAST(RANDOM_UUID() AS VARCHAR)),
  STANDIN.currentUser(), STANDIN.currentUser());
UPDATE SYSADMIN.ScheduleJobs SET jobName = jobType || '_' || id WHERE jobName IS NULL;
SELECT MAX(id) jobid FROM SYSADMIN.ScheduleJobs;

-- SYSADMIN.createCopyOverSQLJob(sqlStatement, targetTable, cleanupMethod, description, refreshTarget, allowsAlterTableStatements, retryCounter, retryDelay, runtimeOut, jobName, uuid) RETURNS (jobid)
SELECT STANDIN.require(:sqlStatement IS NOT NULL AND :targetTable IS NOT NULL, 'sqlStatement and targetTable are needed');
INSERT INTO SYSADMIN.ScheduleJobs(jobType, script, description, retryCounter, retryDelay, runTimeout, jobName, uuid, "owner", runAs)
  VALUES ('copyOverSQL', :sqlStatement, 'targetTable=' || :targetTable || ',cleanupMethod=' || COALESCE(:cleanupMethod, '') || ',description='
  || COALESCE(:description, '') || ',refreshTarget=' || COALESCE(:refreshTarget, FALSE) || ',allowsAlterTableStatements=' || COALESCE(:allowsAlterTableStatements, FALSE),
  COALESCE(:retryCounter, 0), COALESCE(:retryDelay, 0), COALESCE(:runtimeOut, -1), :jobName, COALESCE(:uuid, CAST(RANDOM_UUID() AS VARCHAR)), STANDIN.currentUser(), STANDIN.currentUser());
UPDATE SYSADMIN.ScheduleJobs SET jobName = jobType || '_' || id WHERE jobName IS NULL;
SELECT MAX(id) jobid FROM SYSADMIN.ScheduleJobs;

-- SYSADMIN.createBackupJob(description, parallelRunsAllowed, retryCounter, retryDelay, runtimeOut, jobName, uuid, jarFileLocation, exportMattables, backupFolder, fileNamePattern, additionalProperties) RETURNS (jobid)
JAVA;

-- SYSADMIN.editBackupJob(jobid, description, parallelRunsAllowed, retryCounter, retryDelay, runtimeOut, jobName, jarFileLocation, exportMattables, backupFolder, fileNamePattern, additionalProperties)
JAVA;

-- SYSADMIN.gitIntegrationActivatePushJob() RETURNS (id)
INSERT INTO SYSADMIN.ScheduleJobs(jobType, description, "owner", runAs)
  SELECT 'gitPush', 'Push of the server configuration to its git repository', STANDIN.currentUser(), STANDIN.currentUser()
  WHERE NOT EXISTS(SELECT 1 FROM SYSADMIN.ScheduleJobs WHERE jobType = 'gitPush');
UPDATE SYSADMIN.ScheduleJobs SET jobName = jobType || '_' || id WHERE jobName IS NULL;
INSERT INTO STANDIN.Recorded(what, detail) SELECT 'git push job activated', 'job ' || MIN(id) FROM SYSADMIN.ScheduleJobs WHERE jobType = 'gitPush';
SELECT MIN(id) id FROM SYSADMIN.ScheduleJobs WHERE jobType = 'gitPush';

-- SYSADMIN.changeCopyOverSourceTableJob(jobid, cleanupMethod, description, jobName, refreshTarget, retryCounter, retryDelay, runtimeOut, sourceTable, targetTable)
UPDATE SYSADMIN.ScheduleJobs SET description = 'sourceTable=' || :sourceTable || ',targetTable=' || :targetTable || ',cleanupMethod=' || :cleanupMethod
  || ',description=' || :description || ',refreshTarget=' || :refreshTarget, jobName = COALESCE(:jobName, jobName), retryCounter = :retryCounter,
  retryDelay = :retryDelay, runTimeout = :runtimeOut WHERE id = :jobid;

-- SYSADMIN.createGatherStatisticsJob(datasource, gatherTableCardinalities, gatherColumnCardinalities, gatherNetworkStats, excludeTables, gatherForOnlyTablesWithoutStats, retryCounter, retryDelay, runtimeOut, parallelRunsAllowed, jobName, uuid) RETURNS (jobID)
INSERT INTO SYSADMIN.ScheduleJobs(jobType, description, datasource, gatherTableCardinalities, gatherColumnCardinalities, gatherNetworkStats, excludeTables,
  gatherForOnlyTablesWithoutStats, retryCounter, retryDelay, runTimeout, parallelRunsAllowed, jobName, uuid, "owner", runAs)
  VALUES ('stat', CONCAT('schema: ', :datasource, '; tableStats: ', :gatherTableCardinalities, '; columnStats: ', :gatherColumnCardinalities,
  '; networkStats: ', :gatherNetworkStats, '; excludedTables: ', :excludeTables), :datasource, :gatherTableCardinalities, :gatherColumnCardinalities,
  :gatherNetworkStats, :excludeTables, :gatherForOnlyTablesWithoutStats, COALESCE(:retryCounter, 0), COALESCE(:retryDelay, 0), COALESCE(:runtimeOut, -1),
  COALESCE(:parallelRunsAllowed, 1), :jobName, COALESCE(:uuid, CAST(RANDOM_UUID() AS VARCHAR)), STANDIN.currentUser(), STANDIN.currentUser());
UPDATE SYSADMIN.ScheduleJobs SET jobName = jobType || '_' || id WHERE jobName IS NULL;
SELECT MAX(id) jobID FROM SYSADMIN.ScheduleJobs;

-- SYSADMIN.createCleanupTaskIfAbsent() RETURNS (id)
INSERT INTO SYSADMIN.ScheduleJobs(jobType, description, deletable, "owner", runAs)
  SELECT 'cleanup', 'Cleanup of old materialized tables', FALSE, 'system', 'system' WHERE NOT EXISTS(SELECT 1 FROM SYSADMIN.ScheduleJobs WHERE jobType = 'cleanup');
SELECT MIN(id) id FROM SYSADMIN.ScheduleJobs WHERE jobType = 'cleanup';

-- SYSADMIN.enableSchedulerJob(id, enabled)
UPDATE SYSADMIN.ScheduleJobs SET disabled = NOT :enabled WHERE id = :id;

-- SYSADMIN.deleteSchedulerJob(id)
SELECT STANDIN.require(EXISTS(SELECT 1 FROM SYSADMIN.ScheduleJobs WHERE id = :id), 'Job ' || :id || ' doesn''t exist');
DELETE FROM SYSADMIN.Schedules WHERE jobID = :id;
DELETE FROM SYSADMIN.ScheduleJobExtraProperties WHERE jobId = :id;
DELETE FROM SYSADMIN.JobEmailNotifications WHERE jobId = :id;
DELETE FROM SYSADMIN.JobSlackNotifications WHERE jobId = :id;
DELETE FROM SYSADMIN.ScheduleJobs WHERE id = :id;

-- SYSADMIN.stopJob(id)
UPDATE SYSLOG.JobLogs SET status = 'INTERRUPTED', interruptedBy = STANDIN.currentUser(), endTime = CURRENT_TIMESTAMP WHERE jobId = :id AND status = 'RUNNING';
UPDATE SYSADMIN.ScheduleJobs SET running = FALSE, inQueue = FALSE WHERE id = :id;

-- SYSADMIN.getJobProperty(jobid, propertyName) RETURNS (propertyValue)
SELECT (SELECT val FROM SYSADMIN.ScheduleJobExtraProperties WHERE jobId = :jobid AND name = :propertyName) propertyValue;

-- SYSADMIN.setJobProperty(jobid, propertyName, propertyValue)
MERGE INTO SYSADMIN.ScheduleJobExtraProperties(jobId, name, val) KEY(jobId, name) VALUES (:jobid, :propertyName, :propertyValue);

-- SYSADMIN.createSchedule(jobId, type, intervl, startDelay, cronExpression, enabled, chainedToScheduleId, chainCondition, chainString, queueHandler, timezone, scheduleName, uuid, owner) RETURNS (id)
JAVA;

-- SYSADMIN.updateSchedule(id, type, intervl, startDelay, cronExpression, enabled, chainedToScheduleId, chainCondition, chainString, queueHandler, timezone)
UPDATE SYSADMIN.Schedules SET type = :type, intervl = :intervl, startDelay = :startDelay, cronExpression = :cronExpression, enabled = :enabled,
  chainedToScheduleId = :chainedToScheduleId, chainCondition = :chainCondition, chainString = :chainString,
  queueHandler = COALESCE(:queueHandler, queueHandler), cronTimezone = :timezone,
  nextFireTime = CASE WHEN UPPER(:type) IN ('ONCE', 'INTERVAL') THEN DATEADD(MINUTE, COALESCE(:startDelay, 0), CURRENT_TIMESTAMP) END WHERE id = :id;

-- SYSADMIN.enableSchedule(id, enabled)
UPDATE SYSADMIN.Schedules SET enabled = :enabled WHERE id = :id;

-- SYSADMIN.deleteSchedule(id)
DELETE FROM SYSADMIN.Schedules WHERE id = :id;

-- SYSADMIN.enableJobEmailNotification(jobIds, jobStatuses, recipients, subjectTemplate, messageTemplate) RETURNS (id)
DELETE FROM SYSADMIN.JobEmailNotifications WHERE (:jobIds = '*' AND jobId IS NULL) OR ',' || REPLACE(:jobIds, ' ', '') || ',' LIKE '%,' || jobId || ',%';
INSERT INTO SYSADMIN.JobEmailNotifications(jobId, jobStatuses, recipients, subjectTemplate, messageTemplate, globalNotification)
  SELECT NULL, :jobStatuses, :recipients, :subjectTemplate, :messageTemplate, TRUE WHERE :jobIds = '*';
INSERT INTO SYSADMIN.JobEmailNotifications(jobId, jobStatuses, recipients, subjectTemplate, messageTemplate, globalNotification)
  SELECT id, :jobStatuses, :recipients, :subjectTemplate, :messageTemplate, FALSE FROM SYSADMIN.ScheduleJobs
  WHERE ',' || REPLACE(:jobIds, ' ', '') || ',' LIKE '%,' || id || ',%';
SELECT MAX(id) id FROM SYSADMIN.JobEmailNotifications;

-- SYSADMIN.disableJobEmailNotification(jobIds) RETURNS (id)
UPDATE SYSADMIN.JobEmailNotifications SET enabled = FALSE WHERE (:jobIds = '*' AND jobId IS NULL) OR ',' || REPLACE(:jobIds, ' ', '') || ',' LIKE '%,' || jobId || ',%';
SELECT MAX(id) id FROM SYSADMIN.JobEmailNotifications WHERE (:jobIds = '*' AND jobId IS NULL) OR ',' || REPLACE(:jobIds, ' ', '') || ',' LIKE '%,' || jobId || ',%';

-- SYSADMIN.enableJobSlackNotification(jobIds, jobStatuses, webHookURL, message, excludedJobs, isFormattedSlackMessage) RETURNS (id)
DELETE FROM SYSADMIN.JobSlackNotifications WHERE (:jobIds = '*' AND jobId IS NULL) OR ',' || REPLACE(:jobIds, ' ', '') || ',' LIKE '%,' || jobId || ',%';
INSERT INTO SYSADMIN.JobSlackNotifications(jobId, jobStatuses, webHookURLs, message, excludedJobs, isFormattedSlackMessage, globalNotification)
  SELECT NULL, :jobStatuses, :webHookURL, :message, :excludedJobs, :isFormattedSlackMessage, TRUE WHERE :jobIds = '*';
INSERT INTO SYSADMIN.JobSlackNotifications(jobId, jobStatuses, webHookURLs, message, excludedJobs, isFormattedSlackMessage, globalNotification)
  SELECT id, :jobStatuses, :webHookURL, :message, :excludedJobs, :isFormattedSlackMessage, FALSE FROM SYSADMIN.ScheduleJobs
  WHERE ',' || REPLACE(:jobIds, ' ', '') || ',' LIKE '%,' || id || ',%';
SELECT MAX(id) id FROM SYSADMIN.JobSlackNotifications;

-- SYSADMIN.disableJobSlackNotification(jobIds) RETURNS (id)
UPDATE SYSADMIN.JobSlackNotifications SET enabled = FALSE WHERE (:jobIds = '*' AND jobId IS NULL) OR ',' || REPLACE(:jobIds, ' ', '') || ',' LIKE '%,' || jobId || ',%';
SELECT MAX(id) id FROM SYSADMIN.JobSlackNotifications WHERE (:jobIds = '*' AND jobId IS NULL) OR ',' || REPLACE(:jobIds, ' ', '') || ',' LIKE '%,' || jobId || ',%';

-- SYSADMIN.createQueueHandler(queueHandler, threadCount)
INSERT INTO SYSADMIN.JobQueueStats(queueHandler, threadCount) VALUES (:queueHandler, :threadCount);

-- SYSADMIN.editQueueHandler(queueHandler, threadCount)
UPDATE SYSADMIN.JobQueueStats SET threadCount = :threadCount WHERE queueHandler = :queueHandler;

-- SYSADMIN.dropQueueHandler(queueHandler)
DELETE FROM SYSADMIN.JobQueueStats WHERE queueHandler = :queueHandler;

-- SYSADMIN.batchUpdate(dwh_table, source_table, identity_expression) RETURNS (rc)
INSERT INTO STANDIN.Recorded(what, detail) VALUES ('batchUpdate', :source_table || ' to ' || :dwh_table || ': no data copied');
SELECT CAST(NULL AS INT) rc WHERE FALSE;

-- SYSADMIN.historyUpdate(matTable, sourceTable, keyColumns, checkColumns)
INSERT INTO STANDIN.Recorded(what, detail) VALUES ('historyUpdate', :sourceTable || ' to ' || :matTable || ': no data copied');

-- UTILS.upsert(source_table, keyColumnsArray, updateColumns, invertUpdateColumns, target_table, surrogateKeyType, surrogateKeyName, dbmsTableCreationOptions, checkMaxField, defaultvalueIfCheckMaxFieldIsNull)
INSERT INTO STANDIN.Recorded(what, detail) VALUES ('upsert', :source_table || ' to ' || :target_table || ': no data copied');

-- UTILS.incrementalReplication(source_table, target_table, criterium, id)
INSERT INTO STANDIN.Recorded(what, detail) VALUES ('incrementalReplication', :source_table || ' to ' || :target_table || ': no data copied');

-- ===== users, roles, permissions
-- SYSADMIN.addUser(name, pwd, role_name) RETURNS (id)
SELECT STANDIN.require(NOT EXISTS(SELECT 1 FROM STANDIN.Users WHERE UPPER(name) = UPPER(:name)), 'User ' || :name || ' already exists');
SELECT STANDIN.require(:role_name IS NULL OR EXISTS(SELECT 1 FROM STANDIN.Roles WHERE name = :role_name), 'Role ' || :role_name || ' doesn''t exist');
INSERT INTO STANDIN.Users(name, pwd, creator) VALUES (:name, STANDIN.pwdHash(:pwd), STANDIN.currentUser());
INSERT INTO STANDIN.UserRoles SELECT :name, :role_name WHERE :role_name IS NOT NULL;
SELECT id FROM STANDIN.Users WHERE name = :name;

-- SYSADMIN.importUser(name, encryptedPwd, role_name, concurrentQueries, maxQueryTime, maxRows)
SELECT STANDIN.require(NOT EXISTS(SELECT 1 FROM STANDIN.Users WHERE UPPER(name) = UPPER(:name)), 'User ' || :name || ' already exists');
INSERT INTO STANDIN.Users(name, pwd, concurrentQueries, maxQueryTime, maxRows, creator) VALUES (:name, :encryptedPwd, COALESCE(:concurrentQueries, -1),
  COALESCE(:maxQueryTime, -1), COALESCE(:maxRows, -1), STANDIN.currentUser());
INSERT INTO STANDIN.UserRoles SELECT :name, :role_name WHERE :role_name IS NOT NULL;

-- SYSADMIN.deleteUser(name)
SELECT STANDIN.require(EXISTS(SELECT 1 FROM STANDIN.Users WHERE name = :name), 'User ' || :name || ' doesn''t exist');
DELETE FROM STANDIN.UserRoles WHERE userName = :name;
DELETE FROM STANDIN.UserProperties WHERE userName = :name;
DELETE FROM STANDIN.Users WHERE name = :name;

-- SYSADMIN.renameUser(name, newName)
SELECT STANDIN.require(EXISTS(SELECT 1 FROM STANDIN.Users WHERE name = :name), 'User ' || :name || ' doesn''t exist');
UPDATE STANDIN.UserRoles SET userName = :newName WHERE userName = :name;
UPDATE STANDIN.UserProperties SET userName = :newName WHERE userName = :name;
UPDATE STANDIN.Users SET name = :newName WHERE name = :name;

-- SYSADMIN.changeUserPwd(name, pwd, encryptedPwd)
SELECT STANDIN.require(EXISTS(SELECT 1 FROM STANDIN.Users WHERE name = :name), 'User ' || :name || ' doesn''t exist');
UPDATE STANDIN.Users SET pwd = COALESCE(STANDIN.pwdHash(:pwd), :encryptedPwd) WHERE name = :name;

-- SYSADMIN.getEncryptedUserPwd(name) RETURNS (encryptedPwd)
SELECT pwd encryptedPwd FROM STANDIN.Users WHERE name = :name;

-- SYSADMIN.allowUserLogin(name, loginAllowed)
UPDATE STANDIN.Users SET loginAllowed = :loginAllowed WHERE name = :name;

-- SYSADMIN.setUserLimits(name, concurrentQueries, maxQueryTime, maxRows)
UPDATE STANDIN.Users SET concurrentQueries = :concurrentQueries, maxQueryTime = :maxQueryTime, maxRows = :maxRows WHERE name = :name;

-- SYSADMIN.getCurrentUser() RETURNS (username)
SELECT STANDIN.currentUser() username;

-- SYSADMIN.getUserProperty(propertyName) RETURNS (name, result)
SELECT :propertyName name, (SELECT val FROM STANDIN.UserProperties WHERE userName = STANDIN.currentUser() AND name = :propertyName) result;

-- SYSADMIN.addRole(name, allowCreateTempTables) RETURNS (id)
SELECT STANDIN.require(NOT EXISTS(SELECT 1 FROM STANDIN.Roles WHERE UPPER(name) = UPPER(:name)), 'Role ' || :name || ' already exists');
INSERT INTO STANDIN.Roles(name, allowCreateTempTables, creator) VALUES (:name, COALESCE(:allowCreateTempTables, FALSE), STANDIN.currentUser());
SELECT id FROM STANDIN.Roles WHERE name = :name;

-- SYSADMIN.deleteRole(name)
SELECT STANDIN.require(EXISTS(SELECT 1 FROM STANDIN.Roles WHERE name = :name), 'Role ' || :name || ' doesn''t exist');
DELETE FROM STANDIN.UserRoles WHERE roleName = :name;
DELETE FROM SYSADMIN.Permissions WHERE role = :name;
DELETE FROM STANDIN.Roles WHERE name = :name;

-- SYSADMIN.renameRole(name, newName)
SELECT STANDIN.require(EXISTS(SELECT 1 FROM STANDIN.Roles WHERE name = :name), 'Role ' || :name || ' doesn''t exist');
UPDATE STANDIN.UserRoles SET roleName = :newName WHERE roleName = :name;
UPDATE SYSADMIN.Permissions SET role = :newName WHERE role = :name;
UPDATE SYSADMIN.Permissions SET mappedToRole = :newName WHERE mappedToRole = :name;
UPDATE STANDIN.Roles SET name = :newName WHERE name = :name;

-- SYSADMIN.addUserRole(user_name, role_name)
SELECT STANDIN.require(EXISTS(SELECT 1 FROM STANDIN.Users WHERE name = :user_name), 'User ' || :user_name || ' doesn''t exist');
SELECT STANDIN.require(EXISTS(SELECT 1 FROM STANDIN.Roles WHERE name = :role_name), 'Role ' || :role_name || ' doesn''t exist');
MERGE INTO STANDIN.UserRoles(userName, roleName) KEY(userName, roleName) VALUES (:user_name, :role_name);

-- SYSADMIN.deleteUserRole(user_name, role_name)
DELETE FROM STANDIN.UserRoles WHERE userName = :user_name AND roleName = :role_name;

-- SYSADMIN.setAllowCreateTempTables(role_name, allow)
UPDATE STANDIN.Roles SET allowCreateTempTables = :allow WHERE name = :role_name;

-- SYSADMIN.getCreateTempTablesPermissions() RETURNS (role, allowCreateTempTables)
SELECT name role, allowCreateTempTables FROM STANDIN.Roles;

-- SYSADMIN.getAuthMechanism() RETURNS (authMechanism)
SELECT val authMechanism FROM STANDIN.Settings WHERE name = 'authMechanism';

-- SYSADMIN.setPermissions(role_name, resourceName, permissions, condition, isConstraint, mask, maskOrder, mapToRole)
SELECT STANDIN.require(EXISTS(SELECT 1 FROM STANDIN.Roles WHERE name = :role_name), 'Role ' || :role_name || ' doesn''t exist');
DELETE FROM SYSADMIN.Permissions WHERE role = :role_name AND (resource = :resourceName OR resource IS NULL AND :resourceName IS NULL);
INSERT INTO SYSADMIN.Permissions(role, resource, permission, condition, isConstraint, mask, maskOrder, mappedToRole)
  SELECT :role_name, :resourceName, UPPER(COALESCE(:permissions, '')), :condition, :isConstraint, :mask, :maskOrder, :mapToRole
  WHERE COALESCE(:permissions, '') <> '' OR :condition IS NOT NULL OR :mask IS NOT NULL OR :mapToRole IS NOT NULL;

-- ===== options, settings, server
-- SYSADMIN.getDefaultOptionValue(opt) RETURNS (val)
SELECT STANDIN.require(EXISTS(SELECT 1 FROM SYSADMIN.OptionValues WHERE UPPER(name) = UPPER(:opt)), 'Unknown option: ' || :opt);
SELECT defaultOptionValue val FROM SYSADMIN.OptionValues WHERE UPPER(name) = UPPER(:opt);

-- SYSADMIN.setDefaultOptionValue(opt, val)
-- the default value set is the option's value in effect too: the stand-in has no session values of options
SELECT STANDIN.require(EXISTS(SELECT 1 FROM SYSADMIN.OptionValues WHERE UPPER(name) = UPPER(:opt)), 'Unknown option: ' || :opt);
UPDATE SYSADMIN.OptionValues SET defaultOptionValue = :val, optionValue = :val WHERE UPPER(name) = UPPER(:opt);

-- SYSADMIN.addSystemProperty(propType, propKey, properties)
MERGE INTO SYSADMIN.SystemProperties(propKey, propType, properties) KEY(propKey) VALUES (:propKey, :propType, :properties);

-- SYSADMIN.getServerVersion() RETURNS (version, build)
SELECT (SELECT val FROM STANDIN.Settings WHERE name = 'version') version, (SELECT val FROM STANDIN.Settings WHERE name = 'build') build;

-- SYSADMIN.getServerBuildInfo() RETURNS (buildDate)
SELECT val buildDate FROM STANDIN.Settings WHERE name = 'buildDate';

-- SYSADMIN.getInstalledLicense() RETURNS (expDate, trial, holder, startDate, consumerType, consumerAmount, info, limitInfo)
JAVA;

-- SYSADMIN.isLoggable(level, context) RETURNS (loggable)
SELECT LOCATE(UPPER(:level), 'TRACE,DEBUG,INFO,WARN,ERROR') >= LOCATE((SELECT val FROM STANDIN.Settings WHERE name = 'log.level'), 'TRACE,DEBUG,INFO,WARN,ERROR')
  AND LOCATE(UPPER(:level), 'TRACE,DEBUG,INFO,WARN,ERROR') > 0 loggable;

-- SYSADMIN.md5(param) RETURNS (hash)
SELECT LOWER(RAWTOHEX(HASH('MD5', CAST(:param AS VARBINARY)))) hash;

-- SYSADMIN.killQuery(id)
JAVA;

-- SYSADMIN.killSession(sessionId)
JAVA;

-- SYSADMIN.getDataLineage(query) RETURNS (dataLineage)
JAVA;

-- SYSADMIN.addCliTemplate(name, createScript, dropScript) RETURNS (id)
INSERT INTO SYSADMIN.CliTemplates(name, createScript, dropScript) VALUES (:name, :createScript, :dropScript);
SELECT id FROM SYSADMIN.CliTemplates WHERE name = :name;

-- SYSADMIN.editCliTemplate(id, name, createScript, dropScript)
UPDATE SYSADMIN.CliTemplates SET name = :name, createScript = :createScript, dropScript = :dropScript WHERE id = :id;

-- SYSADMIN.dropCliTemplate(id)
DELETE FROM SYSADMIN.CliTemplates WHERE id = :id;

-- SYSADMIN.resetCliTemplates()
DELETE FROM SYSADMIN.CliTemplates;

-- SYSADMIN.executeCli(script)
INSERT INTO STANDIN.Recorded(what, detail) VALUES ('executeCli', :script);

-- SYSADMIN.deployModularConnector(name, deploy)
INSERT INTO STANDIN.Recorded(what, detail) VALUES ('deployModularConnector', :name);

-- SYSADMIN.dumpConfig(dbName) RETURNS (sql)
JAVA;

-- SYSADMIN.backupConfig(dbName, filePath)
JAVA;

-- ===== SSH (SYSADMIN_VDB)
-- SYSADMIN_VDB.importSSHKeyPair(name, encryptedPrivateKey, publicKey) RETURNS (id)
INSERT INTO SYSADMIN_VDB.SSHCredentials(name, privateKey, publicKey) VALUES (:name, :encryptedPrivateKey, :publicKey);
SELECT id FROM SYSADMIN_VDB.SSHCredentials WHERE name = :name;

-- SYSADMIN_VDB.removeSSHKeyPair(id)
DELETE FROM SYSADMIN_VDB.SSHCredentials WHERE id = :id;

-- SYSADMIN_VDB.importSSHTunnel(name, localHost, localPort, remoteHost, remotePort, host, portForwardingType, sshPort, sshKeyPairId, encryptedSshProperties, encryptedPassword, encryptedPassPhrase, encryptedPrivateKey, proxy, proxyHost, proxyPort, proxyUser, proxyPassword, encryptedProxyPassword)
INSERT INTO SYSADMIN_VDB.SSHTunnel VALUES (:name, :localHost, :localPort, :remoteHost, :remotePort, :host, :portForwardingType, :sshPort, :sshKeyPairId,
  :encryptedSshProperties, :encryptedPassword, :encryptedPassPhrase, :encryptedPrivateKey, :proxy, :proxyHost, :proxyPort, :proxyUser,
  COALESCE(:encryptedProxyPassword, STANDIN.encryptValue(:proxyPassword)));

-- SYSADMIN_VDB.removeSSHTunnel(name)
DELETE FROM SYSADMIN_VDB.SSHTunnel WHERE name = :name;

-- ===== logs (SYSLOG)
-- SYSLOG.clearJobLogs(before)
DELETE FROM SYSLOG.JobLogs WHERE :before IS NULL OR startTime < :before;

-- SYSLOG.clearFinishedJobLogs(before)
DELETE FROM SYSLOG.JobLogs WHERE status <> 'RUNNING' AND (:before IS NULL OR startTime < :before);

-- SYSLOG.clearQueryLogs(before)
DELETE FROM SYSLOG.QueryLogs WHERE state <> 'RUNNING' AND (:before IS NULL OR startTime < :before);

-- SYSLOG.clearHistory(historyTableName, before)
JAVA;

-- SYSLOG.getQueryLogPlan(id) RETURNS (queryPlan)
SELECT queryPlan FROM SYSLOG.QueryLogs WHERE id = :id;

-- SYSLOG.getQueryLogDataLineage(id) RETURNS (dataLineage)
SELECT dataLineage FROM SYSLOG.QueryLogs WHERE id = :id;

-- ===== mail (UTILS)
-- UTILS.setSmtpConfiguration(hostname, port, ssl, starttls, username, password, fromAddr)
MERGE INTO STANDIN.Smtp(id, host, port, ssl, starttls, username, password, fromAddr) KEY(id)
  VALUES (1, :hostname, :port, :ssl, :starttls, :username, STANDIN.encryptValue(:password), :fromAddr);

-- UTILS.importSmtpConfiguration(hostname, port, ssl, starttls, username, password, fromAddr)
MERGE INTO STANDIN.Smtp(id, host, port, ssl, starttls, username, password, fromAddr) KEY(id)
  VALUES (1, :hostname, :port, :ssl, :starttls, :username, :password, :fromAddr);

-- UTILS.getSmtpConfiguration() RETURNS (host, port, ssl, starttls, username, password, fromAddr)
SELECT host, port, ssl, starttls, username, password, fromAddr FROM STANDIN.Smtp;
