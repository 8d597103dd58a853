/*
 * Opens the SQL editor with an ALTER statement built from the selected element's stored
 * definition. execute refreshes the schema's definitions first. openSqlEditor then passes the
 * rewritten text to the open-SQL-editor command, together with a flag to show the query.
 * toAlterStatement finds the CREATE header with CREATE_VIEW_PROC_REG_EXP, swaps its CREATE or
 * CREATE OR REPLACE prefix for ALTER, and strips one trailing semicolon.
 */
package com.tellenia.dv.gui.admin.studio.handlers.virtualSchema;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Schemas.Table;
import com.tellenia.dv.gui.admin.backend.Schemas.VirtualSchema;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;

public class EditVirtualElementHandler {

	/**
	 * Matches one or more whitespace runs, line breaks, block comments or line comments, which are
	 * allowed between the keywords of the header.
	 */
	private static final String REG_EXP_BETWEEN_KEYWORDS = "((\\s)|(\\r?\\n)|(/\\*.*?\\*/)|(\\-\\-.*?(\\r?\\n|$)))+";
	private static final String CREATE = "CREATE";
	private static final String CREATE_OR_REPLACE = "CREATE OR REPLACE";
	private static final String ALTER = "ALTER";
	/**
	 * <CREATE> detection pattern; PROCEDURE, VIEW or FUNCTION is mandatory
	 */
	private static final Pattern CREATE_VIEW_PROC_REG_EXP = Pattern
			.compile("CREATE( OR REPLACE)?" + REG_EXP_BETWEEN_KEYWORDS
					+ "((VIRTUAL|FOREIGN)" + REG_EXP_BETWEEN_KEYWORDS + ")?"
					+ "(PROCEDURE|VIEW|FUNCTION)" , Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	
	@Inject
	IBackEnd backend;
	
	@Inject
	protected ECommandService commandService;
	
	@Inject
	protected EHandlerService handlerService;

	@Execute
	public void execute(@Named("org.eclipse.ui.selection") final Table table) {
		UiTools.safeExecute(new ExceptionExecutable() {
			
			@Override
			public void run() throws Exception {
				VirtualSchema virtualSchema = backend.getSchemaService().getVirtualSchema(table.getSchemaName());
				// Runs before openSqlEditor reads table.getDefinition().
				backend.getSchemaService().refreshDefinitions(virtualSchema);
				openSqlEditor(table);
			}
		}, "Can`t refresh definitions.",()-> ServerVersion.getServerVersion(backend));
	}

	private void openSqlEditor(Table table) {
		Map<String, Object> sqlParams = new HashMap<>();
		sqlParams.put("com.tellenia.dv.gui.admin.studio.commandparameter.query", toAlterStatement(table.getDefinition().getSqlDefinition()));
		sqlParams.put("com.tellenia.dv.gui.admin.studio.commandparameter.showquery", String.valueOf(true));
		ParameterizedCommand command = commandService
				.createCommand("com.tellenia.dv.gui.admin.studio.openSQLEditor", sqlParams);
		handlerService.executeHandler(command);
	}

	private String toAlterStatement(String definition) {
		// trim definition first of all
		definition = definition.trim();

		int startIndex = getStartIndex(definition);
		// Example: "CREATE OR REPLACE VIEW v AS SELECT 1;" has startIndex 0 and becomes "ALTER
		// VIEW v AS SELECT 1;". The CREATE check below then sees "ALTER " and leaves it alone.
		// Text before startIndex, such as a leading comment, is kept as is.
		if (CREATE_OR_REPLACE.equalsIgnoreCase(definition.substring(startIndex,
				startIndex + CREATE_OR_REPLACE.length()))) {
			definition = definition.substring(0, startIndex) + ALTER
					+ definition.substring(startIndex + CREATE_OR_REPLACE.length());
		}

		// A plain header such as "CREATE VIRTUAL PROCEDURE p ..." becomes "ALTER VIRTUAL PROCEDURE
		// p ...".
		if (CREATE.equalsIgnoreCase(definition.substring(startIndex,
				startIndex + CREATE.length()))) {
			definition = definition.substring(0, startIndex) + ALTER
					+ definition.substring(startIndex + CREATE.length());
		}

		// Only one trailing semicolon is removed, and the earlier trim means trailing whitespace
		// cannot hide it.
		if (definition.endsWith(";")) {
			// remove ';' from the last position if any
			definition = definition.substring(0, definition.length() - 1);
		}
		
		return definition;

	}
	
	private int getStartIndex(String definition) {
		Matcher matcher = CREATE_VIEW_PROC_REG_EXP.matcher(definition);
		// Only the start of the first match is used, so the header rewritten is the first CREATE
		// ... PROCEDURE/VIEW/FUNCTION occurrence in the text.
		matcher.find();
		return matcher.start();
	}

	@CanExecute
	public boolean canExecute(IBackEnd backEnd) {
		return backEnd.isInitialized();
	}
}
