/*
 * Keeps an in-memory model of the regular and virtual schemas reachable through SchemaApi and
 * mirrors changes made through this service into that model. The constructor registers the service
 * as a structure listener with DatasourceService and loads the model once without sending an
 * event. Most changing operations call the api first and then either patch the affected Schema in
 * place or rebuild everything through doRefreshModel, after which they send
 * EVENTTOPIC_VIRTUAL_SCHEMA_CHANGED on the event broker. A rebuild clears both lists, collects and
 * sorts them, flags the schema named by the DWH alias, attaches view, procedure and function
 * definitions, and adds placeholder objects for definitions left over after matching. Separate
 * methods build the dv sync view of schemas, adding created, dropped and changed views and
 * procedures to them.
 */
package com.tellenia.dv.gui.admin.backend.Schemas;

import com.tellenia.dv.export.attr.Attr;
import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.Schemas.Table.Type;
import com.tellenia.dv.gui.admin.backend.jdbc.SchemaApi;
import com.tellenia.dv.gui.admin.backend.utils.CollectionUtils;
import com.tellenia.dv.gui.admin.backend.utils.JDBCUtils;
import com.tellenia.dv.gui.admin.backend.utils.SelectStatmentBuilder;
import com.tellenia.dv.gui.admin.backend.utils.TableInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.sql.DataSource;

import org.eclipse.e4.core.services.events.IEventBroker;

public class SchemaService implements IDataSourceStructureListener {

	public static final String STANDARD_VIRTUAL_SCHEMA = "views";
	private DatasourceService datasourceService;
	/**
	 * Name of the schema flagged as DWH. It is read from datasourceService at construction and
	 * again in onStructureChanged, and getDwhSchema looks it up by exact, case-sensitive name.
	 */
	private String dwhAliasName;
	private IEventBroker eventBroker;
	/**
	 * Cleared and refilled by every rebuild and sorted afterwards; getSchemas hands out this same
	 * list, so holders of it see each rebuild.
	 */
	private final List<Schema> schemas = new ArrayList<Schema>();
	private final List<VirtualSchema> virtualSchemas = new ArrayList<VirtualSchema>();
	/**
	 * Null until the first rebuild has run; each rebuild builds it from the freshly collected
	 * schemas and virtual schemas.
	 */
	private Schema publishedObjectsSchema;
	private SchemaApi api;

	/**
	 * The api must exist before refreshModel(false) uses it, and passing false means no event is
	 * sent while the service is still being built.
	 */
	public SchemaService(DataSource dataSource, DatasourceService datasourceService, IEventBroker eventBroker) throws BackEndException {
		this.api = new SchemaApi(dataSource);
		this.datasourceService = datasourceService;
		this.eventBroker = eventBroker;
		datasourceService.addListener(this);
		dwhAliasName = datasourceService.getDwhAlias();
		refreshModel(false);
	}

	public void createVirtualView(VirtualSchema schema, TableInfo tableInfo, boolean asteriskSqlProjection) throws BackEndException {
		createVirtualViews(schema, Collections.singletonList(tableInfo), asteriskSqlProjection);
	}

	/**
	 * Existing view names are collected in upper case so name clashes are found regardless of
	 * case. The same list goes to every doCreateView call, which appends each name it creates, so
	 * two tables with the same simple name in one batch get distinct views. The model is rebuilt
	 * once after all views exist, and one event carries the schema name.
	 */
	public void createVirtualViews(VirtualSchema schema, List<TableInfo> tablesInfo, boolean asteriskSqlProjection) throws BackEndException {
		String virtualSchemaName = schema.getName();
		List<String> schemaViews = new ArrayList<String>();
		for (Table view : schema.getTables()) {
			schemaViews.add(view.getName().toUpperCase());
		}

		for (TableInfo tableInfo : tablesInfo) {
			doCreateView(tableInfo, virtualSchemaName, schemaViews, asteriskSqlProjection);
		}
		doRefreshModel();
		onVirtualSchemaChanged(virtualSchemaName);
	}

