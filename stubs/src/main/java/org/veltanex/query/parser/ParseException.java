// Stand-in for the server engine's org.veltanex.query.parser.ParseException (not served by any
// registry): the error found by the parser. currentToken is the last token read without fault; the
// tokens after it (next) reach to the furthest token the parser had read when it gave up. The message's
// first line says where, the rest what.
package org.veltanex.query.parser;

public class ParseException extends Exception {

	private static final long serialVersionUID = 1L;

	public Token currentToken;

	public ParseException(Token currentToken, String message) {
		super(message);
		this.currentToken = currentToken;
	}
}
