package com.tellenia.dv.gui.admin.studio.ui.sqleditor.formatter;

/**
 * Settings of the SQL formatter.
 */
public class BlancoSqlRule
{
    /** How keywords are written: 0 upper case, 1 lower case, any other value as typed. */
    private int keywordCase;

    int getKeywordCase()
    {
        return keywordCase;
    }

    /**
     * The formatter reads this on every keyword, so a change applies from the next format call on.
     */
    public void setKeywordCase(int keywordCase)
    {
        this.keywordCase = keywordCase;
    }
}