	private void doCreateView(TableInfo tableInfo, String virtualSchemaName, List<String> schemaViews, boolean asteriskSqlProjection) throws BackEndException {
		String tableFullName = tableInfo.getFullName();
		String tableSimpleName = JDBCUtils.getTableSimpleName(tableFullName);
		String viewName = tableSimpleName;

		// On a clash a numeric suffix is tried from 1 upward: with ORDERS and ORDERS_1 already
		// present, ORDERS_1 is taken, ORDERS_2 is free, so the view is named ORDERS_2. Only the
		// comparison is upper-cased; the view keeps the table's own case.
		if (schemaViews.contains(viewName.toUpperCase())) {
			String currentName;
			for (int i = 1; schemaViews.contains((currentName = String.format("%s_%d", viewName, i)).toUpperCase()); i++) {
			}
			viewName = currentName;
		}
		SelectStatmentBuilder selectStatmentBuilder = new SelectStatmentBuilder(tableFullName);
		String select;
		// The asterisk form uses the builder without a column list. The other branch looks up the
		// table through getTable, which reloads that schema from the api, and lists its columns
		// explicitly.
		if (asteriskSqlProjection) {
			select = selectStatmentBuilder.toString();
		}
		else {
			String tableSchemaName = JDBCUtils.getSchemaName(tableFullName);
			Table table = getTable(tableSchemaName, tableSimpleName, tableInfo.getType());
			List<Column> tableColumnNames = getTableColumns(table);
			selectStatmentBuilder.setColumns(tableColumnNames);
			select = selectStatmentBuilder.toString();
		}
		api.createView(virtualSchemaName, viewName, select);
		// Recording the new name lets the next table in the same batch see it as taken.
		schemaViews.add(viewName.toUpperCase());
	}

	/**
	 * Delivers the topic synchronously through IEventBroker.send. Callers pass a schema name, an
	 * object name, or null after a full refresh.
	 */
	private void onVirtualSchemaChanged(String viewName) {
		eventBroker.send("EVENTTOPIC_VIRTUAL_SCHEMA_CHANGED", viewName);
	}

	/**
	 * Removes the table from the cached regular schema instead of rebuilding the model; a schema
	 * that is not in the cache is skipped quietly.
	 */
	public void dropTable(Table table) throws BackEndException {
		api.dropTable(table.getFullName());
		Schema schema = getSchema(table.getSchemaName());
		if (schema != null) {
			schema.removeTable(table);
		}
		onVirtualSchemaChanged(table.getName());
	}

	/**
	 * Looks the schema up among the virtual schemas, ignoring case, and removes only the one view
	 * from the cache.
	 */
	public void dropVirtualView(Table table) throws BackEndException {
		api.dropView(table.getFullName());
		Schema schema = getVirtualSchema(table.getSchemaName());
		if (schema != null) {
			schema.removeTable(table);
		}
		onVirtualSchemaChanged(table.getName());
	}

	public void dropVirtualProcedure(Table procedure) throws BackEndException {
		api.dropProcedure(procedure.getFullName());
		Schema schema = getVirtualSchema(procedure.getSchemaName());
		if (schema != null) {
			schema.removeProcedure(procedure);
		}
		onVirtualSchemaChanged(procedure.getName());
	}

	/**
	 * The cached object is removed only from a virtual schema; a function held by a regular schema
	 * stays in the model until the next rebuild.
	 */
	public void dropFunction(Table function) throws BackEndException {
		api.dropFunction(function.getFullName());
		Schema schema = getVirtualSchema(function.getSchemaName());
		if (schema != null) {
			schema.removeFunction(function);
		}
		onVirtualSchemaChanged(function.getName());
	}

	/**
	 * Returns null when no schema carries exactly the alias name; hasDWH depends on that.
	 */
	public Schema getDwhSchema() {
		return getSchema(dwhAliasName);
	}

	public String getDwhNameInSource() throws BackEndException {
		return api.getCurrentDWH().getNameInSource();
	}

	/**
	 * Exact, case-sensitive match, unlike getVirtualSchema. A null name matches nothing and yields
	 * null.
	 */
	public Schema getSchema(String name) {
		for (Schema schema : schemas) {
			if (schema.getName().equals(name)) {
				return schema;
			}
		}
		return null;
	}

	/**
	 * Case-insensitive match; name must not be null because it is upper-cased.
	 */
	public VirtualSchema getVirtualSchema(String name) {
		for (VirtualSchema schema : virtualSchemas) {
			if (schema.getName().toUpperCase().equals(name.toUpperCase())) {
				return schema;
			}
		}
		return null;
	}

	public Schema getPublishedObjectsSchema() {
		return publishedObjectsSchema;
	}

	/**
	 * Returns the internal list itself, not a copy.
	 */
	public List<Schema> getSchemas() {
		return schemas;
	}

	public List<VirtualSchema> getVirtualSchemas() {
		return virtualSchemas;
	}

	/**
	 * A null template yields an immutable empty list. Otherwise the result is a new list, and
	 * schemas whose template name is null never match because equalsIgnoreCase(null) is false.
	 */
	public List<Schema> getSchemasByTemplate(String templateName) {
		if (templateName == null) {
			return Collections.emptyList();
		}
		List<Schema> fileSources = new ArrayList<>();
		for (Schema schema : schemas) {
			if (templateName.equalsIgnoreCase(schema.getTemplateName())) {
				fileSources.add(schema);
			}
		}
		return fileSources;
	}

