/*
 * Declares the contract for a platform that creates, alters, drops and truncates tables, manages
 * indexes, quotes and normalizes identifiers, resolves schemas and maps column types. Most model,
 * metadata and definition parameters are typed as Object, so their concrete types are not fixed by
 * this contract. Several methods take a Class<? extends T> and declare throws T, which lets each
 * caller pick the exception type that failures surface as. Limits such as maximum name lengths,
 * default schema and schema filters are set through plain setters. The nested TableNameInSource
 * turns name parts fixed at construction into raw or quoted, optionally qualified table names.
 */
package com.tellenia.dv.core.interfaces;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

public interface DwhPlatform {
  Object createPlatformInstance(DataSource dataSource);
  Object getPlatform(String modelName);
  Object getPlatform(boolean copy, String modelName);
  DataSource getDataSource(String modelName);
  Object getExecutionFactory();
  void setExecutionFactory(Object executionFactory);
  boolean supportsIndexes();
  boolean supportsSortKeys();
  boolean supportsDistKeys();
  String getSQLForGatheringNativeStatistics(String tableName);
  void fixNativeTypes(Object columns);
  <T extends Exception> String createTable(String connectorName, Object model, String modelName, Map<String,String> options, Class<? extends T> exceptionClass, Object metadata) throws T;
  <T extends Exception> String createTable(String tableName, Object columns, String tableComment, Map<String,String> options, Class<? extends T> exceptionClass, Object metadata, boolean throwExceptionOnFailure) throws T;
  <T extends Exception> String createTable(String connectorName, List<? extends Object> columns, String tableName, Class<? extends T> exceptionClass, Object tableDef, Object columnsDef, boolean throwExceptionOnFailure) throws T;
  <T extends Exception> String createTable(String connectorName, List<? extends Object> columns, String targetTableName, Map<String, String> options, Class<? extends T> exceptionClass, Object columnsDef, Object tableDef, boolean throwExceptionOnFailure) throws T;
  void dropTable(String connectorName, String tableName, String tableComment, boolean throwExceptionOnFailure, int checkExists) throws Exception;
  void dropTable(String connectorName, String schemaName, String tableName) throws Exception;
  List<String> getAlterTableSql(Object model, Object tableDef, String tableName) throws Exception;
  List<String> getAlterColumnsSql(Object columns, Object tableDef, String tableName) throws Exception;
  String generateColumnName(Object model, String columnName, Map<String,String> reservedColumnNames);
  String toQuotedColumnName(String connectorName, boolean isMetric, String columnName);
  String toQuotedColumnName(String connectorName, String columnName);
  String toUnquotedName(String connectorName, String identifier);
  boolean createIndex(Object model, String connectorName, List<String> modelIds, String indexName, Object model2, Object model3, String tableName, String columnName, boolean isMetric) throws Exception;
  void dropIndex(Object model, Object indexName, String tableName) throws Exception;
  void executeQuery(String sql) throws Exception;
  String getCatalog(Object tableDef);
  String getSchema(Object tableDef);
  Object prepareModelWithTable(String tableName, String schemaName, String catalogName);
  String determineSchemaOf(String schemaName, String tableName, List<String> columnNames);
  String caseIndexExtraProcessing(Object columnName, String tableName);
  String escapeStringValue(String value);
  void setMaxTableNameLangth(int length);
  int getMaxTableNameLength();
  void setMaxColumnNameLength(int length);
  int getMaxColumnNameLength();
  void setDefaultSchema(String defaultSchema);
  String getDefaultSchema();
  String getDefaultSchemaOrThrow() throws Exception;
  String mapColumn(Object model, int targetIndex, Object properties, Object metadata);
  boolean requiresDataSource();
  void setName(String platformName);
  String getName();
  String getShortTableName(String fullTableName);
  Collection<String> getSupportedOptions();
  void addTableDefForCreateTableAsSelect(Object target, Object source);
  String generateCreationalParams(Object tableDef);
  String setTableNameCaseType(String caseType);
  <T extends Exception> TableNameInSource getTableNameInSource(Object model, String defalutSchema, Class<? extends T> exceptionClass) throws T;
  <T extends Exception> TableNameInSource parseTableNameInSource(Object model, String defalutSchema, Class<? extends T> exceptionClass) throws T;
  TableNameInSource getTableNameInSource(Object model, String defalutSchema, String tableName);
  String getTableNameByDwhPlatform(DwhPlatform platform, String tableName, String catalogIdentifier);
  String normalizeTableName(String name);
  void setUseFullSchemaName(boolean flag);
  void setUseCatalogName(boolean flag);
  void setSchemaPatterns(Set<String> patterns);
  void setExcludeSchemas(Set<String> schemas);
  boolean isUseFullSchemaName();
  boolean isUseCatalogName();
  void setCreateStringsAsClobs(boolean flag);
  boolean isCreateStringsAsClobs();
  void setStringClobsLengthThreshold(int threshold);
  int getStringClobsLengthThreshold();
  void validateOptions(Object buffer, Map<String,String> options) throws Exception;
  boolean validateTypesForInsert(String sourceType, String targetType);
  Class<?> fixColumnType(Object type, Object typeName);
  String fixRuntimeType(Object columnName);
  boolean supportsCreateTableAsSelect();
  int setColumnProps(Object metadata, Object properties, boolean allowNullable);
  void setTableColumnsProps(Object metadata);
  void buildNativeType(Object table, Object typeName);
  boolean isSchemaAllowed(Object model, String defalutSchema);
  boolean isTableExists(String tableName, String schemaName, String catalogName);
  String getTruncateSql(String tableName, String schemaName);
  void recreateMappings(Object planNode, Object metadataService, Object oldTable);

