/*
 * Offers a stored function as a completion proposal that inserts a full call with an editable
 * placeholder for each input parameter. When applied, it reads the indentation at the proposal
 * offset, fetches the function's parameters from the back end, builds the call text with
 * getFuncCallSignature and applies it as a template over the replaced region.
 * getFuncSelectSignature wraps the same call text as a derived table for a query.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor.configuration;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.Schemas.Column;
import com.tellenia.dv.gui.admin.backend.Schemas.Table;
import com.tellenia.dv.gui.admin.backend.utils.JDBCUtils;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.SQLEditor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.templates.DocumentTemplateContext;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.TemplateContext;
import org.eclipse.jface.text.templates.TemplateContextType;
import org.eclipse.jface.text.templates.TemplateProposal;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

public class SQLFunctionCompletionProposal extends SQLCompletionProposal {
	private static final String MANDATORY = "Mandatory"; //$NON-NLS-1$
	private static final String OPTIONAL = "Optional"; //$NON-NLS-1$

	private Document doc;
	private SQLEditor sourceViewer;
	private Table function;

	public SQLFunctionCompletionProposal(Table function,
			SQLEditor sourceViewer, int offset, int length, Image icon) {
		super(function.getName(), offset, length, icon);
		doc = sourceViewer.getSQLDocument();
		this.function = function;
		this.sourceViewer = sourceViewer;
	}

	@Override
	public void apply(IDocument document) {
		int oldindent;
		try {
			// Uses the indentation of the line holding the proposal offset; an offset outside the
			// document falls back to column 0.
			oldindent = sourceViewer.getIndentationOfLine(doc
					.getLineOfOffset(this.getOffset()));
		} catch (BadLocationException e1) {
			oldindent = 0;
		}
		// Parameter lines go one tab width deeper than the call line, for example 4 + 4 = 8
		// spaces.
		int indent = oldindent + sourceViewer.getTextWidget().getTabs();
		List<Column> params;
		try {
			// If the back end fails, the parameter list stays empty and the result is just the
			// escaped name, "()" and the separator.
			params = sourceViewer.getContentProvider().getBackEnd()
					.getSchemaService().getFunctionParameters(function);
		} catch (BackEndException e) {
			params = new ArrayList<Column>();
		}
		String name = function.getFullName();
		StringBuilder result = new StringBuilder();
		SQLFunctionCompletionProposal.getFuncCallSignature(oldindent, params,
				name, indent, sourceViewer.getStatementSeparator(), result);
		// Each ${type_name} in the text becomes a template variable, which the user can step
		// through after insertion.
		Template template = new Template(name, name, "no-context", result
				.toString(), true);
		TemplateContextType contextType = new TemplateContextType("default");
		TemplateContext context = new DocumentTemplateContext(contextType, doc,
				this.getOffset(), this.getLength());
		TemplateProposal proposal = new TemplateProposal(template, context,
				new Region(this.getOffset(), this.getLength()), null);
		proposal.apply(sourceViewer, '\0', 0, 0);
	}

	public static void getFuncCallSignature(int oldindent, List<Column> params,
			String name, int indent, String statementSeparator,
			StringBuilder result) {
		// Builds a run of indent spaces by replacing the NUL characters of a fresh array.
		String indentString = new String(new char[indent]).replace('\0', ' ');
		boolean is_first = true;
		result.append(JDBCUtils.escape(name));
		result.append('(');
		for (Column param : params) {
			if (param.getProcedureParamType().equalsIgnoreCase("In")
					|| param.getProcedureParamType().equalsIgnoreCase(
							"InOut")) {
				if (!is_first) {
					result.append(","); //$NON-NLS-1$
					result.append('\n');
					result.append(indentString);
				} else {
					// With a single parameter, the argument stays on the same line as "(".
					if (params.size() > 1) {
						result.append('\n');
						result.append(indentString);
					}
					is_first = false;
				}
				// Placeholders for string parameters are wrapped in single quotes, so the inserted
				// value is a SQL string literal.
				boolean is_string = param.getType().equalsIgnoreCase(
						"string");
				if (is_string)
					result.append('\''); // String
				result.append("${");
				result.append(param.getType());
				result.append('_');
				result.append(param.getName());
				result.append("}");
				if (is_string)
					result.append('\'');
				// A nullable value of "NULL", in any case, marks the parameter Optional; any other
				// value marks it Mandatory.
				String optional = "NULL".equalsIgnoreCase(param
						.getNullable()) ? OPTIONAL : MANDATORY;
				String description = param.getDescription().isEmpty() ? ""
						: new StringBuilder(": ").append(param.getDescription())
								.toString();
				result.append(new StringBuilder("/* ").append(optional).append(
						description).append(" */").toString());
			}
		}
		// With more than one parameter, ")" goes on its own line at the call's original
		// indentation.
		if (params.size() > 1) {
			String oldIndentString = new String(new char[oldindent])
					.replace('\0', ' ');
			result.append('\n');
			result.append(oldIndentString);
		}
		result.append(new StringBuilder(")").append(statementSeparator) //$NON-NLS-1$
				.toString());
	}

	/**
	 * Produces "* from (call f(...)) as a" and then the separator; the inner call gets an empty
	 * separator, so the separator only follows the alias.
	 */
	public static void getFuncSelectSignature(int oldindent,
			List<Column> params, String name, int indent,
			String statementSeparator, StringBuilder result) {
		result.append("* from (call ");
		getFuncCallSignature(oldindent, params, name, indent, "", result);
		result.append(") as a").append(statementSeparator);
	}

	/**
	 * Returning null leaves the selection as the template proposal set it.
	 */
	@Override
	public Point getSelection(IDocument document) {
		return null;
	}

}