	public List<Schema> getSchemasByTranslator(String translatorName) {
		if (translatorName == null) {
			return Collections.emptyList();
		}
		List<Schema> fileSources = new ArrayList<>();
		for (Schema schema : schemas) {
			if (translatorName.equalsIgnoreCase(schema.getTranslatorName())) {
				fileSources.add(schema);
			}
		}
		return fileSources;
	}

	/**
	 * Splits the full name into schema and simple name; the api takes the simple table name first
	 * and then the schema.
	 */
	public List<String> getTableColumnNames(String fullTableName, boolean skipNonComparable, boolean fullName) throws BackEndException {
		return api.getColumnNames(JDBCUtils.getTableSimpleName(fullTableName), JDBCUtils.getSchemaName(fullTableName), skipNonComparable, fullName);
	}

	public boolean hasDWH() {
		if (getDwhSchema() != null) {
			return true;
		}
		return false;
	}

	public synchronized void refreshModel() throws BackEndException {
		refreshModel(true);
	}

	/**
	 * Only the public overload notifies, and it uses a null payload because the whole model
	 * changed.
	 */
	private synchronized void refreshModel(boolean notify) throws BackEndException {
		doRefreshModel();
		if (notify) {
			onVirtualSchemaChanged(null);
		}
	}

	private void doRefreshModel() throws BackEndException {
		// Both lists and the published schema are reset, so the model after this call holds only
		// what this load returns.
		schemas.clear();
		virtualSchemas.clear();
		publishedObjectsSchema = null;

		api.collectSchemas(schemas, virtualSchemas);
		// The published schema is derived from the lists just collected, so this must follow
		// collectSchemas.
		publishedObjectsSchema = api.createPublishedSchema(schemas, virtualSchemas);

		Collections.sort(schemas);
		Collections.sort(virtualSchemas);
		// The DWH flag has to be set again on every rebuild because the collected Schema objects
		// are new.
		Schema dwhSchema = getDwhSchema();
		if (dwhSchema != null) {
			dwhSchema.setDwh(true);
		}

		// Each map is fetched once and keyed by full object name, and it is matched
		// case-insensitively against the loaded objects. The placeholder loops further down add
		// one object for every entry the map holds when they run.
		Map<String, ViewDefinition> viewDefs = api.getViewDefinitions();
		Map<String, Definition> procDefs = api.getProcedureDefinitions();
		Map<String, Definition> funcDefs = api.getFunctionDefinitions();

		for (VirtualSchema vSchema : virtualSchemas) {
			for (Table table : vSchema.getTables()) {
				ViewDefinition def = CollectionUtils.peekIgnoreCase(viewDefs, table.getFullName());
				if (def != null) {
					table.setDefinition(def);
				}
			}
			for (Table proc : vSchema.getProcedures()) {
				Definition def = CollectionUtils.peekIgnoreCase(procDefs, proc.getFullName());
				if (def != null) {
					proc.setDefinition(def);
				}
			}
			for (Table func : vSchema.getFunctions()) {
				Definition def = CollectionUtils.peekIgnoreCase(funcDefs, func.getFullName());
				if (def != null) {
					func.setDefinition(def);
				}
			}
		}

		// Regular schemas receive only function definitions; view and procedure definitions apply
		// only to virtual schemas.
		for (Schema schema : schemas) {
			for (Table func : schema.getFunctions()) {
				Definition def = CollectionUtils.peekIgnoreCase(funcDefs, func.getFullName());
				if (def != null) {
					func.setDefinition(def);
				}
			}
		}

		// find objects that could not upload or parse
		for (Entry<String, ViewDefinition> viewDefEntry : viewDefs.entrySet()) {
			// Each entry becomes a placeholder of type VIRTUAL_VIEW with empty strings and -1L,
			// carrying its definition. Entries whose schema is not a known virtual schema, looked
			// up without regard to case, are skipped.
			String schema = JDBCUtils.getSchemaName(viewDefEntry.getKey());
			String viewName = JDBCUtils.getTableSimpleName(viewDefEntry.getKey());
			VirtualSchema virtualSchema = getVirtualSchema(schema);
			if (virtualSchema != null) {
				Table failedView = new Table(schema, viewName, Type.VIRTUAL_VIEW, "", "", -1L, "");
				failedView.setDefinition(viewDefEntry.getValue());
				virtualSchema.addTable(failedView);
			}
		}

		for (Entry<String, Definition> procDefEntry : procDefs.entrySet()) {
			String schema = JDBCUtils.getSchemaName(procDefEntry.getKey());
			String procName = JDBCUtils.getTableSimpleName(procDefEntry.getKey());
			VirtualSchema virtualSchema = getVirtualSchema(schema);
			if (virtualSchema != null) {
				// Procedure and function placeholders pass null where view placeholders pass an
				// empty string.
				Table failedProc = new Table(schema, procName, Type.PROCEDURE, "", null, -1L, "");
				failedProc.setDefinition(procDefEntry.getValue());
				virtualSchema.addProcedure(failedProc);
			}
		}

		for (Entry<String, Definition> procDefEntry : funcDefs.entrySet()) {
			String schema = JDBCUtils.getSchemaName(procDefEntry.getKey());
			String procName = JDBCUtils.getTableSimpleName(procDefEntry.getKey());
			VirtualSchema virtualSchema = getVirtualSchema(schema);
			if (virtualSchema != null) {
				Table failedFunc = new Table(schema, procName, Type.FUNCTION, "", null, -1L, "");
				failedFunc.setDefinition(procDefEntry.getValue());
				virtualSchema.addFunction(failedFunc);
			}
		}
	}

