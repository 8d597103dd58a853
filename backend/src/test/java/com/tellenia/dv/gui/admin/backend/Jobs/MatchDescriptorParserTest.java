/*
 * Checks how a match descriptor is split into its left and right table names.
 */
package com.tellenia.dv.gui.admin.backend.Jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class MatchDescriptorParserTest {

    @Test
    void singleTableKeepsOnlyItsFirstToken() {
        // Only the first token is kept; the WHERE part is dropped.
        MatchDescriptorParser parser = new MatchDescriptorParser("ds.orders WHERE id > 3");
        assertEquals("ds.orders", parser.getLeftExpression());
        assertNull(parser.getRightExpression());
    }

    @Test
    void joinSplitsIntoBothSidesAndUnquotesNames() {
        // Doubled quotes inside a quoted name become single ones, and the aliases t1 and t2 are
        // dropped.
        MatchDescriptorParser parser = new MatchDescriptorParser("\"ds.my \"\"table\"\"\" t1 JOIN ds.joined t2 on t1.a=t2.a");
        assertEquals("ds.my \"table\"", parser.getLeftExpression());
        assertEquals("ds.joined", parser.getRightExpression());
    }

    @Test
    void moreThanOneJoinIsNotParsed() {
        // With two joins, neither side is set.
        MatchDescriptorParser parser = new MatchDescriptorParser("a join b join c");
        assertNull(parser.getLeftExpression());
        assertNull(parser.getRightExpression());
    }
}
