/*
 * Holds one schema's metadata for the admin backend. This covers its connection URL, its plain and
 * encrypted model, connection and translator properties, its template and translator names, and
 * its system, DWH and failed flags. It also keeps three live lists of Table objects for tables,
 * procedures and functions. Mutators are protected, so subclasses or same-package code fill the
 * schema, and each list change fires a property change event through the DomainBean base.
 * Connection property strings are parsed by a parser chosen from the template name, so
 * setTemplateName must run before setProperties and setEncryptedProperties.
 */
package com.tellenia.dv.gui.admin.backend.Schemas;

import com.tellenia.dv.gui.admin.backend.utils.DomainBean;
import com.tellenia.dv.gui.admin.backend.utils.Presentable;
import com.tellenia.dv.gui.admin.backend.utils.PresentableUtils;

import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class Schema extends DomainBean implements Comparable<Object>, Presentable {

    /**
     * Property names carried by the change events below, so listeners can tell the three lists and
     * the failed flag apart.
     */
    public static final String TABLES_PROPERTY = "tables";
    public static final String PROCEDURES_PROPERTY = "procedures";
    public static final String FUNCTIONS_PROPERTY = "functions";
    public static final String FAILED_PROPERTY = "failed";

    private String connectionUrl;
    private String modelProperties;
    private String encryptedModelProperties;
    private List<Table> procedures;
    private List<Table> functions;
    private Map<String, String> properties;
    private Map<String, String> encryptedProperties;
    private String schemaName;
    private List<Table> tables;
    private String translatorProperties;
    private String encryptedTranslatorProperties;
    private String template;
    private String translator;
    private boolean system = false;
    private boolean dwh = false;
    private boolean failed = false;

    /**
     * Starts with empty mutable lists and maps so the add and has methods work before any loading;
     * the name has no setter and stays fixed for the object's life.
     */
    protected Schema(String schemaName) {
        this.schemaName = schemaName;

        this.procedures = new ArrayList<>();
        this.tables = new ArrayList<>();
        this.functions = new ArrayList<>();

        this.properties = new HashMap<>();
        this.encryptedProperties = new HashMap<>();
    }

    /* (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(Object o) {
        // Orders schemas by upper-cased name, so "sales" and "SALES" compare as 0. Any non-Schema
        // argument returns 1, placing this schema after it. A null name throws
        // NullPointerException.
        if (o instanceof Schema) {
            return this.getName().toUpperCase().compareTo(((Schema)o).getName().toUpperCase());
        }
        else {
            return 1;
        }
    }

    public String getConnectionUrl() {
        return this.connectionUrl;
    }

    public String getModelProperties() {
        return this.modelProperties;
    }

    public String getEncryptedModelProperties() {
        return this.encryptedModelProperties;
    }

    /**
     * Joins the plain and encrypted strings with a comma when both are non-blank, e.g. "a=1" and
     * "b=2" give "a=1,b=2". Otherwise it returns the plain string if that is non-blank, else the
     * encrypted string as is, which may be blank or null.
     */
    public String getAllModelProperties() {
        if ((this.modelProperties != null) && (!this.modelProperties.isBlank())
                && (this.encryptedModelProperties != null) && (!this.encryptedModelProperties.isBlank())) {
            return (this.modelProperties + "," + this.encryptedModelProperties);
        } else if ((this.modelProperties != null) && (!this.modelProperties.isBlank())) {
            return this.modelProperties;
        } else {
            return this.encryptedModelProperties;
        }
    }

    public String getName() {
        return this.schemaName;
    }

    public List<Table> getProcedures() {
        return this.procedures;
    }

    public List<Table> getFunctions() {
        return this.functions;
    }

    public List<Table> getTables() {
        return this.tables;
    }

    /**
     * Matches by upper-cased name only, without checking the entry's type; a null tableName throws
     * NullPointerException.
     */
    public boolean hasTable(String tableName) {
        for (Table table : this.tables) {
            if (table.getName().toUpperCase().equals(tableName.toUpperCase()))
                return true;
        }
        return false;
    }

    /**
     * Unlike hasTable, this also requires the entry's type to be PROCEDURE, so a same-named entry
     * of another type does not count.
     */
    public boolean hasProcedure(String procName) {
        for (Table proc : this.procedures) {
            if (proc.getName().equalsIgnoreCase(procName) && proc.getType() == Table.Type.PROCEDURE)
                return true;
        }
        return false;
    }

    /**
     * Uses the same case-insensitive match as hasProcedure but requires type FUNCTION.
     */
    public boolean hasFunction(String procName) {
        for (Table func : this.functions) {
            if (func.getName().equalsIgnoreCase(procName) && func.getType() == Table.Type.FUNCTION)
                return true;
        }
        return false;
    }

    public Map<String, String> getProperties() {
        return this.properties;
    }

    public Map<String, String> getEncryptedProperties() {
        return this.encryptedProperties;
    }

    /**
     * Builds a new map on each call, copying plain properties first and encrypted ones second, so
     * an encrypted value wins when a key is in both. For example, plain {user=a} and encrypted
     * {user=b} give {user=b}. Changing the result does not touch the schema's own maps.
     */
    public Map<String, String> getAllConnectionProperties() {
        Map<String, String> props = new HashMap<>();
        if (this.properties != null)
            props.putAll(this.properties);
        if (this.encryptedProperties != null)
            props.putAll(this.encryptedProperties);
        return props;
    }

    public String getTranslatorProperties() {
        return this.translatorProperties;
    }

    public String getEncryptedTranslatorProperties() {
        return this.encryptedTranslatorProperties;
    }

    /**
     * Applies the same merge rule as getAllModelProperties to the plain and encrypted translator
     * property strings.
     */
    public String getAllTranslatorProperties() {
        if ((this.translatorProperties != null) && (!this.translatorProperties.isBlank())
                && (this.encryptedTranslatorProperties != null) && (!this.encryptedTranslatorProperties.isBlank())) {
            return (this.translatorProperties + "," + this.encryptedTranslatorProperties);
        } else if ((this.translatorProperties != null) && (!this.translatorProperties.isBlank())) {
            return this.translatorProperties;
        } else {
            return this.encryptedTranslatorProperties;
        }
    }

    public String getTemplateName() {
        return this.template;
    }

    public String getTranslatorName() {
        return this.translator;
    }

    public boolean isSystem() {
        return this.system;
    }

    public boolean isNotSystem() {
        return !this.system;
    }

    public boolean isDwh() { return this.dwh; }
    
    /**
     * Reads only the plain model properties, not the encrypted ones. Commas become newlines so
     * Properties.load sees one key=value pair per line; e.g. "importer.defaultSchema=x,y=1" yields
     * importer.defaultSchema=x. A DWH schema passes without that key, but only when the plain
     * string is non-null; a null string returns false even for DWH.
     */
    public boolean canSupportCreatingTables() throws IOException {
    	String rawProps = getModelProperties();
		if(rawProps != null) {
			Properties props = new Properties();
			props.load(new StringReader(rawProps.replace(",", "\n")));
			return (props.getProperty("importer.defaultSchema") != null || this.isDwh()); // allow DWH
		}
		return false;
    }
    
    protected void setSystem(boolean b) {
        this.system = b;
    }
    
    protected void setDwh(boolean b) {
        this.dwh = b;
    }
    
    public void setTemplateName(String template) {
        this.template = template;
    }

    public void setTranslatorName(String translator) {
        this.translator = translator;
    }
    
    @Override
    public String toString() {
        return this.getName();
    }
    
    /**
     * Each list mutator fires an event whose old value is null and whose new value is the list
     * itself, so listeners get the live list rather than a copy or the changed element.
     */
    protected void addProcedure(Table procedure) {
        this.procedures.add(procedure);
        firePropertyChange(new PropertyChangeEvent(this, PROCEDURES_PROPERTY, null, this.procedures));
    }

    protected void addFunction(Table function) {
        this.functions.add(function);
        firePropertyChange(new PropertyChangeEvent(this, FUNCTIONS_PROPERTY, null, this.functions));
    }

    protected void addTable(Table table) {
        this.tables.add(table);
        firePropertyChange(new PropertyChangeEvent(this, TABLES_PROPERTY, null, this.tables));
    }

    /**
     * Replaces the contents in place rather than the list object, so references already returned
     * by getTables stay valid. Unlike addTables, a null argument is not skipped, and addAll throws
     * NullPointerException.
     */
    protected void setTables(List<Table> newTables) {
        this.tables.clear();
        this.tables.addAll(newTables);
        firePropertyChange(new PropertyChangeEvent(this, TABLES_PROPERTY, null, this.tables));
    }

    /**
     * A null list is ignored and fires no event, while an empty list still fires one.
     */
    protected void addTables(List<Table> newTables) {
        if (newTables != null) {
            this.tables.addAll(newTables);
            firePropertyChange(new PropertyChangeEvent(this, TABLES_PROPERTY, null, this.tables));
        }
    }
    
    protected void addProcedures(List<Table> newProcs) {
        if (newProcs != null) {
            this.procedures.addAll(newProcs);
            firePropertyChange(new PropertyChangeEvent(this, PROCEDURES_PROPERTY, null, this.procedures));
        }
    }

    protected void setProcedures(List<Table> newProcs) {
        this.procedures.clear();
        this.procedures.addAll(newProcs);
        firePropertyChange(new PropertyChangeEvent(this, PROCEDURES_PROPERTY, null, this.procedures));

    }
    
    protected void setFunctions(List<Table> newFuncs) {
        this.functions.clear();
        this.functions.addAll(newFuncs);
        firePropertyChange(new PropertyChangeEvent(this, FUNCTIONS_PROPERTY, null, this.functions));

    }

    protected void setConnectionUrl(String connectionUrl) {
        this.connectionUrl = connectionUrl;
    }

    protected void setModelProperties(String modelProperties) {
        this.modelProperties = modelProperties;
    }

    protected void setEncryptedModelProperties(String encryptedModelProperties) {
        this.encryptedModelProperties = encryptedModelProperties;
    }

    /**
     * Picks the parser by template name, ignoring case: "ldap" and "snowflake" get their own
     * parsers, and anything else, including a null template, uses SchemaPropertiesParser. A null
     * or empty string resets the map to an empty one.
     */
    protected void setProperties(String propertiesString) {
        if(propertiesString != null && !propertiesString.isEmpty()) {
        	if ("ldap".equalsIgnoreCase(this.getTemplateName())) { // LDAP connection properties use their own parser
        		this.properties = new LDAPSchemaPropertiesParser().parse(propertiesString);
        	} else if ("snowflake".equalsIgnoreCase(this.getTemplateName())) { // Snowflake connection property may be missing 'check-valid-connection-sql' property
            	this.properties = new SnowflakeSchemaPropertiesParser().parse(propertiesString);            		
        	} else {
	        	this.properties = new SchemaPropertiesParser().parse(propertiesString);
        	}
        } else {
        	this.properties = new HashMap<>();
        }
    }

    /**
     * Uses the same parser choice and empty-input handling as setProperties, but stores into the
     * separate encrypted map.
     */
    protected void setEncryptedProperties(String encryptedPropertiesString) {
        if(encryptedPropertiesString != null && !encryptedPropertiesString.isEmpty()) {
        	if ("ldap".equalsIgnoreCase(this.getTemplateName())) { // LDAP connection properties use their own parser
        		this.encryptedProperties = new LDAPSchemaPropertiesParser().parse(encryptedPropertiesString);
        	} else if ("snowflake".equalsIgnoreCase(this.getTemplateName())) { // Snowflake connection property may be missing 'check-valid-connection-sql' property
            	this.encryptedProperties = new SnowflakeSchemaPropertiesParser().parse(encryptedPropertiesString);            		
        	} else {
	        	this.encryptedProperties = new SchemaPropertiesParser().parse(encryptedPropertiesString);
        	}
        } else {
        	this.encryptedProperties = new HashMap<>();
        }
    }

    protected void setTranslatorProperties(String translatorProperties) {
        this.translatorProperties = translatorProperties;
    }

    protected void setEncryptedTranslatorProperties(String encryptedTranslatorProperties) {
        this.encryptedTranslatorProperties = encryptedTranslatorProperties;
    }

    /**
     * Removal relies on Table.equals, which compares schema-qualified full names, so a different
     * Table object with the same schema and name is also removed. An event fires even when nothing
     * matched.
     */
    protected void removeTable(Table table) {
        this.tables.remove(table);
        firePropertyChange(new PropertyChangeEvent(this, TABLES_PROPERTY, null, this.tables));
    }

    protected void removeProcedure(Table procedure) {
        this.procedures.remove(procedure);
        firePropertyChange(new PropertyChangeEvent(this, PROCEDURES_PROPERTY, null, this.procedures));
    }

    protected void removeFunction(Table function) {
        this.functions.remove(function);
        firePropertyChange(new PropertyChangeEvent(this, FUNCTIONS_PROPERTY, null, this.functions));
    }

    public boolean isFailed() {
        return failed;
    }

    /**
     * Looks only at the child tables, procedures and functions, each counted as failed when its
     * definition's state is FAILED; the schema's own failed flag plays no part.
     */
    public boolean containsFailedResources() {
        if(tables.stream().anyMatch(Table::isFailed) ||
                procedures.stream().anyMatch(Table::isFailed) ||
                functions.stream().anyMatch(Table::isFailed)) {
            return true;
        }
        return false;
    }

    /**
     * The old value is captured before the write, so the event carries both the previous and the
     * new flag.
     */
    public void setFailed(boolean failed) {
        Boolean oldFailed = this.failed;
        this.failed = failed;
        firePropertyChange(new PropertyChangeEvent(this, FAILED_PROPERTY, oldFailed, failed));
    }

    @Override
    public String getPresentation() {
        return PresentableUtils.getAuditLogPresentation(getName());
    }
}