	/**
	 * Returns the object from the rebuilt model, found without regard to case; the result is null
	 * if no virtual schema of that name exists after the reload.
	 */
	public VirtualSchema createVirtualSchema(String name) throws BackEndException {
		api.createVirtualSchema(name);
		doRefreshModel();
		onVirtualSchemaChanged(name);
		return getVirtualSchema(name);
	}

	/**
	 * Contents are dropped by name before the schema itself is dropped by id. The event carries
	 * the schema's name as held by the passed object.
	 */
	public void dropVirtualSchema(VirtualSchema schema) throws BackEndException {
		cleanUpVirtualSchemaContent(schema);
		api.dropVirtualSchema(schema.getId());
		doRefreshModel();
		onVirtualSchemaChanged(schema.getName());
	}

	private void cleanUpVirtualSchemaContent(VirtualSchema schema) throws BackEndException {
		// Reloading first means objects created since the last rebuild are dropped too.
		refreshSchema(schema);
		for (Table view : schema.getTables()) {
			api.dropView(schema.getName(), view.getName());
		}
		for (Table proc : schema.getProcedures()) {
			api.dropProcedure(schema.getName(), proc.getName());
		}
		for (Table func : schema.getFunctions()) {
			api.dropFunction(schema.getName(), func.getName());
		}
	}

	/**
	 * Replaces the three lists on the given object in place, so the cached Schema keeps its
	 * identity. Virtual schemas get all definitions, non-system regular schemas get function
	 * definitions, and system schemas get none.
	 */
	public void refreshSchema(Schema schema) throws BackEndException {
		schema.setProcedures(api.getProcedures(schema));
		schema.setFunctions(api.getFunctions(schema));
		schema.setTables(api.getTables(schema));

		if (schema instanceof VirtualSchema) {
			refreshDefinitions((VirtualSchema) schema);
		}
		else {
			if (schema.isNotSystem()) {
				refreshSchemaFuncDefinitions(schema);
			}
		}
	}

	/**
	 * Copies the new tables into the existing published schema object rather than replacing the
	 * reference, so holders of that object see them. A rebuild must have set
	 * publishedObjectsSchema beforehand.
	 */
	public void refreshPublishedSchema() throws BackEndException {
		PublishedObjectsSchema tmp = api.createPublishedSchema(schemas, virtualSchemas);
		publishedObjectsSchema.setTables(tmp.getTables());
	}

	/**
	 * Builds the published set from the cached lists and stores its tables on the supplied schema
	 * instead of the cached one.
	 */
	public void refreshPublishedSchema(Schema schema) throws BackEndException {
		PublishedObjectsSchema tmp = api.createPublishedSchema(schemas, virtualSchemas);
		schema.setTables(tmp.getTables());
	}

