/*
 * Builds SQL fragments that read a content column and turn it into XML, into XML converted from
 * JSON, or into plain characters, depending on the chosen content type and encoding. Subclasses
 * supply the FROM and WHERE clauses. The preview queries combine getFromClause with a data column
 * built around the content reference given to the constructor. Content type, encoding and request
 * limit can be changed, and each setter reports the old and new value through firePropertyChange.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor.wizard;

import com.tellenia.dv.gui.admin.backend.utils.JDBCUtils;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.xml.model.DomainModel;

import java.beans.PropertyChangeEvent;

public abstract class SourceModel extends DomainModel {

    public static final String DEFAULT_ENCODING = "UTF-8"; //$NON-NLS-1$
    public static final String ENCODING_PROPERTY = "encoding"; //$NON-NLS-1$
    public static final String REQUEST_RATE_LIMIT_PROPERTY = "requestLimit"; //$NON-NLS-1$
    public static final int NO_REQUEST_RATE_LIMIT = Integer.MAX_VALUE;
    public static final String CONTENT_TYPE_PROPERTY = "contentType"; //$NON-NLS-1$

    /**
     * Each constant pairs a display name with a delimiter string; XML, JSON and
     * CSV_WITH_OTHER_DELIMITER carry an empty delimiter.
     */
    public enum ContentType {
        XML("XML", ""), //$NON-NLS-1$ //$NON-NLS-2$
        JSON("JSON", ""), //$NON-NLS-1$ //$NON-NLS-2$
        CSV("Comma-separated", ","), //$NON-NLS-1$ //$NON-NLS-2$
        TSV("Tab-separated", "E'\\t'"), //$NON-NLS-1$ //$NON-NLS-2$
        SSV("Semicolon-separated", ";"), //$NON-NLS-1$ //$NON-NLS-2$
        PSV("Pipe-separated", "|"), //$NON-NLS-1$ //$NON-NLS-2$
        CSV_WITH_OTHER_DELIMITER("CSV with other delimiter", ""); //$NON-NLS-1$ //$NON-NLS-2$

        private String name, delimiter;

        ContentType(String name, String delimiter) {
            this.name = name;
            this.delimiter = delimiter;
        }

        public String getName() {
            return name;
        }

        public String getDelimiter() {
            return delimiter;
        }

        /**
         * Matches the display name, not the constant name, and is case-sensitive, so "CSV" finds
         * nothing while "Comma-separated" finds CSV; no match or a null name returns null.
         */
        public static ContentType getContentTypeByName(String name) {
            for (ContentType contentType : ContentType.values()) {
                if (contentType.getName().equals(name)) {
                    return contentType;
                }
            }
            return null;
        }
    }

    /**
     * Final column expression that every generated data column wraps, for example w.result in a
     * web service source.
     */
    private final String contentReference;
    private ContentType contentType;
    private String encoding = DEFAULT_ENCODING;
    private int requestLimit;

    protected SourceModel(String contentReference, int requestLimit, ContentType initialContentType) {
        this.contentReference = contentReference;
        this.requestLimit = requestLimit;
        this.contentType = initialContentType;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public String getEncoding() {
        return encoding;
    }

    public abstract String getFromClause();

    /**
     * define the complete default query
     */
    public final String getPreviewQuery() {
        // The column is always aliased xmlContent, even when the content type yields JSON-derived
        // XML or plain delimited text.
        return String.format("SELECT %s as xmlContent FROM %s", getDataColumn(), getFromClause()); //$NON-NLS-1$
    }

    /**
     * build select that allows to retrieve raw (=unparsed) representation
     */
    public final String getRawPreviewQuery() {
        // Ignores the content type and only decodes the bytes to characters, so the unparsed text
        // can be shown.
        String column = String.format("to_chars(%s,%s)", contentReference, JDBCUtils.toSqlString(getEncoding())); //$NON-NLS-1$
        return String.format("SELECT %s as xmlContent FROM %s", column, getFromClause()); //$NON-NLS-1$
    }

    public int getRequestLimit() {
        return requestLimit;
    }

    public abstract String getWhereClause();

    public String getDataColumn() {
        // A null content type falls into the same XML parsing as XML itself; the trailing return
        // also covers XML, which no case handles.
        if (contentType == null) {
            // With the default encoding and isWellFormed true, this gives XMLPARSE(DOCUMENT
            // to_chars(ref, <encoding passed through JDBCUtils.toSqlString>)  WELLFORMED); the
            // option string carries its own leading space.
            return String.format("XMLPARSE(DOCUMENT to_chars(%s,%s) %s)", contentReference, JDBCUtils.toSqlString(getEncoding()), isWellFormed() ? " WELLFORMED" : ""); //$NON-NLS-1$ //$NON-NLS-2$
        }
        switch (contentType) {
            case JSON:
                return String.format("JSONTOXML('root',to_chars(%s,%s))", contentReference, JDBCUtils.toSqlString(getEncoding())); //$NON-NLS-1$
            case CSV:
            case TSV:
            case SSV:
            case PSV:
            case CSV_WITH_OTHER_DELIMITER:
                // delimited text is returned as plain characters
                return String.format("to_chars(%s,%s)", contentReference, JDBCUtils.toSqlString(getEncoding())); //$NON-NLS-1$
        }
        return String.format("XMLPARSE(DOCUMENT to_chars(%s,%s) %s)", contentReference, JDBCUtils.toSqlString(getEncoding()), isWellFormed() ? " WELLFORMED" : ""); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public String getEditorDataColumn(boolean hasXMLProlog) {
        // Only XML content with a prolog skips to_chars, so the parser reads the raw column and
        // the prolog's encoding attribute applies instead of the model's encoding.
        if (hasXMLProlog && contentType == ContentType.XML) {
            // parse xml file directly, e.g. honor the encoding attribute in xml prolog,
            return String.format("XMLPARSE(DOCUMENT %s %s)", contentReference, isWellFormed() ? " WELLFORMED" : ""); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return getDataColumn();
    }

    public boolean isWellFormed() {
        // Subclasses can override this to drop the WELLFORMED option from every XMLPARSE
        // expression built here.
        return true;
    }

    public void setContentType(ContentType contentType) {
        ContentType oldValue = this.contentType;
        this.contentType = contentType;
        firePropertyChange(new PropertyChangeEvent(this, CONTENT_TYPE_PROPERTY, oldValue, contentType));
    }

    public void setEncoding(String encoding) {
        // A null or empty value falls back to UTF-8, but whitespace is not trimmed, so " " is
        // stored as is.
        if (encoding == null || encoding.isEmpty()) {
            encoding = DEFAULT_ENCODING;
        }
        String oldValue = this.encoding;
        this.encoding = encoding;
        firePropertyChange(new PropertyChangeEvent(this, ENCODING_PROPERTY, oldValue, encoding));
    }

    public void setRequestLimit(int requestLimit) {
        // The old value is boxed so that the event carries objects for both the old and the new
        // limit.
        Integer oldValue = this.requestLimit;
        this.requestLimit = requestLimit;
        firePropertyChange(new PropertyChangeEvent(this, REQUEST_RATE_LIMIT_PROPERTY, oldValue, requestLimit));
    }

    /**
     * @return the contentReference
     */
    public String getContentReference() {
        return contentReference;
    }

}
