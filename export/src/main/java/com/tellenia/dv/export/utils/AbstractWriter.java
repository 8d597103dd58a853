/*
 * Collects generated text in the StringBuilder supplied by the caller and writes nothing on its
 * own. Each line is prefixed with the current indent and ends with CR LF. Statements also get the
 * separator appended before the line break.
 */
package com.tellenia.dv.export.utils;

abstract public class AbstractWriter {
	private StringBuilder builder;
	private static final String SPACE = " ";
	public static final String CHILD_INTEND = "   ";
	private String intend = "";
	private String separator;

	public AbstractWriter(StringBuilder builder, String separator) {
		super();
		this.builder = builder;
		// A separator of ";" is stored as " ;", so a statement "x" is written as "x ;".
		this.separator = SPACE + separator;
	}

	protected void printComment(String comment) {
		builder.append(intend);
		builder.append(String.format("/* %s */", comment));
		printNewline();
	}

	protected void printFormatStatement(String formatStatement, Object... args){
		printStatement(String.format(formatStatement, args));
	}

	public void printNewline() {
		builder.append('\r');
		builder.append('\n');
	}

	protected void printRawData(CharSequence cs) {		
		// Appends the text with no indent and no line break.
		builder.append(cs);
	}

	protected void printRawLine(String statement) {
		builder.append(intend);
		builder.append(statement);
		printNewline();
	}

	protected void printStatement(String statement) {
		builder.append(intend);
		builder.append(statement);
		builder.append(separator);
		printNewline();
	}

	/**
	 * @param intend the intend to set
	 */
	public void setIntend(String intend) {
		this.intend = intend;
	}
	
	/**
	 * @return the separator
	 */
	public String getSeparator() {
		return separator;
	}	

	/**
	 * @param separator the separator to set
	 */
	public void setSeparator(String separator) {
		// The value is stored as given, without the leading space the constructor adds.
		this.separator = separator;
	}
}