	/**
	 * Does the same as the definition step of doRefreshModel for one schema. The placeholder loops
	 * compare the schema name exactly and with case, whereas the rebuild uses the case-insensitive
	 * getVirtualSchema.
	 */
	public void refreshDefinitions(VirtualSchema virtualSchema) throws BackEndException {
		// Refresh all definitions 
		Map<String, ViewDefinition> viewDefs = api.getViewDefinitions();
		Map<String, Definition> procDefs = api.getProcedureDefinitions();
		Map<String, Definition> funcDefs = api.getFunctionDefinitions();

		for (Table table : virtualSchema.getTables()) {
			ViewDefinition def = CollectionUtils.peekIgnoreCase(viewDefs, table.getFullName());
			if (def != null) {
				table.setDefinition(def);
			}
		}
		for (Table proc : virtualSchema.getProcedures()) {
			Definition def = CollectionUtils.peekIgnoreCase(procDefs, proc.getFullName());
			if (def != null) {
				proc.setDefinition(def);
			}
		}
		for (Table func : virtualSchema.getFunctions()) {
			Definition def = CollectionUtils.peekIgnoreCase(funcDefs, func.getFullName());
			if (def != null) {
				func.setDefinition(def);
			}
		}

		for (Entry<String, ViewDefinition> viewDefEntry : viewDefs.entrySet()) {
			String schema = JDBCUtils.getSchemaName(viewDefEntry.getKey());
			if (virtualSchema.getName().equals(schema)) {
				String viewName = JDBCUtils.getTableSimpleName(viewDefEntry.getKey());
				Table failedView = new Table(schema, viewName, Type.VIRTUAL_VIEW, "", "", -1L, "");
				failedView.setDefinition(viewDefEntry.getValue());
				virtualSchema.addTable(failedView);
			}
		}

		for (Entry<String, Definition> procDefEntry : procDefs.entrySet()) {
			String schema = JDBCUtils.getSchemaName(procDefEntry.getKey());
			if (virtualSchema.getName().equals(schema)) {
				String procName = JDBCUtils.getTableSimpleName(procDefEntry.getKey());
				Table failedProc = new Table(schema, procName, Type.PROCEDURE, "", null, -1L, "");
				failedProc.setDefinition(procDefEntry.getValue());
				virtualSchema.addProcedure(failedProc);
			}
		}

		for (Entry<String, Definition> procDefEntry : funcDefs.entrySet()) {
			String schema = JDBCUtils.getSchemaName(procDefEntry.getKey());
			if (virtualSchema.getName().equals(schema)) {
				String procName = JDBCUtils.getTableSimpleName(procDefEntry.getKey());
				Table failedFunc = new Table(schema, procName, Type.FUNCTION, "", null, -1L, "");
				failedFunc.setDefinition(procDefEntry.getValue());
				virtualSchema.addFunction(failedFunc);
			}
		}
	}

	/**
	 * Function definitions are fetched lazily, only when the schema has at least one function and
	 * then only once.
	 */
	private void refreshSchemaFuncDefinitions(Schema schema) throws BackEndException {
		Map<String, Definition> funcDefs = null;
		for (Table func : schema.getFunctions()) {
			if (funcDefs == null) {
				funcDefs = api.getFunctionDefinitions();
			}
			Definition def = CollectionUtils.peekIgnoreCase(funcDefs, func.getFullName());
			if (def != null) {
				func.setDefinition(def);
			}
		}
	}

	/**
	 * The passed object is not updated; after the rebuild the model holds a new object under
	 * newName, and the event carries the old name.
	 */
	public void renameVirtualSchema(VirtualSchema schema, String newName) throws BackEndException {
		final String oldName = schema.getName();
		api.renameVirtualSchema(schema.getId(), newName);
		doRefreshModel();
		onVirtualSchemaChanged(oldName);
	}

