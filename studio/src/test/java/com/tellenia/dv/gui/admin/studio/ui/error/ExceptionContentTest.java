/*
 * Tests how ExceptionContent.parse turns an exception and a fallback title into a title, a
 * description and a hint.
 */
package com.tellenia.dv.gui.admin.studio.ui.error;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class ExceptionContentTest {

    @Test
    void messageIsSplitIntoDescriptionAndHint() {
        // The message is cut at the text Hint: and both parts keep their spaces, so the
        // description ends with one and the hint starts with one.
        ExceptionContent content = ExceptionContent.parse(
                new IllegalStateException("Connection refused Hint: start the server"), "Unable to connect");

        assertEquals("Unable to connect", content.getTitle());
        assertEquals("Connection refused ", content.getDescription());
        assertEquals(" start the server", content.getHint());
    }

    @Test
    void knownErrorCodeGivesItsOwnTexts() {
        // A message that begins with a known error code replaces the given title and the
        // description with fixed texts and has no hint.
        ExceptionContent content = ExceptionContent.parse(
                new RuntimeException("veltanex30160 the request was cancelled"), "Query failed");

        assertEquals("Query has been killed", content.getTitle());
        assertEquals("Execution has been force stopped (killed).", content.getDescription());
        assertNull(content.getHint());
    }

    @Test
    void exceptionWithoutMessageIsDescribedByItsType() {
        // With a null message the exception's simple class name serves as the description.
        ExceptionContent content = ExceptionContent.parse(new NullPointerException(), "Failed");

        assertEquals("NullPointerException", content.getDescription());
        assertNull(content.getHint());
    }
}
