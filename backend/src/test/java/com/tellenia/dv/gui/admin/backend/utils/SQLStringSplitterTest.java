/*
 * Checks SQLStringSplitter.split on scripts where separator text sits inside quotes and comments,
 * and on an empty separator and a null script.
 */
package com.tellenia.dv.gui.admin.backend.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SQLStringSplitterTest {

    @Test
    void splitsOnSeparatorOutsideQuotesAndComments() {
        // With ;; as the separator, only the pair after b splits. The next part keeps its leading
        // space, so parts are not trimmed.
        String[] parts = SQLStringSplitter.split("select ';' from a; /* ; */ select \"x;y\" from b;; select 1", ";;");
        assertEquals(2, parts.length);
        assertEquals("select ';' from a; /* ; */ select \"x;y\" from b", parts[0]);
        assertEquals(" select 1", parts[1]);
    }

    @Test
    void lineCommentHidesSeparator() {
        String nl = System.lineSeparator();
        // The line separator ends the -- comment, so the ; in the comment does not split, but the
        // ; that starts the next line does.
        String[] parts = SQLStringSplitter.split("select 1 -- ; not here" + nl + "; select 2", ";");
        assertEquals(2, parts.length);
        assertEquals(" select 2", parts[1]);
    }

    @Test
    void noSeparatorOrNoScriptGivesOnePart() {
        assertArrayEquals(new String[] { "a;b" }, SQLStringSplitter.split("a;b", ""));
        assertArrayEquals(new String[] { "" }, SQLStringSplitter.split(null, ";"));
    }
}
