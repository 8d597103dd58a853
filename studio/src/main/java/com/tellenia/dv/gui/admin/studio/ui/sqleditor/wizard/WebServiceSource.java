/*
 * Describes an HTTP call as an SQL table source. Its settings become named arguments of an
 * invokeHTTP call in the FROM clause, aliased w, so the inherited content reference w.result
 * resolves against that call. The inherited data column then parses the result according to the
 * content type. Only schema name, endpoint and needsRefresh changes fire property change events.
 * Validation requires a non-empty schema name and action.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor.wizard;

import com.tellenia.dv.gui.admin.backend.utils.JDBCUtils;
import com.google.common.base.Joiner;

import java.beans.PropertyChangeEvent;
import java.util.HashMap;
import java.util.Map;

public class WebServiceSource extends SourceModel {

    public static final String POST = "POST"; //$NON-NLS-1$

    public static final String GET = "GET"; //$NON-NLS-1$

    public enum RequestContentType {
        XML("application/xml"), //$NON-NLS-1$
        XFORM("application/x-www-form-urlencoded"), //$NON-NLS-1$
        JSON("application/json"), //$NON-NLS-1$
        TEXT("text/plain"), //$NON-NLS-1$
        NONE("<none>"); //$NON-NLS-1$

        private String value;

        RequestContentType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public static final String[] ACTIONS = {GET, POST};

    /**
     * Holds the enum constants in declaration order, XML first.
     */
    public static final RequestContentType[] REQUEST_CONTENT_TYPES = RequestContentType.values();

    public static final String SHEMA_NAME_PROPERTY = "schemaName"; //$NON-NLS-1$
    public static final String NEEDS_REFRESH_PROPERTY = "needsRefresh"; //$NON-NLS-1$

    public static final String ENDPOINT_PROPERTY = "endpoint"; //$NON-NLS-1$

    private String schemaName = ""; //$NON-NLS-1$
    /**
     * the endpoint where the web service is called
     */
    private String endpoint = ""; //$NON-NLS-1$
    /**
     * headers for the call
     */
    private String requestHeaders = ""; //$NON-NLS-1$
    /**
     * request body, only sent when the action is POST
     */
    private String request = ""; //$NON-NLS-1$

    private RequestContentType requestContentType = RequestContentType.XML;

    private String action = GET;

    private boolean needsRefresh = true;

    public WebServiceSource(ContentType initialContentType) {
        // "w.result" ties the data column to the alias w that getFromClause appends, and the
        // request limit starts at 1. validate() runs last, after the field initializers, so a new
        // source starts with the empty-schema error.
        super("w.result", 1, initialContentType); //$NON-NLS-1$
        validate();
    }

    /**
     * @return the endpoint
     */
    public String getEndpoint() {
        return endpoint;
    }

    @Override
    public String getFromClause() {
        // HashMap gives no ordering, so the joined arguments appear in hash order rather than in
        // the order they are put.
        Map<String, String> params = new HashMap<String, String>();
        params.put("action", JDBCUtils.toSqlString(action)); //$NON-NLS-1$
        // Null or blank endpoints are left out entirely; headers are left out only when blank.
        if (endpoint != null && !endpoint.trim().isEmpty()) {
            params.put("endpoint", JDBCUtils.toSqlString(endpoint)); //$NON-NLS-1$
        }
        if (requestContentType != RequestContentType.NONE) {
            params.put("requestContentType", JDBCUtils.toSqlString(requestContentType.getValue())); //$NON-NLS-1$
        }
        if (!requestHeaders.trim().isEmpty()) {
            params.put("requestHeaders", JDBCUtils.toSqlString(requestHeaders)); //$NON-NLS-1$
        }

        // The body is added only for POST, in any letter case; for GET, request is ignored even
        // when set.
        if (action.equalsIgnoreCase(POST)) {
            params.put("request", JDBCUtils.toSqlString(request)); //$NON-NLS-1$
        }

        // Guava's Joiner writes each entry as key => value and separates entries with a comma and
        // line separator. With GET, no headers and XML content type, the arguments are action,
        // endpoint (if set) and requestContentType, each quoted through JDBCUtils.toSqlString,
        // giving schema.invokeHTTP(...) w.
        String httpRequestParams = System.lineSeparator() + Joiner.on("," + System.lineSeparator()).withKeyValueSeparator(" => ").join(params) + System.lineSeparator(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // Example: WS.invokeHTTP(endpoint => 'dummyTest,
        // requestHeaders=> 'applogging "true"',
        // action => 'POST',
        // request => '{BODY}') w)
        return String.format("%s.invokeHTTP(%s) w", JDBCUtils.escape(schemaName), httpRequestParams); //$NON-NLS-1$
    }

    /**
     * Uses the given schema and endpoint instead of the fields but keeps the field action. It
     * forces an XML request content type and sends no headers or body. It always includes the
     * endpoint, even when blank, and builds the column from getDataColumn for the current content
     * type.
     */
    public String getXMLContentQuery(String schemaName, String endpoint) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("action", JDBCUtils.toSqlString(action)); //$NON-NLS-1$
        params.put("endpoint", JDBCUtils.toSqlString(endpoint)); //$NON-NLS-1$
        params.put("requestContentType", JDBCUtils.toSqlString(RequestContentType.XML.getValue())); //$NON-NLS-1$
        String httpRequestParams = System.lineSeparator() + Joiner.on("," + System.lineSeparator()).withKeyValueSeparator(" => ").join(params) + System.lineSeparator(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        return String.format("SELECT %s as xmlContent FROM %s.invokeHTTP(%s) w", getDataColumn(), JDBCUtils.escape(schemaName), httpRequestParams); //$NON-NLS-1$
    }

    /**
     * @return schemaName
     */
    public String getSchemaName() {
        return schemaName;
    }

    @Override
    public String getWhereClause() {
        // Returns null because a web service source adds no filter condition.
        return null;
    }

    /**
     * Like setRequest, setRequestContentType and setRequestHeader, this stores the value without
     * firing a change event, so listeners are not told.
     */
    public void setAction(String action) {
        this.action = action;
    }

    public void setEndpoint(String endpoint) {
        String oldValue = this.endpoint;
        this.endpoint = endpoint;
        firePropertyChange(new PropertyChangeEvent(this, ENDPOINT_PROPERTY, oldValue, endpoint));
    }

    public void setNeedsRefresh(boolean value) {
        // Stores the new value and fires the event with the previous value as the old value.
        boolean oldValue = needsRefresh;
        needsRefresh = value;
        firePropertyChange(new PropertyChangeEvent(this, NEEDS_REFRESH_PROPERTY, oldValue, value));
    }

    public void setRequest(String request) {
        this.request = request;
    }

    public void setRequestContentType(RequestContentType requestContentType) {
        this.requestContentType = requestContentType;
    }

    public void setRequestHeader(String requestHeader) {
        this.requestHeaders = requestHeader;
    }

    /**
     * @param schemaName to set
     */
    public void setSchemaName(String schemaName) {
        String old = this.schemaName;
        this.schemaName = schemaName;
        firePropertyChange(new PropertyChangeEvent(this, SHEMA_NAME_PROPERTY, old, schemaName));
    }

    @Override
    protected boolean validateInternal() {
        boolean valid = true;
        if (schemaName.isEmpty()) {
            addValidationError("Please define a schema name and apply the changes"); //$NON-NLS-1$
            valid = false;
        }
        if (action.isEmpty()) {
            addValidationError("Action not defined"); //$NON-NLS-1$
            valid = false;
        }
        return valid;
    }
}