  /**
   * Declared inside an interface, so it is implicitly public and static. Each
   * isAllowReturnTableName argument below picks the quoted form when true and the raw stored value
   * when false.
   */
  public class TableNameInSource {
    private String defaultSchema;
    private String schemaByPlatform;
    /**
     * Placed after each non-empty prefix or schema part when names are joined.
     */
    private char delim;
    private String tableName;
    /**
     * Wrapped around each part in the quoted forms; it may be any string, not just one character.
     */
    private String quote;
    private String prefix;
    private boolean useFullSchemaName;
    private boolean useCatalogName;
    /**
     * The only final field; when false, the three-argument getFullName leaves the schema out
     * entirely.
     */
    private final boolean useSchemaInSource;
    private boolean customDefinedCatalog;

    /**
     * A null or empty schemaByPlatform or prefix is stored as "", so the length checks below can
     * call length() on them; defaultSchema, tableName and quote are kept exactly as given.
     */
    public TableNameInSource(DwhPlatform platform, String defaultSchema, String schemaByPlatform, char delim, String tableName, String quote, String prefix, boolean useFullSchemaName, boolean useCatalogName, boolean useSchemaInSource, boolean customDefinedCatalog) {
      this.defaultSchema = defaultSchema;
      this.schemaByPlatform = schemaByPlatform != null && !"".equals(schemaByPlatform) ? schemaByPlatform:"";
      this.delim = delim;
      this.tableName = tableName;
      this.quote = quote;
      this.prefix = prefix != null && !"".equals(prefix)?prefix:"";
      this.useFullSchemaName = useFullSchemaName;
      this.useCatalogName = useCatalogName;
      this.useSchemaInSource = useSchemaInSource;
      this.customDefinedCatalog = customDefinedCatalog;
    }

    public String getPrefix(boolean isAllowReturnTableName) {
      return isAllowReturnTableName?this.getPrefix():this.prefix;
    }

    public String getSchema(boolean isAllowReturnTableName) {
      return isAllowReturnTableName?this.getSchema():this.defaultSchema;
    }

    public String getSchemaByPlatform(boolean isAllowReturnTableName) {
      return isAllowReturnTableName?this.getSchemaByPlatform():this.schemaByPlatform;
    }

    public String getTableName(boolean isAllowReturnTableName) {
      return isAllowReturnTableName?this.getTableName():this.tableName;
    }

