/*
 * Answers which resources depend on which: it delegates the queries to DependencyApi and then
 * sorts, filters or resolves the returned Dependency objects. Table types are translated to
 * dependency kinds through a static map filled by each constructor call. Permission entries can be
 * picked out of a result list and turned into Permission objects by looking up their roles in the
 * UserService, which is refreshed first.
 */
package com.tellenia.dv.gui.admin.backend.dependecy;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.backend.Schemas.Table;
import com.tellenia.dv.gui.admin.backend.jdbc.DependencyApi;
import com.tellenia.dv.gui.admin.backend.users.Permission;
import com.tellenia.dv.gui.admin.backend.users.Role;
import com.tellenia.dv.gui.admin.backend.users.UserService;
import com.tellenia.dv.gui.admin.backend.utils.JDBCUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

public class DependencyService {

    public static enum DependencyType {
        CHILDREN, // down to leaf child nodes - any node that has no children
        PARENTS   // up to and including all parents
    }

    /**
     * Shared by all instances; each constructor call puts the same five pairs again, which leaves
     * the contents unchanged. Table types not listed map to null.
     */
    private static final Map<Table.Type,Dependency.Type> resTypeToDepType= new HashMap<Table.Type,Dependency.Type>();

	private UserService userService;
	private DependencyApi api;

	public DependencyService(DataSource ds, UserService userService) {
		this.api = new DependencyApi(ds);
		this.userService = userService;
		initTypeMapper();
	}

	public List<Dependency> findDependencies(Schema schema) throws BackEndException {
	    // A schema marked as failed yields an empty list without a server call.
	    if(!schema.isFailed()) {
	        return api.findSchemaDependencies(schema.getName(), Dependency.Type.SCHEMA.name());
	    }
	    return Collections.emptyList();
    }

	public List<Dependency> findDependencies(Table table) throws BackEndException {
		// Procedures and functions are both queried as PROC, and both view kinds as VIEW.
		Dependency.Type depType = resTypeToDepType.get(table.getType());
		return api.findTableDependencies(table.getFullName(), depType.name());
	}

	/**
	 * Sorts in place: entries are grouped by the declaration order of their type and, within one
	 * type, ordered by their toString text.
	 */
	public void sortDependencies(List<Dependency> deps) {
		Collections.sort(deps, new Comparator<Dependency>() {
			@Override
			public int compare(Dependency d1, Dependency d2) {
				if (d1.getType() == d2.getType()) {
					return d1.toString().compareTo(d2.toString());
				}
				else {
					return d1.getType().compareTo(d2.getType());
				}
			}
		});
	}

	/**
	 * Every PERMISSION-typed entry must be a PermissionDependency instance, since each one is
	 * cast; input order is kept.
	 */
	public List<PermissionDependency> getPermissionDependencies(List<Dependency> deps) {
		List<PermissionDependency> filteredDeps = new ArrayList<PermissionDependency>();
		for (Dependency dep : deps) {
			if (dep.getType() == Dependency.Type.PERMISSION) {
				filteredDeps.add((PermissionDependency) dep);
			}
		}
		return filteredDeps;
	}

	/**
	 * Returns a HashSet, so input order is lost and entries that are equal by equals collapse;
	 * passing no types yields an empty set.
	 */
	public Set<Dependency> filter(List<Dependency> deps, Dependency.Type... types) {
	    Set<Dependency> filteredDeps = new HashSet<Dependency>();
	    List<Dependency.Type> selectedTypes = Arrays.asList(types);
	    for(Dependency dep : deps) {
	        if(selectedTypes.contains(dep.getType())) {
	            filteredDeps.add(dep);
	        }
	    }
	    return filteredDeps;
	}

	/**
	 * Refreshes the user service before any lookup so role data is current. Dependencies whose
	 * role is unknown, or whose role has no permission for the resource, are dropped silently.
	 */
	public List<Permission> retrievePermissions(List<PermissionDependency> deps)
	    throws BackEndException {
		List<Permission> permissions = new ArrayList<Permission>();
		userService.refresh();
		for (PermissionDependency dep : deps) {
			Role role = userService.getRole(dep.getRole());
			if (role != null) {
				Permission permission = role.findPermission(dep.getResource());
				if (permission != null) {
					permissions.add(permission);
				}
			}
		}
		return permissions;
	}

	public List<Dependency> getDependencyGraph() throws BackEndException {
		return api.getDependencyGraph();
	}

    /**
     * Builds one query that unions one getResourceDependencies call per table, with each argument
     * formatted by JDBCUtils.toSqlString, and runs it as a single script. With two tables the
     * script is the first select, " union ", then the second; because UNION is used, a row
     * returned for more than one table appears once.
     */
    public List<Dependency> findDependencies(List<Table> tables, DependencyType dependencyType) throws BackEndException {
        if (tables == null || tables.isEmpty()) {
            return Collections.emptyList();
        }
        String script = "";
        for(int i=0; i < tables.size(); i++) {
            Table t = tables.get(i);
            Dependency.Type resourceType = mapToDependencyType(t.getType());
            script += String.format("select * from (call SYSADMIN.getResourceDependencies(%s, %s, %s)) as a",
                    JDBCUtils.toSqlString(t.getFullName()),
                    JDBCUtils.toSqlString(resourceType.name()), JDBCUtils.toSqlString(dependencyType.name()));
            // The separator goes only between calls, never after the last one.
            if(i != tables.size() -1) {
                             script += " union ";
            }
        }
        return api.getDependencyGraph(script);
    }

    public List<Dependency> findDependencies(String elementName, String elementType, DependencyType dependencyType) throws BackEndException {

        // Any null argument yields an empty list instead of a server call.
        if (elementName == null || elementType == null || dependencyType == null) {
            return Collections.emptyList();
        }

        return api.findDependencies(elementName, elementType, dependencyType.name());
    }

    public Dependency.Type mapToDependencyType(Table.Type type) {
        return resTypeToDepType.get(type);
    }

	private void initTypeMapper() {
		resTypeToDepType.put(Table.Type.PROCEDURE, Dependency.Type.PROC);
		resTypeToDepType.put(Table.Type.FUNCTION, Dependency.Type.PROC);
		resTypeToDepType.put(Table.Type.SOURCE_VIEW, Dependency.Type.VIEW);
		resTypeToDepType.put(Table.Type.VIRTUAL_VIEW, Dependency.Type.VIEW);
		resTypeToDepType.put(Table.Type.TABLE, Dependency.Type.TABLE);
	}
}
