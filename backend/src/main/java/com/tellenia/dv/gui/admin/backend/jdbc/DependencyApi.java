/*
 * Reads resource dependency rows produced by SYSADMIN.getResourceDependencies and turns each one
 * into a Dependency subclass chosen by its dependentResourceType column. Every finder shares
 * DependencyRowMapper and passes skipNulls true, so rows the mapper maps to null are dropped from
 * the returned list. The finders differ only in the arguments passed to the procedure and in how
 * parentResourceName is filtered, which is case-insensitive through SYS.upper.
 */
package com.tellenia.dv.gui.admin.backend.jdbc;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.dependecy.Dependency;
import com.tellenia.dv.gui.admin.backend.dependecy.PermissionDependency;
import com.tellenia.dv.gui.admin.backend.dependecy.ProcDependency;
import com.tellenia.dv.gui.admin.backend.dependecy.SchemaDependency;
import com.tellenia.dv.gui.admin.backend.dependecy.TableDependency;
import com.tellenia.dv.gui.admin.backend.dependecy.ViewDependency;
import com.tellenia.dv.gui.admin.backend.jdbc.api.SysAdminApi;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import javax.sql.DataSource;

public class DependencyApi extends SysAdminApi {

    private final class DependencyRowMapper implements IRowMapper<Dependency> {
        @Override
        public Dependency processRow(ResultSet rs) throws SQLException {
            // Enum valueOf needs the exact constant name; any other text throws
            // IllegalArgumentException, which escapes unwrapped through ApiQuery.
            Dependency.Type type = Dependency.Type.valueOf(rs.getString("dependentResourceType"));
            String parentName = rs.getString("parentResourceName");
            Dependency.Type parentType = Dependency.Type.valueOf(rs.getString("parentResourceType"));
            switch (type) {
            case PERMISSION:
                // Only permission rows carry role and permission text. Constructor argument order
                // differs by type: View and Proc take the dependent name first, while the others
                // take the parent name first.
                return new PermissionDependency(parentName, parentType,
                       rs.getString("dependentResourceName"),
                       rs.getString("permissionRoleName"),
                       rs.getString("permissionText"));
            case VIEW:
                return new ViewDependency(rs.getString("dependentResourceName"), parentName, parentType);
            case PROC:
                return new ProcDependency(rs.getString("dependentResourceName"), parentName, parentType);
            case TABLE:
                return new TableDependency(parentName, parentType,rs.getString("dependentResourceName"));
            case SCHEMA:
                return new SchemaDependency(parentName, parentType,rs.getString("dependentResourceName"));
            default:
                // Any other type yields null, which the finders' skipNulls flag removes from the
                // result.
                return null;
            }
        }
    }

    public DependencyApi(DataSource ds) {
        super(ds);
    }

    public List<Dependency> findSchemaDependencies(String schemaName, String resourceType) throws BackEndException {
        // For schemaName "Sales" this keeps rows whose parent is "SALES" in any case, or starts
        // with "SALES."; the LIKE pattern is upper-cased in Java, while the column is upper-cased
        // in SQL.
        return query("select * from (call SYSADMIN.getResourceDependencies(?, ?)) as a where SYS.upper(parentResourceName)=SYS.upper(?) or SYS.upper(parentResourceName) like ?")
        .in(schemaName, Types.VARCHAR)
        .in(resourceType, Types.VARCHAR)
        .in(schemaName, Types.VARCHAR)
        .in(schemaName.toUpperCase()+".%", Types.VARCHAR)
        .query(new DependencyRowMapper(), true);
    }

    public List<Dependency> findTableDependencies(String resourceName, String resourceType) throws BackEndException {
        // Only an exact case-insensitive parent name match is kept, with no prefix match for child
        // resources.
        return query("select * from (call SYSADMIN.getResourceDependencies(?, ?)) as a where SYS.upper(parentResourceName)=SYS.upper(?)")
        .in(resourceName, Types.VARCHAR)
        .in(resourceType, Types.VARCHAR)
        .in(resourceName, Types.VARCHAR)
        .query(new DependencyRowMapper(), true);
    }

    public List<Dependency> getDependencyGraph() throws BackEndException {
        // Passes the literal '*' as resourceName through a named argument and applies no filter to
        // the rows returned.
        return query("select * from (call SYSADMIN.getResourceDependencies(resourceName => '*')) as a")
        .query(new DependencyRowMapper(), true);
    }

    public List<Dependency> getDependencyGraph(String script) throws BackEndException {
        // The script runs as given with no bound values, and it must return the columns the mapper
        // reads: the dependent and parent name and type columns, plus permissionRoleName and
        // permissionText for PERMISSION rows.
        return query(script).query(new DependencyRowMapper(), true);
    }

    public List<Dependency> findDependencies(String resourceName, String resourceType, String dependencyType) throws BackEndException {
        // The three values bind positionally to the procedure's arguments, and the rows are
        // returned without further filtering.
        return query("select * from (call SYSADMIN.getResourceDependencies(?, ?, ?)) as a")
        .in(resourceName, Types.VARCHAR)
        .in(resourceType, Types.VARCHAR)
        .in(dependencyType, Types.VARCHAR)
        .query(new DependencyRowMapper(), true);
    }
}
