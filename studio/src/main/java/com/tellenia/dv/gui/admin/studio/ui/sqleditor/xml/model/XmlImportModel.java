/*
 * Holds the wizard's choices for turning an XML source into an XMLTABLE query, and renders them as
 * SQL text through toString. It owns a source model, a row model and an ordered list of column
 * definitions, and registers each of them as a child model. A listener on the row model rebuilds
 * the columns whenever a new prototype node is chosen while the row model is valid. Column edits
 * go through the add, remove and move methods, each of which fires a columns property event.
 * Validation checks the source, that at least one column exists, and that column names are unique
 * ignoring case.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor.xml.model;

import com.tellenia.dv.gui.admin.backend.utils.JDBCUtils;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.DataType;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.wizard.EmptySourceModel;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.wizard.SourceModel;
import com.google.common.base.Joiner;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.databinding.observable.list.WritableList;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;

/**
 * Model data object, holding user selection, at each step of wizard.
 *
 */
public class XmlImportModel extends DomainModel {
    
    public static final String XMLNS = "xmlns";
    public static final String SOURCE_PROPERTY = "sourceModel";
    public static final String COLUMNS_PROPERTY = "columns";
    public static final String PASSING_PROPERTY = "passing";
    public static final String TABLE_NAME_PROPERTY = "tableName";
    public static final String XML_TABLE_NAME = "xmlTable";
    public static final String PARSING_ERRORS = "parsingErrors";
    
    /**
     * Ordered list of output columns, an observable Eclipse data binding list. Its order is the
     * order of the COLUMNS clause in toString, and of the SELECT list when columns are listed one
     * by one.
     */
    private final List<XmlColumnDefinition> columns = new WritableList();
    private SourceModel sourceModel;
    private XmlRowModel xmlRowModel;
    private NodeColumnsProcessor nodeColumnsProcessor;
    /**
     * When true, toString selects all columns of the escaped table alias instead of each column's
     * select clause.
     */
    private boolean asteriskSqlProjection;
    private boolean parsingErrors = false;

