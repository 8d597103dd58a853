package com.tellenia.dv.gui.admin.studio.ui.sqleditor.csv;

import com.tellenia.dv.gui.admin.backend.utils.JDBCUtils;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.wizard.EmptySourceModel;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.wizard.SourceModel;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.xml.model.DomainModel;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.core.databinding.observable.list.WritableList;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;

/**
 * Builds a TEXTTABLE query from import settings; columns and the source model are registered as
 * child models so they take part in the parent's model handling.
 */
public class CsvImportModel extends DomainModel {

    public static final String SOURCE_PROPERTY = "sourceModel"; //$NON-NLS-1$

    private static final String COLUMNS = "COLUMNS"; //$NON-NLS-1$

    private static final String SELECTOR = "SELECTOR"; //$NON-NLS-1$

    private static final String NO_ROW_DELIMITER = "NO ROW DELIMITER"; //$NON-NLS-1$

    private static final String DELIMITER = "DELIMITER"; //$NON-NLS-1$

    private static final String QUOTE = "QUOTE"; //$NON-NLS-1$

    private static final String ESCAPE = "ESCAPE"; //$NON-NLS-1$

    private static final String HEADER = "HEADER"; //$NON-NLS-1$

    private static final String SKIP = "SKIP"; //$NON-NLS-1$

    public static final String CSV_TABLE_NAME = "csv_table"; //$NON-NLS-1$

    private final List<CsvColumnDefinition> columns;
    private String selector;
    private boolean selectorEnabled = false;

    private boolean noRowDelimiter = false;
    private String delimiter = ","; //$NON-NLS-1$
    private String quote = "\""; //$NON-NLS-1$
    private boolean quoteEnabled = true;
    private String escape = "\\"; //$NON-NLS-1$

    private int header = 1;
    private boolean headerEnabled = true;
    private boolean headerLine = false;
    private int skip = 0;
    private boolean skipEnabled = false;

    private boolean dynamic = true;

    private boolean noQuoteNorEscape = false;

    private SourceModel sourceModel;

    private boolean asteriskSqlProjection;

    public CsvImportModel() {
        IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode("com.tellenia.dv.gui.admin.studio"); //$NON-NLS-1$
        this.asteriskSqlProjection = prefs.getBoolean("ui.general.asteriskSqlProjection", false); //$NON-NLS-1$

        // Without a default data-binding realm a WritableList cannot be built, so a plain
        // ArrayList is used and list changes are not observable.
        if (Realm.getDefault() != null) {
            this.columns = new WritableList(Realm.getDefault());
        } else {
            this.columns = new ArrayList<CsvColumnDefinition>();
        }

        this.sourceModel = new EmptySourceModel(SourceModel.ContentType.CSV);
        addChildModel(this.sourceModel);
    }

    public SourceModel getSourceModel() {
        return this.sourceModel;
    }

    /**
     * @param newSourceModel
     */
    public void setSourceModel(SourceModel newSourceModel) {
        // On the first call the source model is never null because the constructor installs an
        // empty one, but the guard keeps replaceChildModels from receiving a null element.
        List<SourceModel> childToRemove = Collections.<SourceModel>emptyList();
        if (this.sourceModel != null) {
            childToRemove = Arrays.asList(this.sourceModel);
        }
        this.sourceModel = newSourceModel;
        List<SourceModel> childToAdd = Arrays.asList(newSourceModel);
        replaceChildModels(childToRemove, childToAdd);
    }

    public void addColumn(CsvColumnDefinition column) {
        columns.add(column);
        addChildModel(column);
    }

    public void addColumns(List<CsvColumnDefinition> columns) {
        this.columns.addAll(columns);
        addChildModels(columns);
    }

