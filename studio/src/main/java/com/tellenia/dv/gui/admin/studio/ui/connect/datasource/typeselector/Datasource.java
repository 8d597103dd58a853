/*
 * Lists the data source types that the connection wizard offers. Each type has a display name, a
 * connection template name and a translator name. getDatasourceType maps a saved schema back to a
 * type. It returns the first non-virtual constant, in declaration order, whose translator matches
 * case-insensitively and whose template passes isSameConnectionTemplate. If none matches, it falls
 * back to the constant whose name equals the schema's template name in upper case. Several types
 * share a translator or a template, so only the pair tells them apart.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource.typeselector;

import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.UnsupportedDatasourceException;

public enum Datasource {

    ADWORDS("Google Ads (deprecated)", "adwords", "adwords"),
    ANALYTICS("Google Analytics", "analytics", "analytics"),
    BIGQUERY("Google BigQuery", "bigquery", "bigquery"),
    TELLENIA("CData Virtuality Server", "tellenia", "veltanex"),
    DB2("IBM DB2", "db2", "db2"),
    DB2AS400("IBM DB2 for iSeries (AS/400)", "db2as400", "db2as400"),
    DB2ZOS("IBM DB2 for zSeries (zOS)", "db2zos", "db2zos"),
    DERBY("Apache Derby", "derby", "derby"),
    /**
     * Shares the "ws" template with WS, SAP, ODATA2 and ODATA4; matching relies on the distinct
     * translator names.
     */
    DHL("DHL Track and Trace", "ws", "dhl"),
    FILE("File", "ufile", "ufile"),
    GOOGLEADS("Google Ads", "googleads","googleads"),
    /**
     * S3, SFTP, SCP, FTP and AZURE_BLOB share the "ufile" translator with FILE and differ only by
     * template.
     */
    S3("Amazon S3", "s3", "ufile"),
    SFTP("SFTP", "sftp", "ufile"),
    SCP("SCP", "scp", "ufile"),
    FTP("FTP", "ftp", "ufile"),
    H2("H2", "h2", "h2"),
    HIVE("Hive2", "hive", "hive"),
    INGRES("Ingres", "ingres", "ingres"),
    INTERSYSTEMSCACHE("InterSystems Cache", "intersystemscache", "intersystems-cache"),
    JDBC("Generic JDBC", "jdbc", "jdbc-ansi"),
    LDAP("LDAP", "ldap", "ldap"),
    MONGODB("MongoDB", "mongodb", "mongodb"),
    NEO4J("Neo4j", "neo4j", "neo4j"),
    MSSQL("Microsoft SQL Server", "mssql", "sqlserver"),
    /**
     * Same translator as MSSQL; a schema with translator "sqlserver" and template "mssql_jtds"
     * fails MSSQL's template check and resolves here.
     */
    MSSQL_JTDS("Microsoft SQL Server (jTDS) (deprecated)", "mssql_jtds", "sqlserver"),
    MYSQL("MySQL / MariaDB", "mysql", "mysql5"),
    AWS_AURORA_MYSQL("Amazon Aurora (MySQL Edition)", "aws_aurora_mysql", "mysql5"),
    AWS_AURORA_POSTGRES("Amazon Aurora (PostgreSQL Edition)", "aws_aurora_postgresql", "postgresql"),
    MEMSQL("SingleStore (former MemSQL)", "memsql",  "memsql"),
    OLAP_XMLA("OLAP XMLA", "olap_xmla", "olap"),
    ORACLE("Oracle Database", "oracle", "oracle"),
    ORACLE_ADWC("Oracle ADWC", "oracleadwc", "oracleadwc"),
    PAVI("Pavi", "pavi", "pavi"),
    POSTGRESQL("PostgreSQL", "postgresql", "postgresql"),
    REDSHIFT("Amazon Redshift", "redshift", "redshift"),
    REDIS("Redis", "redis", "redis"),
    SALESFORCE("Salesforce (API v34)", "salesforce", "salesforce"),
    SALESFORCE41("Salesforce (API v40-45)", "salesforce41", "salesforce41"),
    WS("Generic Web Service", "ws", "ws"),
    /**
     * FACEBOOK and TWITTER use the generic "ws" translator and are told apart from WS by template.
     */
    FACEBOOK("Facebook", "facebook", "ws"),
    TWITTER("Twitter", "twitter", "ws"),
    SAP("SAP", "ws", "sap"),
    SAP_HANA("SAP HANA", "hana", "hana"),
    SAS("SAS", "sas", "jdbc-ansi"),
    VERTICA("Vertica", "vertica", "vertica"),
    EXCEL("Microsoft Excel File", "excel", "excel"),
    INFORMIX("IBM Informix","informix","informix"),
    CASSANDRA("Apache Cassandra","cassandra","cassandra"),
    TERADATA("Teradata","teradata","teradata"),
    NETSUITE("Oracle NetSuite", "netsuite","netsuite"),
    EXASOL("EXASOL","exasol","exasol"),
    AZURE("Azure Synapse Analytics (former SQL Data Warehouse)", "azure", "azure"),
    AZURE_BLOB("Azure Blob Storage", "blob", "ufile"),
    RSERVE("Rserve","rserve", "rserve"),
    SAPADS("SAP Advantage Database Server (Sybase ADS)","sapads", "sapads"),
    SNOWFLAKE("Snowflake","snowflake","snowflake"),
    SYBASE("SAP IQ / SAP ASE","sybaseiq","sybase"),
    NETEZZA("IBM Netezza","netezza","netezza"),
    KDB("kdb+", "kdb", "kdb"),
    CLICKHOUSE("ClickHouse","clickhouse","clickhouse"),
    AZURE_TABLE("Azure Table Storage","azuretable","azuretable"),
    ODATA2("OData V2", "ws", "odata"),
    ODATA4("OData V4", "ws", "odata4"),
    MORE("More data sources...","","");
     
    private String name;
    private String connectionTemplateName;
    private String translatorName;
    /**
     * Never assigned by the constructor, so it keeps its default unless set elsewhere;
     * getDatasourceType skips constants for which it is true.
     */
    private boolean virtual;

    Datasource(String name, String connectionTemplateName, String translatorName) {
        this.name = name;
        this.connectionTemplateName = connectionTemplateName;
        this.translatorName = translatorName;
    }

    public boolean isVirtual() {
        return virtual;
    }

    public String getConnectionTemplateName() {
        return connectionTemplateName;
    }

    public String getName() {
        return name;
    }

    public String getTranslatorName() {
        return translatorName;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Order matters: the first constant passing both checks wins. When the loop finds nothing, a
     * null template name is reported as unsupported. Otherwise valueOf is tried, e.g. template
     * "oracle" gives ORACLE. A name with no constant throws IllegalArgumentException, which the
     * catch turns into UnsupportedDatasourceException.
     */
    public static Datasource getDatasourceType(Schema datasource) throws UnsupportedDatasourceException {
        try {
            for (Datasource dsValue : Datasource.values()) {
                String templateName = datasource.getTemplateName();
                if (dsValue.isVirtual()) {
                    continue;
                }
                if (dsValue.getTranslatorName().equalsIgnoreCase(datasource.getTranslatorName()) && isSameConnectionTemplate(dsValue,
                        templateName)) {
                    return dsValue;
                }
            }
            if (datasource.getTemplateName() == null) {
                throw new UnsupportedDatasourceException(datasource);
            } else {
                return valueOf(datasource.getTemplateName().toUpperCase());
            }
        } catch (IllegalArgumentException e) {
            throw new UnsupportedDatasourceException(datasource);
        }
    }

    /**
     * Only AZURE accepts a second template name, "azure_msi", besides its own; every other type
     * needs a case-insensitive match with its own template.
     */
    private static boolean isSameConnectionTemplate(Datasource dsValue, String templateName) {
        String connectionTemplateName = dsValue.getConnectionTemplateName();
        if (dsValue == Datasource.AZURE) {
            if (connectionTemplateName.equalsIgnoreCase(templateName) || "azure_msi".equalsIgnoreCase(templateName)) { //$NON-NLS-1$
                return true;
            } else {
                return false;
            }
        } else {
            return connectionTemplateName.equalsIgnoreCase(templateName);
        }
    }

}
