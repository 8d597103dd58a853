/*
 * Builds a driver DataSource from connection settings and can wrap it in a c3p0 connection pool
 * with fixed settings. Both factory methods go through createDataSource, which also stores its
 * result in the static dataSource field.
 */
package com.tellenia.dv.gui.admin.backend.utils;

import com.mchange.v2.c3p0.DataSources;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

public class DatasourceFactory {
    

    /**
     * Holds the last unpooled source created. createPooledDS also sets it, to the inner source
     * rather than the pool.
     */
    public static DataSource dataSource;

    public static DataSource createDataSource(String username,
                                              String password,
                                              String host,
                                              int port,
                                              boolean ssl,
                                              String database,
                                              Map<String, String> additionalParameters) {
        
        com.tellenia.dv.jdbc.DataSource rdbmsDataSource = new com.tellenia.dv.jdbc.DataSource();
        rdbmsDataSource.setUser(username);
        rdbmsDataSource.setPassword(password);
        rdbmsDataSource.setServerName(host);
        rdbmsDataSource.setPortNumber(port);
        rdbmsDataSource.setSecure(ssl);
        rdbmsDataSource.setDatabaseName(database);
        rdbmsDataSource.setUseJDBC4ColumnNameAndLabelSemantics(false);
        // Null means no extra parameters. Otherwise each entry is put into the map the driver
        // source returns from getAdditionalParameters.
        if (additionalParameters != null) {
			for (Map.Entry<String, String> param : additionalParameters.entrySet()) {
				rdbmsDataSource.getAdditionalParameters().put(param.getKey(),
						param.getValue());
			}
		}

        
        dataSource = rdbmsDataSource;

        return rdbmsDataSource;
    }
    
    private final static int DEFAULT_POOL_SIZE = 20;
    
	public static javax.sql.DataSource createPooledDS(String username,
													   String password,
													   String host,
													   int port,
													   boolean ssl,
													   String database,
													   Map<String, String> additionalParameters) throws SQLException {

		// c3p0 overrides: at most 20 pooled connections, checked with SELECT 0. Connections idle
		// for 40 seconds are dropped, and idle ones are tested every 300 seconds.
		Map<String, Object> overrides = new HashMap<String, Object>();
		overrides.put("maxPoolSize", new Integer(DEFAULT_POOL_SIZE));
		overrides.put("preferredTestQuery", "SELECT 0");
		overrides.put("maxIdleTime", 40); //seconds
		overrides.put("idleConnectionTestPeriod", 300); //seconds
		// A failed acquire is retried twice, 50 ms apart. After that, breakAfterAcquireFailure
		// makes c3p0 mark the pool broken instead of trying again later.
		overrides.put("acquireRetryAttempts", 2);
		overrides.put("acquireRetryDelay", 50); //milliseconds
		overrides.put("breakAfterAcquireFailure", new Boolean( true ));
			
		javax.sql.DataSource pooledDS = DataSources.pooledDataSource(DatasourceFactory.createDataSource(username, password, host, port, ssl, database, additionalParameters), overrides);
		
		return pooledDS;
	}


    
    
}
