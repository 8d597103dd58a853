/*
 * Holds the options of a metadata search and turns them into one SQL statement over the SYS
 * catalog tables. The selected types pick per-type SELECTs that are joined with UNION, and the
 * query text becomes a case-insensitive LIKE filter on FQN, Description or both. Every property
 * event except the validity one passes through the firePropertyChange override, which revalidates
 * and fires a valid event in turn. As a result, isValid and getValidationError follow each change
 * made through setQuery, setFqn, addType or removeType.
 */
package com.tellenia.dv.gui.admin.backend.Queries;

import com.tellenia.dv.gui.admin.backend.utils.DomainBean;
import com.google.common.base.Joiner;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MetadataSearchRequest extends DomainBean {
    /**
     * Row cap appended as LIMIT to every statement getSqlQuery builds.
     */
    public static final int LIMIT = 1000;

    /**
     * Each SELECT yields the same six columns in the same order (Name, FQN, Type, Description,
     * SchemaName, ObjectName), which UNION needs; schemas use their own name as FQN and null as
     * ObjectName.
     */
    private static final String SQL_SCHEMA = "SELECT Name, Name as FQN, 'Schema' as Type, Description, Name as SchemaName, null as ObjectName FROM SYS.Schemas";
    /**
     * Unlike the other SELECTs, Type comes from the table's own Type column rather than a literal,
     * so one statement serves both the TABLE and VIEW entries.
     */
    private static final String SQL_TABLE = "SELECT Name,CONCAT(SchemaName,CONCAT('.',Name)) as FQN, Type as Type,  Description, SchemaName, Name as ObjectName FROM SYS.Tables";
    private static final String SQL_PROCEDURE = "SELECT Name,CONCAT(SchemaName,CONCAT('.',Name)) as FQN, 'Procedure' as Type, Description, SchemaName, Name as ObjectName FROM SYS.Procedures";
    private static final String SQL_COLUMN = "SELECT Name,CONCAT(SchemaName,CONCAT('.',CONCAT(TableName,CONCAT('.',Name)))) as FQN, 'Column' as Type, Description, SchemaName, TableName as ObjectName FROM SYS.Columns";
    private static final String SQL_PROC_PARAM = "SELECT Name, CONCAT(SchemaName,CONCAT('.',CONCAT(ProcedureName,CONCAT('.',Name)))) as FQN, 'ProcedureParam' as Type, Description, SchemaName, ProcedureName as ObjectName FROM SYS.ProcedureParams";
    private static final Map<MetadataItem.Type, String> TYPE_TO_SQL = new HashMap<MetadataItem.Type, String>();

    static {
        TYPE_TO_SQL.put(MetadataItem.Type.SCHEMA, SQL_SCHEMA);
        TYPE_TO_SQL.put(MetadataItem.Type.TABLE, SQL_TABLE);
        // VIEW shares the TABLE SELECT; buildSourceClause keeps one copy when both are selected.
        TYPE_TO_SQL.put(MetadataItem.Type.VIEW, SQL_TABLE);
        TYPE_TO_SQL.put(MetadataItem.Type.PROCEDURE, SQL_PROCEDURE);
        TYPE_TO_SQL.put(MetadataItem.Type.COLUMN, SQL_COLUMN);
        TYPE_TO_SQL.put(MetadataItem.Type.PROCEDUREPARAM, SQL_PROC_PARAM);
    }

    public static final String TYPES_PROPERTY = "types";
    public static final String FQN_PROPERTY = "fqn";
    public static final String VALID_PROPERTY = "valid";
    public static final String VALIDATION_ERROR_PROPERTY = "validationError";
    public static final String QUERY_PROPERTY = "query";

    private Set<MetadataItem.Type> types = new LinkedHashSet<MetadataItem.Type>();
    private boolean fqn = true;
    private boolean searchOnFQN = true;
    private boolean searchOnDescription = true;
    private String query = "";
    private boolean valid;
    private String validationError;

    public MetadataSearchRequest() {
        // Starts with every type selected, in enum order, and validates so that valid holds a
        // result from the start.
        types.addAll(Arrays.asList(MetadataItem.Type.values()));
        validate();
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * Checks run in order and the later one wins: with no types and a '%' in the query, the '%'
     * message is the one kept.
     */
    private void validate() {
        validationError = null;
        valid = true;

        if (types.isEmpty()) {
            valid = false;
            validationError = "Nothing to search. Please select desired types of objects to search";
        }

        if (query.contains("%")) {
            valid = false;
            validationError = "Illegal query, character '%' is not allowed. Use '*' as any character pattern.";
        }

        firePropertyChange(new PropertyChangeEvent(this, VALID_PROPERTY, null, valid));
    }

    @Override
    protected void firePropertyChange(PropertyChangeEvent event) {
        super.firePropertyChange(event);
        // The valid event is skipped because validate fires one itself; revalidating on it would
        // recurse without end.
        if (!VALID_PROPERTY.equalsIgnoreCase(event.getPropertyName())) {
            validate();
        }
    }

    public String getValidationError() {
        return validationError;
    }

    /**
     * Returns the live set; changes made directly on it fire no event and are not revalidated.
     */
    public Set<MetadataItem.Type> getTypes() {
        return types;
    }

    public boolean isFqn() {
        return fqn;
    }

    public void setFqn(boolean fqn) {
        Boolean b = this.fqn;
        this.fqn = fqn;
        firePropertyChange(new PropertyChangeEvent(this, FQN_PROPERTY, b, fqn));
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        // Arguments are evaluated left to right, so the old query is read before the assignment
        // stores the trimmed value; null becomes an empty string.
        firePropertyChange(new PropertyChangeEvent(this, QUERY_PROPERTY, this.query, this.query = query == null ? "" : query.trim()));
    }

    public String getSqlQuery() {
        // An empty or lone "*" query, or one with no search field selected, has no filter and lists
        // everything up to LIMIT rows.
        String whereClause = buildWhereClause();
        if (query.isEmpty() || "*".equals(query) || whereClause.isEmpty()) {
            return String.format("SELECT * FROM table(%s) t LIMIT %d", buildSourceClause(), LIMIT);
        } else {
            return String.format("SELECT * FROM table(%s) t WHERE %s LIMIT %d", buildSourceClause(), whereClause, LIMIT);
        }
    }

    public void removeType(MetadataItem.Type type) {
        types.remove(type);
        // The old value is null and the new value is the set itself, so listeners get the current
        // selection and the override revalidates.
        firePropertyChange(new PropertyChangeEvent(this, TYPES_PROPERTY, null, types));
    }

    public void addType(MetadataItem.Type type) {
        types.add(type);
        firePropertyChange(new PropertyChangeEvent(this, TYPES_PROPERTY, null, types));
    }

    private String buildSourceClause() {
        List<String> subQueries = new ArrayList<String>();
        for (MetadataItem.Type type : types) {
            String query = TYPE_TO_SQL.get(type);
            // Example: types {SCHEMA, TABLE, VIEW} give two SELECTs, SQL_SCHEMA UNION SQL_TABLE.
            if (!subQueries.contains(query))
                subQueries.add(query);
        }
        // UNION rather than UNION ALL, so identical rows coming from different SELECTs appear
        // once.
        return Joiner.on(" UNION ").join(subQueries);
    }

    private String buildWhereClause() {
        String nameColumnName = "FQN";
        String descriptionColumnName = "Description";
        // With a '*' the user controls the pattern: '*' becomes the LIKE wildcard and nothing is
        // added, so "CUST*" matches only values starting with CUST.
        if (query.contains("*")) {
            // Single quotes are doubled to keep the SQL literal closed, and upper-casing matches
            // the SYS.upper applied to the column.
            String sqlLikePattern = query.replace("*", "%").replace("'", "''").toUpperCase();
            return formatWhereClause(nameColumnName, descriptionColumnName, sqlLikePattern);
        } else {
            // Without '*' the text is matched anywhere: "o'brien" becomes %O''BRIEN%.
            String sqlLikePattern = query.replace("'", "''").toUpperCase();
            if (!sqlLikePattern.isEmpty()) {
                sqlLikePattern = "%" + sqlLikePattern + "%";
            }
            return formatWhereClause(nameColumnName, descriptionColumnName, sqlLikePattern);
        }
    }

    private String formatWhereClause(String nameColumnName, String descriptionColumnName, String sqlLikePattern) {
        // Column names are double-quoted as identifiers; the pattern goes inside single quotes,
        // already escaped by buildWhereClause.
        String likeString = "SYS.upper(\"%s\") LIKE '%s' ";
        String whereString = "";
        // With both search flags off this returns "", and getSqlQuery then leaves out the WHERE.
        if (searchOnFQN && searchOnDescription) {
            whereString = String.format(likeString + " OR " + likeString, nameColumnName, sqlLikePattern, descriptionColumnName, sqlLikePattern);
        } else if (searchOnFQN) {
            whereString = String.format(likeString, nameColumnName, sqlLikePattern);
        } else if (searchOnDescription) {
            whereString = String.format(likeString, descriptionColumnName, sqlLikePattern);
        }
        return whereString;
    }

    public boolean isSearchOnFQN() {
        return searchOnFQN;
    }

    public void setSearchOnFQN(boolean searchOnFQN) {
        // Unlike the setters above, these two flags fire no event, so no revalidation or listener
        // update follows.
        this.searchOnFQN = searchOnFQN;
    }

    public boolean isSearchOnDescription() {
        return searchOnDescription;
    }

    public void setSearchOnDescription(boolean searchOnDescription) {
        this.searchOnDescription = searchOnDescription;
    }
}
