// Stand-in for the server engine's org.veltanex.query.parser.Token (not served by any registry): a
// token of the SQL text with its place (lines and columns from 1, the end column included) and the
// token read after it.
package org.veltanex.query.parser;

public class Token {

	public int beginLine;
	public int beginColumn;
	public int endLine;
	public int endColumn;
	public Token next;

	Token(int beginLine, int beginColumn, int endLine, int endColumn) {
		this.beginLine = beginLine;
		this.beginColumn = beginColumn;
		this.endLine = endLine;
		this.endColumn = endColumn;
	}
}