	/**
	 * @param name
	 * @return true if object is published
	 * @throws BackEndException 
	 */
	public boolean isObjectPublished(String name) throws BackEndException {
		// Returns false before any rebuild, and otherwise compares full names exactly and with
		// case.
		if (publishedObjectsSchema == null) {
			return false;
		}
		for (Table table : publishedObjectsSchema.getTables()) {
			if (table.getFullName().equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Publish table or schema
	 * @param name
	 * @throws BackEndException 
	 */
	public void publishObject(String name) throws BackEndException {
		// The cached published schema that isObjectPublished reads is not updated here;
		// refreshPublishedSchema or a rebuild does that.
		api.publishObject(name);
	}

	/**
	 * Unpublish table or schema
	 * @param name
	 * @throws BackEndException 
	 */
	public void unpublishObject(String name) throws BackEndException {
		api.unpublishObject(name);
	}

	public String getDataCatalogAttribute(String resourceName, String attribute) throws BackEndException {
		return api.getDataCatalogAttribute(resourceName, attribute);
	}

	public void setDataCatalogAttribute(String resourceName, String attribute, String attributeValue) throws BackEndException {
		// A null or empty value removes the attribute instead of storing an empty one.
		if (attributeValue == null || attributeValue.isEmpty()) {
			api.removeDataCatalogAttribute(resourceName, attribute);
		}
		else {
			api.setDataCatalogAttribute(resourceName, attribute, attributeValue);
		}
	}

	public List<Attr> getAttrs() throws BackEndException {
		return api.getAttrs();
	}

	public Set<String> getPublishedObjects() throws BackEndException {
		return api.getPublishedObjects();
	}

	/**
	 * The database is updated first, so if the api throws, the cached description keeps its old
	 * value.
	 */
	public void setRemark(Table table, String remark) throws BackEndException {
		api.setRemark(table.getFullName(), remark);
		table.setDescription(remark);
	}

	public void setRemark(Column column, String remark) throws BackEndException {
		api.setRemark(column.getFullName(), remark);
		column.setDescription(remark);
	}

	private boolean hasSchema(String name) {
		for (Schema schema : schemas) {
			if (schema.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Parameters are loaded once and kept as the object's columns; null means not loaded yet, and
	 * an empty list is kept without reloading.
	 */
	public List<Column> getProcedureParameters(Table proc) throws BackEndException {
		if (proc.getType() != Type.PROCEDURE) {
			throw new BackEndException("Illegal argument");
		}
		if (proc.getColumns() == null) {
			proc.setColumns(api.getProcedureParams(proc));
		}
		return proc.getColumns();
	}

	public List<Column> getFunctionParameters(Table func) throws BackEndException {
		if (!func.isFunction()) {
			throw new BackEndException("Illegal argument");
		}
		if (func.getColumns() == null) {
			func.setColumns(api.getFunctionParams(func));
		}
		return func.getColumns();
	}

	/**
	 * Rejects procedures and functions and lazily loads columns for every other type; the loaded
	 * list stays cached on the table.
	 */
	public List<Column> getTableColumns(Table table) throws BackEndException {
		if (table.getType() == Type.PROCEDURE || table.getType() == Type.FUNCTION) {
			throw new BackEndException("Illegal argument");
		}
		if (table.getColumns() == null) {
			table.setColumns(api.getColumns(table));
		}
		return table.getColumns();
	}

	public List<Index> getTableIndexes(Table table) throws BackEndException {
		if (table.getIndexes() == null) {
			table.setIndexes(api.getIndexes(table));
		}
		return table.getIndexes();
	}

	/**
	 * Creates one index per entry, then drops the cached list so the next getTableIndexes call
	 * reloads it from the api.
	 */
	public void createTableIndexes(Table table, List<Index> indexes) throws BackEndException {
		for (Index idx : indexes) {
			api.createTableIndex(idx.getColumnName(), idx.getKind().toString(), table.getFullName());
		}
		table.setIndexes(null);
	}

	/**
	 * Unlike createTableIndexes, this leaves the cached index list on the table as it is.
	 */
	public void removeTableIndexes(Table table, List<Index> indexesToRemove) throws BackEndException {
		for (Index idx : indexesToRemove) {
			api.dropIndexByName(table.getFullName(), idx.getIndexName());
		}
	}

	/**
	 * A failed rebuild is swallowed, and the method goes on with whatever the model holds. It then
	 * moves the DWH flag from the old alias to the current one and sends
	 * EVENTTOPIC_STRUCTURE_CHANGED with dwhAliasChanged as payload.
	 */
	@Override
	public void onStructureChanged(boolean dwhAliasChanged) {
		try {
			refreshModel(false);
		}
		catch (BackEndException e) {
		}
		// clear the DWH flag of the previous alias before applying the current one
		Schema dwhSchema = getDwhSchema();
		if (dwhSchema != null) {
			dwhSchema.setDwh(false);
		}

		// The alias is read only after the flag was cleared, so the lookup above still used the
		// previous alias.
		dwhAliasName = datasourceService.getDwhAlias();
		dwhSchema = getDwhSchema();
		if (dwhSchema != null) {
			dwhSchema.setDwh(true);
		}
		eventBroker.send("EVENTTOPIC_STRUCTURE_CHANGED", new Boolean(dwhAliasChanged));
	}

	/**
	 * ADD replaces any regular schema of the same exact name with a freshly read one and sorts
	 * again. DELETE removes a regular schema, or else a virtual schema matched without regard to
	 * case. ADD and DELETE then send EVENTTOPIC_STRUCTURE_CHANGED with false, and read errors in
	 * ADD are swallowed before that event.
	 */
	@Override
	public void onSchemaChanged(String schemaName, Action action) {
		switch (action) {
		case ADD:
			try {
				Schema schema = getSchema(schemaName);
				if (schema != null) {
					schemas.remove(schema);
				}
				schemas.add(api.readSchema(schemaName));
				Collections.sort(schemas);
			}
			catch (BackEndException e) {
			}
			break;
		case DELETE: {
			Schema schema = getSchema(schemaName);
			if (schema != null) {
				schemas.remove(schema);
			}
			else {
				schema = getVirtualSchema(schemaName);
				if (schema != null) {
					virtualSchemas.remove(schema);
				}
			}
			break;
		}
		case REFRESH:
			try {
				// REFRESH copies the fresh lists and the failed flag into the cached object,
				// keeping its identity, and leaves unknown schemas alone.
				Schema tempSchema = api.readSchema(schemaName);
				Schema schema = getSchema(schemaName);
				if (schema == null) {
					return;
				}
				schema.setProcedures(tempSchema.getProcedures());
				schema.setFunctions(tempSchema.getFunctions());
				schema.setTables(tempSchema.getTables());
				schema.setFailed(tempSchema.isFailed());
			}
			catch (BackEndException e) {
			}
			// Returning here means REFRESH never sends the structure event.
			return;
		default:
			break;
		}
		eventBroker.send("EVENTTOPIC_STRUCTURE_CHANGED", new Boolean(false));
	}

	/**
	 * Reads the alias from datasourceService at call time instead of using the cached
	 * dwhAliasName.
	 */
	@Deprecated
	public Schema getDwhSchemaStub() throws BackEndException {
		return api.readSchemaDescription(datasourceService.getDwhAlias());
	}

	/**
	 * Searches regular schemas first, then virtual ones, matching the procedure name without
	 * regard to case. It uses the cached lists without reloading them.
	 */
	public Table getProcedure(String schemaName, String procedureName) {
		Schema schema = getSchema(schemaName);
		if (schema == null) {
			schema = getVirtualSchema(schemaName);
		}
		if (schema != null) {
			for (Table procedure : schema.getProcedures()) {
				if (procedure.getName().equalsIgnoreCase(procedureName)) {
					return procedure;
				}
			}
		}			
		return null;
	}

	/**
	 * The found schema is reloaded from the api on every call before the search. A table whose
	 * name matches ignoring case is returned if its type is VIRTUAL_VIEW or the requested type, so
	 * a virtual view is returned whatever type was asked for.
	 */
	public Table getTable(String schemaName, String viewName, Table.Type type) throws BackEndException {
		Schema schema = getSchema(schemaName);
		if (schema == null) {
			schema = getVirtualSchema(schemaName);
		}
		if (schema != null) {
			refreshSchema(schema);
			for (Table table : schema.getTables()) {
				if (table.getName().equalsIgnoreCase(viewName) && (table.getType() == Type.VIRTUAL_VIEW || table.getType() == type)) {
					return table;
				}
			}
		}
		return null;
	}

	public void importView(String text) throws BackEndException {
		api.importView(text);
	}

	public void refreshSchemaMetadata(Schema schema) throws BackEndException {
		api.refreshSchema(schema.getName());
	}

	public Schema readSchema(String schemaName) throws BackEndException {
		return api.readSchema(schemaName);
	}

	/**
	 * Uses the cached alias, which onStructureChanged keeps up to date.
	 */
	public Schema readDwhSchema() throws BackEndException {
		return api.readSchema(dwhAliasName);
	}
	/**
	 * Views are added first and procedures second. fetchViews may append CHANGED schemas to the
	 * list, and fetchProcs then runs over the list including them.
	 */
	public List<VirtualSchema> getDvSyncSchemas() throws BackEndException {
		List<VirtualSchema> dvSyncSchemas = api.getDvSyncSchemas();
		fetchViews(dvSyncSchemas);
		fetchProcs(dvSyncSchemas);
		return dvSyncSchemas;
	}

	private void fetchViews(List<VirtualSchema> dvSyncSchemas) throws BackEndException {
		Map<String, List<Table>> dvSyncSchemasToViewsCreatedMap = api.getDvSyncSchemasToViewsCreatedMap();
		Map<String, List<Table>> dvSyncSchemasToViewsDroppedMap = api.getDvSyncSchemasToViewsDroppedMap();
		Map<String, List<Table>> dvSyncSchemasToViewsChangedMap = api.getDvSyncSchemasToViewsChangedMap();

		addObjects(dvSyncSchemas, dvSyncSchemasToViewsCreatedMap, dvSyncSchemasToViewsDroppedMap, dvSyncSchemasToViewsChangedMap, Type.VIRTUAL_VIEW);
	}

	private void fetchProcs(List<VirtualSchema> dvSyncSchemas) throws BackEndException {
		Map<String, List<Table>> dvSyncSchemasToProcsCreatedMap = api.getDvSyncSchemasToProcsCreatedMap();
		Map<String, List<Table>> dvSyncSchemasToProcsDroppedMap = api.getDvSyncSchemasToProcsDroppedMap();
		Map<String, List<Table>> dvSyncSchemasToProcsChangedMap = api.getDvSyncSchemasToProcsChangedMap();

		addObjects(dvSyncSchemas, dvSyncSchemasToProcsCreatedMap, dvSyncSchemasToProcsDroppedMap, dvSyncSchemasToProcsChangedMap, Type.PROCEDURE);
	}

	/**
	 * Collects every schema name found in the three maps, except sync_dv. For each listed schema,
	 * the created, dropped and changed objects of that name are all added to it, as tables for
	 * VIRTUAL_VIEW and as procedures otherwise, and the name is struck off. Example: maps naming A
	 * and B with only A listed leaves B, which is appended as a new DvSyncSchema of type CHANGED
	 * holding B's objects.
	 */
	private void addObjects(List<VirtualSchema> dvSyncSchemas, Map<String, List<Table>> dvSyncSchemasToObjectsCreatedMap, Map<String, List<Table>> dvSyncSchemasToObjectsDroppedMap,
			Map<String, List<Table>> dvSyncSchemasToObjectsChangedMap, Type type) {
		Set<String> allChangedSchemas = new HashSet<String>();
		allChangedSchemas.addAll(dvSyncSchemasToObjectsCreatedMap.keySet());
		allChangedSchemas.addAll(dvSyncSchemasToObjectsDroppedMap.keySet());
		allChangedSchemas.addAll(dvSyncSchemasToObjectsChangedMap.keySet());
		// sync_dv never gets a CHANGED schema of its own, though a listed schema of that name
		// still receives its objects in the loop below.
		allChangedSchemas.remove("sync_dv");
		for (VirtualSchema virtualSchema : dvSyncSchemas) {
			List<Table> newObjects = dvSyncSchemasToObjectsCreatedMap.get(virtualSchema.getName());
			if (newObjects != null) {
				if (type == Type.VIRTUAL_VIEW) {
					virtualSchema.addTables(newObjects);
				}
				else {
					virtualSchema.addProcedures(newObjects);
				}
				if (allChangedSchemas.contains(virtualSchema.getName())) {
					allChangedSchemas.remove(virtualSchema.getName());
				}
			}
			List<Table> droppedObjects = dvSyncSchemasToObjectsDroppedMap.get(virtualSchema.getName());
			if (droppedObjects != null) {
				if (type == Type.VIRTUAL_VIEW) {
					virtualSchema.addTables(droppedObjects);
				}
				else {
					virtualSchema.addProcedures(droppedObjects);
				}
				if (allChangedSchemas.contains(virtualSchema.getName())) {
					allChangedSchemas.remove(virtualSchema.getName());
				}
			}
			List<Table> changedObjects = dvSyncSchemasToObjectsChangedMap.get(virtualSchema.getName());
			if (changedObjects != null) {
				if (type == Type.VIRTUAL_VIEW) {
					virtualSchema.addTables(changedObjects);
				}
				else {
					virtualSchema.addProcedures(changedObjects);
				}
				if (allChangedSchemas.contains(virtualSchema.getName())) {
					allChangedSchemas.remove(virtualSchema.getName());
				}
			}
		}
		// When fetchProcs runs, a CHANGED schema appended by fetchViews is already listed, so its
		// procedures are added to that object rather than a second schema being created for the
		// same name.
		for (String schemaName : allChangedSchemas) {
			VirtualSchema changedDvSynchSchema = new DvSyncSchema(schemaName, DvSyncSchema.Type.CHANGED);
			if (type == Type.VIRTUAL_VIEW) {
				changedDvSynchSchema.addTables(dvSyncSchemasToObjectsCreatedMap.get(schemaName));
				changedDvSynchSchema.addTables(dvSyncSchemasToObjectsDroppedMap.get(schemaName));
				changedDvSynchSchema.addTables(dvSyncSchemasToObjectsChangedMap.get(schemaName));
			}
			else {
				changedDvSynchSchema.addProcedures(dvSyncSchemasToObjectsCreatedMap.get(schemaName));
				changedDvSynchSchema.addProcedures(dvSyncSchemasToObjectsDroppedMap.get(schemaName));
				changedDvSynchSchema.addProcedures(dvSyncSchemasToObjectsChangedMap.get(schemaName));
			}
			dvSyncSchemas.add(changedDvSynchSchema);
		}
	}

	/**
	 * Passes dryRun and the checked schemas straight to the api and returns its result list
	 * unchanged.
	 */
	public List<String> dvSyncSchemas(boolean dryRun, List<VirtualSchema> checkedSchemas) throws BackEndException {
		return api.dvSyncSchemas(dryRun, checkedSchemas);
	}

	public List<String> dvSyncTables(boolean dryRun, String schema, List<String> checkedViews, List<String> checkedProcs) throws BackEndException {
		return api.dvSyncTables(dryRun, schema, checkedViews, checkedProcs);
	}
}
