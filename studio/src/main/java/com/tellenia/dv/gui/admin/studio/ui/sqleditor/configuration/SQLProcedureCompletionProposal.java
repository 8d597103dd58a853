/*
 * Offers a stored procedure as a completion proposal that inserts a call with named arguments,
 * each with an editable placeholder. When applied, it takes the indentation at the proposal
 * offset, fetches the procedure's parameters from the back end, renders them with
 * getProcCallSignature and applies the text as a template over the replaced region.
 * getProcSelectSignature places the same call inside a derived-table query.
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

public class SQLProcedureCompletionProposal extends SQLCompletionProposal {
	private static final String MANDATORY = "Mandatory"; //$NON-NLS-1$
	private static final String OPTIONAL = "Optional"; //$NON-NLS-1$

	private Document doc;
	private SQLEditor sourceViewer;
	private Table procedure;

	public SQLProcedureCompletionProposal(Table procedure,
			SQLEditor sourceViewer, int offset, int length, Image icon) {
		super(procedure.getName(), offset, length, icon);
		doc = sourceViewer.getSQLDocument();
		this.procedure = procedure;
		this.sourceViewer = sourceViewer;
	}

	@Override
	public void apply(IDocument document) {
		int oldindent;
		try {
			// Indentation of the line at the proposal offset, or 0 if that offset is not in the
			// document.
			oldindent = sourceViewer.getIndentationOfLine(doc
					.getLineOfOffset(this.getOffset()));
		} catch (BadLocationException e1) {
			oldindent = 0;
		}
		// Arguments are indented one tab width past the call line.
		int indent = oldindent + sourceViewer.getTextWidget().getTabs();
		List<Column> params;
		try {
			// A back end failure yields no parameters, so only the escaped name, "()" and the
			// separator are inserted.
			params = sourceViewer.getContentProvider().getBackEnd()
					.getSchemaService().getProcedureParameters(procedure);
		} catch (BackEndException e) {
			params = new ArrayList<Column>();
		}
		String name = procedure.getFullName();
		StringBuilder result = new StringBuilder();
		SQLProcedureCompletionProposal.getProcCallSignature(oldindent, params,
				name, indent, sourceViewer.getStatementSeparator(), result);
		// The ${...} parts of the text become template variables that the user can fill in one
		// after another.
		Template template = new Template(name, name, "no-context", result
				.toString(), true);
		TemplateContextType contextType = new TemplateContextType("default");
		TemplateContext context = new DocumentTemplateContext(contextType, doc,
				this.getOffset(), this.getLength());
		TemplateProposal proposal = new TemplateProposal(template, context,
				new Region(this.getOffset(), this.getLength()), null);
		proposal.apply(sourceViewer, '\0', 0, 0);
	}

	public static void getProcCallSignature(int oldindent, List<Column> params,
			String name, int indent, String statementSeparator,
			StringBuilder result) {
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
					if (params.size() > 1) {
						result.append('\n');
						result.append(indentString);
					}
					is_first = false;
				}
				// The parameter name is wrapped in double quotes, so it is written as a quoted
				// identifier before "=>".
				result.append('"');
				result.append(param.getName());
				result.append('"');
				result.append(" => "); //$NON-NLS-1$
				// String-typed placeholders are enclosed in single quotes to form a literal.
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
				// A nullable value equal to "NULL", ignoring case, gives Optional; anything else
				// gives Mandatory.
				String optional = "NULL".equalsIgnoreCase(param
						.getNullable()) ? OPTIONAL : MANDATORY;
				String description = param.getDescription().isEmpty() ? ""
						: new StringBuilder(": ").append(param.getDescription())
								.toString();
				result.append(new StringBuilder("/* ").append(optional).append(
						description).append(" */").toString());
			}
		}
		// The size check counts Out parameters too, so a procedure with one In and one Out
		// parameter still gets multi-line layout.
		if (params.size() > 1) {
			String oldIndentString = new String(new char[oldindent]).replace(
					'\0', ' ');
			result.append('\n');
			result.append(oldIndentString);
		}
		result.append(new StringBuilder(")").append(statementSeparator) //$NON-NLS-1$
				.toString());
	}

	/**
	 * The inner call has no separator, so the text reads "* from (call p(...)) as a" followed by
	 * the separator.
	 */
	public static void getProcSelectSignature(int oldindent,
			List<Column> params, String name, int indent,
			String statementSeparator, StringBuilder result) {
		result.append("* from (call ");
		getProcCallSignature(oldindent, params, name, indent, "", result);
		result.append(") as a").append(statementSeparator);
	}

	/**
	 * Null means the proposal sets no selection of its own after the template has been applied.
	 */
	@Override
	public Point getSelection(IDocument document) {
		return null;
	}

}