    public XmlImportModel() {
    	IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode("com.tellenia.dv.gui.admin.studio");
		// The preference is read only here, so changing it later has no effect on a model that
		// already exists.
		asteriskSqlProjection = prefs.getBoolean("ui.general.asteriskSqlProjection", false);
		
        // Starts with an empty XML source, so toString and validation have a non-null source
        // before a page sets a real one.
        sourceModel = new EmptySourceModel(SourceModel.ContentType.XML);
        nodeColumnsProcessor = new NodeColumnsProcessor();
        addChildModel(sourceModel);
        xmlRowModel = new XmlRowModel();
        addChildModel(xmlRowModel);
        xmlRowModel.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange( PropertyChangeEvent evt ) {
                // Only a prototype node change rebuilds the columns; sample document or
                // ignore-path events leave them as they are.
                if (evt.getPropertyName().equals(XmlRowModel.PROTOTYPE_NODE_PROPERTY)) {
                    if ( xmlRowModel.isValid()) {
                        // Old columns are cleared first, so the processor's output replaces the
                        // previous node's columns instead of adding to them.
                        columns.clear();
                        nodeColumnsProcessor.generateColumns(XmlImportModel.this);
                    }
                }
            }
        });
    }

	/**
	 * Appends the column and registers it as a child model. The columns event carries the live
	 * list as its new value and null as its old value.
	 */
	public void addColumn(XmlColumnDefinition column) {
        columns.add(column);
        addChildModel(column);
        firePropertyChange(new PropertyChangeEvent(this, COLUMNS_PROPERTY, null, columns));
    }

	public XmlColumnDefinition createColumn(String name, DataType datatype, String pathValue) {
		XmlColumnDefinition column = new XmlColumnDefinition(XML_TABLE_NAME, name, datatype, "", pathValue, false);
		addColumn(column);
		return column;
	}

	/**
	 * Adds a column named idColumn of type INTEGER. A second call adds another column with the
	 * same name, which the uniqueness check in validateInternal would report, so
	 * hasOrdinalityColumn can be checked first.
	 */
	public XmlColumnDefinition createOrdinalityColumn() {
		XmlColumnDefinition column = new XmlColumnDefinition(XML_TABLE_NAME, "idColumn", DataType.INTEGER, "", "", true);
		addColumn(column);
		return column;
	}

    public List<XmlColumnDefinition> getColumns() {
        return columns;
    }

    public XmlRowModel getRowModel() {
        return xmlRowModel;
    }	

    public SourceModel getSourceModel() {
        return sourceModel;
    }
    
	public String getTableName() {
		return XML_TABLE_NAME;
	}

	public boolean hasOrdinalityColumn() {
        for (XmlColumnDefinition col: columns) {
            if (col.isForOrdinality()) {
                return true;
            }
        }
        return false;
    }
	
	/**
	 * Moves the column one place toward the end. For [a, b, c], moveDown(b) removes b to give [a,
	 * c], then reinserts it at index 2 to give [a, c, b]. A column that is already last stays put,
	 * but the event still fires. An unknown column returns without an event.
	 */
	public void moveDown(XmlColumnDefinition col) {
        int initialIndex = columns.indexOf(col);
        if (col == null || initialIndex == -1) return;
        if (initialIndex < columns.size()-1) {
            columns.remove(col);
            columns.add(initialIndex+1, col);
        }
        firePropertyChange(new PropertyChangeEvent(this, COLUMNS_PROPERTY, null, columns));
    }

	/**
	 * Mirror of moveDown. For [a, b, c], moveUp(b) reinserts b at index 0 to give [b, a, c]. A
	 * column that is already first stays put, but the event still fires.
	 */
	public void moveUp(XmlColumnDefinition col) {
        int initialIndex = columns.indexOf(col);
        if (col == null || initialIndex == -1) return;
        if (initialIndex > 0) {
            columns.remove(col);
            columns.add(initialIndex-1, col);
        }
        firePropertyChange(new PropertyChangeEvent(this, COLUMNS_PROPERTY, null, columns));
    }

	public void removeColumn(XmlColumnDefinition column) {
        columns.remove(column);
        removeChildModel(column);
        firePropertyChange(new PropertyChangeEvent(this, COLUMNS_PROPERTY, null, columns));
    }
    
    /**
     * Swaps the child source model so that validation follows the new source. The event carries
     * null as its old value.
     */
    public void setSourceModel(SourceModel newSourceModel) {
        if (sourceModel != null) {
            removeChildModel(sourceModel);
        }
        this.sourceModel = newSourceModel;
        addChildModel(newSourceModel);
        firePropertyChange(new PropertyChangeEvent(this, SOURCE_PROPERTY, null, sourceModel));
    }

    @Override
    public String toString() {
        // Builds, in order: the SELECT list, the source's FROM clause, and an XMLTABLE call. That
        // call holds the optional namespace declaration, the quoted row XQuery, the PASSING data
        // column and the COLUMNS list, and is aliased as the escaped table name. An optional WHERE
        // from the source comes last. Lines end with CR LF.
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT \r\n");
        // With no columns defined, the query falls back to selecting every column of the table
        // alias.
        if (columns.isEmpty() || asteriskSqlProjection) {
            sb.append(JDBCUtils.escape(XML_TABLE_NAME)).append(".* \r\n");
        } else {
            List<String> colNames = new ArrayList<String>();
            for (XmlColumnDefinition col: columns) {
                colNames.add(col.getSelectClause());
            }
            sb.append( Joiner.on(",\r\n").join(colNames)).append("\r\n");
        }
        sb.append("FROM \r\n");
        sb.append(sourceModel.getFromClause()).append(",\r\n");
        sb.append("XMLTABLE(");
        // When present, the declaration ends with its own comma, so it can come directly before
        // the XQuery string.
        sb.append(xmlRowModel.getNamespaceDeclaration());
        sb.append("'").append(xmlRowModel.getRowXQuery()).append("' ");
        sb.append("PASSING ");
        // getXmlEncoding is null when the sample document's XML declaration names no encoding. The
        // source model is told only whether an encoding was found; with no sample document the
        // answer is false.
        String xmlEncoding = xmlRowModel.getSampleDoc() != null ? xmlRowModel.getSampleDoc().getXmlEncoding() : null;
        sb.append(sourceModel.getEditorDataColumn(xmlEncoding != null));
        sb.append("\r\n");
        sb.append("\tCOLUMNS \r\n");
        // Joiner uses each column's toString for its COLUMNS entry. With no columns, this appends
        // only a tab.
        sb.append("\t").append(Joiner.on(",\r\n\t").join(columns).toString());
        sb.append("\r\n) ").append(JDBCUtils.escape(XML_TABLE_NAME)).append("\r\n");        
        if (sourceModel.getWhereClause() != null) {
            sb.append("WHERE ").append(sourceModel.getWhereClause());
        }
        return sb.toString();
    }

    @Override
    protected boolean validateInternal() {
        // Collects every error instead of stopping at the first: source errors are copied over,
        // then a missing column list or duplicate names are reported.
        boolean valid = true;
        if (!sourceModel.isValid()) {
            for (String err: sourceModel.getErrors()) {
                addValidationError(err);
            }
            valid = false;
        }
        if (XML_TABLE_NAME.isEmpty()) {
            addValidationError("Table name is empty");
            valid = false;
        }
        if (columns.isEmpty()) {
            addValidationError("No columns defined");
            valid = false;
        } else {
            // Names are compared in lower case, so Id followed by ID reports 'id' is not unique,
            // and a third Id would be reported again. Empty names are never reported, but they are
            // still added to the set.
            Set<String> names = new HashSet<String>();
            for (XmlColumnDefinition col: columns) {
                if (!col.getName().isEmpty() && names.contains(col.getName().toLowerCase())) {
                    addValidationError("Column name '" + col.getName().toLowerCase() + "' is not unique");
                    valid = false;
                }
                names.add(col.getName().toLowerCase());
            }
        }
        return valid;
    }

    /**
     * @return False if parsing was successful, true otherwise
     */
    public boolean isParsingErrors() {
        return parsingErrors;
    }

    /**
     * @param parsingErrors False if parsing was successful, true otherwise
     */
    public void setParsingErrors(boolean parsingErrors) {
        this.parsingErrors = parsingErrors;
        // The event is sent with a null old value. The source page listens to model events to
        // choose which preview tab to show.
        firePropertyChange(new PropertyChangeEvent(this, PARSING_ERRORS, null, parsingErrors));
    }
}