    /**
     * Add a column with a default name (not already taken)
     * 
     * @return the new column definition, just created.
     */
    public CsvColumnDefinition createColumn() {
        String columnNamePrefix = "new_column_"; //$NON-NLS-1$
        int index;
        // Takes the lowest free suffix, e.g. with new_column_0 and new_column_2 present it picks
        // new_column_1. The match is case-sensitive even though validation compares names in lower
        // case.
        for (index = 0; hasColumn(columnNamePrefix + index); index++) {
        }
        CsvColumnDefinition columnDefinition = new CsvColumnDefinition(columnNamePrefix + index);
        addColumn(columnDefinition);
        return columnDefinition;
    }

    /**
     * @return the columns
     */
    public List<CsvColumnDefinition> getColumns() {
        return this.columns;
    }

    /**
     * @return the data from {delimiter}
     */
    public String getDelimiter() {
        return this.delimiter;
    }

    /**
     * @return the data from {escape}
     */
    public String getEscape() {
        return this.escape;
    }

    /**
     * @return the data from {header}
     */
    public Integer getHeader() {
        return this.header;
    }

    /**
     * @return the data from {noRowDelimiter}
     */
    public Boolean getNoRowDelimiter() {
        return noRowDelimiter;
    }

    /**
     * @return the data from {quote}
     */
    public String getQuote() {
        return this.quote;
    }

    /**
     * @return the data from {selector}
     */
    public String getSelector() {
        return this.selector;
    }

    /**
     * @return the data from {skip}
     */
    public Integer getSkip() {
        return this.skip;
    }

    /**
     * @return the data from {dynamic}
     */
    public boolean isDynamic() {
        return this.dynamic;
    }

    /**
     * @return the data from {escapeEnabled}
     */
    public boolean isEscapeEnabled() {
        // Quote and escape share one flag: escape counts as enabled exactly when quote is
        // disabled, so setting one always flips the other.
        return !this.quoteEnabled;
    }

    /**
     * @return the data from {noQuoteNorEscape}
     * @see #setNoQuoteNorEscape(boolean)
     */
    public boolean isNoQuoteNorEscape() {
        return this.noQuoteNorEscape;
    }

    /**
     * @return the data from {fixedWidth}, which is the exact opposite of
     *         {dynamic}
     */
    public boolean isFixedWidth() {
        return !this.dynamic;
    }

    /**
     * @return the data from {headerEnabled}
     */
    public boolean isHeaderEnabled() {
        return this.headerEnabled;
    }

    /**
     * @return the data from {quoteEnabled}
     */
    public boolean isQuoteEnabled() {
        return this.quoteEnabled;
    }

    /**
     * @return the data from {selectorEnabled}
     */
    public boolean isSelectorEnabled() {
        return this.selectorEnabled;
    }

    /**
     * @return the data from {skipEnabled}
     */
    public boolean isSkipEnabled() {
        return this.skipEnabled;
    }

    public void removeColumn(CsvColumnDefinition column) {
        this.columns.remove(column);
        removeChildModel(column);
    }

    public void removeAllColumns() {
        // Copied before clearing so the removed columns can still be detached as child models.
        List<CsvColumnDefinition> columnsCopy = new ArrayList<CsvColumnDefinition>(columns);
        this.columns.clear();
        removeChildModels(columnsCopy);
    }

    /**
     * @param delimiter the characters to set to {delimiter}
     */
    public void setDelimiter(String delimiter) {
        // The TSV delimiter may be longer than one character and is kept whole; any other value is
        // cut to its first character, so validation never sees a longer delimiter from this
        // setter.
        if (SourceModel.ContentType.TSV.getDelimiter().equals(delimiter)) {
            this.delimiter = delimiter;
        } else if (delimiter.length() > 0) {
            this.delimiter = delimiter.substring(0, 1);
        } else {
            // An empty delimiter is kept so that validation reports "Delimiter not defined" for
            // dynamic tables.
            this.delimiter = ""; //$NON-NLS-1$
        }
    }

    /**
     * @param dynamic the value to set to {dynamic}
     */
    public void setDynamic(boolean dynamic) {
        this.dynamic = dynamic;
    }

