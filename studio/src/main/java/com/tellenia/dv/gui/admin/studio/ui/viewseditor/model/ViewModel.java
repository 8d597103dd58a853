/*
 * Holds the editable definition of a SQL view (name, virtual schema, source tables, output columns
 * and joins) and rebuilds a CREATE VIEW statement from it. Each mutator changes a list or field
 * and then calls the overridden firePropertyChange. That method first reruns updateModel, which
 * validates, clears the warnings and rebuilds the SQL, and only then hands the event to the
 * superclass. So toSQL, isValid and getWarnings already show the change when listeners are
 * notified. Child sources, columns and joins get one shared listener that forwards their own
 * events along the same path. Adding a source or column first runs checkSiblings, which gives it a
 * unique alias when its name clashes.
 */
package com.tellenia.dv.gui.admin.studio.ui.viewseditor.model;

import com.tellenia.dv.gui.admin.backend.Schemas.VirtualSchema;
import com.tellenia.dv.gui.admin.backend.utils.DomainBean;
import com.tellenia.dv.gui.admin.backend.utils.JDBCUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.databinding.observable.list.WritableList;

public class ViewModel extends DomainBean {

	/**
	 * Warning texts that generateSources adds to warnings, based on what JoinModelParser reports.
	 */
	private static final String WARN_CARTESIAN_PRODUCT = "Cartesian product is about to be created, but not allowed by default. You need manually add 'OPTION $ALLOW_CARTESIAN ALWAYS' to the generated SQL to allow Cartesian product.";
	private static final String WARN_IGNORED_JOINS = "Some join declarations ignored. This happens when trying to join a set of joined tables to a table, that is already in the set. If you want to make a self join, when table is joined to the copy of it self, please, duplicate a table and join original table to it's copy. Please visit context help for more information.";

	public static final String COLUMNS_PROPERTY = "columns";
	public static final String JOINS_PROPERTY = "joins";
	public static final String NAME_PROPERTY = "name";

	public static final String SCHEMA_PROPERTY = "schema";
	public static final String SOURCES_PROPERTY = "sources";
	public static final String VALID_PROPERTY = "valid";
	/**
	 * getColumns returns this same instance, so callers that modify it directly skip the listener
	 * wiring and SQL rebuild that addColumn performs.
	 */
	private final List<OutputColumn> columns = new WritableList();

	private final List<Join> joins = new WritableList();