    public String getPrefix() {
      // Only a non-empty prefix gets quotes, so an absent prefix renders as "" rather than as two
      // quote characters.
      return this.prefix.length() > 0?this.quote + this.prefix + this.quote:this.prefix;
    }

    /**
     * Always quoted, even when defaultSchema is empty.
     */
    public String getSchema() {
      return this.quote + this.defaultSchema + this.quote;
    }

    public String getSchemaByPlatform() {
      return this.schemaByPlatform.length() > 0?this.quote + this.schemaByPlatform + this.quote:this.schemaByPlatform;
    }

    /**
     * Both schemas are taken in the same form, raw or quoted. emptySchema is true only when a
     * platform schema exists and differs from the default one. Example with quote " and default
     * public: with no platform schema and isAllowReturnEmptySchema false the result is ""; with
     * the flag true it is "public" quoted; with platform schema sales it is quoted public either
     * way; with a platform schema equal to public, that value comes back.
     */
    public String getSchema(boolean isAllowReturnTableName, boolean isAllowReturnEmptySchema) {
      String schemaByPlatform = getSchemaByPlatform(isAllowReturnTableName);
      String schema = getSchema(isAllowReturnTableName);
      boolean emptySchema = schemaByPlatform.length() > 0 && !schema.equals(schemaByPlatform);
      return !isAllowReturnEmptySchema && !emptySchema ? (schemaByPlatform.length() > 0 ? schemaByPlatform : ""):schema;
    }

    public String getTableName() {
      return this.quote + this.tableName + this.quote;
    }

    /**
     * Unlike the overloads below, this always includes the quoted default schema and never the
     * prefix or platform schema, whatever useSchemaInSource says.
     */
    public String getFullName() {
      return this.getSchema() + this.delim + this.getTableName();
    }

    public String getFullName(boolean isAllowReturnTableName) {
      // Leaves out the prefix, and because an empty schema is allowed, uses the default schema
      // whenever useSchemaInSource holds.
      return this.getFullName(isAllowReturnTableName, false, true);
    }

    /**
     * Each non-empty part is followed by delim, so absent parts leave no stray separator. Example:
     * quote ", delim '.', prefix cat, default public, no platform schema, table t,
     * useSchemaInSource true; the arguments (true, true, false) give "cat"."t", and (true, true,
     * true) give "cat"."public"."t".
     */
    public String getFullName(boolean isAllowReturnTableName, boolean isAllowReturnSchemaPrefix, boolean isAllowReturnEmptySchema) {
      String prefix = isAllowReturnSchemaPrefix ? this.getPrefix(isAllowReturnTableName) : "";
      String schema = this.useSchemaInSource ? this.getSchema(isAllowReturnTableName, isAllowReturnEmptySchema) : "";
      return (prefix.length() > 0?prefix + this.delim:"") + (schema.length() > 0?schema + this.delim:"") + this.getTableName(isAllowReturnTableName);
    }

    public String getTableNameByDwhPlatform() {
      // Raw, unquoted form: the bare table name, unless useFullSchemaName holds. In that case the
      // prefix is added only when useCatalogName holds, and the schema follows getSchema(false,
      // false).
      return this.useFullSchemaName ? this.getFullName(false, this.useCatalogName, false):this.getTableName(false);
    }

    public String getTableNameByDwhPlatformInSource() {
      // Quoted counterpart that ignores useFullSchemaName and always goes through getFullName.
      return this.getFullName(true, this.useCatalogName, false);
    }

    public boolean isCustomDefinedCatalog() {
      return this.customDefinedCatalog;
    }

    public String toString() {
      return "TableNameInSource{defaultSchema=\'" + this.defaultSchema + '\'' + ", schemaByPlatform=\'" + this.schemaByPlatform + '\'' + ", delim=" + this.delim + ", tableName=\'" + this.tableName + '\'' + ", quote=\'" + this.quote + '\'' + ", prefix=\'" + this.prefix + '\'' + ", useFullSchemaName=" + this.useFullSchemaName + ", useCatalogName=" + this.useCatalogName + ", useSchemaInSource=" + this.useSchemaInSource + '}';
    }
  }
}