    /**
     * @param escape the characters to set to {escape}
     */
    public void setEscape(String escape) {
        // An empty string leaves the previous escape character in place, so the "Escape character
        // not defined" check only fires if the field was emptied some other way.
        if (escape.length() > 0) {
            this.escape = escape.substring(0, 1);
        }
    }

    /**
     * @param noQuoteNorEscape the value to set to {noQuoteNorEscape}
     */
    public void setNoQuoteNorEscape(boolean noQuoteNorEscape) {
        this.noQuoteNorEscape = noQuoteNorEscape;
    }

    /**
     * @param escapeEnabled the value to set to {escapeEnabled}
     */
    public void setEscapeEnabled(boolean escapeEnabled) {
        // Writes quoteEnabled; there is no separate escape flag.
        this.quoteEnabled = !escapeEnabled;
    }

    /**
     * Sets the {fixedWidth} value, which is the exact opposite of
     * {@link #setDynamic(boolean)}
     * @param fixedWidth the value to set to {fixedWidth}
     */
    public void setFixedWidth(boolean fixedWidth) {
        this.dynamic = !fixedWidth;
    }

    /**
     * @param header the value to set to {header}
     */
    public void setHeader(Integer header) {
        this.header = header;
    }

    /**
     * @param headerEnabled the value to set to {headerEnabled}
     */
    public void setHeaderEnabled(boolean headerEnabled) {
        this.headerEnabled = headerEnabled;
    }

    /**
     * @param noRowDelimiter the value to set to {noRowDelimiter}
     */
    public void setNoRowDelimiter(Boolean noRowDelimiter) {
        this.noRowDelimiter = noRowDelimiter;
    }

    /**
     * @param quote the characters to set to {quote}
     */
    public void setQuote(String quote) {
        // As with escape, an empty input keeps the old quote character.
        if (quote.length() > 0) {
            this.quote = quote.substring(0, 1);
        }
    }

    /**
     * @param quoteEnabled the value to set to {quoteEnabled}
     */
    public void setQuoteEnabled(boolean quoteEnabled) {
        this.quoteEnabled = quoteEnabled;
    }

    /**
     * @param selector the characters to set to {selector}
     */
    public void setSelector(String selector) {
        this.selector = selector;
    }

    /**
     * @param selectorEnabled the value to set to {selectorEnabled}
     */
    public void setSelectorEnabled(boolean selectorEnabled) {
        this.selectorEnabled = selectorEnabled;
    }

    /**
     * @param skip the value to set to {skip}
     */
    public void setSkip(Integer skip) {
        this.skip = skip;
    }

