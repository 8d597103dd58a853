-- Stand-in for the server: the system schemas of the data-virtualization server, as H2 tables and views.
-- Statements end with ";" at the end of a line. STANDIN holds the stand-in's own state and is not listed in SYS.
-- The logs' duration is in milliseconds; their warningCount counts the <warning> elements in their warnings.
-- SYSLOG's history tables are made by History.
CREATE SCHEMA SYSADMIN;
CREATE SCHEMA SYSADMIN_VDB;
CREATE SCHEMA SYS;
CREATE SCHEMA SYSLOG;
CREATE SCHEMA UTILS;
CREATE SCHEMA STANDIN;

CREATE TABLE STANDIN.Settings(name VARCHAR PRIMARY KEY, val VARCHAR);
CREATE TABLE STANDIN.Users(id BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR UNIQUE NOT NULL, pwd VARCHAR, loginAllowed BOOLEAN DEFAULT TRUE,
  concurrentQueries INT DEFAULT -1, maxQueryTime INT DEFAULT -1, maxRows INT DEFAULT -1, creator VARCHAR, creationDate TIMESTAMP DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE STANDIN.Roles(id BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR UNIQUE NOT NULL, allowCreateTempTables BOOLEAN DEFAULT FALSE,
  creator VARCHAR, creationDate TIMESTAMP DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE STANDIN.UserRoles(userName VARCHAR, roleName VARCHAR, PRIMARY KEY(userName, roleName));
CREATE TABLE STANDIN.UserProperties(userName VARCHAR, name VARCHAR, val VARCHAR, PRIMARY KEY(userName, name));
CREATE TABLE STANDIN.Descriptions(name VARCHAR PRIMARY KEY, description VARCHAR);
CREATE TABLE STANDIN.TableStats(name VARCHAR PRIMARY KEY, cardinality BIGINT);
CREATE TABLE STANDIN.ColumnStats(name VARCHAR PRIMARY KEY, distinctCount BIGINT, nullCount BIGINT, minValue VARCHAR, maxValue VARCHAR);
CREATE TABLE STANDIN.Procedures(SchemaName VARCHAR, Name VARCHAR, ReturnsResults BOOLEAN DEFAULT TRUE, PRIMARY KEY(SchemaName, Name));
CREATE TABLE STANDIN.ProcedureParams(SchemaName VARCHAR, ProcedureName VARCHAR, Name VARCHAR, DataType VARCHAR DEFAULT 'string',
  Position INT, Type VARCHAR);
CREATE TABLE STANDIN.Functions(SchemaName VARCHAR, Name VARCHAR, PRIMARY KEY(SchemaName, Name));
CREATE TABLE STANDIN.FunctionParams(SchemaName VARCHAR, FunctionName VARCHAR, Name VARCHAR, DataType VARCHAR DEFAULT 'string', Position INT, Type VARCHAR);
-- What would reach other machines (remote metadata, data copies, mail, server shell scripts) is only written down here.
CREATE TABLE STANDIN.Recorded(id BIGINT AUTO_INCREMENT PRIMARY KEY, recordedAt TIMESTAMP DEFAULT CURRENT_TIMESTAMP, what VARCHAR, detail VARCHAR);
CREATE TABLE STANDIN.Smtp(id INT PRIMARY KEY, host VARCHAR, port INT, ssl BOOLEAN, starttls BOOLEAN, username VARCHAR, password VARCHAR, fromAddr VARCHAR);

CREATE TABLE SYSADMIN.Connections(name VARCHAR PRIMARY KEY, template VARCHAR, properties VARCHAR, encryptedProperties VARCHAR,
  connectionUrl VARCHAR, creator VARCHAR, creationDate TIMESTAMP DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE SYSADMIN.DataSources(name VARCHAR PRIMARY KEY, translator VARCHAR, modelProperties VARCHAR, encryptedModelProperties VARCHAR,
  translatorProperties VARCHAR, encryptedTranslatorProperties VARCHAR, failed BOOLEAN DEFAULT FALSE, failureReason VARCHAR,
  creator VARCHAR, creationDate TIMESTAMP DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE SYSADMIN.VirtualSchemas(id BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR UNIQUE, deletable BOOLEAN DEFAULT TRUE,
  creator VARCHAR, creationDate TIMESTAMP DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE SYSADMIN.ViewDefinitions(id BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR UNIQUE, definition CLOB, state VARCHAR DEFAULT 'READY',
  failureReason VARCHAR, inSyncWithSource BOOLEAN DEFAULT TRUE, notInSyncReason VARCHAR, creator VARCHAR, creationDate TIMESTAMP DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE SYSADMIN.ProcDefinitions(id BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR UNIQUE, definition CLOB, state VARCHAR DEFAULT 'READY',
  failureReason VARCHAR, creator VARCHAR, creationDate TIMESTAMP DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE SYSADMIN.FunctionDefinitions(id BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR UNIQUE, definition CLOB, state VARCHAR DEFAULT 'READY',
  failureReason VARCHAR, creator VARCHAR, creationDate TIMESTAMP DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE SYSADMIN.OptionValues(name VARCHAR PRIMARY KEY, optionType VARCHAR DEFAULT 'string', setGloballyOnly BOOLEAN DEFAULT TRUE,
  optionValue VARCHAR, defaultOptionValue VARCHAR, possibleValues VARCHAR, description VARCHAR, encrypted BOOLEAN DEFAULT FALSE);
CREATE TABLE SYSADMIN.DataCatalogAttributes(name VARCHAR PRIMARY KEY, attributes VARCHAR);
CREATE TABLE SYSADMIN.WebBusinessDataShopPublished(schemaName VARCHAR, name VARCHAR, PRIMARY KEY(schemaName, name));
CREATE TABLE SYSADMIN.Permissions(id BIGINT AUTO_INCREMENT PRIMARY KEY, role VARCHAR, resource VARCHAR, permission VARCHAR, condition VARCHAR,
  isConstraint BOOLEAN, mask VARCHAR, maskOrder INT, mappedToRole VARCHAR);
CREATE TABLE SYSADMIN.ScheduleJobs(id BIGINT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR DEFAULT CAST(RANDOM_UUID() AS VARCHAR), jobName VARCHAR,
  jobType VARCHAR, description VARCHAR, script CLOB, groupId BIGINT DEFAULT -1, parallelRunsAllowed INT DEFAULT 1, retryCounter INT DEFAULT 0,
  retryDelay INT DEFAULT 0, runTimeout INT DEFAULT -1, "owner" VARCHAR, runAs VARCHAR, deletable BOOLEAN DEFAULT TRUE, disabled BOOLEAN DEFAULT FALSE,
  running BOOLEAN DEFAULT FALSE, inQueue BOOLEAN DEFAULT FALSE, lastExecutionStatus VARCHAR, lastExecutionFailureReason VARCHAR, lastWarnings VARCHAR,
  allowIndexCreation VARCHAR, indexCreationByStatus VARCHAR, gatherNativeStats BOOLEAN DEFAULT FALSE, incremental BOOLEAN DEFAULT FALSE,
  deleteOldData BOOLEAN DEFAULT FALSE, newRowCheckExpression VARCHAR, identityExpression VARCHAR, datasource VARCHAR,
  gatherTableCardinalities BOOLEAN, gatherColumnCardinalities BOOLEAN, gatherNetworkStats BOOLEAN, excludeTables VARCHAR,
  gatherForOnlyTablesWithoutStats BOOLEAN,
  creationDate TIMESTAMP DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE SYSADMIN.ScheduleJobExtraProperties(jobId BIGINT, name VARCHAR, val VARCHAR, PRIMARY KEY(jobId, name));
CREATE TABLE SYSADMIN.Schedules(id BIGINT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR DEFAULT CAST(RANDOM_UUID() AS VARCHAR), jobID BIGINT,
  type VARCHAR, intervl BIGINT DEFAULT 0, startDelay BIGINT DEFAULT 0, cronExpression VARCHAR, cronTimezone VARCHAR, enabled BOOLEAN DEFAULT TRUE,
  chainString VARCHAR, chainedToScheduleId BIGINT, chainCondition VARCHAR, queueHandler VARCHAR DEFAULT 'default', scheduleName VARCHAR,
  nextFireTime TIMESTAMP, performedRetries INT DEFAULT 0, "owner" VARCHAR, creationDate TIMESTAMP DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE SYSADMIN.JobEmailNotifications(id BIGINT AUTO_INCREMENT PRIMARY KEY, jobId BIGINT, jobStatuses VARCHAR, recipients VARCHAR,
  subjectTemplate VARCHAR, messageTemplate VARCHAR, globalNotification BOOLEAN, enabled BOOLEAN DEFAULT TRUE);
CREATE TABLE SYSADMIN.JobSlackNotifications(id BIGINT AUTO_INCREMENT PRIMARY KEY, jobId BIGINT, jobStatuses VARCHAR, webHookURLs VARCHAR,
  message VARCHAR, isFormattedSlackMessage BOOLEAN, excludedJobs VARCHAR, globalNotification BOOLEAN, enabled BOOLEAN DEFAULT TRUE);
CREATE TABLE SYSADMIN.JobQueueStats(queueHandler VARCHAR PRIMARY KEY, threadCount INT, maxQueueSize INT DEFAULT -1, currentlyRunning INT DEFAULT 0,
  totalRuns BIGINT DEFAULT 0, estimatedInQueue INT DEFAULT 0);
CREATE TABLE SYSADMIN.RecommendedOptimizations(ID BIGINT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR DEFAULT CAST(RANDOM_UUID() AS VARCHAR),
  MatchDescriptor VARCHAR, Type VARCHAR, Enabled BOOLEAN DEFAULT FALSE, Freq BIGINT DEFAULT 0, matTablePrefix VARCHAR, lastUsed TIMESTAMP,
  lastMaterialized TIMESTAMP, dwhState VARCHAR, dwhStateComment VARCHAR, lastReplicationState VARCHAR, lastReplicationStateComment VARCHAR,
  nextReplicationState VARCHAR, nextSelectState VARCHAR, sourceState VARCHAR, sourceStateComment VARCHAR,
  allowIndexCreationByType VARCHAR DEFAULT 'ALL', allowIndexCreationByStatus VARCHAR DEFAULT 'DEFAULT');
CREATE TABLE SYSADMIN.RecommendedIndexes(id BIGINT AUTO_INCREMENT PRIMARY KEY, recOptID BIGINT, columnName VARCHAR, type VARCHAR, kind VARCHAR,
  freq BIGINT DEFAULT 0, status VARCHAR DEFAULT 'NEW', parentRecOptID BIGINT, tableName VARCHAR);
CREATE TABLE SYSADMIN.RecOptSymbols(ID BIGINT AUTO_INCREMENT PRIMARY KEY, recOptId BIGINT, aggrFunction VARCHAR, alias VARCHAR, symbol VARCHAR, type VARCHAR);
CREATE TABLE SYSADMIN.MaterializedTable(id BIGINT AUTO_INCREMENT PRIMARY KEY, recOptID BIGINT, name VARCHAR, type VARCHAR, accessState VARCHAR,
  creationTime TIMESTAMP, lastModified TIMESTAMP);
CREATE TABLE SYSADMIN.CreationParams(id BIGINT AUTO_INCREMENT PRIMARY KEY, recOptID BIGINT, paramKey VARCHAR, paramValue VARCHAR);
CREATE TABLE SYSADMIN.SystemProperties(propKey VARCHAR PRIMARY KEY, propType VARCHAR, properties VARCHAR);
CREATE TABLE SYSADMIN.CliTemplates(id BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR UNIQUE, createScript CLOB, dropScript CLOB, hiddenProps VARCHAR DEFAULT '');
CREATE TABLE SYSADMIN.DVConnectors(deploymentFile VARCHAR PRIMARY KEY, translator VARCHAR, baseTranslator VARCHAR);
CREATE TABLE SYSADMIN.Timezones(timezoneId VARCHAR PRIMARY KEY, timezoneName VARCHAR);
CREATE TABLE SYSADMIN.S3SupportedRegions(regionId VARCHAR PRIMARY KEY, name VARCHAR);
CREATE VIEW SYSADMIN.Users AS SELECT u.id, u.name,
  COALESCE((SELECT LISTAGG(r.roleName, ',') WITHIN GROUP (ORDER BY r.roleName) FROM STANDIN.UserRoles r WHERE r.userName = u.name), '') roles,
  u.loginAllowed, u.concurrentQueries, u.maxQueryTime, u.maxRows, u.creator, u.creationDate FROM STANDIN.Users u;
CREATE VIEW SYSADMIN.Roles AS SELECT r.id, r.name, r.allowCreateTempTables,
  COALESCE((SELECT LISTAGG(u.userName, ',') WITHIN GROUP (ORDER BY u.userName) FROM STANDIN.UserRoles u WHERE u.roleName = r.name), '') users,
  r.creator, r.creationDate FROM STANDIN.Roles r;

CREATE TABLE SYSADMIN_VDB.SSHCredentials(id BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR UNIQUE, privateKey VARCHAR, publicKey VARCHAR);
CREATE TABLE SYSADMIN_VDB.SSHTunnel(name VARCHAR PRIMARY KEY, localHost VARCHAR, localPort INT, remoteHost VARCHAR, remotePort INT, host VARCHAR,
  portForwardingType VARCHAR, sshPort INT, keyPairId BIGINT, sshProperties VARCHAR, password VARCHAR, passPhrase VARCHAR, privateKey VARCHAR,
  proxy VARCHAR, proxyHost VARCHAR, proxyPort INT, proxyUser VARCHAR, proxyPassword VARCHAR);

CREATE TABLE SYSLOG.QueryLogs(id BIGINT AUTO_INCREMENT PRIMARY KEY, sessionId VARCHAR, requestId BIGINT, query CLOB, startTime TIMESTAMP,
  startRunningTime TIMESTAMP, startFetchingTime TIMESTAMP, endTime TIMESTAMP, state VARCHAR, vdbName VARCHAR, issuer VARCHAR,
  failureReason VARCHAR, warnings VARCHAR, queryPlan CLOB, dataLineage CLOB,
  duration BIGINT AS DATEDIFF(MILLISECOND, startTime, endTime), warningCount INT AS ((LENGTH(warnings) - LENGTH(REPLACE(warnings, '<warning>', ''))) / 9));
CREATE TABLE SYSLOG.JobLogs(id BIGINT AUTO_INCREMENT PRIMARY KEY, jobId BIGINT, jobUuid VARCHAR, scheduleId BIGINT, scheduleUuid VARCHAR,
  groupId BIGINT, jobType VARCHAR, jobdescr VARCHAR, details CLOB, datasource VARCHAR, startTime TIMESTAMP, startExecTime TIMESTAMP,
  endTime TIMESTAMP, status VARCHAR, failureReason VARCHAR, interruptedBy VARCHAR, gatherTableCardinalities BOOLEAN,
  gatherColumnCardinalities BOOLEAN, gatherNetworkStats BOOLEAN, excludeTables VARCHAR, incremental BOOLEAN, newRowCheckExpression VARCHAR,
  identityExpression VARCHAR, deleteOldData BOOLEAN, warnings VARCHAR,
  duration BIGINT AS DATEDIFF(MILLISECOND, startTime, endTime), warningCount INT AS ((LENGTH(warnings) - LENGTH(REPLACE(warnings, '<warning>', ''))) / 9));

CREATE VIEW SYS.Schemas AS SELECT s.SCHEMA_NAME Name, d.name IS NOT NULL IsPhysical,
  s.SCHEMA_NAME IN ('SYS', 'SYSADMIN', 'SYSADMIN_VDB', 'SYSLOG', 'UTILS') IsSystem, x.description Description
  FROM INFORMATION_SCHEMA.SCHEMATA s LEFT JOIN SYSADMIN.DataSources d ON d.name = s.SCHEMA_NAME
  LEFT JOIN STANDIN.Descriptions x ON x.name = s.SCHEMA_NAME
  WHERE s.SCHEMA_NAME NOT IN ('INFORMATION_SCHEMA', 'PUBLIC', 'STANDIN');
CREATE VIEW SYS.Tables AS SELECT t.TABLE_SCHEMA SchemaName, t.TABLE_NAME Name, CASE WHEN t.TABLE_TYPE = 'VIEW' THEN 'View' ELSE 'Table' END Type,
  t.TABLE_NAME NameInSource, t.TABLE_TYPE <> 'VIEW' OR s.IsPhysical IsPhysical, s.IsSystem, t.TABLE_TYPE <> 'VIEW' SupportsUpdates,
  x.description Description, CAST(NULL AS VARCHAR) OriginalDescription, COALESCE(c.cardinality, -1) Cardinality
  FROM INFORMATION_SCHEMA.TABLES t JOIN SYS.Schemas s ON s.Name = t.TABLE_SCHEMA
  LEFT JOIN STANDIN.Descriptions x ON x.name = t.TABLE_SCHEMA || '.' || t.TABLE_NAME
  LEFT JOIN STANDIN.TableStats c ON c.name = t.TABLE_SCHEMA || '.' || t.TABLE_NAME;
CREATE VIEW SYS.Columns AS SELECT c.TABLE_SCHEMA SchemaName, c.TABLE_NAME TableName, c.COLUMN_NAME Name, c.ORDINAL_POSITION Position,
  c.COLUMN_NAME NameInSource, CASE c.DATA_TYPE WHEN 'CHARACTER VARYING' THEN 'string' WHEN 'CHARACTER' THEN 'string'
  WHEN 'CHARACTER LARGE OBJECT' THEN 'clob' WHEN 'BINARY LARGE OBJECT' THEN 'blob' WHEN 'BINARY VARYING' THEN 'varbinary'
  WHEN 'BINARY' THEN 'varbinary' WHEN 'TINYINT' THEN 'byte' WHEN 'SMALLINT' THEN 'short' WHEN 'BIGINT' THEN 'long'
  WHEN 'NUMERIC' THEN 'bigdecimal' WHEN 'DECIMAL' THEN 'bigdecimal' WHEN 'REAL' THEN 'float' WHEN 'DOUBLE PRECISION' THEN 'double'
  WHEN 'JAVA_OBJECT' THEN 'object' ELSE LOWER(c.DATA_TYPE) END DataType,
  LEAST(c.CHARACTER_MAXIMUM_LENGTH, 2147483647) Length, c.NUMERIC_PRECISION Precision, c.NUMERIC_SCALE Scale, c.NUMERIC_PRECISION_RADIX Radix,
  CASE WHEN c.IS_NULLABLE = 'YES' THEN 'Nullable' ELSE 'No Nulls' END NullType, c.CHARACTER_OCTET_LENGTH CharOctetLength,
  c.COLUMN_DEFAULT DefaultValue, c.IS_IDENTITY = 'YES' IsAutoIncremented, c.DATA_TYPE LIKE 'CHARACTER%' IsCaseSensitive, FALSE IsCurrency,
  c.DATA_TYPE = 'CHARACTER' IsLengthFixed, c.NUMERIC_PRECISION IS NOT NULL IsSigned, TRUE SupportsSelect, TRUE SupportsUpdates,
  x.description Description, CAST(NULL AS VARCHAR) OriginalDescription, s.minValue MinRange, s.maxValue MaxRange,
  COALESCE(s.distinctCount, -1) DistinctCount, COALESCE(s.nullCount, -1) NullCount
  FROM INFORMATION_SCHEMA.COLUMNS c JOIN SYS.Schemas sch ON sch.Name = c.TABLE_SCHEMA
  LEFT JOIN STANDIN.Descriptions x ON x.name = c.TABLE_SCHEMA || '.' || c.TABLE_NAME || '.' || c.COLUMN_NAME
  LEFT JOIN STANDIN.ColumnStats s ON s.name = c.TABLE_SCHEMA || '.' || c.TABLE_NAME || '.' || c.COLUMN_NAME;
CREATE VIEW SYS.KeyColumns AS SELECT i.TABLE_SCHEMA SchemaName, i.TABLE_NAME TableName, c.COLUMN_NAME Name, i.INDEX_NAME KeyName,
  CASE i.INDEX_TYPE_NAME WHEN 'PRIMARY KEY' THEN 'Primary' WHEN 'UNIQUE INDEX' THEN 'Unique' ELSE 'Index' END KeyType, c.ORDINAL_POSITION Position
  FROM INFORMATION_SCHEMA.INDEXES i JOIN INFORMATION_SCHEMA.INDEX_COLUMNS c ON c.INDEX_SCHEMA = i.INDEX_SCHEMA AND c.INDEX_NAME = i.INDEX_NAME
  JOIN SYS.Schemas s ON s.Name = i.TABLE_SCHEMA;
CREATE VIEW SYS.Procedures AS SELECT p.SchemaName, p.Name, p.Name NameInSource, p.ReturnsResults, x.description Description,
  CAST(NULL AS VARCHAR) OriginalDescription FROM STANDIN.Procedures p LEFT JOIN STANDIN.Descriptions x ON x.name = p.SchemaName || '.' || p.Name;
CREATE VIEW SYS.ProcedureParams AS SELECT p.SchemaName, p.ProcedureName, p.Name, p.DataType, p.Position, p.Type, CAST(NULL AS INT) TypeLength,
  CAST(NULL AS INT) Precision, 'Nullable' NullType, x.description Description, CAST(NULL AS VARCHAR) OriginalDescription
  FROM STANDIN.ProcedureParams p LEFT JOIN STANDIN.Descriptions x ON x.name = p.SchemaName || '.' || p.ProcedureName || '.' || p.Name;
CREATE VIEW SYS.Functions AS SELECT f.SchemaName, f.Name, f.Name NameInSource, x.description Description, CAST(NULL AS VARCHAR) OriginalDescription
  FROM STANDIN.Functions f LEFT JOIN STANDIN.Descriptions x ON x.name = f.SchemaName || '.' || f.Name;
CREATE VIEW SYS.FunctionParams AS SELECT p.SchemaName, p.FunctionName, p.Name, p.DataType, p.Position, p.Type, CAST(NULL AS INT) TypeLength,
  CAST(NULL AS INT) Precision, 'Nullable' NullType, x.description Description
  FROM STANDIN.FunctionParams p LEFT JOIN STANDIN.Descriptions x ON x.name = p.SchemaName || '.' || p.FunctionName || '.' || p.Name;
-- Which resource depends on which: tables and procedures on their schema, views on what they read, permissions on their resource.
CREATE VIEW STANDIN.Dependencies AS
  SELECT t.SchemaName || '.' || t.Name dependentResourceName, UPPER(t.Type) dependentResourceType, t.SchemaName parentResourceName,
  'SCHEMA' parentResourceType, CAST(NULL AS VARCHAR) permissionRoleName, CAST(NULL AS VARCHAR) permissionText FROM SYS.Tables t WHERE NOT t.IsSystem
  UNION ALL SELECT p.SchemaName || '.' || p.Name, 'PROC', p.SchemaName, 'SCHEMA', NULL, NULL FROM SYS.Procedures p
  WHERE p.SchemaName NOT IN ('SYS', 'SYSADMIN', 'SYSADMIN_VDB', 'SYSLOG', 'UTILS')
  UNION ALL SELECT v.TABLE_SCHEMA || '.' || v.TABLE_NAME, 'VIEW', t.SchemaName || '.' || t.Name, UPPER(t.Type), NULL, NULL
  FROM INFORMATION_SCHEMA.VIEWS v JOIN SYS.Tables t ON LOCATE('"' || t.SchemaName || '"."' || t.Name || '"', v.VIEW_DEFINITION) > 0
  AND (t.SchemaName <> v.TABLE_SCHEMA OR t.Name <> v.TABLE_NAME) AND NOT t.IsSystem
  UNION ALL SELECT p.resource, 'PERMISSION', p.resource, COALESCE((SELECT UPPER(t.Type) FROM SYS.Tables t WHERE t.SchemaName || '.' || t.Name = p.resource), 'SCHEMA'),
  p.role, p.permission FROM SYSADMIN.Permissions p WHERE p.resource IS NOT NULL;
-- The server's standard virtual schema.
CREATE SCHEMA views;
INSERT INTO SYSADMIN.VirtualSchemas(name, deletable, creator) VALUES ('views', FALSE, 'system');
