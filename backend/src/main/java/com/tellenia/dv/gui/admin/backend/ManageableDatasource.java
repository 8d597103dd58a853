/*
 * DataSource decorator that forwards every call to a wrapped DataSource and ties connection
 * failures to the back-end session. When obtaining a connection throws SQLException, it
 * disconnects the owning IBackEnd and rethrows a SqlDisconnectedException carrying the original.
 * BackEndException.wrap later turns that into the disconnected back-end exception. It also holds a
 * twoFAKey string and can shut down a c3p0 pool.
 */
package com.tellenia.dv.gui.admin.backend;

import com.mchange.v2.c3p0.DataSources;
import com.mchange.v2.c3p0.PooledDataSource;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

public class ManageableDatasource implements DataSource{

	private DataSource wrappedDatasource;
	private IBackEnd backEnd;
	private String twoFAKey;

    public ManageableDatasource(DataSource ds,IBackEnd backEnd) {
        wrappedDatasource = ds;
        this.backEnd = backEnd;
    }

	@Override
	public PrintWriter getLogWriter() throws SQLException {
		return wrappedDatasource.getLogWriter();
	}

	@Override
	public void setLogWriter(PrintWriter out) throws SQLException {
        wrappedDatasource.setLogWriter(out);
	}

	@Override
	public void setLoginTimeout(int seconds) throws SQLException {
        wrappedDatasource.setLoginTimeout(seconds);
	}

	@Override
	public int getLoginTimeout() throws SQLException {
		return wrappedDatasource.getLoginTimeout();
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return wrappedDatasource.getParentLogger();
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return wrappedDatasource.unwrap(iface);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return wrappedDatasource.isWrapperFor(iface);
	}

	@Override
	public Connection getConnection() throws SQLException {
		try {
			return wrappedDatasource.getConnection();
		} catch (SQLException e) {
			backEnd.disconnect();
			throw new SqlDisconnectedException(e);
		}
	}

	@Override
	public Connection getConnection(String username, String password) throws SQLException {
		try {
			return wrappedDatasource.getConnection(username, password);
		} catch (SQLException e) {
			backEnd.disconnect();
			throw new SqlDisconnectedException(e);
		}
	}

	public String getTwoFAKey() {
		return twoFAKey;
	}

	public void setTwoFAKey(String twoFAKey) {
		this.twoFAKey = twoFAKey;
	}

	/**
	 * Only c3p0 pooled sources are closed and then destroyed through DataSources; any other
	 * wrapped source is left as it is. An SQLException from shutdown does not propagate.
	 */
	public void close(){
		if (wrappedDatasource instanceof PooledDataSource) {
			try {
				((PooledDataSource)wrappedDatasource).close();
				DataSources.destroy(wrappedDatasource);
			} catch (SQLException e) {
			}
		}
	}


}