    /**
     * @param skipEnabled the value to set to {skipEnabled}
     */
    public void setSkipEnabled(boolean skipEnabled) {
        this.skipEnabled = skipEnabled;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        // The preference is read once in the constructor, so changing it later does not affect
        // existing models.
        if (!this.asteriskSqlProjection) {

            List<String> columnNamesList = new ArrayList<String>();
            for (CsvColumnDefinition col : columns) {
                // When the first line is a header, dots in names are replaced by underscores, e.g.
                // "a.b" becomes csv_table."a_b", which must match the name produced by toSQL for
                // the same header flag.
                String columnName = JDBCUtils.escape(isHeaderLine() ? col.getName().replace(".", "_") : col.getName()); //$NON-NLS-1$ //$NON-NLS-2$
                columnNamesList.add(JDBCUtils.escape(CSV_TABLE_NAME) + "." + columnName); //$NON-NLS-1$
            }

            String columnsProjection = Joiner.on(",\r\n").join(columnNamesList); //$NON-NLS-1$

            // The FROM clause ends with a comma because TEXTTABLE follows as a second table
            // expression that can reference the source's data column.
            sb.append(String.format("SELECT\r\n%s \r\nFROM\r\n%s,\r\n", //$NON-NLS-1$
                columnsProjection,
                this.sourceModel.getFromClause()));

        } else {

            sb.append(String.format("SELECT\r\n%s.* \r\nFROM\r\n%s,\r\n", //$NON-NLS-1$
                JDBCUtils.escape(CSV_TABLE_NAME),
                this.sourceModel.getFromClause()));

        }
        sb.append(String.format("\tTEXTTABLE(%s \r\n", this.sourceModel.getDataColumn())); //$NON-NLS-1$

        if (this.dynamic) {
            if (this.selectorEnabled) {
                // Single quotes are doubled so the selector stays inside one SQL string literal,
                // e.g. it's becomes 'it''s'.
                sb.append(String.format("\t\t%s '%s' \r\n", SELECTOR, //$NON-NLS-1$
                    this.selector.replace("'", "''"))); //$NON-NLS-1$ //$NON-NLS-2$
            }

            // Dynamic columns are rendered with toSQL(false, ...) while fixed-width columns use
            // toSQL(true, ...).
            sb.append(String.format("\t\t%s \r\n\t\t", COLUMNS)); //$NON-NLS-1$
            List<String> colSQL = new ArrayList<String>();
            for (CsvColumnDefinition col : this.columns) {
                String sql = col.toSQL(false, isHeaderLine());
                colSQL.add(sql);
            }
            sb.append(Joiner.on(",\r\n\t\t").join(colSQL)); //$NON-NLS-1$
            sb.append("\r\n"); //$NON-NLS-1$

            // The TSV delimiter is inserted as is, without being wrapped as a SQL string; every
            // other delimiter goes through toSQL string conversion.
            String del = (SourceModel.ContentType.TSV.getDelimiter().equals(this.delimiter)) ?
                this.delimiter : JDBCUtils.toSqlString(this.delimiter);
            sb.append(String.format("\t\t%s %s \r\n", DELIMITER, del)); //$NON-NLS-1$
            // noQuoteNorEscape takes priority over both quoteEnabled and the escape branch, so
            // exactly one of QUOTE '' , QUOTE x or ESCAPE x is emitted.
            if (this.noQuoteNorEscape) {
                // QUOTE '' is the special value to say "Don't use quote or escape value"
                sb.append(String.format("\t\t%s '' \r\n", QUOTE)); //$NON-NLS-1$
            } else if (this.quoteEnabled) {
                // A single-quote quote char must be written doubled inside the literal, giving
                // QUOTE ''''.
                if (this.quote.equals("'")) { //$NON-NLS-1$
                    sb.append(String.format("\t\t%s '''' \r\n", QUOTE)); //$NON-NLS-1$
                } else {
                    sb.append(String.format("\t\t%s %s \r\n", QUOTE, JDBCUtils.toSqlString(this.quote))); //$NON-NLS-1$
                }
            } else {
                sb.append(String.format("\t\t%s %s \r\n", ESCAPE, JDBCUtils.toSqlString(this.escape))); //$NON-NLS-1$
            }
            // HEADER is only emitted for delimited tables; fixed-width output ignores the header
            // settings.
            if (this.headerEnabled) {
                sb.append(String.format("\t\t%s %d \r\n", HEADER, this.header)); //$NON-NLS-1$
            }
            if (this.skipEnabled) {
                sb.append(String.format("\t\t%s %d \r\n", SKIP, this.skip)); //$NON-NLS-1$
            }
        } else {
            // fixed
            sb.append(String.format("\t\t%s \r\n\t\t", COLUMNS)); //$NON-NLS-1$
            List<String> colSQL = new ArrayList<String>();
            for (CsvColumnDefinition col : this.columns) {
                colSQL.add(col.toSQL(true, isHeaderLine()));
            }
            sb.append(Joiner.on(",\r\n\t\t").join(colSQL)); //$NON-NLS-1$
            sb.append("\r\n"); //$NON-NLS-1$

            // NO ROW DELIMITER only applies to fixed-width output.
            if (this.noRowDelimiter) {
                sb.append(String.format("\t\t%s \r\n", NO_ROW_DELIMITER)); //$NON-NLS-1$
            }
            if (this.skipEnabled) {
                sb.append(String.format("\t\t%s %d \r\n", SKIP, this.skip)); //$NON-NLS-1$
            }
        }
        sb.append("\t)\r\n"); //$NON-NLS-1$
        // The alias must stay csv_table because the projection above qualifies every column with
        // it.
        sb.append(JDBCUtils.escape(CSV_TABLE_NAME));
        return sb.toString();
    }

