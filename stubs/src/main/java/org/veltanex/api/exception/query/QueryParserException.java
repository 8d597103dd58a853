// Stand-in for the server engine's org.veltanex.api.exception.query.QueryParserException (not served by
// any registry): a SQL text that does not parse, with the parser's ParseException telling where.
package org.veltanex.api.exception.query;

import org.veltanex.query.parser.ParseException;

public class QueryParserException extends Exception {

	private static final long serialVersionUID = 1L;

	private final ParseException parseException;

	public QueryParserException(ParseException parseException) {
		super(parseException.getMessage(), parseException);
		this.parseException = parseException;
	}

	public ParseException getParseException() {
		return parseException;
	}
}