	/**
	 * One listener instance is shared by all child sources, columns and joins, because
	 * removePropertyChangeListener needs this same reference to detach it.
	 */
	private final PropertyChangeListener LISTENER = new PropertyChangeListener() {

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// "ignored" events are not forwarded and do not trigger a model update
			if (!"ignored".equals(evt.getPropertyName())) {
				// Goes through the overridden firePropertyChange, so a child edit such as changing
				// an alias rebuilds the SQL before the event is fired again from this model.
				firePropertyChange(evt);
			}
		}
	};

	private String name = "NewView";
	private String outputSQL;

	private VirtualSchema schema;
	private List<Source> sources = new WritableList();

	private boolean valid;
	private String validationMessage;

	private final List<String> warnings = new ArrayList<String>();

	/**
	 * The schema is still null here, so the first update fails validation with "Virtual schema not
	 * defined" and leaves outputSQL as an empty string.
	 */
	public ViewModel() {
		// initial update
		updateModel();
	}

	/**
	 * Each source is alias-checked against the sources already present, including those added
	 * earlier in this loop, and only one SOURCES event is fired, after the loop.
	 */
	public void addAllSources(Collection<Source> newSources) {
		for (Source source : newSources) {
			checkSiblings(source);
			sources.add(source);
			source.addPropertyChangeListener(LISTENER);
		}
		firePropertyChange(new PropertyChangeEvent(this, SOURCES_PROPERTY,
				null, sources));
	}

	public void addColumn(OutputColumn column) {
		checkSiblings(column);

		columns.add(column);
		column.addPropertyChangeListener(LISTENER);

		firePropertyChange(new PropertyChangeEvent(this, COLUMNS_PROPERTY,
				null, columns));
	}

	/**
	 * Like addColumn, but checks each column against the ones added before it in the same call,
	 * and fires a single COLUMNS event.
	 */
	public void addColumns(List<OutputColumn> columnsToAdd) {
		for (OutputColumn column : columnsToAdd) {
			checkSiblings(column);

			columns.add(column);
			column.addPropertyChangeListener(LISTENER);
		}

		firePropertyChange(new PropertyChangeEvent(this, COLUMNS_PROPERTY,
				null, columns));
	}

	/**
	 * Joins are not checked when added; any join the parser has to skip shows up later as
	 * WARN_IGNORED_JOINS from generateSources.
	 */
	public void addJoin(Join join) {
		joins.add(join);
		join.addPropertyChangeListener(LISTENER);

		firePropertyChange(new PropertyChangeEvent(this, JOINS_PROPERTY, null,
				joins));
	}

	public void addSource(Source source) {
		checkSiblings(source);

		sources.add(source);

		source.addPropertyChangeListener(LISTENER);

		firePropertyChange(new PropertyChangeEvent(this, SOURCES_PROPERTY,
				null, sources));
	}

	/**
	 * If the copy has no alias and its context name matches an existing source, addSource's
	 * checkSiblings names it after the table. For example, a second "sales.orders" becomes
	 * "sales_orders_1". This gives the duplicate that WARN_IGNORED_JOINS asks for when making a
	 * self join.
	 */
	public void duplicateSource(Source source) {
		Source newSource = new Source(source.getTable(),
				source.getTableColumns());
		addSource(newSource);
	}

	public List<OutputColumn> getColumns() {
		return columns;
	}

	public List<Join> getJoins() {
		return joins;
	}

	public String getName() {
		return name;
	}

	public VirtualSchema getSchema() {
		return schema;
	}

	/**
	 * Needs a schema to be set. Unlike the name built in updateModel, this name is neither trimmed
	 * nor escaped.
	 */
	public String getFullName() {
		return schema.getName() + "." + name;
	}

	public List<Source> getSources() {
		return sources;
	}

	public String getValidationErrorMessage() {
		return validationMessage;
	}

	public List<String> getWarnings() {
		return warnings;
	}

	public boolean hasWarnings() {
		return !warnings.isEmpty();
	}

	public boolean isValid() {
		return valid;
	}

	public void removeColumn(List<OutputColumn> columnsToRemove) {
		for (OutputColumn column : columnsToRemove) {
			columns.remove(column);
			column.removePropertyChangeListener(LISTENER);
		}

		firePropertyChange(new PropertyChangeEvent(this, COLUMNS_PROPERTY,
				null, columns));
	}

	/**
	 * Fires the COLUMNS event even when the column was not in the list.
	 */
	public void removeColumn(OutputColumn column) {
		columns.remove(column);

		firePropertyChange(new PropertyChangeEvent(this, COLUMNS_PROPERTY,
				null, columns));
	}

	public void removeJoin(Join join) {
		joins.remove(join);

		firePropertyChange(new PropertyChangeEvent(this, JOINS_PROPERTY, null,
				joins));
	}

	/**
	 * Removes in cascade: output columns built on the source and joins that use it on either side
	 * go too. Matches are collected into separate lists first and removed with removeAll, because
	 * removing while iterating would throw ConcurrentModificationException.
	 */
	public void removeSource(Source sourceToRemove) {
		sources.remove(sourceToRemove);
		sourceToRemove.removePropertyChangeListener(LISTENER);

		// automatically remove all columns from the deleted source
		List<OutputColumn> columnsToRemove = new ArrayList<OutputColumn>();
		for (OutputColumn outputCol : columns) {
			if (outputCol.getColumn().getSource().equals(sourceToRemove)) {
				columnsToRemove.add(outputCol);
			}
		}
		columns.removeAll(columnsToRemove);

		// automatically remove joins, which use deleted sources
		List<Join> joinsToRemove = new ArrayList<Join>();
		for (Join join : joins) {
			if (join.getRightSource().equals(sourceToRemove)
					|| join.getLeftSource().equals(sourceToRemove)) {
				joinsToRemove.add(join);
			}
		}
		joins.removeAll(joinsToRemove);

		// All removals happen before any event is fired, so each of the three updateModel runs
		// sees the same final state.
		firePropertyChange(new PropertyChangeEvent(this, SOURCES_PROPERTY,
				null, sources));

		firePropertyChange(new PropertyChangeEvent(this, COLUMNS_PROPERTY,
				null, columns));

		firePropertyChange(new PropertyChangeEvent(this, JOINS_PROPERTY, null,
				joins));
	}

	/**
	 * Any string is accepted here; a blank name is caught by validate, and the name is trimmed
	 * only when the SQL is built.
	 */
	public void setName(String name) {
		String oldName = this.name;
		this.name = name;
		firePropertyChange(new PropertyChangeEvent(this, NAME_PROPERTY,
				oldName, name));
	}

	public void setSchema(VirtualSchema schema) {
		VirtualSchema oldSchema = this.schema;
		this.schema = schema;
		firePropertyChange(new PropertyChangeEvent(this, SCHEMA_PROPERTY,
				oldSchema, schema));
	}

	/**
	 * Returns the SQL cached by the last updateModel run; it is empty while the model is invalid.
	 */
	public String toSQL() {
		return outputSQL;
	}

	/**
	 * Acts only on a column with no alias whose context name is already used (case-insensitive).
	 * Example: adding a second ID from source "sales.orders". If "sales.orders_ID" is not found,
	 * the alias becomes "sales_orders_ID". Otherwise the counter starts at 1 and stops at the
	 * first free suffix, such as "sales_orders_ID_1".
	 */
	private void checkSiblings(OutputColumn column) {
		if ((column.getAlias() == null) && hasColumn(column.getNameInContext())) {

			String fullName = column.getColumn().getSource()
					.getNameInContext()
					+ "_" + column.getColumn().getSimpleName();

			if (hasColumn(fullName)) {
				int i = 1;

				while (hasColumn(normalizeName(fullName) + "_" + i)) {
					i++;
				}
				column.setAlias(normalizeName(fullName) + "_" + i);
			} else {
				column.setAlias(normalizeName(fullName));
			}
		}
	}

	/**
	 * Replaces all "." with underscore
	 */
	private String normalizeName(String fullName) {
		return fullName.replace(".", "_");
	}

	/**
	 * The suffix is built from the normalized table name, not the context name, and starts at 1.
	 * For example, a second "sales.orders" becomes "sales_orders_1", and a third becomes
	 * "sales_orders_2" if "_1" is taken.
	 */
	private void checkSiblings(Source source) {
		if (source.getAlias().isEmpty()
				&& hasSource(source.getNameInContext())) {

			int i = 1;

			String sourceName = normalizeName(source.getName());

			while (hasSource(sourceName + "_" + i)) {
				i++;
			}

			source.setAlias(sourceName + "_" + i);
		}
	}

	/**
	 * Writes each column on its own tab-indented line, separated by commas. hasNext is read right
	 * after next(), so no comma follows the last column. A cast type takes precedence over an
	 * alias, and the cast result is named by the column's context name. With no columns the select
	 * list is "*".
	 */
	private void generateColumns(StringBuilder sb) {

		if (!columns.isEmpty()) {
			Iterator<OutputColumn> iterator = columns.iterator();

			while (iterator.hasNext()) {
				OutputColumn col = iterator.next();
				boolean hasNext = iterator.hasNext();
				String sql;
				if (col.getCastType() != null) {
					sql = String.format("CAST(%s as %s) AS %s", JDBCUtils
							.escape(col.getName()), col.getCastType()
							.toUpperCase(), JDBCUtils.escape(col
							.getNameInContext()));
				} else if (col.getAlias() != null) {
					sql = String.format("%s AS %s", JDBCUtils.escape(col
							.getName()), JDBCUtils.escape(col.getAlias()));
				} else {
					sql = JDBCUtils.escape(col.getName());
				}

				sb.append("\t");
				sb.append(sql);

				if (hasNext) {
					sb.append(",\n");
				}
			}
		} else {
			sb.append("\t*");
		}
	}

	/**
	 * JoinModelParser splits the sources into unjoined ones, written as comma-separated FROM
	 * items, and join sequences, each written as one FROM item. A comma follows the last simple
	 * source only when join sequences come after it.
	 */
	private void generateSources(StringBuilder sb) {

		JoinModelParser parser = new JoinModelParser(joins, sources);
		Iterator<Source> iterator;

		// source
		for (iterator = parser.getSimpleSources().iterator(); iterator
				.hasNext();) {
			Source source = iterator.next();
			boolean hasNext = iterator.hasNext();

			sb.append("\t");
			sb.append(source.sqlDefinition());

			if (hasNext || parser.getJoinSequences().size() > 0) {
				sb.append(",\n ");
			}
		}

		// generate joins
		for (Iterator<JoinModelParser.JoinSequnce> joinIterator = parser
				.getJoinSequences().iterator(); joinIterator.hasNext();) {
			List<Join> joinSequence = joinIterator.next().getJoins();
			boolean hasNext = joinIterator.hasNext();

			String joinSequenceSQL = "";

			// Only the first join of a sequence prints its left source; later joins continue the
			// chain. For example, "A <type> B <cond>" is followed on a new indented line by "
			// <type> C <cond>".
			boolean includeLeftTable = true;
			for (Join joinDefinition : joinSequence) {
				String subJoinDef = "";

				if (includeLeftTable) {
					subJoinDef = joinDefinition.getLeftSource().sqlDefinition();
				}

				subJoinDef += " " + joinDefinition.getType().toString() + " "
						+ joinDefinition.getRightSource().sqlDefinition() + " "
						+ joinDefinition.getCondition().toSQL();
				joinSequenceSQL += (joinSequenceSQL.isEmpty() ? "" : "\n\t\t")
						+ subJoinDef;
				includeLeftTable = false;
			}
			sb.append("\t");
			sb.append(joinSequenceSQL);
			if (hasNext) {
				sb.append(",\n ");
			}
		}

		// updateModel cleared warnings just before, and this method is the only place that fills
		// them, so hasWarnings is false whenever no SQL was generated.
		if (parser.hasIgnoredJoins()) {
			warnings.add(WARN_IGNORED_JOINS);
		}

		if (parser.hasCartesianProduct()) {
			warnings.add(WARN_CARTESIAN_PRODUCT);
		}
	}

	/**
	 * Compares case-insensitively against context names; hasSource below does the same for
	 * sources.
	 */
	private boolean hasColumn(String name) {
		for (OutputColumn colDef : columns) {
			if (name.equalsIgnoreCase(colDef.getNameInContext())) {
				return true;
			}
		}
		return false;
	}

	private boolean hasSource(String name) {
		for (Source source : sources) {
			if (name.equalsIgnoreCase(source.getNameInContext())) {
				return true;
			}
		}
		return false;
	}

	private void setInvalid(String message) {
		validationMessage = message;
		valid = false;
	}

	private void setValid() {
		validationMessage = null;
		valid = true;
	}

	/**
	 * Validation runs first because generation needs a non-null schema and a non-blank name. The
	 * escaped "schema.name" yields SQL shaped like "CREATE VIEW x AS \nSELECT \n\t... \nFROM
	 * \n\t...".
	 */
	private synchronized void updateModel() {
		validate();

		warnings.clear();

		StringBuilder sb = new StringBuilder();
		if (valid && sources.size() > 0) {

			sb.append("CREATE VIEW ");

			String fullName = JDBCUtils.escape(schema.getName() + "."
					+ name.trim());

			sb.append(fullName);

			sb.append(" AS \nSELECT \n");
			generateColumns(sb);

			sb.append("\nFROM \n");
			generateSources(sb);
		}
		outputSQL = sb.toString();
	}

	/**
	 * Stops at the first problem, in this order: schema, trimmed name, at least one source, then
	 * sources, then columns. Names are lowercased, so names that differ only in case clash. Each
	 * entry is compared only with the entries before it, so list order decides which one is
	 * reported.
	 */
	private void validate() {

		if (schema == null) {
			validationMessage = "Virtual schema not defined";
			valid = false;
			return;
		}

		if (name.trim().isEmpty()) {
			validationMessage = "View name should not be empty";
			valid = false;
			return;
		}

		if (sources.isEmpty()) {
			setInvalid("At least one source table should be added");
			return;
		}

		Set<String> uniqueTableNames = new HashSet<String>();
		Set<String> uniqueContextNames = new HashSet<String>();
		Set<String> uniqueAliases = new HashSet<String>();

		for (Source source : sources) {
			String sAlias = source.getAlias().toLowerCase();
			String sContextName = source.getNameInContext().toLowerCase();
			String sName = source.getName().toLowerCase();

			// An unaliased source fails when its plain name equals the context name of an earlier
			// source. An aliased one fails when its alias equals an earlier table name or an
			// earlier alias.
			if (sAlias.isEmpty()) {
				if (uniqueContextNames.contains(sName)) {
					setInvalid(String
							.format(
									"There is more than one table with name \"%s\", so unique aliases should be defined.",
									sName));
					return;
				}
			} else {
				if (uniqueTableNames.contains(sAlias)) {
					setInvalid(String
							.format(
									"Alias \"%s\" for the table \"%s\" matches another table name, but should be unique in context.",
									sAlias, sName));
					return;
				}

				if (uniqueAliases.contains(sAlias)) {
					setInvalid(String.format(
							"Alias \"%s\" is assigned for more than one table.",
							sAlias));
					return;
				}
			}

			uniqueTableNames.add(sName);
			uniqueContextNames.add(sContextName);
			if (!sAlias.isEmpty()) {
				uniqueAliases.add(sAlias);
			}
		}

		// COLUMNS
		Set<String> uniqueColumnNames = new HashSet<String>();
		Set<String> uniqueColumnContextNames = new HashSet<String>();
		Set<String> uniqueColumnAliases = new HashSet<String>();

		for (OutputColumn col : columns) {
			String cAlias = col.getAlias() == null ? null : col.getAlias()
					.toLowerCase();
			String cContextName = col.getNameInContext().toLowerCase();
			String cName = col.getSimpleName().toLowerCase();

			// Follows the same rules as the source loop, using the column's simple name, context
			// name and alias; a null alias counts as empty.
			if (cAlias == null || cAlias.isEmpty()) {
				if (uniqueColumnContextNames.contains(cName)) {
					setInvalid(String
							.format(
									"There is more than one column with name \"%s\", so unique aliases should be defined.",
									cName));
					return;
				}
			} else {
				if (uniqueColumnNames.contains(cAlias)) {
					setInvalid(String
							.format(
									"Alias \"%s\" for the column \"%s\" matches another column name, but should be unique in context.",
									cAlias, cName));
					return;
				}

				if (uniqueColumnAliases.contains(cAlias)) {
					setInvalid(String.format(
							"Alias \"%s\" is assigned for more than one column.",
							cAlias));
					return;
				}
			}

			uniqueColumnNames.add(cName);
			uniqueColumnContextNames.add(cContextName);
			if (cAlias != null && !cAlias.isEmpty()) {
				uniqueColumnAliases.add(cAlias);
			}
		}

		setValid();
	}

	/**
	 * The model is rebuilt before listeners run, so a listener reading toSQL or isValid sees the
	 * new state. Every event, including forwarded child events, regenerates the whole SQL.
	 */
	@Override
	protected void firePropertyChange(PropertyChangeEvent event) {
		updateModel();
		super.firePropertyChange(event);
	}
}
