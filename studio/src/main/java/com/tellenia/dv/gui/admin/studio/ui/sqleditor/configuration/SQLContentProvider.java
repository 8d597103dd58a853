/*
 * Holds the backend, the installed SQL editor and the statement separator used by SQL content
 * assist, and reads the quote auto-completion setting from the studio preferences. The separator
 * is stored here and pushed to the installed editor whenever it is set.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor.configuration;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.studio.IAppConstants;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.SQLEditor;

import javax.inject.Inject;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;

public class SQLContentProvider implements ISQLContentProvider {

    /**
     * Injected, and replaceable through setBackEnd.
     */
    @Inject private IBackEnd backEnd;
    private IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode("com.tellenia.dv.gui.admin.studio");
    private String statementSeparator = ";;";
	private SQLEditor sourceViewer;

    public SQLContentProvider() { }

	@Override
	public void install(SQLEditor sourceViewer) {
		this.sourceViewer = sourceViewer;
	}

	@Override
	public SQLEditor getInstalledEditor() {
		return sourceViewer;
	}

    @Override
    public void setStatementSeparator( String ss ) {
        // Null or empty input falls back to ";;"; the editor is updated only if install has
        // already been called, because install itself does not push the separator.
        this.statementSeparator = (ss != null && !ss.isEmpty()) ? ss : ";;"; //$NON-NLS-1$
        if(sourceViewer != null)
        	sourceViewer.setStatementSeparator(statementSeparator);
    }

    @Override
    public String getStatementSeparator() { return statementSeparator; }

    @Override
    public void setBackEnd( IBackEnd backEnd ) { this.backEnd = backEnd; }

    @Override
    public IBackEnd getBackEnd() { return backEnd; }

    @Override
    public Boolean getAutoCompleteQuotes() { return prefs.getBoolean("ui.sqleditor.autoCompleteQuotes", IAppConstants.DEFAULT_SQLEDITOR_AUTOCOMPLETE_QUOTES); }

}
