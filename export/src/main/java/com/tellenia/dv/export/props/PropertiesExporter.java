/*
 * Reads system property rows with the query text that the ISqlFacade supplies, keeps the rows
 * whose key the caller asked for, and passes each one to a PropertiesWriter. exportProperties
 * drives this: getSystemPropertyValues runs the query once and collects matches as SystemProperty
 * values in result order, then the writer prints one header and one statement per match.
 * listSystemPropertyKeys reuses the same query to list every key.
 */
package com.tellenia.dv.export.props;

import com.tellenia.dv.export.jdbc.ISqlFacade;
import com.tellenia.dv.export.utils.ExportJDBCUtils;
import com.tellenia.dv.export.utils.IRowProcessor;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

/**
 * Exports system properties.
 */
public class PropertiesExporter {

    private Connection conn;
    private PropertiesWriter writer;
    private ISqlFacade sql;

    public PropertiesExporter(Connection conn, ISqlFacade sql, PropertiesWriter writer) {
        this.conn = conn;
        this.sql = sql;
        this.writer = writer;
    }

    public void exportProperties(List<String> propKeys) throws SQLException {
        // An empty key list writes nothing at all, not even the header.
        if(propKeys.isEmpty()) {
            return;
        }
        
        List<SystemProperty> systemPropertyValues = getSystemPropertyValues(propKeys);
        
        writer.printHeader();
        for (SystemProperty property : systemPropertyValues) {
            writer.printAddSystemProperty(property.getPropType(), property.getPropKey(), property.getProperties());
        }
    }
    
    protected List<SystemProperty> getSystemPropertyValues(List<String> propKeys) throws SQLException {
        final List<SystemProperty> propertyValues = new LinkedList<SystemProperty>(); 
        ExportJDBCUtils.executeQuery(conn, sql.getSystemPropertyValues(), new IRowProcessor() {
            
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                String propKey = rs.getString("propKey");
                // Matching is an exact, case-sensitive List.contains check, so if several rows
                // share a requested key, each of them yields a statement.
                if(propKeys.contains(propKey)) {
                    propertyValues.add(new SystemProperty(rs.getString("propType"), propKey, rs.getString("properties")));
                }
            }
        });
        
        return propertyValues;
    }

    public List<String> listSystemPropertyKeys() throws SQLException {
        return ExportJDBCUtils.listQueryStringRows(conn, sql.getSystemPropertyValues(), "propKey");
    }
}
