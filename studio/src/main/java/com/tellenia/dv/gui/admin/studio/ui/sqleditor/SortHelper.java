/*
 * Allows sorting only when the last statement in a script starts with SELECT or WITH; otherwise it
 * throws IllegalArgumentException.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor;

import com.tellenia.dv.gui.admin.backend.utils.SQLStringSplitter;

public class SortHelper {
    private static final String SELECT = "SELECT";
    private static final String WITH = "WITH";

    public static void canSort(String query, String separator) throws IllegalArgumentException {

        String upperCased = cleanStatement(query, separator);
        if (!(upperCased.startsWith(SELECT) || upperCased.startsWith(WITH)))
            throw new IllegalArgumentException("Sorting allowed only for \"" + SELECT + "\" and \"" + WITH + "\" statements.");
    }

    private static String cleanStatement(String query, String separator) {
        // Only the last split statement is checked. It is trimmed and uppercased, so leading
        // spaces and lowercase keywords such as " select" still pass.
        String[] queriesList = SQLStringSplitter.split(query, separator, true);
        return queriesList[queriesList.length - 1].trim().toUpperCase();
    }
}
