package com.tellenia.dv.gui.admin.studio.ui.sqleditor.configuration;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.SQLEditor;

/**
 * This interface is used by plugin extending SQL editor.
 */
public interface ISQLContentProvider {

    /**
     * Installs a content provider on the given SQL editor.
     *
     * @param sqlEditor
     */
    public void install(SQLEditor sqlEditor);

    /**
     * Returns the SQL editor the content provider is installed on.
     *
     * @return The SQL editor.
     */
    public SQLEditor getInstalledEditor();

    /**
     * Sets the statement separator used by the content provider.
     *
     * @param statementSeparator
     *            the separator between the statement.
     */
    public void setStatementSeparator(String statementSeparator);

    /**
     * Returns the statement separator used by the content provider.
     *
     * @return the statementSeparator
     */
    public String getStatementSeparator();

    /**
     * Sets the backend information for content assist provider.
     *
     * @param be
     *            the backend that can be accessed by content assist provider.
     */
    public void setBackEnd(IBackEnd be);

    /**
     * Returns the backend information for content assist provider.
     *
     * @return The back end
     */
    public IBackEnd getBackEnd();

    /**
     * Gets the automatically add quotes to completion proposal.
     *
     * @return the value of autoCompleteQuotes
     */
    public Boolean getAutoCompleteQuotes();
}