    /**
     * @param columnName
     * @return true if a column definition is found with the given name
     */
    private boolean hasColumn(String columnName) {
        for (CsvColumnDefinition col : this.columns) {
            if (col.getName().equals(columnName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean validateInternal() {
        boolean valid = true;

        // Never true after construction, since the constructor sets an empty source model, unless
        // a caller passes null to setSourceModel.
        if (this.sourceModel == null) {
            addValidationError("No source data defined"); //$NON-NLS-1$
            valid = false;
        }

        if (this.columns.isEmpty()) {
            addValidationError("No columns defined"); //$NON-NLS-1$
            valid = false;
        }

        // Delimiter, selector, quote and escape rules only apply to dynamic tables.
        if (this.dynamic) {

            if (this.delimiter.isEmpty()) {
                addValidationError("Delimiter not defined"); //$NON-NLS-1$
                valid = false;
            } else if (!this.delimiter.equals(SourceModel.ContentType.TSV.getDelimiter()) &&
                this.delimiter.length() > 1) {
                addValidationError("Invalid delimiter character. It must be a single char or \"" + SourceModel.ContentType.TSV.getDelimiter() + "\""); //$NON-NLS-1$ //$NON-NLS-2$
                valid = false;
            }

            if (this.selectorEnabled && (this.selector == null || this.selector.isEmpty())) {
                addValidationError("Selector string not defined"); //$NON-NLS-1$
                valid = false;
            }

            if (this.quoteEnabled) {
                if (this.quote.isEmpty()) {
                    addValidationError("Quote character not defined"); //$NON-NLS-1$
                    valid = false;
                } else if (this.quote.length() > 1) {
                    addValidationError("Invalid quote character. It must be a single char."); //$NON-NLS-1$
                    valid = false;
                }
            } else if (!this.noQuoteNorEscape) {
                if (this.escape.isEmpty()) {
                    addValidationError("Escape character not defined"); //$NON-NLS-1$
                    valid = false;
                } else if (this.escape.length() > 1) {
                    addValidationError("Invalid escape character. It must be a single char."); //$NON-NLS-1$
                    valid = false;
                }
            }

        }

        if (columns.isEmpty()) {
            addValidationError("No column definition found"); //$NON-NLS-1$
            valid = false;
        }

        // Names are compared ignoring case, so "Id" and "id" clash; every extra duplicate adds its
        // own error.
        Set<String> names = new HashSet<String>();
        for (CsvColumnDefinition column : columns) {
            if (names.contains(column.getName().toLowerCase())) {
                addValidationError("Columns with same names are not allowed. There are at least two columns with name '" //$NON-NLS-1$
                    + column.getName().toLowerCase()
                    + "'"); //$NON-NLS-1$
                valid = false;
            }
            names.add(column.getName().toLowerCase());
        }

        return valid;
    }

    /**
     * Clears and refills in place so the list object, possibly an observable WritableList, stays
     * the same for anyone bound to it.
     */
    public void setColumns(List<CsvColumnDefinition> newColumns) {
        List<CsvColumnDefinition> oldColumns = new ArrayList<CsvColumnDefinition>(columns);
        columns.clear();
        columns.addAll(newColumns);
        replaceChildModels(oldColumns, newColumns);
    }

    public boolean isHeaderLine() {
        return headerLine;
    }

    public void setHeaderLine(boolean headerLine) {
        this.headerLine = headerLine;
    }

}
