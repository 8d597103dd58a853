/*
 * Describes a query source that reads one file through a schema's getFiles table function. It
 * builds the FROM clause and an XML-parsing preview query from the schema name and file name. Each
 * setter fires a property change event with the old and new values, which lets data binding keep
 * form widgets and this model in step. Validation needs both a schema and a non-empty file name.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor.wizard;

import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.backend.utils.JDBCUtils;

import java.beans.PropertyChangeEvent;

public class FileSource extends SourceModel {
	
	/**
	 * These property names must match the getter and setter names, because BeanProperties observes
	 * the model through them.
	 */
	public static final String SCHEMA_PROPERTY = "schema";
	public static final String FILE_NAME_PROPERTY = "fileName";
	public static final String WELLFORMED_PROPERTY = "wellFormed";
	public static final String NEEDS_REFRESH_PROPERTY = "needsRefresh";
    
    private Schema schema = null;
    private String fileName = "";
    private boolean wellFormed = true;
    
    /**
     * Starts true, so a new source counts as not yet applied.
     */
    private boolean needsRefresh = true;

	public FileSource(ContentType initialContentType) {
        // The column reference f.file relies on the alias f that getFromClause and
        // getXMLContentQuery give to the getFiles result.
        super("f.file", Integer.MAX_VALUE, initialContentType);
        // Validates at once; a new source has no schema and an empty file name, so
        // validateInternal records both errors.
        validate();
	}

	public String getFileName() {
		return fileName;
	}

	@Override
	public String getFromClause() {
		// The schema name goes through JDBCUtils.escape and the file name through escapeLiteral,
		// so the file a'b.csv becomes the literal 'a''b.csv'. A schema must be set first, since
		// getName is called on it.
		return String.format("%s.getFiles('%s') f", JDBCUtils.escape(schema.getName()), escapeLiteral(fileName));
	}
	
	public String getXMLContentQuery(String fileName) {
		// Converts the file bytes with the current encoding and parses them as an XML document,
		// appending WELLFORMED when wellFormed is set.
		String xmlDataColumn = String.format(
				"XMLPARSE(DOCUMENT to_chars(%s,%s) %s)",
				getContentReference(),
				JDBCUtils.toSqlString(getEncoding()),
				isWellFormed() ? " WELLFORMED" : "");
		// Uses the file name argument rather than the field, so a file can be previewed before its
		// name is applied to the model.
		return String.format("SELECT %s as xmlContent FROM %s.getFiles('%s') f",
				xmlDataColumn,
				JDBCUtils.escape(schema.getName()),
				escapeLiteral(fileName));
	}

	// Doubles single quotes so the value is safe inside a quoted SQL string literal
	private static String escapeLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	public Schema getSchema() {
		return schema;
	}

	@Override
	public String getWhereClause() {
		// There is no filter, because the getFiles argument alone selects the file.
		return null;
	}

	@Override
	public boolean isWellFormed() {
		return wellFormed;
	}

	@Override
	public void setContentType(ContentType contentType) {
		super.setContentType(contentType);
	}

	@Override
	public void setEncoding(String encoding) {
		super.setEncoding(encoding);
	}

	public void setFileName(String fileName) {
		String oldFileName = this.fileName;
		this.fileName = fileName;
		this.firePropertyChange(new PropertyChangeEvent(this, FILE_NAME_PROPERTY, oldFileName, this.fileName));
	}
	
	public void setNeedsRefresh(boolean needsRefresh) {
		// Stores the value and fires the event with the previous value as the old value.
		// Listeners bound to this property see the new value.
		boolean oldNeedsRefresh = this.needsRefresh;
		this.needsRefresh = needsRefresh;
		this.firePropertyChange(new PropertyChangeEvent(this, NEEDS_REFRESH_PROPERTY, oldNeedsRefresh, this.needsRefresh));
	}

	public void setSchema(Schema schema) {
		Schema oldSchema = this.schema;
		this.schema = schema;
		this.firePropertyChange(new PropertyChangeEvent(this, SCHEMA_PROPERTY, oldSchema, this.schema));
	}

	public void setWellFormed(boolean wellFormed) {
		Boolean oldWellFormed = this.wellFormed;
		this.wellFormed = wellFormed;
		this.firePropertyChange(new PropertyChangeEvent(this, WELLFORMED_PROPERTY, oldWellFormed, this.wellFormed));
	}
	
	public boolean isNeedsRefresh() {
		return this.needsRefresh;
	}

	@Override
	protected boolean validateInternal() {
		boolean valid = true;
		if (schema == null) {
			addValidationError("Schema is not defined");
			valid = false;
		}
		// Both checks run, so every missing piece is reported together rather than only the first.
		if (fileName.isEmpty()) {
			addValidationError("Please define a file name and apply the changes");
			valid = false;
		}
		return valid;
	}

}
