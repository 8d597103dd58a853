/*
 * Groups the Datasource constants into named categories for the type selector tree. Each category
 * fixes its members in a list filled by an anonymous ArrayList subclass. Membership overlaps, for
 * example MSSQL is in both DWH and DATABASES. Some constants belong to no category, for example
 * TWITTER. The list order here does not decide display order, because
 * DatasourceTreeContentProvider re-sorts children by name.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource.typeselector;

import java.util.ArrayList;
import java.util.List;

public enum DatasourceCategory {

    DWH("Analytical Storage Compatible", new ArrayList<Datasource>() {
        // The anonymous ArrayList subclass is serializable like ArrayList, so it declares its own
        // serialVersionUID.
        private static final long serialVersionUID = 1L;
        {
            add(Datasource.MSSQL);
            add(Datasource.MSSQL_JTDS);
            add(Datasource.MYSQL);
            add(Datasource.AWS_AURORA_MYSQL);
            add(Datasource.ORACLE);
            add(Datasource.ORACLE_ADWC);
            add(Datasource.POSTGRESQL);
            add(Datasource.AWS_AURORA_POSTGRES);
            add(Datasource.REDSHIFT);
            add(Datasource.VERTICA);
            add(Datasource.EXASOL);
            add(Datasource.MEMSQL);
            add(Datasource.AZURE);
            add(Datasource.SAP_HANA);
            add(Datasource.SNOWFLAKE);
            add(Datasource.TERADATA);
        }
    }),
    APPLICATIONS("Applications", new ArrayList<Datasource>(){
        private static final long serialVersionUID = 1L;
        {
            
            add(Datasource.DHL);
            add(Datasource.GOOGLEADS);
            add(Datasource.ANALYTICS);
            add(Datasource.SALESFORCE);
            add(Datasource.SALESFORCE41);
            add(Datasource.NETSUITE);
            add(Datasource.PAVI);
            add(Datasource.RSERVE);
            add(Datasource.SAP);
            add(Datasource.SAS);
        }
    }),
    DATABASES("Databases", new ArrayList<Datasource>(){
    	private static final long serialVersionUID = 1L;
        {
            add(Datasource.REDSHIFT);
            add(Datasource.AWS_AURORA_MYSQL);
            add(Datasource.AWS_AURORA_POSTGRES);
            add(Datasource.AZURE);
            add(Datasource.BIGQUERY);
            add(Datasource.DB2);
            add(Datasource.DB2AS400);
            add(Datasource.DB2ZOS);
            add(Datasource.DERBY);
            add(Datasource.EXASOL);
            add(Datasource.H2);
            add(Datasource.INFORMIX);
            add(Datasource.INGRES);
            add(Datasource.MSSQL);
            add(Datasource.MSSQL_JTDS);
            add(Datasource.MEMSQL);
            add(Datasource.MYSQL);
            add(Datasource.NETEZZA);
            add(Datasource.ORACLE);
            add(Datasource.POSTGRESQL);
            add(Datasource.SAPADS);
            add(Datasource.SAP_HANA);
            add(Datasource.SNOWFLAKE);
            add(Datasource.SYBASE);
            add(Datasource.TERADATA);
            add(Datasource.VERTICA);
            add(Datasource.ORACLE_ADWC);
            add(Datasource.INTERSYSTEMSCACHE);
            add(Datasource.KDB);
            add(Datasource.CLICKHOUSE);
         
        }
    }),
    NOSQL("NoSQL", new ArrayList<Datasource>(){
    	private static final long serialVersionUID = 1L;
        {
            add(Datasource.MONGODB);
            add(Datasource.NEO4J);
            add(Datasource.REDIS);
            add(Datasource.CASSANDRA);
            add(Datasource.HIVE);
            add(Datasource.AZURE_TABLE);            
        }
    }),
    FILES("Files", new ArrayList<Datasource>(){
    	private static final long serialVersionUID = 1L;
        {
            add(Datasource.S3);
            add(Datasource.AZURE_BLOB);
            add(Datasource.FTP);
            add(Datasource.SCP);
            add(Datasource.SFTP);
            add(Datasource.EXCEL);
            add(Datasource.FILE);
        }
    }),
    OTHERS("Others", new ArrayList<Datasource>(){
    	private static final long serialVersionUID = 1L;
        {
            add(Datasource.TELLENIA);
            add(Datasource.LDAP);
            add(Datasource.OLAP_XMLA);
            add(Datasource.ODATA2);
            add(Datasource.ODATA4);
            add(Datasource.WS);
            add(Datasource.JDBC);
        }
    });
    
    /**
     * The initializer's list is replaced by the constructor's argument, and getDatasources returns
     * that live list.
     */
    private List<Datasource> datasources = new ArrayList<Datasource>();
    private String name;
    /**
     * Not set by the constructor, so it starts at 0. Because enum constants are single shared
     * instances, setSort changes it for every user of the category.
     */
    private int sort;
    
    private DatasourceCategory(String name,List<Datasource> datasources) {
        this.name = name;
        this.datasources = datasources;
    }
    
    public List<Datasource> getDatasources() {
        return datasources;
    }

    public String getName() {
        return name;
    }
    
    public int getSort() {
        return sort;
    }
    
    public void setSort(int sort) {
        this.sort = sort;
    }

    @Override
    public String toString() {
        return name;
    }
    
}
